// Stand-in for OsmAnd's AIDL API (net.osmand.aidlapi, no registry serves it): the service interface, hand-written
// in the shape the aidl tool generates, with only the calls the app makes. In-process only: Stub.asInterface returns
// the local object and there is no Proxy, so the parameter classes are plain objects, never parcelled.
package net.osmand.aidlapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import net.osmand.aidlapi.calculateroute.CalculateRouteParams;
import net.osmand.aidlapi.navigation.ANavigationUpdateParams;
import net.osmand.aidlapi.navigation.NavigateParams;
import net.osmand.aidlapi.search.SearchParams;

public interface IOsmAndAidlInterface extends IInterface {

    long registerForNavigationUpdates(ANavigationUpdateParams params, IOsmAndAidlCallback callback) throws RemoteException;

    boolean navigate(NavigateParams params) throws RemoteException;

    boolean search(SearchParams params, IOsmAndAidlCallback callback) throws RemoteException;

    boolean calculateRoute(CalculateRouteParams params) throws RemoteException;

    abstract class Stub extends Binder implements IOsmAndAidlInterface {

        private static final String DESCRIPTOR = "net.osmand.aidlapi.IOsmAndAidlInterface";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local interface of an in-process binder; null for any other binder (no Proxy here). */
        public static IOsmAndAidlInterface asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IOsmAndAidlInterface ? (IOsmAndAidlInterface) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
