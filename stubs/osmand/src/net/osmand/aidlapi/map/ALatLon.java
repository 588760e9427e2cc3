// Stand-in for OsmAnd's AIDL API (net.osmand.aidlapi, no registry serves it): a point.
package net.osmand.aidlapi.map;

public class ALatLon {

    private final double latitude;
    private final double longitude;

    public ALatLon(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }
}
