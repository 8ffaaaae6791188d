package com.lannora.vpn;

/** Handshake evidence modes. All entries use UPPER_SNAKE_CASE values. */
public enum HandshakeEvidenceMode {
    SERVER_HANDSHAKE_ON_PROXY_READY,
    REQUIRES_EGRESS_SMOKE,
    LOCAL_PROXY_ONLY
}
