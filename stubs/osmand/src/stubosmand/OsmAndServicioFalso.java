/*
 * Stand-in for the OsmAnd app itself (a host program, not a library): its AIDL navigation service, answering the
 * calls OsmAndNav makes over net.osmand.aidlapi.IOsmAndAidlInterface.
 *
 * Registration is done under Robolectric by the tests and the start (Robolectric is not on this class path).
 * OsmAndNav binds Intent(ACCION) with package "net.osmand.plus", then "net.osmand", then "net.osmand.dev",
 * taking the first whose PackageManager.resolveService answers. So, with component
 * ComponentName(PAQUETE, OsmAndServicioFalso.class.getName()):
 *   1. shadowOf(packageManager).addServiceIfNotPresent(component) and
 *      addIntentFilterForService(component, new IntentFilter(ACCION));
 *   2. servicio = Robolectric.buildService(OsmAndServicioFalso.class).create().get();
 *   3. shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
 *          new Intent(ACCION).setPackage(PAQUETE), component, servicio.onBind(null)).
 * Then emitir(...) pushes maneuvers while a navigation or route is active.
 */
package stubosmand;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.os.RemoteException;

import net.osmand.aidlapi.IOsmAndAidlCallback;
import net.osmand.aidlapi.IOsmAndAidlInterface;
import net.osmand.aidlapi.calculateroute.CalculateRouteParams;
import net.osmand.aidlapi.navigation.ADirectionInfo;
import net.osmand.aidlapi.navigation.ANavigationUpdateParams;
import net.osmand.aidlapi.navigation.NavigateParams;
import net.osmand.aidlapi.search.SearchParams;
import net.osmand.aidlapi.search.SearchResult;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OsmAndServicioFalso extends Service {

    public static final String ACCION = "net.osmand.aidl.OsmandAidlServiceV2";
    public static final String PAQUETE = "net.osmand";

    /** The places its search knows. */
    private static final SearchResult[] LUGARES = {
            new SearchResult(-34.60372, -58.38159, "Obelisco", "Monumento"),
            new SearchResult(-34.60806, -58.37028, "Plaza de Mayo", "Plaza"),
            new SearchResult(-34.60978, -58.39226, "Congreso de la Nación", "Edificio público"),
            new SearchResult(-34.61149, -58.36261, "Puerto Madero", "Barrio"),
            new SearchResult(-34.58044, -58.42075, "Bosques de Palermo", "Parque"),
            new SearchResult(-34.92145, -57.95453, "Catedral de La Plata", "Iglesia"),
    };

    private final Map<Long, IOsmAndAidlCallback> suscriptos = new LinkedHashMap<>();
    private long ultimoId;
    private NavigateParams destino;
    private CalculateRouteParams ruta;

    private final IOsmAndAidlInterface.Stub binder = new IOsmAndAidlInterface.Stub() {
        @Override
        public long registerForNavigationUpdates(ANavigationUpdateParams params, IOsmAndAidlCallback callback) {
            if (!params.isSubscribeToUpdates()) {
                suscriptos.remove(params.getCallbackId());
                return -1L;
            }
            suscriptos.put(++ultimoId, callback);
            return ultimoId;
        }

        @Override
        public boolean navigate(NavigateParams params) {
            destino = params;
            ruta = null;
            return true;
        }

        /** Places whose name or type holds the query, nearest first, at most totalLimit. */
        @Override
        public boolean search(SearchParams params, IOsmAndAidlCallback callback) throws RemoteException {
            String q = params.getSearchQuery().toLowerCase(Locale.ROOT);
            List<SearchResult> hallados = new ArrayList<>();
            for (SearchResult r : LUGARES) {
                if ((r.getLocalName() + " " + r.getLocalTypeName()).toLowerCase(Locale.ROOT).contains(q)) hallados.add(r);
            }
            hallados.sort(Comparator.comparingDouble(r -> distancia(params.getLatitude(), params.getLongitude(), r)));
            callback.onSearchComplete(new ArrayList<>(hallados.subList(0, Math.min(hallados.size(), params.getTotalLimit()))));
            return true;
        }

        @Override
        public boolean calculateRoute(CalculateRouteParams params) {
            ruta = params;
            destino = null;
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** The last navigate() request, or null. */
    public NavigateParams getDestino() {
        return destino;
    }

    /** The last calculateRoute() request, or null. */
    public CalculateRouteParams getRuta() {
        return ruta;
    }

    /** Sends one maneuver to every subscriber; false (nothing sent) while nothing is being guided or nobody listens. */
    public boolean emitir(int turnType, int distanceTo, boolean leftSide) throws RemoteException {
        if (destino == null && ruta == null) return false;
        for (IOsmAndAidlCallback cb : new ArrayList<>(suscriptos.values())) {
            cb.updateNavigationInfo(new ADirectionInfo(distanceTo, turnType, leftSide));
        }
        return !suscriptos.isEmpty();
    }

    private static float distancia(double lat, double lon, SearchResult r) {
        float[] m = new float[1];
        Location.distanceBetween(lat, lon, r.getLatitude(), r.getLongitude(), m);
        return m[0];
    }
}
