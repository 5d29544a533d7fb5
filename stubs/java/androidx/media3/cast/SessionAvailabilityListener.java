// Stand-in for androidx.media3:media3-cast (SessionAvailabilityListener), which can't be had on these
// machines because it needs Play services Cast. A real device uses the real media3-cast library.
package androidx.media3.cast;

public interface SessionAvailabilityListener {
    void onCastSessionAvailable();
    void onCastSessionUnavailable();
}
