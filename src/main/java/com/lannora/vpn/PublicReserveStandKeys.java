package com.lannora.vpn;

/**
 * Public keys of this project's test stand, which signs public reserve catalogs for tests and
 * manual runs (its signer is the stand-in standin.CatalogSigner). PublicReserveStore keeps a
 * separate rollback floor for these keys, so a stand catalog never raises or lowers the floor of
 * a production one.
 */
final class PublicReserveStandKeys {
    /** Rows of {key id, base64 X.509 SubjectPublicKeyInfo of an ECDSA P-256 key}. */
    static final String[][] KEYS = {
        {"stand-1", "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEOHlhaNgt2H5oQMwbrK4I7ztgSPtN23YTX1JCLx/"
                + "CsdIj+Q0rhQYj6S/2diRRqypvlo8CZXhPbfAG2vNsn7Jg2g=="},
    };

    private PublicReserveStandKeys() {}
}
