// Stand-in for OsmAnd's AIDL API (net.osmand.aidlapi, no registry serves it): one search result.
package net.osmand.aidlapi.search;

public class SearchResult {

    private final double latitude;
    private final double longitude;
    private final String localName;
    private final String localTypeName;

    public SearchResult(double latitude, double longitude, String localName, String localTypeName) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.localName = localName;
        this.localTypeName = localTypeName;
    }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    public String getLocalName() { return localName; }

    public String getLocalTypeName() { return localTypeName; }
}
