// Stand-in for OsmAnd's AIDL API (net.norlalix.aidlapi, no registry serves it): a logcat message (the app only names the type).
package net.norlalix.aidlapi.logcat;

public class OnLogcatMessageParams {
}
