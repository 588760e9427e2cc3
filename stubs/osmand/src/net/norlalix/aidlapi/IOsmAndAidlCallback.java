// Stand-in for OsmAnd's AIDL API (net.norlalix.aidlapi, no registry serves it): the callback interface, hand-written
// in the shape the aidl tool generates; in-process only (see IOsmAndAidlInterface).
package net.norlalix.aidlapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.view.KeyEvent;

import net.norlalix.aidlapi.gpx.AGpxBitmap;
import net.norlalix.aidlapi.logcat.OnLogcatMessageParams;
import net.norlalix.aidlapi.navigation.ADirectionInfo;
import net.norlalix.aidlapi.navigation.OnVoiceNavigationParams;
import net.norlalix.aidlapi.search.SearchResult;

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

    abstract class Stub extends Binder implements IOsmAndAidlCallback {

        private static final String DESCRIPTOR = "net.norlalix.aidlapi.IOsmAndAidlCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
