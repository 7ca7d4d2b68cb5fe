/*
 * Holds the base API path for requests; the default reads the system property umobile.apiPath and
 * falls back to a fixed address, while the staging configuration always uses another fixed
 * address.
 */
package jp.prirevia.umobile.net;

public class UmobileClientConfiguration {
    public String apiPath;
    public UmobileClientConfiguration(String apiPath) {
        this.apiPath = apiPath;
    }

    static public UmobileClientConfiguration defaultConfiguration() {
        return new UmobileClientConfiguration(System.getProperty("umobile.apiPath", "https://app.service.example"));
    }

    static public UmobileClientConfiguration stagingConfiguration() {
        return new UmobileClientConfiguration("https://appdev.service.example");
    }
}
