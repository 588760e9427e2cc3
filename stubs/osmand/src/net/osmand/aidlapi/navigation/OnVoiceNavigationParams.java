// Stand-in for OsmAnd's AIDL API (net.osmand.aidlapi, no registry serves it): voice-router notification parameters (the app only names the type).
package net.osmand.aidlapi.navigation;

public class OnVoiceNavigationParams {
}
