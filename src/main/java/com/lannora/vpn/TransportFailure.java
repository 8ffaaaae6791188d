/*
 * Immutable record of a classified transport failure, with nulls replaced by fixed defaults so
 * callers need not null-check code, scope, disposition, evidence or reason; only stage may stay
 * null. toString joins the first four fields and isRouteScoped tests the scope.
 */
package com.lannora.vpn;

/**
 * A classified transport failure: code, scope, disposition, evidence, the
 * stage where it happened and a finer reason.
 */
public final class TransportFailure {
  public enum ReasonKind {
    RESOLUTION, NO_ROUTE, CONNECT_TIMEOUT, HANDSHAKE_TIMEOUT,
    REMOTE_REFUSAL, TLS, AUTH, CONFIG, PROCESS, LOCAL_DEVICE,
    UDP_SOCKET_POLICY, UDP_CONTROL_PROBE, QUIC, MEASUREMENT, UNKNOWN
  }

  /** Pipeline stage at which the failure was recorded. */
  public enum Stage { CONFIG, CORE_START, CORE_PROXY, HANDSHAKE, EGRESS_SMOKE, TUN, RUNTIME }

  public final String code;
  public final String scope;
  public final String disposition;
  public final String evidence;
  public final Stage stage;
  public final ReasonKind reason;

  public TransportFailure(String code, String scope, String disposition,
      String evidence, Stage stage) {
    this(code, scope, disposition, evidence, stage, ReasonKind.UNKNOWN);
  }

  public TransportFailure(String code, String scope, String disposition,
      String evidence, Stage stage, ReasonKind reason) {
    // Defaults are code "", scope "UNKNOWN", disposition "INCONCLUSIVE", evidence "NONE" and
    // reason UNKNOWN.
    this.code = code == null ? "" : code;
    this.scope = scope == null ? "UNKNOWN" : scope;
    this.disposition = disposition == null ? "INCONCLUSIVE" : disposition;
    this.evidence = evidence == null ? "NONE" : evidence;
    this.stage = stage;
    this.reason = reason == null ? ReasonKind.UNKNOWN : reason;
  }

  public boolean isRouteScoped() {
    return "ROUTE".equals(scope);
  }

  @Override
  public String toString() {
    // Stage and reason are left out, e.g. code "X" with all other defaults prints
    // X/UNKNOWN/INCONCLUSIVE/NONE.
    return code + "/" + scope + "/" + disposition + "/" + evidence;
  }
}
