package cn.zalleno.mapsdk.internal;

/**
 * One planned voice prompt along the route (distances are metres along the route).
 */
public final class RouteStep {
    public int id;
    public int index;
    public TurnType type;
    public TurnType kind;
    public String text;
    public String action;
    public String suffix;
    public int groupId;
    public int groupIndex;
    public int maneuverIndex;
    public RouteStep following;
    public double trigger;
    public double triggerMeters;
    public double target;
    public double targetDistance;
    public double position;
    public double distanceMeters;
    public double startMeters;
    public double endMeters;
    public double startDistance;
    public double latestMeters;
    public double expireDistance;
    public double expires;
}
