package com.lannora.vpn;

import java.io.File;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * A proxy core that the VPN service runs as a transport behind the TUN.
 */
public interface TransportCore {
  /**
   * All fields are fixed after construction except actualEndpointFamily, which resolveEndpoint
   * updates.
   */
  final class Runtime {
    public final int socksPort;
    public final int auxPort;
    public final int mtu;
    public final boolean lanBypass;
    public final boolean domainRoutingEnabled;
    public final JSONArray domainRoutingRules;
    public final boolean debug;

    /** Normalized IP family policy for endpoint resolution; SYSTEM when unset. */
    public final String ipFamilyPolicy;

    /** Family of the last resolved endpoint; UNAVAILABLE until one is resolved. */
    public String actualEndpointFamily = "UNAVAILABLE";

    public Runtime(
        int socksPort,
        int auxPort,
        int mtu,
        boolean lanBypass,
        boolean domainRoutingEnabled,
        JSONArray domainRoutingRules,
        boolean debug,
        String ipFamilyPolicy
    ) {
      this.socksPort = socksPort;
      this.auxPort = auxPort;
      this.mtu = mtu;
      this.lanBypass = lanBypass;
      this.domainRoutingEnabled = domainRoutingEnabled;
      this.domainRoutingRules = domainRoutingRules;
      this.debug = debug;
      String normalized = NexusVpnService.normalizeIpFamilyPolicy(ipFamilyPolicy);
      // If normalization yields an empty string, SYSTEM is used, so ipFamilyPolicy is never empty.
      this.ipFamilyPolicy = normalized.isEmpty() ? "SYSTEM" : normalized;
    }

    /** Resolves the endpoint without binding to a specific network. */
    public EndpointAddressSelector.Selection resolveEndpoint(String host) {
      return resolveEndpoint(host, 0, false);
    }

    public EndpointAddressSelector.Selection resolveEndpoint(
        String host, int androidNetworkId, boolean networkBound) {
      // Resolution waits at most 2500 ms. The network id is passed only when bound; otherwise 0 is
      // passed, meaning no network binding.
      EndpointAddressSelector.Selection selection =
          EndpointAddressSelector.resolve(
              host,
              ipFamilyPolicy,
              2500L,
              networkBound ? androidNetworkId : 0);
      // A failed resolution returns null and leaves the previously recorded family unchanged.
      if (selection != null) actualEndpointFamily = selection.family;
      return selection;
    }
  }

  /** Refusal to start an endpoint before the TUN is set up, with a status code and a reason. */
  public static final class PreTunRefusal {
    public static final String UNSUPPORTED =
        "UNSUPPORTED_PROTOCOL_MOBILE";

    public final String statusCode;
    public final String reason;

    public PreTunRefusal(String statusCode, String reason) {
      this.statusCode = statusCode;
      this.reason = reason;
    }
  }

  String id();

  boolean supports(String protocol);

  String assetName();

  String nativeLibraryName();

  String displayName();

  /**
   * Returns a refusal when the endpoint must not run behind the TUN; null
   * allows it.
   */
  default PreTunRefusal validateBeforeTun(String endpoint) {
    return null;
  }

  String configFileName();

  /** Whether the core needs a local auxiliary port besides the SOCKS port. */
  boolean needsAuxPort();

  default String dnsMode() {
    return "SOCKS_UDP";
  }

  /** Maximum time to wait for the core's SOCKS port to become ready. */
  default long socksReadyTimeoutMs() {
    return 4500L;
  }

  void writeConfig(File configFile, String endpoint, Runtime runtime) throws Exception;

  boolean deleteConfigAfterStart();

  /** Command line that starts the core with the given executable and config paths. */
  List<String> command(String executablePath, String configPath);

  Map<String, String> environment(String nativeLibDir, File workingDirectory);

  String[] versionArgs();

  String diagnosticPrefix();

  /**
   * The family-aware overloads default to the family-agnostic ones; override them when behaviour
   * differs per address family.
   */
  default boolean reportsServerHandshake(String actualEndpointFamily) {
    return reportsServerHandshake();
  }

  /** Timeout of the egress probe; zero means no probe is run. */
  default long handshakeProbeTimeoutMs() {
    return 0L;
  }

  default long handshakeProbeTimeoutMs(String actualEndpointFamily) {
    return handshakeProbeTimeoutMs();
  }

  default HandshakeEvidenceMode handshakeEvidenceMode() {
    // With a probe timeout, proxy readiness alone is not handshake evidence.
    return handshakeProbeTimeoutMs() > 0
        ? HandshakeEvidenceMode.REQUIRES_EGRESS_SMOKE
        : HandshakeEvidenceMode.SERVER_HANDSHAKE_ON_PROXY_READY;
  }

  default HandshakeEvidenceMode handshakeEvidenceMode(String actualEndpointFamily) {
    return handshakeEvidenceMode();
  }

  /**
   * Derived from handshakeEvidenceMode(), so an override of handshakeEvidenceMode() must not call
   * reportsServerHandshake(), or the two recurse without end.
   */
  default boolean reportsServerHandshake() {
    return handshakeEvidenceMode() == HandshakeEvidenceMode.SERVER_HANDSHAKE_ON_PROXY_READY;
  }

  default TransportFailure classifyFailure(Throwable t, String transportDetail,
      TransportFailure.Stage stage) {
    // Failures classified without an explicit context use Context.CURRENT.
    return classifyFailure(t, transportDetail, stage, TransportFailureClassifier.Context.CURRENT);
  }

  default TransportFailure classifyFailure(Throwable t, String transportDetail,
      TransportFailure.Stage stage, TransportFailureClassifier.Context context) {
    return TransportFailureClassifier.classify(diagnosticPrefix(), t, transportDetail, stage, context);
  }

  public static final class Uris {
    /**
     * Pairs without '=' or with an empty name are skipped, a repeated name keeps its last value,
     * and '+' decodes to a space. "a=b%2Bc+d&x&=2" gives {a="b+c d"}.
     */
    public static Map<String, String> parseQuery(String encoded) {
      Map<String, String> params = new HashMap<>();
      if (encoded == null || encoded.isEmpty()) return params;
      for (String pair : encoded.split("&")) {
        int equals = pair.indexOf('=');
        if (equals <= 0) continue;
        String name = pair.substring(0, equals);
        String value = pair.substring(equals + 1);
        try {
          name = URLDecoder.decode(name, "UTF-8");
          value = URLDecoder.decode(value, "UTF-8");
        } catch (Exception ignored) {
          // Text that cannot be decoded is kept as it is.
        }
        params.put(name, value);
      }
      return params;
    }

    private Uris() {
    }
  }
}
