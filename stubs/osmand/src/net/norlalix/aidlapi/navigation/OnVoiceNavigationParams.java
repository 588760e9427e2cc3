// Stand-in for OsmAnd's AIDL API (net.norlalix.aidlapi, no registry serves it): voice-router notification parameters (the app only names the type).
package net.norlalix.aidlapi.navigation;

public class OnVoiceNavigationParams {
}
