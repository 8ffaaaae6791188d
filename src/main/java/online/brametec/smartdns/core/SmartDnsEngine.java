/*
 * Resolves client DNS queries for a single session key. submit checks the query size, takes a
 * runtime admission permit and runs the query as a FutureTask on the runtime worker pool, with a
 * timer that cancels it when the query deadline runs out. The worker inspects the query and
 * applies domain policy. It then tries the direct or tunnel upstreams in order, each gated by its
 * own health permit, and can fall back from direct to tunnel for public names. Accepted operations
 * are completed through finish, which completes each result once and releases admission; tunnel
 * lookups wait for markCoreReady, and close cancels everything pending as STALE.
 */
package online.brametec.smartdns.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class SmartDnsEngine implements AutoCloseable {
    public final SessionKey owner;
    private final DnsRuntime runtime; private final DnsCodec codec; private final DomainPolicy policy; private final DnsConfig config;
    /**
     * Health entries are added only in the constructor and are afterwards only read, keyed by
     * upstream id.
     */
    private final List<Upstream> direct; private final List<Upstream> tunnel; private final Map<String, ResolverHealth> health = new HashMap<>();
    private final Map<Long, Operation> operations = new ConcurrentHashMap<>(); private final AtomicLong ids = new AtomicLong();
    /**
     * lifecycle serialises submission, delivery, finishing and closing; readyMonitor only wakes
     * threads parked in waitForCore.
     */
    private final Object lifecycle = new Object(); private final Object readyMonitor = new Object(); private volatile boolean closed; private volatile boolean coreReady;
    public final DnsMetrics metrics = new DnsMetrics();

    public SmartDnsEngine(DnsRuntime runtime, DnsCodec codec, SessionKey owner, DomainPolicy policy, DnsConfig config, List<Upstream> directUpstreams, List<Upstream> tunnelUpstreams) {
        this.runtime = Objects.requireNonNull(runtime); this.codec = Objects.requireNonNull(codec); this.owner = Objects.requireNonNull(owner);
        this.policy = Objects.requireNonNull(policy); this.config = Objects.requireNonNull(config);
        // Each path takes at most four upstreams.
        if (directUpstreams.size() > 4 || tunnelUpstreams.size() > 4) throw new IllegalArgumentException("Upstream limit");
        direct = validate(directUpstreams, Upstream.Path.DIRECT); tunnel = validate(tunnelUpstreams, Upstream.Path.TUNNEL);
        for (Upstream upstream : direct) putHealth(upstream);
        for (Upstream upstream : tunnel) putHealth(upstream);
        // Registration comes last, so a constructor that throws on validation never registers the
        // engine.
        this.runtime.register(this);
    }
    public boolean matches(SessionKey key) { return !closed && owner.equals(key); }
    /**
     * The task runs while holding lifecycle, so close cannot complete while it runs; a stale key
     * or a closed engine returns false without running it.
     */
    public boolean deliverIfCurrent(SessionKey key, Runnable task) { synchronized (lifecycle) { if (!matches(key)) return false; task.run(); return true; } }
    /**
     * The flag is set under lifecycle so that a stale key throws STALE; notifyAll wakes waiters,
     * which re-read coreReady in their loop.
     */
    public void markCoreReady(SessionKey key) { synchronized (lifecycle) { if (!matches(key)) throw new IllegalStateException("STALE"); coreReady = true; } synchronized (readyMonitor) { readyMonitor.notifyAll(); } }
    public int pendingCount() { return operations.size(); }
    public QueryHandle submit(SessionKey key, byte[] query, boolean tcp) {
        // 12 bytes is the DNS header size. No admission permit is taken here, and because null is
        // passed the rejection carries no response body.
        if (query == null || query.length < 12 || query.length > 65535) { metrics.increment(DnsMetrics.Counter.BAD_QUERY); return rejected(null, tcp, DnsFailure.Code.MALFORMED); }
        synchronized (lifecycle) {
            if (!matches(key)) return rejected(null, tcp, DnsFailure.Code.STALE);
            if (!runtime.admission.tryAcquire()) { metrics.increment(DnsMetrics.Counter.REJECTED_CAPACITY); return rejected(query, tcp, DnsFailure.Code.CAPACITY); }
            // The operation is registered before anything is scheduled, so a concurrent close
            // finds it and cancels it.
            Operation operation = new Operation(query, tcp); operation.task = new FutureTask<>(() -> { run(operation); return null; }); operations.put(operation.id, operation); metrics.increment(DnsMetrics.Counter.ACCEPTED);
            // The cancel hook interrupts the task and removes it from the worker queue. Only
            // TIMEOUT gets a SERVFAIL body; other reasons complete without a response. The notify
            // wakes waitForCore so it sees the cancellation.
            operation.cancel.onCancel(() -> { synchronized (lifecycle) { if (operation.task != null) { operation.task.cancel(true); runtime.workers.remove(operation.task); } } DnsFailure.Code reason = operation.cancel.reason(); QueryResult result = new QueryResult(owner, reason == DnsFailure.Code.TIMEOUT ? safeError(operation.query, 2, operation.tcp) : null, null, 2, reason); finish(operation, result); synchronized (readyMonitor) { readyMonitor.notifyAll(); } });
            // Cancelling the future handed to the caller becomes a CANCELLED cancellation of the
            // operation.
            operation.result.whenComplete((ignored, error) -> { if (operation.result.isCancelled()) operation.cancel.cancel(DnsFailure.Code.CANCELLED); });
            // If either the timer or the pool rejects, finish completes with CAPACITY; finish also
            // stops any timeout that was already scheduled and releases the permit.
            try { operation.timeout = runtime.timer.schedule(() -> operation.cancel.cancel(DnsFailure.Code.TIMEOUT), operation.deadline.remainingNanos(), TimeUnit.NANOSECONDS); runtime.workers.execute(operation.task); }
            catch (RejectedExecutionException e) { operation.task.cancel(false); finish(operation, new QueryResult(owner, safeError(operation.query, 2, tcp), null, 2, DnsFailure.Code.CAPACITY)); }
            return new QueryHandle(operation.result, operation.cancel);
        }
    }
    /**
     * In the catch blocks, CANCELLED, STALE and STOPPED complete without a body, any other
     * DnsFailure gets a SERVFAIL, and unexpected runtime exceptions are reported as
     * UPSTREAM_PROTOCOL.
     */
    private void run(Operation operation) {
        try {
            check(operation); DnsCodec.Inspection inspection = codec.inspect(operation.query);
            // A codec-supplied response is returned as is, with cause UNSUPPORTED; rcode 1 also
            // counts as a bad query.
            if (inspection.immediateResponse != null) { if (inspection.immediateRcode == 1) metrics.increment(DnsMetrics.Counter.BAD_QUERY); finish(operation, new QueryResult(owner, codec.forClient(operation.query, inspection.immediateResponse, operation.tcp), null, inspection.immediateRcode, DnsFailure.Code.UNSUPPORTED)); return; }
            DnsCodec.Question question = inspection.question; if (question == null) throw new DnsFailure(DnsFailure.Code.MALFORMED);
            DomainPolicy.Decision decision = policy.decide(question.name); DomainPolicy.Action action = decision.action;
            // rcode 5 = REFUSED
            if (action == DomainPolicy.Action.BLOCK) { metrics.increment(DnsMetrics.Counter.BLOCKED); answerError(operation, 5, DnsFailure.Code.POLICY_BLOCKED); return; }
            if (action == DomainPolicy.Action.MDNS) { metrics.increment(DnsMetrics.Counter.MDNS); answerError(operation, 5, DnsFailure.Code.MDNS_OUT_OF_SCOPE); return; }
            // LOCAL_ONLY never reaches the tunnel. When local traffic is not direct, the query is
            // refused.
            if (action == DomainPolicy.Action.LOCAL_ONLY) { metrics.increment(DnsMetrics.Counter.LOCAL_ONLY); if (!policy.localTrafficDirect) { answerError(operation, 5, DnsFailure.Code.LOCAL_ONLY_UNAVAILABLE); return; } finish(operation, exchangeList(operation, direct)); return; }
            if (action == DomainPolicy.Action.DIRECT) {
                try { finish(operation, exchangeList(operation, direct)); return; }
                catch (DnsFailure failure) { check(operation); if (!config.publicDirectRecovery || !decision.publicName || (!failure.healthRelevant() && failure.code != DnsFailure.Code.NO_UPSTREAM)) throw failure; metrics.increment(DnsMetrics.Counter.DIRECT_RECOVERY); }
            }
            // Reached for any action not handled above and for a direct lookup that is being
            // recovered.
            waitForCore(operation); finish(operation, exchangeList(operation, tunnel));
        } catch (DnsFailure failure) { if (failure.code == DnsFailure.Code.MALFORMED) metrics.increment(DnsMetrics.Counter.BAD_QUERY); if (failure.code == DnsFailure.Code.CANCELLED || failure.code == DnsFailure.Code.STALE || failure.code == DnsFailure.Code.STOPPED) finish(operation, new QueryResult(owner, null, null, 2, failure.code)); else answerError(operation, 2, failure.code); }
        catch (RuntimeException e) { answerError(operation, 2, DnsFailure.Code.UPSTREAM_PROTOCOL); }
    }
    /**
     * Tries candidates in list order and returns the first NOERROR or NXDOMAIN answer. An empty
     * list, or one where every breaker refuses, throws NO_UPSTREAM; otherwise the last attempt's
     * failure is thrown.
     */
    private QueryResult exchangeList(Operation operation, List<Upstream> candidates) throws DnsFailure {
        DnsFailure last = new DnsFailure(DnsFailure.Code.NO_UPSTREAM);
        for (Upstream upstream : candidates) {
            // A null permit means this upstream's health state refuses attempts for now.
            check(operation); ResolverHealth.Permit permit = health.get(upstream.id()).acquire(runtime.clock.nanoTime());
            if (permit == null) { metrics.increment(DnsMetrics.Counter.BREAKER_SKIP); continue; }
            metrics.increment(upstream.path() == Upstream.Path.DIRECT ? DnsMetrics.Counter.DIRECT_ATTEMPT : DnsMetrics.Counter.TUNNEL_ATTEMPT);
            // Each attempt gets its own deadline and Cancellation. The link forwards a cancel of
            // the query into the attempt and is closed in finally.
            Deadline attempt = operation.deadline.child(config.attemptTimeoutMs); Cancellation cancellation = new Cancellation();
            AutoCloseable link = operation.cancel.onCancel(() -> cancellation.cancel(operation.cancel.reason())); Future<?> attemptCancel;
            // A rejected timer means the runtime is stopping, so the permit is abandoned and
            // STOPPED is thrown.
            try { attemptCancel = runtime.timer.schedule(() -> cancellation.cancel(DnsFailure.Code.TIMEOUT), attempt.remainingNanos(), TimeUnit.NANOSECONDS); }
            catch (RejectedExecutionException e) { permit.abandon(); try { link.close(); } catch (Exception ignored) { } throw new DnsFailure(DnsFailure.Code.STOPPED); }
            // only NOERROR (0) and NXDOMAIN (3) are passed on to the client
            try { byte[] raw = upstream.exchange(operation.query.clone(), attempt, cancellation); check(operation); cancellation.check(); attempt.check(); int rcode = codec.responseCode(operation.query, raw); if (rcode != 0 && rcode != 3) throw new DnsFailure(DnsFailure.Code.UPSTREAM_PROTOCOL); byte[] forClient = codec.forClient(operation.query, raw, operation.tcp); check(operation); cancellation.check(); attempt.check(); permit.success(); if (rcode == 3) metrics.increment(DnsMetrics.Counter.NEGATIVE_ANSWER); return new QueryResult(owner, forClient, upstream.path(), rcode, null); }
            catch (DnsFailure failure) { last = failure; if (failure.healthRelevant()) { permit.failure(runtime.clock.nanoTime()); metrics.increment(DnsMetrics.Counter.UPSTREAM_FAILURE); } else permit.abandon(); check(operation); }
            catch (RuntimeException e) { permit.failure(runtime.clock.nanoTime()); last = new DnsFailure(DnsFailure.Code.UPSTREAM_PROTOCOL); check(operation); }
            finally { attemptCancel.cancel(false); try { link.close(); } catch (Exception ignored) { } }
        }
        throw last;
    }
    /**
     * A closed engine or a cancelled operation gets no response body, only the rcode and cause.
     */
    private void answerError(Operation operation, int rcode, DnsFailure.Code cause) { byte[] response = closed || operation.cancel.isCancelled() ? null : safeError(operation.query, rcode, operation.tcp); finish(operation, new QueryResult(owner, response, null, rcode, cause)); }
    /**
     * Idempotent through the finished flag. Under the lock, a closed engine forces STALE, and a
     * cancellation overrides any result whose error differs from its reason. A success that
     * arrives after the deadline becomes a TIMEOUT SERVFAIL.
     */
    private void finish(Operation operation, QueryResult result) {
        synchronized (lifecycle) {
            if (operation.finished) return;
            // rcode 2 = SERVFAIL
            if (closed) result = new QueryResult(owner, null, null, 2, DnsFailure.Code.STALE);
            else if (operation.cancel.isCancelled() && result.error != operation.cancel.reason()) result = new QueryResult(owner, null, null, 2, operation.cancel.reason());
            else if (result.error == null && operation.deadline.expired()) result = new QueryResult(owner, safeError(operation.query, 2, operation.tcp), null, 2, DnsFailure.Code.TIMEOUT);
            // The finished guard makes the admission release happen exactly once for each accepted
            // operation, including those rejected by the pool.
            operation.finished = true; operations.remove(operation.id); if (operation.timeout != null) operation.timeout.cancel(false); runtime.admission.release();
            DnsFailure.Code error = result.error;
            // Only one counter applies, checked in this order; an error other than these three
            // that carries no response counts nothing here.
            if (error == DnsFailure.Code.STALE) metrics.increment(DnsMetrics.Counter.STALE); else if (error == DnsFailure.Code.TIMEOUT) metrics.increment(DnsMetrics.Counter.TIMEOUT); else if (error == DnsFailure.Code.CANCELLED) metrics.increment(DnsMetrics.Counter.CANCELLED); else if (result.hasResponse()) metrics.increment(DnsMetrics.Counter.ANSWERED);
            // Latency is measured from the moment the Operation was created, in whole
            // milliseconds.
            metrics.latency(TimeUnit.NANOSECONDS.toMillis(runtime.clock.nanoTime() - operation.started));
        }
        // The future is completed outside the lock, so dependent callbacks never run while holding
        // lifecycle.
        operation.result.complete(result);
    }
    /**
     * Any codec failure yields null, so building an error reply never throws.
     */
    private byte[] safeError(byte[] query, int rcode, boolean tcp) { try { byte[] raw = codec.error(query, rcode); return raw == null ? null : codec.forClient(query, raw, tcp); } catch (DnsFailure | RuntimeException ignored) { return null; } }
    /**
     * Already completed. The returned Cancellation is fresh and has no effect on anything.
     */
    private QueryHandle rejected(byte[] query, boolean tcp, DnsFailure.Code code) { byte[] error = query == null ? null : safeError(query, 2, tcp); return new QueryHandle(CompletableFuture.completedFuture(new QueryResult(owner, error, null, 2, code)), new Cancellation()); }
    private void waitForCore(Operation operation) throws DnsFailure {
        // The wait budget is min(startupGraceMs, remaining query time), with a floor of 1 ms. For
        // example, a grace of 2000 ms with 800 ms left gives an 800 ms wait.
        if (coreReady) return; metrics.increment(DnsMetrics.Counter.STARTUP_WAIT); Deadline wait = new Deadline(runtime.clock, Math.max(1L, Math.min(config.startupGraceMs, operation.deadline.remainingMillis())));
        // Sleeps in slices of at most 50 ms and re-checks cancellation between them. A grace of
        // zero fails at once with CORE_NOT_READY; an interrupt restores the flag and fails as
        // CANCELLED.
        synchronized (readyMonitor) { while (!coreReady) { check(operation); if (config.startupGraceMs == 0L || wait.expired()) throw new DnsFailure(DnsFailure.Code.CORE_NOT_READY); try { readyMonitor.wait(Math.max(1L, Math.min(50L, wait.remainingMillis()))); } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new DnsFailure(DnsFailure.Code.CANCELLED); } } }
        check(operation);
    }
    /**
     * Order matters: cancellation is reported first, then deadline expiry, then a closed engine as
     * STALE.
     */
    private void check(Operation operation) throws DnsFailure { operation.cancel.check(); operation.deadline.check(); if (closed) throw new DnsFailure(DnsFailure.Code.STALE); }
    /**
     * An id must be 1 to 40 characters of letters, digits, underscore or hyphen, and each upstream
     * must declare the path of the list it is in.
     */
    private List<Upstream> validate(List<Upstream> values, Upstream.Path path) { List<Upstream> result = new ArrayList<>(); for (Upstream upstream : values) { if (upstream == null || upstream.path() != path || !upstream.id().matches("[a-zA-Z0-9_-]{1,40}")) throw new IllegalArgumentException("Upstream path/ID mismatch"); result.add(upstream); } return Collections.unmodifiableList(result); }
    /**
     * Ids must be unique across both lists, since both share one health map.
     */
    private void putHealth(Upstream upstream) { if (health.put(upstream.id(), new ResolverHealth(3, 30000L)) != null) throw new IllegalArgumentException("Duplicate upstream ID"); }
    /**
     * Idempotent. Pending operations are copied under the lock and then cancelled as STALE outside
     * it; waiters are woken so they observe closed.
     */
    @Override public void close() { List<Operation> pending; synchronized (lifecycle) { if (closed) return; closed = true; pending = new ArrayList<>(operations.values()); } for (Operation operation : pending) operation.cancel.cancel(DnsFailure.Code.STALE); runtime.unregister(this); synchronized (readyMonitor) { readyMonitor.notifyAll(); } }
    /**
     * The query is copied at construction. The deadline and start time begin here, and finished is
     * only read or written under lifecycle.
     */
    private final class Operation { final long id = ids.incrementAndGet(); final byte[] query; final boolean tcp; final Cancellation cancel = new Cancellation(); final CompletableFuture<QueryResult> result = new CompletableFuture<>(); final Deadline deadline = new Deadline(runtime.clock, config.queryTimeoutMs); final long started = runtime.clock.nanoTime(); FutureTask<Void> task; volatile ScheduledFuture<?> timeout; boolean finished; Operation(byte[] query, boolean tcp) { this.query = query.clone(); this.tcp = tcp; } }
}
