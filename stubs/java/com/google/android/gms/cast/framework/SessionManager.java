// Stand-in for Google Play services Cast (com.google.android.gms.cast.framework.SessionManager),
// which can't be had on these machines. It only tracks whether a Cast session is on and tells its
// listeners on the main looper. A real device uses the real Play services Cast framework.
package com.google.android.gms.cast.framework;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public class SessionManager {
    /** Stand-in hook through which the CastPlayer stand-in follows the session. */
    public interface Listener { void onSessionChanged(boolean available); }

    private final List<Listener> listeners = new ArrayList<>();
    private boolean active;

    SessionManager() {}

    public void endCurrentSession(boolean stopCasting) { setActive(false); }

    /** Stand-in hook: called by the MediaRouter stand-in when the TV route is selected. */
    public void startSession() { setActive(true); }

    /** Stand-in hook, see Listener. */
    public void addListener(Listener l) { listeners.add(l); }

    /** Stand-in hook, see Listener. */
    public void removeListener(Listener l) { listeners.remove(l); }

    private void setActive(boolean on) {
        if (active == on) return;
        active = on;
        // Delivered to the listeners present when it runs, so a released player hears nothing.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Listener l : new ArrayList<>(listeners)) l.onSessionChanged(on);
        });
    }
}
