// Stand-in for androidx.security.crypto.MasterKey: a 256-bit AES key made once with SecureRandom
// and kept in a file in the app's no-backup dir (the real one lives in the Android Keystore).
// Later builds load the same key; EncryptedSharedPreferences reads it through secretKey().
package androidx.security.crypto;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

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

    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
        }

        public Builder setKeyScheme(KeyScheme keyScheme) {
            return this;
        }

        public MasterKey build() throws GeneralSecurityException, IOException {
            File file = new File(context.getNoBackupFilesDir(), KEY_FILE);
            synchronized (MasterKey.class) {
                if (!file.exists()) {
                    byte[] raw = new byte[KEY_BYTES];
                    new SecureRandom().nextBytes(raw);
                    Files.write(file.toPath(), raw);
                }
                return new MasterKey(Files.readAllBytes(file.toPath()));
            }
        }
    }
}
