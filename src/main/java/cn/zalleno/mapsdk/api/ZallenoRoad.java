/*
 * Immutable road record: id, name, class, one-way flag, speed, point list and isolated flag, with
 * allowsCars classifying the class string. The point list is stored as passed, not copied.
 */
package cn.zalleno.mapsdk.api;

import java.util.List;
import java.util.Locale;

public final class ZallenoRoad {
    private final long id;
    private final String name;
    private final String roadClass;
    private final boolean oneWay;
    private final double speedKph;
    private final List<ZallenoLatLng> points;
    private final boolean isolated;

    public ZallenoRoad(long id, String name, String roadClass, boolean oneWay, double speedKph,
            List<ZallenoLatLng> points, boolean isolated) {
        this.id = id;
        this.name = name;
        this.roadClass = roadClass;
        this.oneWay = oneWay;
        this.speedKph = speedKph;
        this.points = points;
        this.isolated = isolated;
    }

    public long getId() { return id; }

    public String getName() { return name; }

    public String getRoadClass() { return roadClass; }

    public boolean isOneWay() { return oneWay; }

    public double getSpeedKph() { return speedKph; }

    public List<ZallenoLatLng> getPoints() { return points; }

    public boolean isIsolated() { return isolated; }

    // Footways, cycleways, steps and paths are not driven on.
    public boolean allowsCars() {
        // A null class becomes "" and the rest is lower-cased with the root locale. So "FOOTWAY"
        // is excluded, and a null or unknown class allows cars.
        String cls = roadClass == null ? "" : roadClass.toLowerCase(Locale.ROOT);
        return !(cls.equals("footway") || cls.equals("pedestrian") || cls.equals("cycleway")
                || cls.equals("steps") || cls.equals("path"));
    }
}
