package app.maps.support;

import java.util.LinkedHashMap;

/**
 * Shared state of one (service, dataset, key, package, certificate, build type): the HttpClients
 * made with it share the authorization they last read and the rate-limit back-off.
 */
public final class ClientIdentity {
    /** Up to 16 identities, keyed by the list of those six strings; guarded by ClientIdentity.class. */
    public static final LinkedHashMap cache = new LinkedHashMap();

    public final ClientConfig config;
    /** The dataset version the last bootstrap or authorization reported. */
    public volatile String datasetVersion;
    /** Wall-clock ms until which that answer holds (0 = none yet). */
    public volatile long expiresAtMillis;
    /** Wall-clock ms until which the server asked for no more calls. */
    public volatile long blockedUntil;

    public ClientIdentity(ClientConfig config) {
        this.config = config;
    }
}
