// Stand-in for OsmAnd's AIDL API (net.osmand.aidlapi, no registry serves it): a rendered GPX bitmap (the app only names the type).
package net.osmand.aidlapi.gpx;

public class AGpxBitmap {
}
