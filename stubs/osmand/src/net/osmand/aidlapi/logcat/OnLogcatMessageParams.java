// Stand-in for OsmAnd's AIDL API (net.osmand.aidlapi, no registry serves it): a logcat message (the app only names the type).
package net.osmand.aidlapi.logcat;

public class OnLogcatMessageParams {
}
