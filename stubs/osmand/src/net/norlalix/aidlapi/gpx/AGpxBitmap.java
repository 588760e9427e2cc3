// Stand-in for OsmAnd's AIDL API (net.norlalix.aidlapi, no registry serves it): a rendered GPX bitmap (the app only names the type).
package net.norlalix.aidlapi.gpx;

public class AGpxBitmap {
}
