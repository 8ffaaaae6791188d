package com.lannora.vpn;

// Decides whether a late result still belongs to the current native attempt.
final class NativeGenerationGate {
    private NativeGenerationGate() {
    }

    /**
     * Same rule as the plugin's ownership checks: the current attempt id must be non-empty and the
     * current generation positive before any comparison counts, so an unset holder ("", 0) never
     * matches, even when the caller passes the same empty values.
     */
    static boolean isCurrentAttempt(String attemptId, long generation, String currentAttemptId,
            long currentGeneration) {
        return currentAttemptId != null && !currentAttemptId.isEmpty()
            && currentGeneration > 0L
            && currentAttemptId.equals(attemptId)
            && currentGeneration == generation;
    }
}
