package cn.zalleno.mapsdk.internal;

/**
 * One planned voice prompt along the route (distances are metres along the route).
 */
public final class RouteStep {
    public int id;
    public TurnType type;
    public String text;
    public String suffix;
    public int groupId;
    public int maneuverIndex;
    public RouteStep following;
    public double trigger;
    public double position;
    public double expireDistance;
}
