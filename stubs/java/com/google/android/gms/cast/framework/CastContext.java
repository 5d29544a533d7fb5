// Stand-in for Google Play services Cast (com.google.android.gms.cast.framework.CastContext), which
// can't be had on these machines. It holds the Cast route selector and the SessionManager stand-in.
// A real device uses the real Play services Cast framework.
package com.google.android.gms.cast.framework;

import android.content.Context;
import androidx.mediarouter.media.MediaRouteSelector;

public class CastContext {
    private static CastContext instance;

    private final Context app;
    private final MediaRouteSelector selector = new MediaRouteSelector();
    private final SessionManager sessionManager = new SessionManager();

    private CastContext(Context app) { this.app = app; }

    /** One per application (a new Application, e.g. in the next Robolectric test, gets a new one). */
    public static CastContext getSharedInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.app != app) instance = new CastContext(app);
        return instance;
    }

    public MediaRouteSelector getMergedSelector() { return selector; }

    public SessionManager getSessionManager() { return sessionManager; }
}
