package app.delivery.ui;

/** Why a location request ended without a fix, e.g. LOCATION_TIMEOUT or LOCATION_PERMISSION. */
public final class LocationFailure {
    public final String code;
    public final String message;

    public LocationFailure(String code, String message) {
        this.code = code;
        this.message = message;
    }
}
