/*
 * Receives Cast session callbacks (input state, app disconnect, metadata, app status, standby,
 * volume) and hands each one unchanged to the base listener, adding no handling of its own.
 */
package com.galtario.iblib.chromecast;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;

/**
 * Each override only calls super, so a subclass can change one callback without touching the
 * others.
 */
public class CastListener extends Cast.Listener {
    @Override
    public void onActiveInputStateChanged(int activeInputState) {
        super.onActiveInputStateChanged(activeInputState);
    }

    @Override
    public void onApplicationDisconnected(int statusCode) {
        super.onApplicationDisconnected(statusCode);
    }

    @Override
    public void onApplicationMetadataChanged(ApplicationMetadata applicationMetadata) {
        super.onApplicationMetadataChanged(applicationMetadata);
    }

    @Override
    public void onApplicationStatusChanged() {
        super.onApplicationStatusChanged();
    }

    @Override
    public void onStandbyStateChanged(int standbyState) {
        super.onStandbyStateChanged(standbyState);
    }

    @Override
    public void onVolumeChanged() {
        super.onVolumeChanged();
    }

}
