package app.delivery.ui;

/** Glyph drawn by IconButtonStyler. */
public enum IconType {
    PIN, REFRESH, LOCATION, CLOSE, EXIT
}
