/*
 * Decides which diagnostic event names may leave the app unchanged. exported trims the raw name
 * and passes it through only when isKnown accepts it, otherwise substituting UNKNOWN_EVENT.
 * isKnown admits a name on either of two independent tests: a regular-expression check for short
 * undotted labels, or exact membership in the fixed dotted set. The pattern and the set are both
 * built once during class initialization and are not altered afterwards, so every check reads
 * shared immutable state and needs no locking. No instance is created; every member is static.
 */
package com.lannora.vpn;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Closed app-owned diagnostic event-name vocabulary.
 *
 * <p>The export boundary admits a name only when it is either one of the exact
 * dotted names below or one of the app's bounded undotted labels.  Every other
 * value is emitted as the fixed {@link #UNKNOWN_EVENT} sentinel.</p>
 *
 * <p>Dotted names are an exact-string allow-list; they are never a prefix or
 * substring rule.</p>
 */
final class DiagnosticEventNames {

    /**
     * The sentinel itself satisfies the undotted pattern, a letter followed by letters and
     * underscores, so passing it back through exported returns it unchanged.
     */
    static final String UNKNOWN_EVENT = "UNKNOWN_EVENT";

    /** Version of the closed registry. */
    static final String REGISTRY_VERSION = "diag-events-2026-11-16.1";

    /**
     * Membership is tested with HashSet.contains, so matching is exact and case-sensitive. A
     * longer related name such as auth.session.refresh.skipped needs its own entry even though
     * auth.session.refresh is present, and names such as UI.click or ui.click.extra are rejected.
     * Each entry contains a dot and so can never pass the undotted pattern, which means removing
     * an entry here fully removes it from export. A repeated string would collapse silently in the
     * set. The unmodifiable wrapper makes any runtime add or remove throw
     * UnsupportedOperationException, keeping the vocabulary fixed.
     */
    static final Set<String> KNOWN_DOTTED = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
            "android.system_health.session_snapshot",
            "app.rejection.transport",
            "app.tab",
            "auth.logPolicy",
            "auth.access.withheld",
            "auth.request.superseded",
            "auth.session.refresh",
            "auth.session.refresh.skipped",
            "connection_trace.finish_unmatched",
            "control_plane.endpoint.selected",
            "control_plane.health_check",
            "control_plane.request.finish",
            "control_plane.request.start",
            "diagnostics.domainRouting",
            "diagnostics.run",
            "logs.export.requested",
            "network.transition",
            "support_report.prepared",
            "support_report.prompt_dismissed",
            "support_report.prompt_shown",
            "support_report.share_unavailable",
            "support_report.shared",
            "telemetry.queue.compacted",
            "telemetry.queue.drop",
            "telemetry.queue.drop.invalid",
            "telemetry.queue.enqueued",
            "telemetry.queue.flush",
            "telemetry.queue.intake.held",
            "telemetry.queue.oversize",
            "telemetry.queue.rejected",
            "telemetry.queue.release",
            "telemetry.queue.retry",
            "ui.click",
            "ui.error",
            "ui.logger.enabled",
            "ui.unhandledrejection",
            "vpn.async_result_ignored",
            "vpn.auto.capability_order",
            "vpn.auto.failure_classified",
            "vpn.auto.fast_failover.busy",
            "vpn.auto.fast_failover.finished",
            "vpn.auto.fast_failover.start",
            "vpn.auto.flag_change_deferred",
            "vpn.auto.learning_skipped",
            "vpn.auto.network_change",
            "vpn.auto.network_reaction_stood_down",
            "vpn.auto.orchestrator",
            "vpn.auto.orchestrator.no_routes",
            "vpn.auto.orchestrator_empty",
            "vpn.auto.orchestrator_failed",
            "vpn.auto.probe_invalidated",
            "vpn.auto.probe_reused",
            "vpn.auto.route_sweep",
            "vpn.auto.route_sweep.order",
            "vpn.auto.route_sweep.skipped",
            "vpn.auto.route_sweep.walk_order",
            "vpn.auto.underlay_epoch_changed",
            "vpn.auto_reconnect.failed",
            "vpn.auto_reconnect.skipped",
            "vpn.auto_reconnect.status.read_failed",
            "vpn.auto_reconnect.success",
            "vpn.auto_reconnect.trigger",
            "vpn.best_path.abandoned_teardown",
            "vpn.best_path.account_refusal",
            "vpn.best_path.app_build_refusal",
            "vpn.best_path.attempt_accepted",
            "vpn.best_path.attempt_requeued",
            "vpn.best_path.cancelled_teardown",
            "vpn.best_path.attempt_result",
            "vpn.best_path.attempt_skipped",
            "vpn.best_path.attempt_start",
            "vpn.best_path.auth_refusal",
            "vpn.best_path.auth_unavailable",
            "vpn.best_path.budget_reached",
            "vpn.best_path.cached_catalog",
            "vpn.best_path.cached_plan_attempt",
            "vpn.best_path.cached_plan_unavailable",
            "vpn.best_path.compared",
            "vpn.best_path.comparing",
            "vpn.best_path.control_plane_answer_memory",
            "vpn.best_path.control_plane_outage",
            "vpn.best_path.control_plane_reselect",
            "vpn.best_path.control_plane_unreachable",
            "vpn.best_path.dataplane_partial",
            "vpn.best_path.fast_path_failed",
            "vpn.best_path.finished",
            "vpn.best_path.keep_live_partial",
            "vpn.best_path.live_reachability_refine",
            "vpn.best_path.memory_hit",
            "vpn.best_path.memory_ignored",
            "vpn.best_path.memory_miss",
            "vpn.best_path.memory_read",
            "vpn.best_path.memory_scope",
            "vpn.best_path.memory_write",
            "vpn.best_path.memory_write_verified",
            "vpn.best_path.partial_fallback_reserved",
            "vpn.best_path.partial_fallback_start",
            "vpn.best_path.plan",
            "vpn.best_path.promotion_deferred",
            "vpn.best_path.promotion_skipped",
            "vpn.best_path.request_coalesced",
            "vpn.best_path.saved_route_id_replaced",
            "vpn.best_path.scope_capture",
            "vpn.best_path.search_allowance_reached",
            "vpn.best_path.standby_from_ranking",
            "vpn.best_path.strategy",
            "vpn.best_path.strategy_failed",
            "vpn.best_path.strategy_skipped",
            "vpn.best_path.superseding_active_search",
            "vpn.best_path.walk_empty",
            "vpn.best_path.warm_control_plane_reselect",
            "vpn.best_path.warm_fallback_to_cold",
            "vpn.best_path.warm_handover_pending_to_cold",
            "vpn.best_path.warm_slot_busy",
            "vpn.best_path.warm_start",
            "vpn.best_path.warm_success",
            "vpn.best_path.winner_evidence_incomplete",
            "vpn.candidate.failed",
            "vpn.capabilities.cores",
            "vpn.catalog.refresh_through_tunnel",
            "vpn.clock.freeze_discounted",
            "vpn.connect.api.request",
            "vpn.connect.api.success",
            "vpn.connect.auto.preflight",
            "vpn.connect.auto.route_pin_replaced",
            "vpn.connect.blocked.cooldown",
            "vpn.connect.cached_plan.pinned_snapshot_used",
            "vpn.connect.cached_plan.replayed",
            "vpn.connect.cancel.not_current",
            "vpn.connect.cancel.repeated",
            "vpn.connect.cancel.requested",
            "vpn.connect.cancelled",
            "vpn.connect.candidate.identity",
            "vpn.connect.candidate.setbacks",
            "vpn.connect.clock_suspended",
            "vpn.connect.control_plane.decision",
            "vpn.connect.control_plane.late_answer_released",
            "vpn.connect.deadline.reset",
            "vpn.connect.dirty_native_start",
            "vpn.connect.error",
            "vpn.connect.handover_generation_resynced",
            "vpn.connect.handover_reconciliation_pending",
            "vpn.connect.journal_finalize_deferred",
            "vpn.connect.journal_finalize_skipped",
            "vpn.connect.native.error",
            "vpn.connect.native.failure_settling",
            "vpn.connect.native.handoff",
            "vpn.connect.native.retry_error",
            "vpn.connect.native.retry_recovered",
            "vpn.connect.phase",
            "vpn.connect.plan_snapshot.not_pinned",
            "vpn.connect.prepared_fallback",
            "vpn.connect.reachability",
            "vpn.connect.reachability.inconclusive",
            "vpn.connect.reachability.retry",
            "vpn.connect.reconciliation_committed",
            "vpn.connect.reconciliation_dataplane_unhealthy",
            "vpn.connect.reconciliation_outcome_unknown",
            "vpn.connect.restore_candidate.selected",
            "vpn.connect.restore_candidate.unavailable",
            "vpn.connect.route_contract",
            "vpn.connect.route_contract.applied",
            "vpn.connect.slot_busy",
            "vpn.connect.stale_callback_ignored",
            "vpn.connect.start",
            "vpn.connect.stop_signal",
            "vpn.connect.strategy.order",
            "vpn.connect.teardown_fence",
            "vpn.connect.teardown_still_running",
            "vpn.connect.timer_late",
            "vpn.connect.timings",
            "vpn.connect.transport",
            "vpn.connect.vpn_network_publish_slow",
            "vpn.connect.watchdog.reset",
            "vpn.control_plane.reconciled_tunnel_route",
            "vpn.control_plane.tunnel_route",
            "vpn.dataplane.evidence",
            "vpn.dataplane.false_negative_evaluated",
            "vpn.dataplane.false_negative_suspected",
            "vpn.dataplane.full_evidence.not_reached",
            "vpn.dataplane.full_evidence.pending",
            "vpn.dataplane.heal.failed",
            "vpn.dataplane.heal.restart",
            "vpn.dataplane.probe.failed",
            "vpn.dataplane.probe.success",
            "vpn.dataplane.proof.not_recorded",
            "vpn.dataplane.revalidated",
            "vpn.dataplane.traffic.confirmed",
            "vpn.dataplane.traffic.session",
            "vpn.dataplane.traffic.session_rejected",
            "vpn.dataplane.verdict",
            "vpn.disclosure.accepted",
            "vpn.disconnect.error",
            "vpn.disconnect.finalize.failed",
            "vpn.disconnect.phase",
            "vpn.disconnect.start",
            "vpn.disconnect.success",
            "vpn.disconnect.timings",
            "vpn.handover.rollback.captured",
            "vpn.handover.rollback.not_captured",
            "vpn.handover.rollback.not_restored",
            "vpn.handover.rollback.restored",
            "vpn.handover.rollback.revalidation_pending",
            "vpn.native.connect.called",
            "vpn.native.connected",
            "vpn.native.controller_lease",
            "vpn.network.unreliable",
            "vpn.notification_permission.request_error",
            "vpn.protocol.capability_healed",
            "vpn.protocol.capability_ignored",
            "vpn.protocol.capability_learned",
            "vpn.protocol.capability_order",
            "vpn.protocol.failure_action_applied",
            "vpn.protocol.failure_action_shadow",
            "vpn.protocol.failure_classified",
            "vpn.public_reserve.attempt",
            "vpn.public_reserve.catalog_network",
            "vpn.public_reserve.catalog_refused",
            "vpn.public_reserve.dns_window",
            "vpn.public_reserve.finished",
            "vpn.public_reserve.gate",
            "vpn.public_reserve.network_context",
            "vpn.public_reserve.partial_fallback",
            "vpn.public_reserve.partial_unconfirmed",
            "vpn.public_reserve.setbacks_reset",
            "vpn.public_reserve.research_flush",
            "vpn.public_reserve.sites",
            "vpn.public_reserve.started",
            "vpn.recovery.record.not_stored",
            "vpn.recovery.record.stored",
            "vpn.routing.deferred_sync",
            "vpn.server.select.applied_from_list",
            "vpn.server.select.error",
            "vpn.server.select.refresh_failed",
            "vpn.server.select.refresh_skipped",
            "vpn.server.select.start",
            "vpn.server.select.success",
            "vpn.session.adopt_through_tunnel.failed",
            "vpn.session.adopt_through_tunnel.released",
            "vpn.session.adopted_through_tunnel",
            "vpn.session_finalization.flush",
            "vpn.session_finalization.persist_failed",
            "vpn.usage.sync.error",
            "vpn.usage.sync.start",
            "vpn.usage.sync.success"
            )));

    /** Returns the trimmed name when it is known, otherwise {@link #UNKNOWN_EVENT}. */
    static String exported(String rawName) {
        // Null is mapped to an empty string before trimming. That fails both tests in isKnown,
        // because the pattern needs at least one letter and no dotted entry is empty, so null,
        // blank and whitespace-only input all export as UNKNOWN_EVENT. Trimming happens here and
        // not in isKnown: exported("  ui.click ") yields "ui.click", while isKnown on the
        // untrimmed string returns false.
        String name = rawName == null ? "" : rawName.trim();
        // The returned value is the trimmed form rather than the raw input, so surrounding
        // whitespace is stripped from every admitted name.
        return isKnown(name) ? name : UNKNOWN_EVENT;
    }

    /**
     * Accepts a bare label of one to 96 characters matching UNDOTTED, or an exact member of
     * KNOWN_DOTTED; a null name short-circuits to false before either lookup. For example,
     * "vpnStart" passes the pattern without appearing in any list, "vpn.connect.start" passes only
     * through the set, and "1stEvent" or a 97-character label fails both tests.
     */
    static boolean isKnown(String name) {
        // The pattern is tried first, but the order cannot change the result, because no dotted
        // name can match it. Matcher.matches requires the whole string to fit, so a label with
        // extra trailing text, such as "vpnStart!", is rejected rather than partially matched.
        return name != null && (UNDOTTED.matcher(name).matches()
                || KNOWN_DOTTED.contains(name));
    }

    /**
     * Requires a leading ASCII letter followed by zero to 95 ASCII letters, digits or underscores,
     * so the accepted length is one to 96 characters; dots, hyphens, spaces and non-ASCII letters
     * all fail. Although it is declared after the methods that read it, the field is initialized
     * during class initialization, which completes before an outside caller can invoke exported or
     * isKnown.
     */
    private static final Pattern UNDOTTED =
            Pattern.compile("^[A-Za-z][A-Za-z0-9_]{0,95}$");

    /**
     * Private and empty, so the class cannot be instantiated and serves only as a holder for the
     * static vocabulary and its checks.
     */
    private DiagnosticEventNames() {
    }
}
