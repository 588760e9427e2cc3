// Stand-in for OsmAnd's AIDL API (net.osmand.aidlapi, no registry serves it): the callback interface, hand-written
// in the shape the aidl tool generates; in-process only (see IOsmAndAidlInterface).
package net.osmand.aidlapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.view.KeyEvent;

import net.osmand.aidlapi.gpx.AGpxBitmap;
import net.osmand.aidlapi.logcat.OnLogcatMessageParams;
import net.osmand.aidlapi.navigation.ADirectionInfo;
import net.osmand.aidlapi.navigation.OnVoiceNavigationParams;
import net.osmand.aidlapi.search.SearchResult;

import java.util.List;

public interface IOsmAndAidlCallback extends IInterface {

    void onSearchComplete(List<SearchResult> resultSet) throws RemoteException;

    void onUpdate() throws RemoteException;

    void onAppInitialized() throws RemoteException;

    void onGpxBitmapCreated(AGpxBitmap bitmap) throws RemoteException;

    void updateNavigationInfo(ADirectionInfo directionInfo) throws RemoteException;

    void onContextMenuButtonClicked(int buttonId, String pointId, String layerId) throws RemoteException;

    void onVoiceRouterNotify(OnVoiceNavigationParams params) throws RemoteException;

    void onKeyEvent(KeyEvent params) throws RemoteException;

    void onLogcatMessage(OnLogcatMessageParams params) throws RemoteException;

    /**
     * Unlike an aidl-generated Stub, this has no onTransact, asInterface or Proxy, so only callers
     * holding this object reach these methods.
     */
    abstract class Stub extends Binder implements IOsmAndAidlCallback {

        private static final String DESCRIPTOR = "net.osmand.aidlapi.IOsmAndAidlCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
