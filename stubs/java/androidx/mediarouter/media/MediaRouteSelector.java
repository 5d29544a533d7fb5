// Stand-in for androidx.mediarouter (MediaRouteSelector), which can't be had on these machines.
// The app only uses one selector, the Cast one from CastContext.getMergedSelector(), as an opaque
// value passed to MediaRouter, so this carries no data. A real device uses the real androidx.mediarouter.
package androidx.mediarouter.media;

public final class MediaRouteSelector {
    /** Public only so the CastContext stand-in (another package) can make the Cast selector. */
    public MediaRouteSelector() {}
}
