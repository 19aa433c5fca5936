/*
 * Sets which TLS protocols and cipher suites HttpsURLConnection offers by writing or clearing the
 * https.protocols and https.cipherSuites system properties; the constants go from narrowest to
 * unrestricted, and next() steps through them in that order.
 */
package brain.prelauncher.http;

public enum ConnectionSetting {
    COMPATIBLE("TLSv1.3,TLSv1.2", "TLS_AES_128_GCM_SHA256,TLS_AES_256_GCM_SHA384,"
            + "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"),
    TLS12("TLSv1.2", null),
    DEFAULT(null, null);

    private final String protocols;
    private final String cipherSuites;

    ConnectionSetting(String protocols, String cipherSuites) {
        this.protocols = protocols;
        this.cipherSuites = cipherSuites;
    }

    public void active() {
        set("https.protocols", protocols);
        set("https.cipherSuites", cipherSuites);
    }

    public ConnectionSetting next() {
        final ConnectionSetting[] values = values();
        // Null after DEFAULT, the last constant, ends a fallback loop.
        return ordinal() + 1 < values.length ? values[ordinal() + 1] : null;
    }

    private static void set(String key, String value) {
        if (value == null) System.clearProperty(key);
        else System.setProperty(key, value);
    }
}
