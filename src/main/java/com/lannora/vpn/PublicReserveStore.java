/*
 * Guards acceptance of signed reserve catalog envelopes against rollback. accept verifies an
 * envelope through PublicReserveCatalog, looks up the floor for its audience and key trust domain,
 * refuses anything behind it, then raises the floor and saves envelope and floor in one edit. load
 * re-verifies the saved envelope against the same floors but never writes them. All floors live in
 * one JSON object under KEY_FLOORS; if that object is unparseable it is replaced by one carrying
 * FLOORS_LOST_MARKER, after which missing records read as UNREADABLE and accept takes only freshly
 * issued catalogs. The older single-catalog keys act as a fallback floor, and the synchronized
 * methods share the class lock.
 */
package com.lannora.vpn;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Stored state for the public reserve catalog.
 * A rollback floor is kept per audience and trust domain.
 */
final class PublicReserveStore {
    /**
     * KEY_ENVELOPE through KEY_KEY_ID hold the last accepted envelope with its audience, revision,
     * issue time and key id; they are also read back as the legacy floor and during recovery.
     */
    static final String KEY_ENVELOPE = "publicReserveCatalogEnvelope";
    static final String KEY_AUDIENCE = "publicReserveCatalogAudience";
    static final String KEY_REVISION = "publicReserveCatalogRevision";
    static final String KEY_ISSUED_AT = "publicReserveCatalogIssuedAt";
    static final String KEY_KEY_ID = "publicReserveCatalogKeyId";
    static final String KEY_FLOORS = "publicReserveCatalogFloors";
    /**
     * Top-level key in the floors object that holds the time the previous floors were found
     * unparseable and discarded; floorCount does not count it as a record.
     */
    static final String FLOORS_LOST_MARKER = "_lostAt";
    /**
     * Ten minutes. During recovery from an unreadable floor, a catalog issued more than this
     * before nowMs is refused.
     */
    static final long RECOVERY_MAX_ISSUE_AGE_MS = 10L * 60L * 1000L;

    /**
     * The lowest revision, issue time and policy generation that a later catalog for the same
     * floor key may carry.
     */
    static final class Floor {
        final long revision;
        final long issuedAt;
        final long policyGeneration;
        Floor(long revision, long issuedAt, long policyGeneration) {
            this.revision = revision;
            this.issuedAt = issuedAt;
            this.policyGeneration = policyGeneration;
        }
    }

    /**
     * Result of reading one floor record; floor is non-null only when state is KNOWN.
     */
    static final class FloorRead {
        final FloorState state;
        final Floor floor;
        FloorRead(FloorState state, Floor floor) {
            this.state = state;
            this.floor = floor;
        }
    }

    /**
     * ABSENT means no record and no lost marker. KNOWN means a complete, non-negative record.
     * UNREADABLE covers bad JSON, a bad record or field, or a missing record after floors were
     * lost.
     */
    enum FloorState { ABSENT, KNOWN, UNREADABLE }

    private PublicReserveStore() {}

    /**
     * Production entry point: reads the secure preferences and built-in trusted keys, then
     * delegates to the synchronized overload.
     */
    @SuppressWarnings("deprecation")
    static PublicReserveCatalog.Verified accept(
            Context context, String envelope, String audience, long nowMs)
            throws PublicReserveCatalog.Refusal {
        return accept(SecurePrefs.get(context), envelope, audience, nowMs,
                PublicReserveCatalog.trustedKeys());
    }

    /**
     * Returns the verified catalog or throws Refusal; a refusal from PublicReserveCatalog.verify
     * propagates before any preference is read.
     */
    static synchronized PublicReserveCatalog.Verified accept(SharedPreferences prefs,
                                                             String envelope,
                                                             String audience,
                                                             long nowMs,
                                                             String[][] trustedKeys)
            throws PublicReserveCatalog.Refusal {
        // The canonical audience is used for verification, the floor key and the stored audience,
        // so any inputs audienceFor maps to one value share one floor.
        String canonicalAudience = PublicReserveCatalog.audienceFor(audience);
        PublicReserveCatalog.Verified verified =
                PublicReserveCatalog.verify(envelope, canonicalAudience, nowMs, trustedKeys);
        // The trust domain comes from the incoming envelope's key id, so stand-signed and
        // production-signed catalogs keep separate floors.
        String floorKey = floorKey(canonicalAudience, verified.keyId);
        // A missing floors entry reads as an empty object, which gives ABSENT for every key.
        String floorsJson = prefs.getString(KEY_FLOORS, "{}");
        FloorRead read = readFloorState(floorsJson, floorKey);
        Floor floor;
        switch (read.state) {
            case ABSENT:
                // No record yet: fall back to the legacy keys, which give a floor only for the
                // same audience and trust domain.
                floor = legacyFloor(prefs, canonicalAudience, verified.keyId);
                break;
            case KNOWN:
                floor = read.floor;
                break;
            case UNREADABLE:
            default:
                // The floor is unknown here. A catalog is taken only if issued within
                // RECOVERY_MAX_ISSUE_AGE_MS, and its floor is rebuilt as the higher of the legacy
                // keys and the stored envelope that still verifies.
                if (!isFreshlyIssued(verified, nowMs)) {
                    throw new PublicReserveCatalog.Refusal("CATALOG_FLOOR_UNREADABLE");
                }
                floor = higher(
                        legacyFloor(prefs, canonicalAudience, verified.keyId),
                        storedEnvelopeFloor(prefs, canonicalAudience, verified.keyId,
                                nowMs, trustedKeys));
                break;
        }
        // Throws on rollback. Nothing has been written yet, so a refused envelope leaves stored
        // state unchanged.
        requireNotBehind(floor, verified);

        // Each floor field only moves up. Floor revision 5 issued at 1000 with verified revision 5
        // issued at 1200 gives revision 5, issuedAt 1200; verified revision 6 issued at 900 gives
        // revision 6, issuedAt 900. Policy generation is the larger of the two.
        long revision = Math.max(floor == null ? -1L : floor.revision, verified.revision);
        long issuedAt = floor != null && floor.revision == verified.revision
                ? Math.max(floor.issuedAt, verified.issuedAt) : verified.issuedAt;
        long policy = Math.max(floor == null ? 0L : floor.policyGeneration,
                verified.policyGeneration);
        // If the floors JSON is unparseable, writeFloor starts a new object with the lost marker
        // set to nowMs, so other floor keys read as UNREADABLE afterwards.
        String updatedFloors = writeFloor(floorsJson, floorKey,
                new Floor(revision, issuedAt, policy), nowMs);
        if (updatedFloors == null) {
            throw new PublicReserveCatalog.Refusal("CATALOG_FLOOR_UNREADABLE");
        }
        // Envelope, metadata and raised floor share one editor so they land together; apply
        // updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit()
                .putString(KEY_ENVELOPE, envelope)
                .putString(KEY_AUDIENCE, canonicalAudience)
                .putString(KEY_KEY_ID, verified.keyId)
                .putLong(KEY_REVISION, verified.revision)
                .putLong(KEY_ISSUED_AT, verified.issuedAt)
                .putString(KEY_FLOORS, updatedFloors)
                .apply();
        return verified;
    }

    /**
     * Context form of load, using the secure preferences and built-in trusted keys.
     */
    @SuppressWarnings("deprecation")
    static PublicReserveCatalog.Verified load(Context context, String audience, long nowMs) {
        return load(SecurePrefs.get(context), audience, nowMs,
                PublicReserveCatalog.trustedKeys());
    }

    /**
     * Returns the stored catalog if it still verifies for this audience and is not behind its
     * floor, otherwise null.
     */
    static synchronized PublicReserveCatalog.Verified load(SharedPreferences prefs,
                                                           String audience,
                                                           long nowMs,
                                                           String[][] trustedKeys) {
        String canonicalAudience = PublicReserveCatalog.audienceFor(audience);
        String envelope = prefs.getString(KEY_ENVELOPE, "");
        if (envelope == null || envelope.isEmpty()) return null;
        // A stored envelope for another audience is kept but not returned.
        if (!canonicalAudience.equals(prefs.getString(KEY_AUDIENCE, ""))) {
            return null;
        }
        PublicReserveCatalog.Verified verified;
        try {
            verified = PublicReserveCatalog.verify(
                    envelope, canonicalAudience, nowMs, trustedKeys);
        } catch (PublicReserveCatalog.Refusal ignored) {
            // Only the envelope is dropped. The revision, issue time and key id remain, so
            // legacyFloor can still guard later accepts.
            prefs.edit().remove(KEY_ENVELOPE).apply();
            return null;
        }
        FloorRead read = readFloorState(
                prefs.getString(KEY_FLOORS, "{}"),
                floorKey(canonicalAudience, verified.keyId));
        // With the floor unknown the envelope is withheld but not deleted; accept's recovery path
        // can still read it through storedEnvelopeFloor.
        if (read.state == FloorState.UNREADABLE) return null;
        Floor floor = read.state == FloorState.KNOWN
                ? read.floor
                : legacyFloor(prefs, canonicalAudience, verified.keyId);
        try {
            requireNotBehind(floor, verified);
            return verified;
        } catch (PublicReserveCatalog.Refusal ignored) {
            // The envelope is behind its floor and is removed, so later loads return null at the
            // empty-envelope check until accept stores a new one.
            prefs.edit().remove(KEY_ENVELOPE).apply();
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    static synchronized void clear(Context context) {
        clear(SecurePrefs.get(context));
    }

    /**
     * After a clear the legacy keys and stored audience are gone, so legacyFloor and
     * storedEnvelopeFloor return null and only KEY_FLOORS still blocks rollback.
     */
    static synchronized void clear(SharedPreferences prefs) {
        // KEY_FLOORS is kept so the rollback floors outlive a clear.
        prefs.edit()
                .remove(KEY_ENVELOPE)
                .remove(KEY_AUDIENCE)
                .remove(KEY_REVISION)
                .remove(KEY_ISSUED_AT)
                .remove(KEY_KEY_ID)
                .apply();
    }

    /** Drops all stored rollback floors. */
    static synchronized void resetTrust(Context context) {
        // Removing KEY_FLOORS also removes the lost marker. Missing records then read as ABSENT,
        // and accept falls back to legacyFloor instead of demanding a freshly issued catalog.
        SecurePrefs.get(context).edit().remove(KEY_FLOORS).apply();
    }

    /**
     * Example: audience "a" with a key id not in the stand list gives "a|production".
     */
    static String floorKey(String audience, String keyId) {
        return audience + '|' + trustDomain(keyId);
    }

    static String trustDomain(String keyId) {
        return trustDomain(keyId, PublicReserveStandKeys.KEYS);
    }

    /**
     * A key id equal to the first entry of any non-empty stand key row maps to "stand"; any other
     * key id, including null, maps to "production".
     */
    static String trustDomain(String keyId, String[][] standKeys) {
        if (standKeys != null) {
            for (String[] key : standKeys) {
                if (key != null && key.length > 0
                        && keyId != null && keyId.equals(key[0])) {
                    return "stand";
                }
            }
        }
        return "production";
    }

    /**
     * Empty input is ABSENT and unparseable JSON is UNREADABLE. Fields default to -1 when missing
     * or not a number, so an incomplete record is UNREADABLE rather than a floor of zero.
     */
    static FloorRead readFloorState(String floorsJson, String floorKey) {
        if (floorsJson == null || floorsJson.isEmpty()) {
            return new FloorRead(FloorState.ABSENT, null);
        }
        JSONObject floors;
        try {
            floors = new JSONObject(floorsJson);
        } catch (Exception ignored) {
            return new FloorRead(FloorState.UNREADABLE, null);
        }
        if (!floors.has(floorKey)) {
            // Once the lost marker exists, a missing record counts as UNREADABLE, since its
            // earlier value may have been discarded with the old floors.
            return new FloorRead(floors.has(FLOORS_LOST_MARKER) ? FloorState.UNREADABLE : FloorState.ABSENT, null);
        }
        JSONObject record = floors.optJSONObject(floorKey);
        // The key exists but holds something other than a JSON object.
        if (record == null) return new FloorRead(FloorState.UNREADABLE, null);
        long revision = record.optLong("revision", -1L);
        long issuedAt = record.optLong("issuedAt", -1L);
        long policyGeneration = record.optLong("policyGeneration", -1L);
        if (revision < 0L || issuedAt < 0L || policyGeneration < 0L) {
            return new FloorRead(FloorState.UNREADABLE, null);
        }
        return new FloorRead(FloorState.KNOWN,
                new Floor(revision, issuedAt, policyGeneration));
    }

    /**
     * Same read as readFloorState, but UNREADABLE throws Refusal and ABSENT returns null.
     */
    static Floor floorFromJson(String floorsJson, String floorKey) throws PublicReserveCatalog.Refusal {
        FloorRead read = readFloorState(floorsJson, floorKey);
        if (read.state == FloorState.UNREADABLE) {
            throw new PublicReserveCatalog.Refusal("CATALOG_FLOOR_UNREADABLE");
        }
        return read.floor;
    }

    /**
     * Uses the wall clock for the lost-marker timestamp.
     */
    static String writeFloor(String floorsJson, String floorKey, Floor floor) {
        return writeFloor(floorsJson, floorKey, floor, System.currentTimeMillis());
    }

    /**
     * Returns the floors JSON with floorKey set to floor, replacing any earlier record there and
     * keeping other keys; null or empty input starts from an empty object. Unparseable input is
     * replaced by an object holding only the lost marker and this record. Returns null if building
     * the result throws.
     */
    static String writeFloor(String floorsJson, String floorKey, Floor floor, long nowMs) {
        JSONObject floors;
        try {
            floors = new JSONObject(floorsJson == null || floorsJson.isEmpty() ? "{}" : floorsJson);
        } catch (Exception ignored) {
            floors = new JSONObject();
            try { floors.put(FLOORS_LOST_MARKER, nowMs); }
            catch (Exception ignoredMarker) { return null; }
        }
        try {
            JSONObject record = new JSONObject();
            record.put("revision", floor.revision);
            record.put("issuedAt", floor.issuedAt);
            record.put("policyGeneration", floor.policyGeneration);
            floors.put(floorKey, record);
            return floors.toString();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Re-verifies the stored envelope at nowMs and returns its values as a floor, only for the
     * same audience and trust domain; absence, mismatch or refusal gives null. Unlike legacyFloor,
     * it carries the envelope's policy generation.
     */
    static Floor storedEnvelopeFloor(SharedPreferences prefs,
                                     String audience,
                                     String keyId,
                                     long nowMs,
                                     String[][] trustedKeys) {
        if (!audience.equals(prefs.getString(KEY_AUDIENCE, ""))) return null;
        String envelope = prefs.getString(KEY_ENVELOPE, "");
        if (envelope == null || envelope.isEmpty()) return null;
        try {
            PublicReserveCatalog.Verified stored =
                    PublicReserveCatalog.verify(envelope, audience, nowMs, trustedKeys);
            if (!trustDomain(stored.keyId).equals(trustDomain(keyId))) return null;
            return new Floor(stored.revision, stored.issuedAt, stored.policyGeneration);
        } catch (PublicReserveCatalog.Refusal ignored) {
            return null;
        }
    }

    /**
     * True when issuedAt is at most ten minutes before nowMs; later issue times also pass.
     * Example: nowMs 1,000,000 admits any issuedAt from 400,000 upward.
     */
    static boolean isFreshlyIssued(PublicReserveCatalog.Verified verified, long nowMs) {
        return verified != null && verified.issuedAt >= nowMs - RECOVERY_MAX_ISSUE_AGE_MS;
    }

    /**
     * A null floor or catalog passes. Policy generation is checked first, so a policy rollback is
     * reported as CATALOG_POLICY_ROLLBACK; revision and issue time are left to
     * PublicReserveCatalog.requireNotOlder.
     */
    static void requireNotBehind(Floor floor, PublicReserveCatalog.Verified verified)
            throws PublicReserveCatalog.Refusal {
        if (floor == null || verified == null) return;
        if (verified.policyGeneration < floor.policyGeneration) {
            throw new PublicReserveCatalog.Refusal("CATALOG_POLICY_ROLLBACK");
        }
        PublicReserveCatalog.requireNotOlder(floor.revision, floor.issuedAt, verified);
    }

    /**
     * Merges two floors field by field; issuedAt follows the higher revision, or takes the later
     * time on a tie. Example: (5, 100, 2) and (7, 50, 1) give (7, 50, 2).
     */
    static Floor higher(Floor first, Floor second) {
        if (first == null) return second;
        if (second == null) return first;
        long revision = Math.max(first.revision, second.revision);
        long issuedAt = first.revision == second.revision
                ? Math.max(first.issuedAt, second.issuedAt)
                : first.revision > second.revision
                ? first.issuedAt : second.issuedAt;
        return new Floor(revision, issuedAt,
                Math.max(first.policyGeneration, second.policyGeneration));
    }

    /**
     * Builds a floor from the last accepted envelope's saved revision and issue time, for the same
     * audience and trust domain only. Policy generation is 0 because it is not saved there, and a
     * missing or negative revision gives null.
     */
    static Floor legacyFloor(SharedPreferences prefs, String audience, String keyId) {
        if (!audience.equals(prefs.getString(KEY_AUDIENCE, ""))) return null;
        String storedKey = prefs.getString(KEY_KEY_ID, "");
        if (storedKey == null || storedKey.isEmpty()) return null;
        if (!trustDomain(storedKey).equals(trustDomain(keyId))) return null;
        long revision = prefs.getLong(KEY_REVISION, -1L);
        if (revision < 0L) return null;
        return new Floor(
                revision,
                Math.max(0L, prefs.getLong(KEY_ISSUED_AT, 0L)),
                0L);
    }

    /**
     * Counts floor records, not the lost marker. Empty input gives 0 and unparseable input gives
     * -1.
     */
    static int floorCount(String floorsJson) {
        try {
            JSONObject floors = new JSONObject(floorsJson == null || floorsJson.isEmpty()
                    ? "{}" : floorsJson);
            int count = 0;
            Iterator<String> names = floors.keys();
            while (names.hasNext()) if (!FLOORS_LOST_MARKER.equals(names.next())) count++;
            return count;
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * True only when the bodies are equal and transportA is non-empty and equal to transportB.
     * Example: ("x","t","x","t") is true, while ("x","","x","") is false.
     */
    static boolean sameSequence(String bodyA, String transportA,
                                String bodyB, String transportB) {
        return bodyB.equals(bodyA) && transportA != null
                && !transportA.isEmpty() && transportA.equals(transportB);
    }
}
