// Stand-in for OsmAnd's AIDL API (net.osmand.aidlapi, no registry serves it): the current maneuver OsmAnd reports.
package net.osmand.aidlapi.navigation;

public class ADirectionInfo {

    private final int distanceTo;
    private final int turnType;
    private final boolean isLeftSide;

    public ADirectionInfo(int distanceTo, int turnType, boolean isLeftSide) {
        this.distanceTo = distanceTo;
        this.turnType = turnType;
        this.isLeftSide = isLeftSide;
    }

    public int getDistanceTo() { return distanceTo; }

    public int getTurnType() { return turnType; }

    public boolean isLeftSide() { return isLeftSide; }
}
