// Stand-in for OsmAnd's AIDL API (net.osmand.aidlapi, no registry serves it): a navigation request.
package net.osmand.aidlapi.navigation;

public class NavigateParams {

    private final String startName;
    private final double startLat;
    private final double startLon;
    private final String destName;
    private final double destLat;
    private final double destLon;
    private final String profile;
    private final boolean force;
    private final boolean needLocationPermission;

    public NavigateParams(String startName, double startLat, double startLon, String destName, double destLat,
            double destLon, String profile, boolean force, boolean needLocationPermission) {
        this.startName = startName;
        this.startLat = startLat;
        this.startLon = startLon;
        this.destName = destName;
        this.destLat = destLat;
        this.destLon = destLon;
        this.profile = profile;
        this.force = force;
        this.needLocationPermission = needLocationPermission;
    }

    /**
     * Only the destination can be read back here. The library's class also has getters for the
     * start, profile, force and needLocationPermission, which this stub stores but never exposes.
     */
    public String getDestName() { return destName; }

    public double getDestLat() { return destLat; }

    public double getDestLon() { return destLon; }
}
