// Stand-in for OsmAnd's AIDL API (net.osmand.aidlapi, no registry serves it): a route through intermediate points.
package net.osmand.aidlapi.calculateroute;

import net.osmand.aidlapi.map.ALatLon;

import java.util.List;

/**
 * Unlike the library's class, this does not extend AidlParams, so it has no CREATOR and cannot be
 * written to a Parcel.
 */
public class CalculateRouteParams {

    private final ALatLon startPoint;
    private final String startPointName;
    private final ALatLon endPoint;
    private final String endPointName;
    private final List<ALatLon> intermediatePoints;
    private final List<String> intermediateNames;

    public CalculateRouteParams(ALatLon startPoint, String startPointName, ALatLon endPoint, String endPointName,
            List<ALatLon> intermediatePoints, List<String> intermediateNames) {
        this.startPoint = startPoint;
        this.startPointName = startPointName;
        this.endPoint = endPoint;
        this.endPointName = endPointName;
        this.intermediatePoints = intermediatePoints;
        this.intermediateNames = intermediateNames;
    }

    public ALatLon getStartPoint() { return startPoint; }

    public String getStartPointName() { return startPointName; }

    public ALatLon getEndPoint() { return endPoint; }

    public String getEndPointName() { return endPointName; }

    public List<ALatLon> getIntermediatePoints() { return intermediatePoints; }

    public List<String> getIntermediateNames() { return intermediateNames; }
}
