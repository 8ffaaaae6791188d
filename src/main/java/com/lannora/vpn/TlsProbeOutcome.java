package com.lannora.vpn;

import java.security.cert.CertificateException;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Pure decisions used by TLS probes: verified name, SNI, trust mode and
 * failure phase.
 */
final class TlsProbeOutcome {
  static final String TRUST_SYSTEM = "SYSTEM";
  static final String TRUST_SPKI_PIN = "SPKI_PIN";

  static final String PHASE_DNS = "DNS";
  static final String PHASE_NETWORK_BIND = "NETWORK_BIND";
  static final String PHASE_TCP_CONNECT = "TCP_CONNECT";
  static final String PHASE_TLS_HANDSHAKE = "TLS_HANDSHAKE";
  static final String PHASE_CERTIFICATE = "CERTIFICATE";

  private TlsProbeOutcome() {}

  /**
   * The verified name sent as SNI; an empty name or an IP literal is never
   * sent, so null is returned for them.
   */
  static String serverNameIndicationFor(String serverHost, String sni) {
    String candidate = verifiedNameFor(serverHost, sni);
    return candidate.isEmpty() || isIpLiteral(candidate) ? null : candidate;
  }

  /** The trimmed explicit SNI if set, otherwise the trimmed server host. */
  static String verifiedNameFor(String serverHost, String sni) {
    String verified = sni == null ? "" : sni.trim();
    // A blank explicit SNI such as "  " falls back to the host. If both are null, the result is
    // "".
    if (verified.isEmpty() && serverHost != null) verified = serverHost.trim();
    return verified;
  }

  static String trustFor(String spkiPin) {
    return isPinned(spkiPin) ? TRUST_SPKI_PIN : TRUST_SYSTEM;
  }

  static boolean isPinned(String spkiPin) {
    return spkiPin != null && !spkiPin.trim().isEmpty();
  }

  static String failurePhase(String attemptedPhase, Throwable error) {
    // A certificate cause overrides the attempted phase. A null or empty phase is reported as
    // NETWORK_BIND.
    if (isCertificateRejection(error)) return PHASE_CERTIFICATE;
    return attemptedPhase == null || attemptedPhase.isEmpty()
        ? PHASE_NETWORK_BIND : attemptedPhase;
  }

  static boolean isIpLiteral(String host) {
    if (host == null) return false;
    String literal = host.trim();
    if (literal.startsWith("[") && literal.endsWith("]")) {
      literal = literal.substring(1, literal.length() - 1);
    }
    return literal.matches("^\\d{1,3}(\\.\\d{1,3}){3}$")
        || (literal.contains(":")
            && literal.matches("^[0-9A-Fa-f:.]+(%.+)?$"));
  }

  /**
   * Only explicit certificate-validation causes, searched at most 8 levels
   * down the cause chain, count as a certificate rejection.
   */
  static boolean isCertificateRejection(Throwable error) {
    Throwable current = error;
    int depth = 0;
    while (current != null && depth < 8) {
      if (current instanceof CertificateException
          || current instanceof SSLPeerUnverifiedException) {
        return true;
      }
      // A self-referencing cause ends the walk; the depth limit of 8 covers longer cycles.
      if (current.getCause() == current) break;
      current = current.getCause();
      depth++;
    }
    return false;
  }
}
