package com.galtario.iblib.chromecast;

import androidx.mediarouter.media.MediaRouter;

import com.galtario.iblib.homeAudio.HomeAudio;

/**
 * Mirrors MediaRouter's route list into the home audio session manager. Only add, change and
 * remove events update it; selection events go only to the base class.
 */
public class MediaRouterCallback extends MediaRouter.Callback {

    public static String TAG = "MediaRouterCallback";

    @Override
    public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
        super.onRouteSelected(router, route);
    }

    @Override
    public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
        super.onRouteChanged(router, route);
        // A changed route is passed to add again, so addDiscoveredRoute must accept a route it
        // already holds.
        HomeAudio.sessionManager.addDiscoveredRoute(route);
    }

    @Override
    public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
        super.onRouteUnselected(router, route);
    }

    @Override
    public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
        super.onRouteAdded(router, route);
        HomeAudio.sessionManager.addDiscoveredRoute(route);
    }

    @Override
    public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
        super.onRouteRemoved(router, route);
        HomeAudio.sessionManager.removeDiscoveredRoute(route);
    }

    @Override
    public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo route) {
        super.onRoutePresentationDisplayChanged(router, route);
    }

}
