/*
 * Main library screen that adds day/night theme handling, manager listeners and hardware volume
 * keys on top of HomeAudioCallBackActivity. onCreate records the starting night mode and restarts
 * through the login screen when a restored process has no loaded library. onConfigurationChanged,
 * onResume and onRestart compare the recorded mode with the current one and recreate the activity
 * on a mismatch. onPostResume attaches listeners to the queue, cache and network monitor, and
 * onPause detaches all three, so callbacks reach the activity only while it is resumed. Several
 * refresh hooks funnel into updateMenuValues so the menu follows status, cache and data changes.
 */
package com.galtario.activities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import com.galtario.AnswersManager;
import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.SnackbarManager;
import com.galtario.fragments.ConfirmationDialogFragment;
import com.galtario.fragments.DownloadCacheSettingsFragment;
import com.galtario.fragments.FullscreenPlayerFragment;
import com.galtario.iblib.Application;
import com.galtario.iblib.cache.CacheManager;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.homeAudio.HomeAudio;
import com.galtario.iblib.homeAudio.serializable.State;
import com.galtario.iblib.util.SystemUtil;
import com.galtario.undoables.RetryTrackDownloadUndoable;

public class MainActivity extends HomeAudioCallBackActivity {

    private static final String TAG = "MainActivity";

    /**
     * Starts true so the background-restriction check in onPostResume runs once per activity
     * instance; it is cleared after the first check whether or not the dialog was shown.
     */
    private boolean checkDataRestrictionWarning = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sync menu
        this.onStatusUpdated();

        // TV devices get the leanback player shown straight after the base setup.
        if (SystemUtil.isTVDevice()) {
            showLeanbackPlayer();
        }

        // Save night first start
        if (Application.preferences().getTheme() == 0) {
            // Only the night bits of uiMode are kept; this is the value later compared with the
            // current configuration to detect a day/night switch.
            Application.preferences().setLastNightMode(getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        }

        // NEW_TASK with CLEAR_TASK drops this task so Back cannot return to this screen, and
        // finish() ends this instance.
        if (savedInstanceState != null) {
            if (!Application.db().getLoaded()) {
                Application.log().addGeneral(TAG, "Library not loaded on restore (process lost) - restarting via LoginActivity", DebugLogLevel.INFO);

                Intent i = new Intent(getApplicationContext(), SystemUtil.isTVDevice() ? LoginTVActivity.class : LoginActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                this.startActivity(i);
                finish();
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Theme values 0, 2 and 3 take part in day/night switching; a night bit that differs from
        // the recorded one triggers recreation. isRestartingForTheme is set here and read in
        // onRestart, which recreates again when the activity returns from stopped.
        if (Application.preferences().getTheme() == 0 || Application.preferences().getTheme() == 2 || Application.preferences().getTheme() == 3) {
            if (Application.preferences().getLastNightMode() != (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)) {
                Application.log().addGeneral(TAG, "Recreating app for day/night mode change (onConfigurationChanged)", DebugLogLevel.INFO);
                isRestartingForTheme = true;
                recreate();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (Application.preferences().getTheme() == 0) {
            // Under theme 0 the stored night mode is applied only when it differs from AppCompat's
            // current default, avoiding a needless setDefaultNightMode call.
            if (AppCompatDelegate.getDefaultNightMode() != Application.preferences().getNightMode()) {
                // The switch only logs; a value outside the three cases is still applied below,
                // just without a log line.
                switch (Application.preferences().getNightMode()) {
                    case AppCompatDelegate.MODE_NIGHT_YES:
                        Application.log().addGeneral(TAG, "Switching day/night mode to night", DebugLogLevel.INFO);
                        break;
                    case AppCompatDelegate.MODE_NIGHT_NO:
                        Application.log().addGeneral(TAG, "Switching day/night mode to day", DebugLogLevel.INFO);
                        break;
                    case AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM:
                        Application.log().addGeneral(TAG, "Switching day/night mode to follow system setting", DebugLogLevel.INFO);
                        break;
                }

                AppCompatDelegate.setDefaultNightMode(Application.preferences().getNightMode());
            }

            // Inside the theme-0 branch this condition holds, so only the night-bit comparison
            // decides whether to recreate.
            if (Application.preferences().getTheme() == 0 || Application.preferences().getTheme() == 2 || Application.preferences().getTheme() == 3) {
                if (Application.preferences().getLastNightMode() != (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)) {
                    Application.log().addGeneral(TAG, "Recreating app for day/night mode change (onResume)", DebugLogLevel.INFO);
                    isRestartingForTheme = true;
                    recreate();
                }
            }
        } else {
            // Themes other than 0 pin AppCompat to day mode and record UI_MODE_NIGHT_NO as the
            // last mode, so later night-bit comparisons see no mismatch.
            if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_NO) {
                Application.log().addGeneral(TAG, "Force disabling night mode for theme", DebugLogLevel.INFO);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                Application.preferences().setLastNightMode(Configuration.UI_MODE_NIGHT_NO);
                recreate();
            }
        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        // Queue changes may arrive off the main thread; the looper check runs the refresh directly
        // when already on the main thread and posts it otherwise.
        BroadcastApplication.queue().setListener(() -> {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                updateNotifyDataChanged(false);
            } else {
                runOnUiThread(() -> {
                    updateNotifyDataChanged(false);
                });
            }
        });

        // Of these callbacks, onCacheStateChanged and onExportComplete switch to the UI thread;
        // the others act on whichever thread calls them.
        BroadcastApplication.cache().setListener(new CacheManager.CacheListener() {
            @Override
            public void onFail(String error, Long[] trackIds, boolean hiddenError) {
                // Hidden errors show a plain snackbar with no action; visible errors offer a
                // re-download action only when track ids were supplied.
                if (hiddenError) {
                    Application.log().addGeneral(TAG, "CacheManager.CacheListener - onFail", DebugLogLevel.INFO);
                    SnackbarManager.show(error, null, true);
                } else {
                    RetryTrackDownloadUndoable undoable = trackIds != null ? new RetryTrackDownloadUndoable("RE-DOWNLOAD", trackIds) : null;
                    SnackbarManager.show(error, undoable, true);
                }
            }

            @Override
            public void onDownloadsStarted() {
                Application.log().addGeneral(TAG, "Start Download Monitors", DebugLogLevel.INFO);
                startDownloadMonitors();
            }

            @Override
            public void onRequestBadFile(Long trackId, String path, Integer requesterId) {
                Application.log().addGeneral(TAG, "repairTrack - onRequestBadFile - trackId: " + trackId, DebugLogLevel.ERROR);
                // The reported path and requester id are handed to repairTrack unchanged.
                repairTrack(trackId, requesterId, path);
            }

            @Override
            public void onDownloadsStopped() {
                SnackbarManager.show("All downloads stopped", null, false);
            }

            @Override
            public void onDiskStatsUpdated() {
                notifyFragmentDataRefreshed(DownloadCacheSettingsFragment.class);
            }

            @Override
            public void onCacheStateChanged() {
                MainActivity.this.runOnUiThread(() -> updateCacheUI());
            }

            @Override
            public void onExportComplete(final String message) {
                MainActivity.this.runOnUiThread(() -> {
                    SnackbarManager.show(message, null, false);
                });
            }
        });

        BroadcastApplication.networkMonitor().setListener(message -> {
            SnackbarManager.show(message, null, false);
        });

        AnswersManager.logEvent("show_view", "library", null);


        // Widgets can call MainActivity but only want to show shuffle dialog
        if (Application.preferences().getShowShuffleOnResume()) {
            Application.log().addGeneral(TAG, "Showing shuffle dialog from widget", DebugLogLevel.INFO);
            Application.preferences().setShowShuffleOnResume(false);
            showAddRandomTracksDialog();
        }

        if (checkDataRestrictionWarning) {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // isBackgroundRestricted exists only from API 28, and getSystemService may return
            // null, hence both guards before the call.
            if (Build.VERSION.SDK_INT >= 28 && am != null && am.isBackgroundRestricted()) {
                Application.log().addGeneral(TAG, "Background restriction detected, presenting dialog", DebugLogLevel.WARN);

                Bundle bundle = new Bundle();
                bundle.putString("BUNDLE_HEADER", getResources().getString(R.string.ib_allow_background_activity));
                bundle.putString("BUNDLE_MESSAGE", getResources().getString(R.string.ib_allow_background_activity_desc));
                bundle.putString("BUNDLE_OK_TEXT", getResources().getString(R.string.ib_view_app_settings));
                bundle.putString("BUNDLE_CANCEL_TEXT", getResources().getString(R.string.ib_not_now));

                ConfirmationDialogFragment cdf = ConfirmationDialogFragment.newInstance(bundle);
                cdf.setListener(new ConfirmationDialogFragment.ConfirmationListener() {
                    @Override
                    public void onOk() {
                        Application.log().addUI(TAG, "View application info for background restriction", DebugLogLevel.INFO);

                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // The package: URI opens this app's own details page in system settings.
                        Uri uri = Uri.parse("package:" + getPackageName());
                        intent.setData(uri);

                        startActivity(intent);
                    }

                    @Override
                    public void onCancel() {
                        Application.log().addUI(TAG, "Background restriction dialog cancelled", DebugLogLevel.INFO);
                    }

                    @Override
                    public void onDismiss() {
                        Application.log().addUI(TAG, "Background restriction dialog dismissed", DebugLogLevel.INFO);
                    }
                });
                cdf.show(getSupportFragmentManager(), "ConfirmationDialogFragment");
            }

            checkDataRestrictionWarning = false;
        }

        // onPostResume runs on the UI thread, so runOnUiThread executes these three refreshes
        // immediately, in this order.
        runOnUiThread(() -> {
            updateCacheUI();
            updatePlayback();
            updateMenuValues();
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Detaches the three listeners set in onPostResume so no callback reaches this activity
        // while it is paused.
        BroadcastApplication.queue().setListener(null);
        BroadcastApplication.cache().setListener(null);
        BroadcastApplication.networkMonitor().setListener(null);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When a day/night check has flagged a theme restart, returning from stopped recreates the
        // activity.
        if (isRestartingForTheme) {
            Application.log().addGeneral(TAG, "Recreating app for day/night mode change (onRestart)", DebugLogLevel.INFO);
            recreate();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            // Volume keys are taken over only when not connected to this device, Chromecast is
            // active and the cast volume-control preference is off; otherwise default key handling
            // applies.
            if (!HomeAudio.isConnectedToSelf() && Application.preferences().getChromecastActive() && !Application.preferences().getCCVolumeControl()) {
                // Starts from the last stored cast volume and moves by VOLUME_INCREMENT on each
                // key press.
                float volume = Application.preferences().getChromecastLastVolume().floatValue();
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        volume += VOLUME_INCREMENT;
                        break;
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        volume -= VOLUME_INCREMENT;
                        break;
                }

                // Clamped to 0..1; e.g. pressing volume down at 0.0 gives a negative value, which
                // is set back to 0.0.
                if (volume < 0.0f) {
                    volume = 0.0f;
                } else if (volume > 1.0f) {
                    volume = 1.0f;
                }

                Application.preferences().setChromecastLastVolume(volume);
                updateVolumeLayout(volume);

                // Only the volume field is set on the new State before it goes to setState.
                State state = new State();
                state.setVolume(volume);
                setState(state, true);

                // If the fullscreen player is open, its seekbar is resynced and its volume overlay
                // shown.
                Fragment activeFragment = getSupportFragmentManager().findFragmentByTag("FullscreenPlayerFragment");
                if (activeFragment != null) {
                    FullscreenPlayerFragment fspf = (FullscreenPlayerFragment) activeFragment;
                    fspf.updateVolumeSeekbar();
                    fspf.showVolume();
                }

                // Returning true consumes the key, so the device's own volume does not change as
                // well.
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void refreshData(boolean playingUpdated) {
        super.refreshData(playingUpdated);

        this.updateMenuValues();
    }

    @Override
    public void updateCacheUI() {
        super.updateCacheUI();
        // The menu refresh goes through runOnUiThread so it runs on the UI thread whichever thread
        // calls this.
        this.runOnUiThread(this::updateMenuValues);
    }

    @Override
    protected void onStatusUpdated() {
        // Status changes only refresh the menu; onCreate calls this once to sync the menu at
        // start.
        this.updateMenuValues();
    }
}
