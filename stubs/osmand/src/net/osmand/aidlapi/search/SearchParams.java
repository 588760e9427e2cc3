// Stand-in for OsmAnd's AIDL API (net.osmand.aidlapi, no registry serves it): a text search near a point.
package net.osmand.aidlapi.search;

public class SearchParams {

    private final String searchQuery;
    private final int searchType;
    private final double latitude;
    private final double longitude;
    private final int radiusLevel;
    private final int totalLimit;

    public SearchParams(String searchQuery, int searchType, double latitude, double longitude, int radiusLevel, int totalLimit) {
        this.searchQuery = searchQuery;
        this.searchType = searchType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radiusLevel = radiusLevel;
        this.totalLimit = totalLimit;
    }

    /**
     * searchType and radiusLevel are stored but, unlike the library, have no getters here.
     */
    public String getSearchQuery() { return searchQuery; }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    public int getTotalLimit() { return totalLimit; }
}
