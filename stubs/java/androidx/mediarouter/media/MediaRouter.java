// Stand-in for androidx.mediarouter (MediaRouter), which can't be had on these machines. It knows
// the phone's own route and, once discovery is requested, one fake Cast TV; selecting the TV starts
// a session in the CastContext stand-in and selecting the phone's route ends it. A real device uses
// the real androidx.mediarouter, which finds actual receivers on the network.
package androidx.mediarouter.media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.cast.framework.CastContext;
import java.util.ArrayList;
import java.util.List;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1;

    private static MediaRouter instance;

    private final Context app;
    private final List<RouteInfo> routes = new ArrayList<>();
    private final List<Callback> callbacks = new ArrayList<>();
    private final RouteInfo tv = new RouteInfo("تلفزيون الصالة", false);

    private MediaRouter(Context app) {
        this.app = app;
        routes.add(new RouteInfo("الموبايل", true));
    }

    /** One router per application (a new Application, e.g. in the next Robolectric test, gets a new one). */
    public static MediaRouter getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.app != app) instance = new MediaRouter(app);
        return instance;
    }

    public List<RouteInfo> getRoutes() { return new ArrayList<>(routes); }

    /** Discovery finds the TV once; it is reported on the main looper to the callbacks registered then. */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        if (!callbacks.contains(callback)) callbacks.add(callback);
        if ((flags & CALLBACK_FLAG_REQUEST_DISCOVERY) != 0 && !routes.contains(tv)) {
            routes.add(tv);
            new Handler(Looper.getMainLooper()).post(() -> {
                for (Callback c : new ArrayList<>(callbacks)) c.onRouteAdded(this, tv);
            });
        }
    }

    public void removeCallback(Callback callback) { callbacks.remove(callback); }

    public void selectRoute(RouteInfo route) {
        if (route.isDefaultOrBluetooth()) CastContext.getSharedInstance(app).getSessionManager().endCurrentSession(true);
        else CastContext.getSharedInstance(app).getSessionManager().startSession();
    }

    public static class RouteInfo {
        private final String name;
        private final boolean phone;

        RouteInfo(String name, boolean phone) { this.name = name; this.phone = phone; }

        public String getName() { return name; }
        public boolean isDefaultOrBluetooth() { return phone; }
        /** The only selector in the app is the Cast one, which the TV matches and the phone does not. */
        public boolean matchesSelector(MediaRouteSelector selector) { return !phone; }
    }

    public abstract static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {}
        public void onRouteRemoved(MediaRouter router, RouteInfo route) {}
        public void onRouteChanged(MediaRouter router, RouteInfo route) {}
    }
}
