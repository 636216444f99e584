/*
 * Callback contract through which Listener hands parsed socket events and connection changes to
 * the application. Listener holds at most one static implementation and checks it for null before
 * each call.
 */
package com.galtario.iblib.homeAudio.socket;

import com.galtario.iblib.api.model.Preferences;
import com.galtario.iblib.homeAudio.serializable.State;

public interface ResponseListener {
    public void onConnected();

    public void onFailure();

    public void messageProcessed();

    public void updateHome();

    public void updateLibrary();

    public void updateSessions();

    public void reAuthenticateSession();

    public void updatePreferences(Preferences preferences);

    public void updateStatus();

    public void onReconnect(long delay);

    public void onPlaybackTimeout();

    public void onProcessState(State changes, State localState);

    public void showUpdateLibrary(long lastModified);
}
