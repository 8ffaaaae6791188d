package com.lannora.vpn;

import java.util.Collections;
import java.util.List;

// Assigns epochs to observed underlay snapshots. After the first observation, a
// change made only of condition flags (validated/captive/roaming) keeps the epoch.
public final class UnderlayEpochTracker {
    /**
     * Result of one observe call. changed means the epoch advanced; conditionOnly means only
     * condition flags changed and the epoch stayed. conditionOnly is the constructor's last
     * argument.
     */
    public static final class Change {
        public final boolean changed;
        public final boolean conditionOnly;
        public final boolean initial;
        public final long oldEpoch;
        public final long newEpoch;
        public final List<String> changeMask;
        public final UnderlaySnapshot snapshot;

        Change(boolean changed, boolean initial, long oldEpoch, long newEpoch, List<String> changeMask,
                UnderlaySnapshot snapshot, boolean conditionOnly) {
            this.changed = changed;
            this.initial = initial;
            this.oldEpoch = oldEpoch;
            this.newEpoch = newEpoch;
            this.conditionOnly = conditionOnly;
            this.changeMask = changeMask == null ? Collections.<String>emptyList() : changeMask;
            this.snapshot = snapshot;
        }

        /**
         * Flags joined by commas in changeMaskFrom order, e.g. "NETWORK,DNS".
         */
        public String maskText() {
            if (changeMask.isEmpty()) {
                return "";
            }
            StringBuilder label = new StringBuilder();
            for (int index = 0; index < changeMask.size(); index++) {
                if (index > 0) {
                    label.append(',');
                }
                label.append(changeMask.get(index));
            }
            return label.toString();
        }
    }

    private static UnderlayEpochTracker shared;

    private UnderlaySnapshot current;
    private boolean initialized;

    public UnderlayEpochTracker(long initialEpoch) {
        // Negative epochs are clamped to 0. Nothing counts as observed until an observe call finds
        // a difference.
        long epoch = Math.max(0L, initialEpoch);
        this.current = UnderlaySnapshot.NONE.withEpoch(epoch);
        this.initialized = false;
    }

    static synchronized void resetShared() {
        shared = null;
    }

    // Process-wide tracker; later callers raise its epoch to at least their floor.
    public static synchronized UnderlayEpochTracker shared(long epochFloor) {
        if (shared == null) {
            // The first caller's floor becomes the starting epoch.
            shared = new UnderlayEpochTracker(epochFloor);
        } else {
            shared.raiseEpochFloor(epochFloor);
        }
        return shared;
    }

    public static synchronized UnderlayEpochTracker sharedIfPresent() {
        return shared;
    }

    public synchronized UnderlaySnapshot current() {
        return current;
    }

    public synchronized long epoch() {
        return current.epoch;
    }

    // Drop comparison state only (epoch retained), so the next observation counts
    // as initial and advances the epoch.
    public synchronized void forgetSnapshot() {
        current = UnderlaySnapshot.NONE.withEpoch(current.epoch);
        initialized = false;
    }

    public synchronized Change observe(UnderlaySnapshot observed) {
        // Null counts as NONE, so on a present network it raises NETWORK and advances the epoch.
        UnderlaySnapshot next = observed == null ? UnderlaySnapshot.NONE : observed;
        List<String> mask = next.changeMaskFrom(current);
        // Fields that only went from unknown to known raise no flag, so the stored snapshot keeps
        // its older values here. An observation equal to NONE does not initialize the tracker.
        if (mask.isEmpty()) {
            // Semantically identical: keep the current snapshot and epoch.
            return new Change(false, !initialized, current.epoch, current.epoch, mask, current, false);
        }
        // Before the first advance, even a condition-only difference advances the epoch.
        if (initialized && !UnderlaySnapshot.changesIdentity(mask)) {
            // Condition-only (validated/captive/roaming): take the new values, keep the epoch.
            UnderlaySnapshot retained = next.withEpoch(current.epoch);
            this.current = retained;
            // oldEpoch equals newEpoch; the new flag values become the baseline for later
            // comparisons.
            return new Change(false, false, current.epoch, current.epoch, mask, retained, true);
        }
        long oldEpoch = current.epoch;
        // 4 becomes 5; from 0 the first epoch is 1; Long.MAX_VALUE wrapping negative restarts at
        // 1.
        long nextEpoch = Math.max(1L, oldEpoch + 1L);
        this.current = next.withEpoch(nextEpoch);
        boolean initial = !initialized;
        initialized = true;
        return new Change(true, initial, oldEpoch, nextEpoch, mask, current, false);
    }

    // Raise the current epoch to the given floor if it is higher.
    synchronized void raiseEpochFloor(long floorEpoch) {
        // Only raises; initialized and the snapshot values stay as they are.
        if (floorEpoch > current.epoch) {
            this.current = current.withEpoch(floorEpoch);
        }
    }
}
