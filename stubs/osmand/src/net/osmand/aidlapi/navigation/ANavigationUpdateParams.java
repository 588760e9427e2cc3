// Stand-in for OsmAnd's AIDL API (net.osmand.aidlapi, no registry serves it): subscribes to, or with a callback id unsubscribes from, navigation updates.
package net.osmand.aidlapi.navigation;

public class ANavigationUpdateParams {

    private boolean subscribeToUpdates;
    private long callbackId = -1L;

    public boolean isSubscribeToUpdates() { return subscribeToUpdates; }

    public void setSubscribeToUpdates(boolean subscribeToUpdates) { this.subscribeToUpdates = subscribeToUpdates; }

    public long getCallbackId() { return callbackId; }

    public void setCallbackId(long callbackId) { this.callbackId = callbackId; }
}
