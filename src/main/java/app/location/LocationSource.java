/*
 * Starts delivering fixes for a request to a FixCallback, and stops the provider.
 */
package app.location;

public interface LocationSource {
    void requestUpdates(LocationRequest request, FixCallback callback);
    void stop();
}
