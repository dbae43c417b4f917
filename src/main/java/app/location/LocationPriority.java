package app.location;

/** Relative accuracy/power trade-off for updates. */
public enum LocationPriority {
    /**
     * Changing it through updateOptions discards the tracker's last fix.
     */
    Hight_Accuracy, Battery_Saving, Device_Sensors
}
