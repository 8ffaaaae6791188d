// Stand-in for androidx.security.crypto.MasterKey: a 256-bit AES key made once with SecureRandom
// and kept in a file in the app's no-backup dir (the real one lives in the Android Keystore).
// Later builds load the same key; EncryptedSharedPreferences reads it through secretKey().
package androidx.security.crypto;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class MasterKey {
    static final String KEY_FILE = "androidx_security_master_key";
    private static final int KEY_BYTES = 32;

    public enum KeyScheme { AES256_GCM }

    private final SecretKey key;

    private MasterKey(byte[] raw) {
        key = new SecretKeySpec(raw, "AES");
    }

    SecretKey secretKey() {
        return key;
    }

    @Override
    public String toString() {
        return "MasterKey{scheme=AES256_GCM}";
    }

    public static final class Builder {
        private final Context context;
        private KeyScheme scheme;

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
        }

        public Builder setKeyScheme(KeyScheme keyScheme) {
            if (keyScheme != KeyScheme.AES256_GCM) {
                throw new IllegalArgumentException("Unsupported scheme: " + keyScheme);
            }
            scheme = keyScheme;
            return this;
        }

        public MasterKey build() throws GeneralSecurityException, IOException {
            if (scheme == null) {
                throw new IllegalArgumentException("Call setKeyScheme first");
            }
            File file = new File(context.getNoBackupFilesDir(), KEY_FILE);
            synchronized (MasterKey.class) {
                if (!file.exists()) {
                    byte[] raw = new byte[KEY_BYTES];
                    new SecureRandom().nextBytes(raw);
                    // Written to a temp file and moved, so a crash never leaves half a key.
                    File tmp = new File(file.getPath() + ".tmp");
                    Files.write(tmp.toPath(), raw);
                    Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
                    Arrays.fill(raw, (byte) 0);
                }
                byte[] raw = Files.readAllBytes(file.toPath());
                if (raw.length != KEY_BYTES) {
                    // Not replaced: a new key would silently orphan everything already stored.
                    throw new GeneralSecurityException("Corrupt master key file");
                }
                return new MasterKey(raw);
            }
        }
    }
}
