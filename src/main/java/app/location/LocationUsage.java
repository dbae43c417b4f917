package app.location;

/** Consumer group passed along with fixes dispatched to observers. */
public enum LocationUsage {
    /**
     * The value current when a fix is accepted travels with that fix's dispatch.
     */
    APP, LOCATION, NAVIGATION, COLLECTION
}
