/*
 * Supplies the Cast framework with its session options: reconnection is enabled, media session
 * support is on, and the receiver application id is read from the app's endpoint configuration
 * each time options are requested. No additional session providers are returned.
 */
package com.galtario.chromecast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.galtario.iblib.Application;

import java.util.List;

public class CastOptionsProvider implements OptionsProvider {

    @Override
    public CastOptions getCastOptions(Context context) {
        // Null is passed for notification options, so none are configured here.
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setNotificationOptions(null)
                .setMediaSessionEnabled(true)
                .build();

        return new CastOptions.Builder()
                .setEnableReconnectionService(true)
                .setReceiverApplicationId(Application.api().getEndpointManager().getEndpoints().getChromecastReceiverId())
                .setCastMediaOptions(mediaOptions)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        return null;
    }
}
