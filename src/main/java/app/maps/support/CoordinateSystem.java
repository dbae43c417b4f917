package app.maps.support;

/** The datum of coordinates sent to and read from the map service; name() goes on the wire. */
public enum CoordinateSystem {
    WGS84,
    GCJ02,
    BD09
}
