/*
 * Circuit breaker over consecutive failures that opens at threshold, refuses permits during the
 * cooldown, then admits one trial. Each permit records only its first outcome. A stale epoch is
 * ignored, and so is any non-trial permit while open. Success resets the count and closes the
 * breaker, while abandon only frees the trial slot.
 */
package online.brametec.smartdns.core;

import java.util.concurrent.TimeUnit;

// A half-open breaker admits one trial. Stale attempts cannot poison a newer
// epoch, and abandoned attempts count neither as success nor as failure.
public final class ResolverHealth {
    private final int threshold; private final long cooldownNanos;
    private int failures; private boolean open; private long openedAt, epoch; private Permit trial;
    public ResolverHealth(int threshold, long cooldownMillis) {
        if (threshold < 1 || cooldownMillis < 1) throw new IllegalArgumentException();
        this.threshold=threshold; cooldownNanos=TimeUnit.MILLISECONDS.toNanos(cooldownMillis);
    }
    public synchronized Permit acquire(long nanoTime) {
        // With threshold 3 and a 1000 ms cooldown opened at t, acquire returns null at t+500 ms.
        // At t+1000 ms it hands out the trial, and it returns null again until that trial
        // completes.
        if (open && (nanoTime-openedAt<cooldownNanos || trial!=null)) return null;
        Permit permit=new Permit(epoch); if (open) trial=permit; return permit;
    }
    public final class Permit {
        private final long admittedEpoch; private boolean finished;
        private Permit(long admittedEpoch) { this.admittedEpoch=admittedEpoch; }
        public void success() { complete(this,0,0); }
        public void failure(long nanoTime) { complete(this,1,nanoTime); }
        public void abandon() { complete(this,2,0); }
    }
    private synchronized void complete(Permit permit, int outcome, long nanoTime) {
        if (permit.finished) return; permit.finished=true;
        // Each open or close bumps the epoch, so permits issued before the transition cannot
        // affect the new state.
        if (permit.admittedEpoch!=epoch || (open && trial!=permit)) return;
        if (trial==permit) trial=null;
        if (outcome==2) return;
        if (outcome==0) { failures=0; if (open) { open=false; epoch++; } return; }
        // failures is not reset on opening, so a failed trial reopens at once and restarts the
        // cooldown.
        if (++failures>=threshold) { open=true; openedAt=nanoTime; epoch++; trial=null; }
    }
    public synchronized boolean isOpen() { return open; }
}
