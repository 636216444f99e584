package com.galtario.iblib.homeAudio;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import java.util.ArrayList;
import java.util.List;

/**
 * Mirrors MediaRouter's route list into the home audio session manager. Routes already known when
 * the callback is created are handed over at once; after that only add, change and remove events
 * of routes matching the selector update it; selection events go only to the base class.
 */
public class MediaRouterCallback extends MediaRouter.Callback {

    public static String TAG = "MediaRouterCallback";

    private final MediaRouteSelector selector;

    public MediaRouterCallback(MediaRouter router, MediaRouteSelector selector) {
        this.selector = selector;

        List<MediaRouter.RouteInfo> routes = new ArrayList<>();
        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            if (route.matchesSelector(selector)) {
                routes.add(route);
            }
        }
        HomeAudio.sessionManager.mediaRoutesUpdated(routes);
    }

    @Override
    public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
        super.onRouteSelected(router, route);
    }

    @Override
    public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
        super.onRouteChanged(router, route);
        // A changed route is passed to add again, so addDiscoveredRoute must accept a route it
        // already holds.
        if (route.matchesSelector(selector)) {
            HomeAudio.sessionManager.addDiscoveredRoute(route);
        }
    }

    @Override
    public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
        super.onRouteUnselected(router, route);
    }

    @Override
    public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
        super.onRouteAdded(router, route);
        if (route.matchesSelector(selector)) {
            HomeAudio.sessionManager.addDiscoveredRoute(route);
        }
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
