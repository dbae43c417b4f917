/*
 * Lists the categories of location failure, from denied permission to unknown.
 */
package app.location;

public enum LocationError {
    PERMISSION_DENIED,
    PROVIDER_DISABLED,
    TIMEOUT,
    SOURCE_FAILURE,
    STOPPED,
    PRIVACY_DENIED,
    ACCURACY_INSUFFICIENT,
    UNKNOWN
}
