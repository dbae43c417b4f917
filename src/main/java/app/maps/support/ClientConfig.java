/*
 * Immutable holder of the six strings that identify one client: service base URL, dataset, API
 * key, package name, signing certificate SHA-1 and build type.
 */
package app.maps.support;

/** The identity of one app installation towards one map service dataset. */
public final class ClientConfig {
    public final String baseUrl;
    public final String datasetId;
    public final String apiKey;
    public final String packageName;
    public final String certificateSha1;
    public final String buildType;

    public ClientConfig(String baseUrl, String datasetId, String apiKey, String packageName,
            String certificateSha1, String buildType) {
        this.baseUrl = baseUrl;
        this.datasetId = datasetId;
        this.apiKey = apiKey;
        this.packageName = packageName;
        this.certificateSha1 = certificateSha1;
        this.buildType = buildType;
    }
}
