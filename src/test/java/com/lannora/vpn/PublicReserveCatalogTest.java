/*
 * Tests verification of signed reserve catalogs and the store that keeps them, using payloads
 * built as JSON text at a fixed clock. The first test accepts a catalog signed by the harness's
 * signer through the application-context store, then breaks the envelope one fault at a time and
 * checks each refusal code. The second generates its own P-256 key, signs envelopes itself, and
 * checks that a stored revision floor refuses older or equal catalogs even after the stored
 * catalog is cleared.
 */
package com.lannora.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CatalogSigner;

@RunWith(RobolectricTestRunner.class)
public class PublicReserveCatalogTest {
    /**
     * A fixed clock keeps issuedAt and expiresAt comparisons deterministic.
     */
    private static final long NOW = 1_800_000_000_000L;
    private static final String USER = "user-1";

    private static String payload(String audience, long revision, long issuedAt, long expiresAt) {
        // One source and two profiles; the accepted catalog below counts one usable profile and
        // one unsupported.
        return "{\"audience\":\"" + audience + "\",\"revision\":" + revision
                + ",\"issuedAt\":" + issuedAt + ",\"expiresAt\":" + expiresAt
                + ",\"policyGeneration\":1,\"globalEnabled\":true"
                + ",\"sources\":[{\"sourceId\":\"s1\",\"sourceName\":\"One\"}]"
                + ",\"profiles\":[{\"profileId\":\"p1\",\"sourceId\":\"s1\",\"sourceName\":\"One\","
                + "\"configUri\":\"vless://id@192.0.2.1:443\"},"
                + "{\"profileId\":\"p2\",\"configUri\":\"ss://x@192.0.2.2:8388\"}]}";
    }

    private static String refusal(String envelope, String audience) {
        try {
            // The refusal's code is returned, or "accepted" when verify throws nothing.
            PublicReserveCatalog.verify(envelope, audience, NOW, PublicReserveCatalog.trustedKeys());
            return "accepted";
        } catch (PublicReserveCatalog.Refusal e) {
            return e.code;
        }
    }

    @Test
    public void theStandSignerIsTrustedAndEachFaultHasItsCode() throws Exception {
        String audience = PublicReserveCatalog.audienceFor(USER);
        String signed = payload(audience, 3, NOW - 1000, NOW + 60_000);
        String fresh = CatalogSigner.sign(signed);
        PublicReserveCatalog.Verified catalog = PublicReserveStore.accept(
                RuntimeEnvironment.getApplication(), fresh, USER, NOW);
        assertEquals("stand-1", catalog.keyId);
        assertEquals(3, catalog.revision);
        assertEquals(NOW + 60_000, catalog.expiresAt);
        assertEquals(1, catalog.sourceCount);
        assertEquals(1, catalog.profiles.size());
        assertEquals(1, catalog.unsupported);
        assertEquals("stand", PublicReserveStore.trustDomain(catalog.keyId));

        assertEquals("CATALOG_MALFORMED", refusal("{\"keyId\":\"stand-1\"}", audience));
        assertEquals("CATALOG_UNKNOWN_KEY", refusal(fresh.replace("stand-1", "stand-9"), audience));
        // The payload is swapped for one with revision 4 while the original signature stays, so
        // the signature no longer matches.
        String tampered = fresh.replace(base64(signed), base64(signed.replace("\"revision\":3",
                "\"revision\":4")));
        assertEquals("CATALOG_BAD_SIGNATURE", refusal(tampered, audience));
        assertEquals("CATALOG_AUDIENCE_MISMATCH",
                refusal(fresh, PublicReserveCatalog.audienceFor("user-2")));
        // expiresAt equal to NOW is already refused as expired.
        assertEquals("CATALOG_EXPIRED",
                refusal(CatalogSigner.sign(payload(audience, 3, NOW - 2000, NOW)), audience));
    }

    @Test
    public void theRollbackFloorRefusesOlderCatalogsAndOutlivesAClear() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = generator.generateKeyPair();
        // One key entry: its id and the base64 X.509 encoding of the public key.
        String[][] keys = {{"test-1",
                Base64.getEncoder().encodeToString(pair.getPublic().getEncoded())}};
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("reserve-test", Context.MODE_PRIVATE);
        String audience = PublicReserveCatalog.audienceFor(USER);

        accept(prefs, keys, pair, payload(audience, 5, NOW - 1000, NOW + 60_000));
        // Revision 4 is below the accepted 5, and the next line shows that re-sending revision 5
        // is refused too.
        assertEquals("CATALOG_ROLLBACK",
                refused(prefs, keys, pair, payload(audience, 4, NOW - 500, NOW + 60_000)));
        assertEquals("CATALOG_ROLLBACK",
                refused(prefs, keys, pair, payload(audience, 5, NOW - 2000, NOW + 60_000)));
        accept(prefs, keys, pair, payload(audience, 6, NOW - 100, NOW + 60_000));
        assertEquals(6, PublicReserveStore.load(prefs, USER, NOW, keys).revision);

        // Clearing removes the catalog, so load returns null, yet revision 5 is still refused
        // because the floor of 6 survives the clear.
        PublicReserveStore.clear(prefs);
        assertNull(PublicReserveStore.load(prefs, USER, NOW, keys));
        assertEquals("CATALOG_ROLLBACK",
                refused(prefs, keys, pair, payload(audience, 5, NOW - 50, NOW + 60_000)));
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String envelope(KeyPair pair, String payload) throws Exception {
        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(pair.getPrivate());
        signer.update(bytes);
        // The envelope carries keyId "test-1", matching the key table, the base64 payload, and the
        // signature over the raw payload bytes.
        return "{\"keyId\":\"test-1\",\"payload\":\"" + base64(payload)
                + "\",\"signature\":\"" + Base64.getEncoder().encodeToString(signer.sign())
                + "\"}";
    }

    private static void accept(SharedPreferences prefs, String[][] keys, KeyPair pair,
                               String payload) throws Exception {
        PublicReserveStore.accept(prefs, envelope(pair, payload), USER, NOW, keys);
    }

    private static String refused(SharedPreferences prefs, String[][] keys, KeyPair pair,
                                  String payload) throws Exception {
        try {
            accept(prefs, keys, pair, payload);
        } catch (PublicReserveCatalog.Refusal e) {
            return e.code;
        }
        // fail throws, so the return that follows is never reached; the compiler still needs it.
        fail("accepted");
        return null;
    }
}
