/*
 * Identity of a session: three ids and four counters. Equality and hash cover all seven fields, so
 * a change to any counter gives a distinct key.
 */
package online.brametec.smartdns.core;

import java.util.Objects;

public final class SessionKey {
    public final String sessionId, candidateId, coreId;
    public final long resourceEpoch, generation, networkEpoch, routingRevision;
    /**
     * This form reuses generation as resourceEpoch.
     */
    public SessionKey(String sessionId, String candidateId, String coreId, long generation, long network, long routing) {
        this(sessionId, candidateId, coreId, generation, network, routing, generation);
    }
    public SessionKey(String sessionId, String candidateId, String coreId, long generation, long network,
                      long routing, long resourceEpoch) {
        this.sessionId=require(sessionId); this.candidateId=require(candidateId); this.coreId=require(coreId);
        // generation and resourceEpoch must be at least 1, while network and routing may be 0.
        if (generation<1 || network<0 || routing<0 || resourceEpoch<1) throw new IllegalArgumentException("Invalid identity counters");
        this.resourceEpoch=resourceEpoch;
        this.generation=generation; this.networkEpoch=network; this.routingRevision=routing;
    }
    private static String require(String value) {
        // Each id must be 1 to 128 characters.
        if (value == null || value.isEmpty() || value.length() > 128) throw new IllegalArgumentException("Invalid identity");
        return value;
    }
    @Override public boolean equals(Object other) {
        if (!(other instanceof SessionKey)) return false;
        SessionKey key=(SessionKey)other;
        return resourceEpoch==key.resourceEpoch && generation==key.generation && networkEpoch==key.networkEpoch
                && routingRevision==key.routingRevision
                && sessionId.equals(key.sessionId) && candidateId.equals(key.candidateId) && coreId.equals(key.coreId);
    }
    @Override public int hashCode() { return Objects.hash(sessionId, candidateId, coreId, generation, networkEpoch, routingRevision, resourceEpoch); }
    /**
     * The ids and resourceEpoch are left out of the text.
     */
    @Override public String toString() {
        return "SessionKey[redacted,g=" + generation + ",n=" + networkEpoch + ",r=" + routingRevision + "]";
    }
}
