/*
 * Hands out one process-wide SharedPreferences. get builds it once under the class lock,
 * preferring an encrypted store that first takes in the legacy plain store's entries, and caches
 * the result in a volatile field that later calls read without locking. When building the
 * encrypted store throws, sensitive keys are stripped from the plain store and a wrapper is cached
 * instead. The wrapper sends sensitive string keys to an in-memory map shared with every editor it
 * creates, and sends all other keys to the plain store. isSensitiveKey is the one test both paths
 * use, so adding a key or prefix changes purging and routing together.
 */
package com.lannora.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Persistent prefs use EncryptedSharedPreferences when initialization succeeds; one-time
 * migration from the legacy plain prefs runs under the singleton lock. If encrypted prefs
 * cannot be created, selected sensitive keys are kept only in memory so they are never
 * persisted in plain storage.
 */
final class SecurePrefs {
    private static final String PLAIN_PREFS = "nexus_tunnel_vpn";
    private static final String SECURE_PREFS = "nexus_tunnel_vpn_secure";
    /**
     * Marker written into the encrypted store after a migration pass; together with an empty plain
     * store it lets later runs skip copying.
     */
    private static final String KEY_MIGRATED = "__secure_migrated__";
    /**
     * Any key beginning with this prefix counts as sensitive without being listed in
     * SENSITIVE_KEYS, so keys built from it need no separate entry.
     */
    static final String AUTH_REFRESH_TOKEN_PREFIX = "authRefreshTokenV1:";

    /** Keys that must not be persisted by the app's own storage, even in fallback. */
    private static final Set<String> SENSITIVE_KEYS = new HashSet<>();
    static {
        // Credential-bearing URIs / recovery material
        SENSITIVE_KEYS.add("uri");
        SENSITIVE_KEYS.add("lastGoodUri");
        SENSITIVE_KEYS.add("validatedRecoveryRecordV1");
        SENSITIVE_KEYS.add("validatedRecoveryUriV1");
        SENSITIVE_KEYS.add("rollbackRouteSnapshotV1");
        SENSITIVE_KEYS.add("rollbackRouteSecureConfigV1");
        SENSITIVE_KEYS.add("publicReserveCatalogEnvelope");
    }

    /**
     * Volatile so the unlocked fast path in get sees either null or a fully built instance.
     */
    private static volatile SharedPreferences cached;

    private SecurePrefs() {}

    /**
     * Double-checked locking: the first read avoids the lock, and the second, inside it, stops two
     * threads that both saw null from building and migrating twice. The context matters only on
     * the first call and is turned into the application context before use.
     */
    static SharedPreferences get(Context ctx) {
        SharedPreferences local = cached;
        if (local != null) return local;
        synchronized (SecurePrefs.class) {
            if (cached != null) return cached;
            Context app = ctx.getApplicationContext();
            SharedPreferences plain = app.getSharedPreferences(PLAIN_PREFS, Context.MODE_PRIVATE);
            try {
                MasterKey masterKey = new MasterKey.Builder(app)
                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                        .build();
                SharedPreferences secure = EncryptedSharedPreferences.create(
                        app,
                        SECURE_PREFS,
                        masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );
                // Migration runs before caching, so no caller can read the encrypted store while
                // legacy values are still missing from it.
                migrateIfNeeded(plain, secure);
                cached = secure;
                return cached;
            } catch (Throwable ignored) {
                // Encrypted prefs unavailable: keep sensitive keys out of plain storage.
                // Purge only keys we know are sensitive to reduce exposure
                try {
                    // Reached when MasterKey or EncryptedSharedPreferences.create throws; any
                    // failure while purging is swallowed so the fallback is still returned.
                    SharedPreferences.Editor editor = plain.edit();
                    // Keys come from a getAll snapshot and are removed through one editor applied
                    // once.
                    for (String k : plain.getAll().keySet()) {
                        if (isSensitiveKey(k)) editor.remove(k);
                    }
                    editor.apply();
                } catch (Throwable ignored2) {
                }
                // Caching the fallback means later calls in this process never retry encryption,
                // and in-memory sensitive values last only as long as this instance.
                cached = new MemorySensitivePrefs(plain);
                return cached;
            }
        }
    }

    /**
     * Null is never sensitive. A key matches if it is listed exactly or starts with the
     * refresh-token prefix; for example "uri" matches but "uriBackup" does not.
     */
    static boolean isSensitiveKey(String key) {
        return key != null && (SENSITIVE_KEYS.contains(key)
                || key.startsWith(AUTH_REFRESH_TOKEN_PREFIX));
    }

    /**
     * Copies plain entries into the encrypted store, then empties the plain store. Only String,
     * Boolean, Integer, Long and Float values are written; entries of other types are skipped by
     * the copy.
     */
    private static void migrateIfNeeded(SharedPreferences plain, SharedPreferences secure) {
        try {
            Map<String, ?> existing = plain.getAll();
            // Nothing left to move and migration already recorded
            if (existing.isEmpty() && secure.getBoolean(KEY_MIGRATED, false)) {
                return;
            }
            SharedPreferences.Editor editor = secure.edit();
            for (Map.Entry<String, ?> e : existing.entrySet()) {
                String k = e.getKey();
                Object v = e.getValue();
                if (v instanceof String) editor.putString(k, (String) v);
                else if (v instanceof Boolean) editor.putBoolean(k, (Boolean) v);
                else if (v instanceof Integer) editor.putInt(k, (Integer) v);
                else if (v instanceof Long) editor.putLong(k, (Long) v);
                else if (v instanceof Float) editor.putFloat(k, (Float) v);
            }
            // The marker is written even when the plain store was empty, so a first run with no
            // legacy data still takes the early return on later runs.
            if (!secure.getBoolean(KEY_MIGRATED, false)) {
                editor.putBoolean(KEY_MIGRATED, true);
            }
            editor.apply();
            // The plain store is cleared only after the copy was queued and only if it held
            // anything; an exception before this point leaves the legacy data in place.
            if (!existing.isEmpty()) {
                plain.edit().clear().apply();
            }
        } catch (Throwable ignored) {
            // Keep legacy data on migration failure.
        }
    }

    /**
     * Fallback store: sensitive keys live only in memory and are read through getString and
     * contains, while every other getter and the listener calls go to the plain store. getAll
     * therefore lists plain entries only.
     */
    private static final class MemorySensitivePrefs implements SharedPreferences {
        private final SharedPreferences delegate;
        /**
         * Shared with every editor from edit(), so sensitive writes show up here without commit or
         * apply.
         */
        private final ConcurrentHashMap<String, String> memory = new ConcurrentHashMap<>();

        MemorySensitivePrefs(SharedPreferences delegate) {
            this.delegate = delegate;
        }

        @Override public Map<String, ?> getAll() { return delegate.getAll(); }
        @Override public String getString(String key, String defValue) {
            if (isSensitiveKey(key)) {
                String v = memory.get(key);
                return v != null ? v : defValue;
            }
            return delegate.getString(key, defValue);
        }
        @Override public java.util.Set<String> getStringSet(String key, java.util.Set<String> defValues) {
            return delegate.getStringSet(key, defValues);
        }
        @Override public int getInt(String key, int defValue) { return delegate.getInt(key, defValue); }
        @Override public long getLong(String key, long defValue) { return delegate.getLong(key, defValue); }
        @Override public float getFloat(String key, float defValue) { return delegate.getFloat(key, defValue); }
        @Override public boolean getBoolean(String key, boolean defValue) { return delegate.getBoolean(key, defValue); }
        @Override public boolean contains(String key) {
            if (isSensitiveKey(key)) return memory.containsKey(key);
            return delegate.contains(key);
        }
        /**
         * Each editor gets the same memory map; sensitive writes take effect at call time, while
         * plain writes wait for commit or apply.
         */
        @Override public Editor edit() { return new MemorySensitiveEditor(delegate.edit(), memory); }
        @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
            delegate.registerOnSharedPreferenceChangeListener(listener);
        }
        @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
            delegate.unregisterOnSharedPreferenceChangeListener(listener);
        }
    }

    /**
     * Sensitive string puts and removes change the shared map immediately rather than on commit;
     * commit and apply only flush the plain editor.
     */
    private static final class MemorySensitiveEditor implements Editor {
        private final Editor delegate;
        private final ConcurrentHashMap<String, String> memory;

        MemorySensitiveEditor(Editor delegate, ConcurrentHashMap<String, String> memory) {
            this.delegate = delegate;
            this.memory = memory;
        }

        @Override
        public Editor putString(String key, String value) {
            if (isSensitiveKey(key)) {
                // A null value removes the entry, matching how a null putString behaves in the
                // platform store.
                if (value == null) memory.remove(key);
                else memory.put(key, value);
                return this;
            }
            delegate.putString(key, value);
            return this;
        }

        @Override public Editor remove(String key) {
            if (isSensitiveKey(key)) {
                memory.remove(key);
                return this;
            }
            delegate.remove(key);
            return this;
        }

        @Override public Editor clear() {
            // Memory is emptied at once, while the plain store is cleared only when the editor is
            // committed or applied.
            memory.clear();
            delegate.clear();
            return this;
        }

        @Override public Editor putStringSet(String key, java.util.Set<String> values) {
            delegate.putStringSet(key, values); return this;
        }
        @Override public Editor putInt(String key, int value) {
            delegate.putInt(key, value); return this;
        }
        @Override public Editor putLong(String key, long value) {
            delegate.putLong(key, value); return this;
        }
        @Override public Editor putFloat(String key, float value) {
            delegate.putFloat(key, value); return this;
        }
        @Override public Editor putBoolean(String key, boolean value) {
            delegate.putBoolean(key, value); return this;
        }
        /**
         * The result reflects only the plain store's write, since in-memory changes were already
         * made.
         */
        @Override public boolean commit() {
            return delegate.commit();
        }
        @Override public void apply() {
            delegate.apply();
        }
    }
}
