/*
 * Stand-in for the app backend that issues public reserve catalogs: it signs a catalog payload
 * with this project's test-stand key (ECDSA P-256, SHA256withECDSA) and wraps it in the envelope
 * the app verifies. The public half is com.lannora.vpn.PublicReserveStandKeys; the private half
 * below is a test key, worth nothing outside this project. Runs in a plain JVM too, so JDK only:
 *
 *     java -cp target/classes standin.CatalogSigner payload.json
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

public final class CatalogSigner {
    /** Must match the row in PublicReserveStandKeys. */
    public static final String KEY_ID = "stand-1";
    private static final String PRIVATE_KEY = "MEECAQAwEwYHKoZIzj0CAQYIKoZIzj0DAQcEJzAlAgEBBCC+obE3CP+"
            + "gf/vR6e3spCFxPTdv5T/XeDkwCZtpzyIiJg==";

    private CatalogSigner() {}

    /** The payload JSON is signed as given; the app reads it back only after the check. */
    public static String sign(String payloadJson) throws Exception {
        byte[] payload = payloadJson.getBytes(StandardCharsets.UTF_8);
        PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(key);
        signer.update(payload);
        Base64.Encoder base64 = Base64.getEncoder();
        // The key id and base64 text need no JSON escaping.
        return "{\"keyId\":\"" + KEY_ID + "\",\"payload\":\"" + base64.encodeToString(payload)
                + "\",\"signature\":\"" + base64.encodeToString(signer.sign()) + "\"}";
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java standin.CatalogSigner <payload.json>");
            System.exit(2);
        }
        System.out.println(sign(new String(Files.readAllBytes(Path.of(args[0])),
                StandardCharsets.UTF_8)));
    }
}
