/*
 * Turns a failed transport attempt's exception chain and native log text into a TransportFailure
 * that carries a protocol-prefixed code, a scope, a next action, an evidence strength, the stage
 * and a reason kind. classify builds one lowercase haystack and then walks ordered rules. These
 * are the endpoint resolution kind, stage-only outcomes for CONFIG and TUN, text matches for auth,
 * config and datagram refusal, stage rules for core start and egress smoke, and then handshake
 * refusal, resolution, unreachable network, timeout and process exit. The first rule that matches
 * wins. Context flags switch the namespaced codes and the QUIC split, and datagramFailure reads
 * the probe verdict carried by Context.
 */
package com.lannora.vpn;

/** Converts native diagnostics into protocol-specific, typed transport failures. */
public final class TransportFailureClassifier {
    /**
     * Evidence labels passed as the fourth TransportFailure argument; wantsControlProbe compares
     * failure.evidence against WEAK, and INCONCLUSIVE appears only in the egress-smoke measurement
     * outcome.
     */
    private static final String NONE = "NONE";
    private static final String DECISIVE = "DECISIVE";
    private static final String WEAK = "WEAK";
    private static final String INCONCLUSIVE = "INCONCLUSIVE";

    /**
     * Scope labels; these three and the three declared below them are passed as the second
     * TransportFailure argument, read back as failure.scope.
     */
    private static final String SCOPE_ROUTE = "ROUTE";
    private static final String SCOPE_UNDERLAY = "UNDERLAY";
    private static final String SCOPE_SERVER_PROFILE = "SERVER_PROFILE";

    /**
     * Next-action labels passed as the third TransportFailure argument.
     */
    private static final String RETRY_SAME_ROUTE = "RETRY_SAME_ROUTE";
    private static final String TRY_NEXT_ROUTE = "TRY_NEXT_ROUTE";
    private static final String TRY_NEXT_PROTOCOL = "TRY_NEXT_PROTOCOL";
    private static final String SCOPE_NATIVE_CORE = "NATIVE_CORE";
    private static final String SCOPE_MEASUREMENT = "MEASUREMENT";
    private static final String SCOPE_LOCAL_DEVICE = "LOCAL_DEVICE";

    /**
     * Semantics flags. {@link #CURRENT} enables namespaced endpoint/resolution
     * codes and the QUIC/UDP datagram split; {@link #LEGACY} disables both.
     */
    public static final class Context {
        public static final Context CURRENT = new Context(true);
        public static final Context LEGACY = new Context(false);

        public final boolean namespacedEndpointCodes;
        public final boolean quicDatagramSplit;

        /**
         * Optional control-probe verdict injected by the caller; {@code null}
         * when no probe has run.
         */
        public final UdpControlProbe.Verdict controlProbe;

        /**
         * One flag sets both semantics flags, and no probe verdict is attached.
         */
        public Context(boolean current) {
            this(current, current, null);
        }

        /**
         * Returns a new Context, so the shared CURRENT and LEGACY instances always stay
         * probe-free.
         */
        public Context withControlProbe(UdpControlProbe.Verdict verdict) {
            return new Context(namespacedEndpointCodes, quicDatagramSplit, verdict);
        }

        public Context(
                boolean namespacedEndpointCodes,
                boolean quicDatagramSplit,
                UdpControlProbe.Verdict controlProbe) {
            this.namespacedEndpointCodes = namespacedEndpointCodes;
            this.quicDatagramSplit = quicDatagramSplit;
            this.controlProbe = controlProbe;
        }
    }

    private TransportFailureClassifier() {
    }

    /**
     * Uses Context.CURRENT, so namespaced codes and the QUIC split are both on.
     */
    public static TransportFailure classify(
            String protocol,
            Throwable error,
            String logs,
            TransportFailure.Stage stage) {
        return classify(protocol, error, logs, stage, Context.CURRENT);
    }

    public static TransportFailure classify(
            String protocol,
            Throwable error,
            String logs,
            TransportFailure.Stage stage,
            Context context) {
        // A null context behaves exactly like Context.CURRENT.
        Context ctx = context == null ? Context.CURRENT : context;
        // Every protocol-specific code starts with this prefix; for example " vless " becomes
        // "VLESS", giving "VLESS_AUTH_ERROR", while a null or blank protocol gives "ENGINE".
        final String code =
                protocol == null || protocol.trim().isEmpty()
                        ? "ENGINE"
                        : protocol.trim().toUpperCase();
        // Built once and lowercased, so each matcher below compares lowercase needles against the
        // same text.
        final String haystack = haystack(error, logs);
        // Runs before the stage checks, so a recognised resolution error is reported with the
        // selector's own code even in the CONFIG stage; the boolean tells the selector whether the
        // stage is CONFIG.
        if (ctx.namespacedEndpointCodes) {
            EndpointAddressSelector.ResolutionFailureKind resolution =
                    EndpointAddressSelector.resolutionFailureKindOf(
                            error, stage == TransportFailure.Stage.CONFIG);
            if (resolution != null) {
                return endpointResolutionFailure(resolution, stage);
            }
        }

        // A CONFIG-stage failure is decisive whatever the text says, because only the resolution
        // check above can preempt it.
        if (stage == TransportFailure.Stage.CONFIG) {
            return new TransportFailure(
                    code + "_CONFIG_ERROR",
                    SCOPE_SERVER_PROFILE,
                    TRY_NEXT_ROUTE,
                    DECISIVE,
                    stage,
                    TransportFailure.ReasonKind.CONFIG);
        }
        // TUN failures are blamed on the device and retried on the same route, with no evidence
        // against the server.
        if (stage == TransportFailure.Stage.TUN) {
            return new TransportFailure(
                    "TUN_ESTABLISH_FAILED",
                    SCOPE_LOCAL_DEVICE,
                    RETRY_SAME_ROUTE,
                    NONE,
                    stage,
                    TransportFailure.ReasonKind.LOCAL_DEVICE);
        }
        // Auth is tested before config, datagram and handshake text, so a log with "http 403 " and
        // "connection refused" becomes "<code>_AUTH_ERROR" and not a handshake rejection.
        if (mentionsAuthRefusal(haystack)) {
            return new TransportFailure(
                    code + "_AUTH_ERROR",
                    SCOPE_SERVER_PROFILE,
                    TRY_NEXT_ROUTE,
                    DECISIVE,
                    stage,
                    TransportFailure.ReasonKind.AUTH);
        }
        if (mentionsConfigRefusal(haystack)) {
            return new TransportFailure(
                    code + "_CONFIG_ERROR",
                    SCOPE_SERVER_PROFILE,
                    TRY_NEXT_ROUTE,
                    DECISIVE,
                    stage,
                    TransportFailure.ReasonKind.CONFIG);
        }
        // Checked before the core-start stage rule, so a UDP denial during CORE_START is still
        // reported as an underlay problem; the two flags pick the datagramFailure branch.
        if (mentionsDatagramRefusal(haystack)) {
            final boolean socketPolicy = mentionsSocketPolicy(haystack);
            final boolean quicSilence = mentionsQuicSilence(haystack);
            return datagramFailure(code, stage, ctx, socketPolicy, quicSilence);
        }

        // Any other failure in these two stages is treated as a native core problem, so handshake
        // and timeout text here never reaches the rules below.
        if (stage == TransportFailure.Stage.CORE_START
                || stage == TransportFailure.Stage.CORE_PROXY) {
            return new TransportFailure(
                    code + "_CORE_START_ERROR",
                    SCOPE_NATIVE_CORE,
                    RETRY_SAME_ROUTE,
                    NONE,
                    stage,
                    TransportFailure.ReasonKind.PROCESS);
        }
        // During the egress smoke test only a handshake refusal counts against the route; timeouts
        // and all other text give a measurement-inconclusive result.
        if (stage == TransportFailure.Stage.EGRESS_SMOKE) {
            if (mentionsHandshakeRefusal(haystack)) {
                return new TransportFailure(
                        code + "_HANDSHAKE_REJECTED",
                        SCOPE_ROUTE,
                        TRY_NEXT_ROUTE,
                        DECISIVE,
                        stage,
                        refusalReason(haystack));
            }
            return new TransportFailure(
                    code + "_MEASUREMENT_INCONCLUSIVE",
                    SCOPE_MEASUREMENT,
                    INCONCLUSIVE,
                    NONE,
                    stage,
                    TransportFailure.ReasonKind.MEASUREMENT);
        }
        if (mentionsHandshakeRefusal(haystack)) {
            return new TransportFailure(
                    code + "_HANDSHAKE_REJECTED",
                    SCOPE_ROUTE,
                    TRY_NEXT_ROUTE,
                    DECISIVE,
                    stage,
                    refusalReason(haystack));
        }
        // These checks apply only with namespaced codes. Under LEGACY, "no such host", "name
        // resolution" and "network is unreachable" fall through to mentionsTimeout, while
        // "unknownhostexception" or "server misbehaving" alone end as SERVER_UNAVAILABLE.
        if (ctx.namespacedEndpointCodes) {
            if (mentionsNameResolution(haystack)) {
                return new TransportFailure(
                        code + "_ENDPOINT_RESOLUTION_FAILED",
                        SCOPE_ROUTE,
                        TRY_NEXT_ROUTE,
                        NONE,
                        stage,
                        TransportFailure.ReasonKind.RESOLUTION);
            }
            if (mentionsNetworkUnreachable(haystack)) {
                return new TransportFailure(
                        code + "_NETWORK_UNREACHABLE",
                        SCOPE_ROUTE,
                        TRY_NEXT_ROUTE,
                        NONE,
                        stage,
                        TransportFailure.ReasonKind.NO_ROUTE);
            }
        }
        // A timeout is weak evidence against the route; timeoutReason narrows the cause from the
        // same text and stage.
        if (mentionsTimeout(haystack)) {
            return new TransportFailure(
                    code + "_ENDPOINT_TIMEOUT",
                    SCOPE_ROUTE,
                    TRY_NEXT_ROUTE,
                    WEAK,
                    stage,
                    timeoutReason(haystack, stage));
        }
        // Exit text counts only at RUNTIME; in other stages it falls through to
        // SERVER_UNAVAILABLE.
        if (stage == TransportFailure.Stage.RUNTIME
                && mentionsProcessExit(haystack)) {
            return new TransportFailure(
                    code + "_CORE_START_ERROR",
                    SCOPE_NATIVE_CORE,
                    RETRY_SAME_ROUTE,
                    NONE,
                    stage,
                    TransportFailure.ReasonKind.PROCESS);
        }
        // Fallback when no rule matched: blame the route weakly and move on to the next one.
        return new TransportFailure(
                code + "_SERVER_UNAVAILABLE",
                SCOPE_ROUTE,
                TRY_NEXT_ROUTE,
                WEAK,
                stage,
                TransportFailure.ReasonKind.UNKNOWN);
    }

    /**
     * Assumes a silent QUIC handshake, so the unprobed split branch reports
     * "<code>_QUIC_UNAVAILABLE".
     */
    static TransportFailure datagramFailure(
            String code,
            TransportFailure.Stage stage,
            Context ctx,
            boolean socketPolicy) {
        return datagramFailure(code, stage, ctx, socketPolicy, true);
    }

    static TransportFailure datagramFailure(
            String code,
            TransportFailure.Stage stage,
            Context ctx,
            boolean socketPolicy,
            boolean quicSilence) {
        // Without the split, or when a local socket policy denied the send, the verdict is
        // decisive; for example, a LEGACY context with "quic: timeout" gives
        // "<code>_UDP_UNAVAILABLE" with reason QUIC.
        if (!ctx.quicDatagramSplit || socketPolicy) {
            return new TransportFailure(
                    code + "_UDP_UNAVAILABLE",
                    SCOPE_UNDERLAY,
                    TRY_NEXT_PROTOCOL,
                    DECISIVE,
                    stage,
                    socketPolicy
                            ? TransportFailure.ReasonKind.UDP_SOCKET_POLICY
                            : TransportFailure.ReasonKind.QUIC);
        }
        // A probe verdict overrides the text; a null probe falls through to the weak result at the
        // end.
        final UdpControlProbe.Verdict probe = ctx.controlProbe;
        if (probe == UdpControlProbe.Verdict.UDP_UNAVAILABLE) {
            return new TransportFailure(
                    code + "_UDP_UNAVAILABLE",
                    SCOPE_UNDERLAY,
                    TRY_NEXT_PROTOCOL,
                    DECISIVE,
                    stage,
                    TransportFailure.ReasonKind.UDP_CONTROL_PROBE);
        }
        if (probe == UdpControlProbe.Verdict.QUIC_UNAVAILABLE) {
            return new TransportFailure(
                    code + "_QUIC_UNAVAILABLE",
                    SCOPE_UNDERLAY,
                    TRY_NEXT_PROTOCOL,
                    DECISIVE,
                    stage,
                    TransportFailure.ReasonKind.UDP_CONTROL_PROBE);
        }
        // The probe showed that QUIC passes the underlay, so the silence is blamed weakly on the
        // route as a handshake timeout.
        if (probe == UdpControlProbe.Verdict.UNDERLAY_CARRIES_QUIC) {
            return new TransportFailure(
                    code + "_ENDPOINT_TIMEOUT",
                    SCOPE_ROUTE,
                    TRY_NEXT_ROUTE,
                    WEAK,
                    stage,
                    TransportFailure.ReasonKind.HANDSHAKE_TIMEOUT);
        }
        // No usable probe verdict: the result is weak. Silence text such as "no recent network
        // activity" selects QUIC, otherwise UDP, and this UNDERLAY/WEAK/QUIC shape is what
        // wantsControlProbe looks for.
        return new TransportFailure(
                code + (quicSilence ? "_QUIC_UNAVAILABLE" : "_UDP_UNAVAILABLE"),
                SCOPE_UNDERLAY,
                TRY_NEXT_PROTOCOL,
                WEAK,
                stage,
                TransportFailure.ReasonKind.QUIC);
    }

    /**
     * Uses the selector's vpnCode without the protocol prefix; resolver capacity is treated as a
     * local-device problem, and every other kind as a route problem.
     */
    static TransportFailure endpointResolutionFailure(
            EndpointAddressSelector.ResolutionFailureKind resolution,
            TransportFailure.Stage stage) {
        if (resolution == EndpointAddressSelector.ResolutionFailureKind.RESOLVER_CAPACITY) {
            return new TransportFailure(
                    resolution.vpnCode,
                    SCOPE_LOCAL_DEVICE,
                    RETRY_SAME_ROUTE,
                    NONE,
                    stage,
                    TransportFailure.ReasonKind.LOCAL_DEVICE);
        }
        return new TransportFailure(
                resolution.vpnCode,
                SCOPE_ROUTE,
                TRY_NEXT_ROUTE,
                NONE,
                stage,
                TransportFailure.ReasonKind.RESOLUTION);
    }

    /**
     * Collects the message and class name of the error and up to five causes, then the logs, and
     * lowercases the result. For example, an IOException "I/O timeout" with no logs gives "i/o
     * timeout\njava.io.ioexception\n". The depth cap also bounds a cause chain that loops back on
     * itself.
     */
    static String haystack(Throwable error, String logs) {
        StringBuilder out = new StringBuilder();
        Throwable cause = error;
        int depth = 0;
        while (cause != null && depth < 6) {
            if (cause.getMessage() != null) {
                out.append(cause.getMessage()).append('\n');
            }
            out.append(cause.getClass().getName()).append('\n');
            cause = cause.getCause();
            depth++;
        }
        if (logs != null) {
            out.append(logs);
        }
        return out.toString().toLowerCase();
    }

    /**
     * Plain substring matching with no word boundaries; the first needle that hits ends the
     * search.
     */
    private static boolean contains(String haystack, String[] needles) {
        for (String needle : needles) {
            if (haystack.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The sendto/sendmsg needles overlap mentionsSocketPolicy, and two needles overlap
     * mentionsQuicSilence; "handshake did not complete" alone does not enter the datagram path.
     */
    static boolean mentionsDatagramRefusal(String haystack) {
        return contains(haystack, new String[]{
                "sendto: operation not permitted",
                "udp is blocked",
                "udp blocked",
                "udp not supported",
                "no recent network activity",
                "datagram socket",
                "quic: timeout",
                "sendmsg: operation not permitted"
        });
    }

    // UDP send denial by local socket policy rather than by the remote endpoint.
    static boolean mentionsSocketPolicy(String haystack) {
        return contains(haystack, new String[]{
                "sendto: operation not permitted",
                "sendmsg: operation not permitted"
        });
    }

    // A QUIC handshake that went silent rather than being refused or reset.
    static boolean mentionsQuicSilence(String haystack) {
        return contains(haystack, new String[]{
                "no recent network activity",
                "quic: timeout",
                "handshake did not complete"
        });
    }

    /**
     * "rejected" matches any text containing that word, and the TLS needles overlap
     * mentionsTlsFailure, which then picks the TLS reason.
     */
    static boolean mentionsHandshakeRefusal(String haystack) {
        return contains(haystack, new String[]{
                "connection refused",
                "connection reset",
                "reset by peer",
                "handshake failed",
                "tls handshake",
                "bad certificate",
                "certificate verify failed",
                "certificate is not trusted",
                "unexpected eof",
                "eof while reading",
                "protocol error",
                "rejected"
        });
    }

    /**
     * The status codes carry a space on each side, so "401" directly before a line break, or at
     * the end of a longer number such as a log timestamp's microseconds or a port, does not match.
     */
    static boolean mentionsAuthRefusal(String haystack) {
        return contains(haystack, new String[]{
                "authentication failed",
                "auth failed",
                "auth error",
                "authentication error",
                "unauthorized",
                "invalid password",
                "wrong password",
                "invalid user",
                "invalid credential",
                " 401 ",
                " 403 ",
                "proxy authentication required",
                "access denied"
        });
    }

    static boolean mentionsConfigRefusal(String haystack) {
        return contains(haystack, new String[]{
                "invalid config",
                "config error",
                "failed to parse config",
                "unmarshal",
                "invalid uuid",
                "invalid public key",
                "invalid short id",
                "unsupported cipher",
                "unknown protocol",
                "missing sni",
                "invalid server name"
        });
    }

    /**
     * The bare "timeout" needle already covers "i/o timeout"; "quic: timeout" never gets here
     * because the datagram check runs earlier.
     */
    static boolean mentionsTimeout(String haystack) {
        return contains(haystack, new String[]{
                "i/o timeout",
                "deadline exceeded",
                "timed out",
                "timeout",
                // No-route and name-resolution conditions are treated as timeouts too.
                "no route to host",
                "network is unreachable",
                "host is unreachable",
                "no such host",
                "name resolution"
        });
    }

    static boolean mentionsNameResolution(String haystack) {
        return contains(haystack, new String[]{
                "no such host",
                "name resolution",
                "server misbehaving",
                "unknownhostexception",
                "unable to resolve host"
        });
    }

    static boolean mentionsNetworkUnreachable(String haystack) {
        return haystack.contains("network is unreachable");
    }

    /**
     * Used only by refusalReason; "x509" and "crypto_error" do not count as refusals alone and
     * only set the reason once another refusal needle matched.
     */
    static boolean mentionsTlsFailure(String haystack) {
        return contains(haystack, new String[]{
                "tls handshake",
                "bad certificate",
                "certificate verify failed",
                "certificate is not trusted",
                "x509",
                "crypto_error"
        });
    }

    /**
     * Consulted only in the RUNTIME stage.
     */
    static boolean mentionsProcessExit(String haystack) {
        return contains(haystack, new String[]{
                "process exited",
                "exit status",
                "signal: killed",
                "cannot execute",
                "permission denied: exec",
                "no such file or directory"
        });
    }

    private static TransportFailure.ReasonKind refusalReason(String haystack) {
        return mentionsTlsFailure(haystack)
                ? TransportFailure.ReasonKind.TLS
                : TransportFailure.ReasonKind.REMOTE_REFUSAL;
    }

    /**
     * Explicit no-route text wins over resolution, and resolution wins over network-unreachable
     * text. The resolution and network-unreachable branches are reached only when
     * namespacedEndpointCodes is false, because otherwise classify returned earlier. Otherwise,
     * "handshake" text or the HANDSHAKE stage gives HANDSHAKE_TIMEOUT, and anything else gives
     * CONNECT_TIMEOUT.
     */
    private static TransportFailure.ReasonKind timeoutReason(
            String haystack,
            TransportFailure.Stage stage) {
        if (contains(haystack, new String[]{"no route to host",
                "host is unreachable"})) {
            return TransportFailure.ReasonKind.NO_ROUTE;
        }
        if (mentionsNameResolution(haystack)) {
            return TransportFailure.ReasonKind.RESOLUTION;
        }
        if (mentionsNetworkUnreachable(haystack)) {
            return TransportFailure.ReasonKind.NO_ROUTE;
        }
        if (haystack.contains("handshake")
                || stage == TransportFailure.Stage.HANDSHAKE) {
            return TransportFailure.ReasonKind.HANDSHAKE_TIMEOUT;
        }
        return TransportFailure.ReasonKind.CONNECT_TIMEOUT;
    }

    /**
     * Whether this failure is a {@code WEAK} QUIC underlay verdict that a
     * control probe could settle: the datagram split is active and no probe
     * verdict has been injected yet.
     */
    public static boolean wantsControlProbe(TransportFailure failure, Context ctx) {
        // Within this class only the final branch of datagramFailure produces the UNDERLAY, WEAK
        // and QUIC combination tested here.
        return failure != null
                && ctx != null
                && ctx.quicDatagramSplit
                && ctx.controlProbe == null
                && SCOPE_UNDERLAY.equals(failure.scope)
                && WEAK.equals(failure.evidence)
                && failure.reason == TransportFailure.ReasonKind.QUIC;
    }
}
