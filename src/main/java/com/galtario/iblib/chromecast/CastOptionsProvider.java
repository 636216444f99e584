/*
 * Builds the Cast framework's options from the receiver app id in the app's endpoint configuration
 * and one custom message namespace, adding no extra session providers.
 */
package com.galtario.iblib.chromecast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.galtario.iblib.Application;

import java.util.ArrayList;
import java.util.List;

public class CastOptionsProvider implements OptionsProvider {

    @Override
    public CastOptions getCastOptions(Context context) {
        List<String> localNamespaces = new ArrayList<>();
        // This namespace string has to match the one the receiver app listens on for custom player
        // messages.
        localNamespaces.add("urn:x-cast:com.galtario.cast.player.message");

        // The receiver id is read from the endpoint configuration on each call rather than fixed
        // here.
        return new CastOptions.Builder()
                .setReceiverApplicationId(Application.api().getEndpointManager().getEndpoints().getChromecastReceiverId())
                .setSupportedNamespaces(localNamespaces)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Null means no session providers beyond the Cast default.
        return null;
    }

}
