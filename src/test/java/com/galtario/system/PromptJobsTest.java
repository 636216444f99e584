/*
 * Checks how the app asks the system for notification and audio-file permissions, handles
 * motion-transition broadcasts, and shows the background-restriction prompt and usage tips. Each
 * test starts the main screen through Host.main, which runs the app's start-up chain of prompts,
 * then acts on the shadowed system services and dialogs Robolectric provides. Dialogs are found by
 * fragment tag, with Screens.idle run before each lookup. A permission grant has two steps:
 * Robolectric's permission state is changed first, then the activity's result callback is called.
 */
package com.galtario.system;

import static com.galtario.system.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.galtario.R;
import com.galtario.activities.MainActivity;
import com.galtario.fragments.DozeTipsFragment;
import com.galtario.iblib.ActivityDetectionReceiver;
import com.galtario.iblib.Application;
import com.galtario.iblib.cache.MediaStoreManager;
import com.galtario.iblib.util.SystemUtil;
import com.galtario.services.MusicMediaAction;
import com.galtario.start.Screens;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The system prompts (notification and audio permissions, motion, background and tips). */
@RunWith(RobolectricTestRunner.class)
public class PromptJobsTest {

    /** The system's MediaStore as far as the app reads it: no files, and the folders scanned for file paths. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Synchronized because the provider's queries may run on another thread than the test's
         * checks, which read the list inside await conditions.
         */
        static final List<String> SCANS = Collections.synchronizedList(new ArrayList<>());

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Only file-path queries that carry selection arguments are recorded, and only their
            // first argument: audioFileAccess compares it with MediaStoreManager.RELATIVE_PATH.
            if (args != null && Arrays.asList(projection).contains(MediaStore.MediaColumns.DATA)) {
                SCANS.add(args[0]);
            }
            // An empty cursor with the requested columns, so every query succeeds but finds no
            // files.
            return new MatrixCursor(projection);
        }

        @Override
        public boolean onCreate() {
            // Returning true tells the framework the provider loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes are ignored: insert gives back no Uri, and delete and update report zero rows
         * changed.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The user allows what the system dialog asked for. */
    private static void allow(MainActivity main, ShadowActivity.PermissionsRequest request) {
        // The grant goes into Robolectric's permission state before the callback runs, so
        // permission checks made from inside the callback already see it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // Passes back a single GRANTED result with the request's own code and permission list.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /**
     * Returns null when no fragment has this tag, which is how the tests check that a dialog has
     * closed.
     */
    private static DialogFragment dialog(MainActivity main, String tag) {
        Screens.idle();
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** A view of the dialog shown under this tag (ConfirmationDialogFragment builds its view into its dialog). */
    private static View view(MainActivity main, String tag, int id) {
        // The dialog must already be showing: a missing fragment or dialog ends the test with an
        // exception, not a null view.
        return dialog(main, tag).requireDialog().findViewById(id);
    }

    /** With notifications off (Android 13+), the app asks; once allowed, it updates the media notification. */
    @Test
    public void notificationPermission() {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Turning notifications off is what makes the app request POST_NOTIFICATIONS during
        // start-up.
        shadowOf(notifications).setNotificationsEnabled(false);
        MainActivity main = Host.main();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // Waiting until no service start is queued means the one read after the grant must come
        // from the grant itself.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null);
        // Clearing the notifications means the one awaited below has to be posted again after the
        // grant.
        notifications.cancelAll();
        allow(main, request);
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        // Reads the value of the first extra the key set yields, so the check does not depend on
        // the extra's key name.
        assertEquals(MusicMediaAction.UPDATE_PLAYBACK, update.getExtras().get(update.getExtras().keySet().iterator().next()));
        await(() -> shadowOf(notifications).getNotification(1337) != null);
    }

    /** Turning on MediaStore downloads asks for audio-file access; once allowed, the app's folder is scanned. */
    @Test
    public void audioFileAccess() {
        // Registered under the "media" authority so the app's MediaStore queries reach
        // MediaStoreStandIn.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        MainActivity main = Host.main();
        main.showDownloadCacheSettings();
        main.findViewById(R.id.settings_media_store_switch).performClick();
        // The permission request only follows confirming this dialog, hence the wait for it on the
        // next line.
        view(main, "ConfirmationDialogFragment", R.id.confirmation_yes_no_ok_button).performClick();
        await(() -> shadowOf(main).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_MEDIA_AUDIO, request.requestedPermissions[0]);
        // No scan of the app's folder before the grant, so the scan awaited after it is caused by
        // the grant.
        assertFalse(MediaStoreStandIn.SCANS.contains(MediaStoreManager.RELATIVE_PATH));
        allow(main, request);
        await(() -> MediaStoreStandIn.SCANS.contains(MediaStoreManager.RELATIVE_PATH));
    }

    /**
     * Motion detection needs Play services, which Robolectric lacks: after the usage tips
     * the chain ends without a prompt. A transition that Play services deliver to the receiver sets
     * the activity state sent with play stats (in a vehicle: 4).
     */
    @Test
    public void motionDetection() {
        MainActivity main = Host.main();
        view(main, "UsageTipDialogFragment", R.id.usage_tip_close).performClick();
        await(() -> dialog(main, "UsageTipDialogFragment") == null);
        assertFalse(SystemUtil.hasGooglePlayServices());
        // The flag staying false, with no confirmation dialog, shows the motion prompt was skipped
        // rather than shown.
        assertFalse(Application.preferences().getHasRequestedActivityPermissionNotification());
        assertNull(dialog(main, "ConfirmationDialogFragment"));
        Intent transition = new Intent(ActivityDetectionReceiver.RECEIVER_ACTION);
        // The transition result is serialized into the intent under the extra key given here, so
        // the receiver's parsing runs without Play services.
        SafeParcelableSerializer.serializeToIntentExtra(new ActivityTransitionResult(Collections.singletonList(new ActivityTransitionEvent(
                DetectedActivity.IN_VEHICLE, ActivityTransition.ACTIVITY_TRANSITION_ENTER, SystemClock.elapsedRealtimeNanos()))),
                transition, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT");
        // The receiver is called directly with the activity as context, not through a broadcast.
        new ActivityDetectionReceiver().onReceive(main, transition);
        // The expected value is boxed so assertEquals compares objects with the Integer the
        // receiver returns.
        assertEquals(Integer.valueOf(4), ActivityDetectionReceiver.getActivityStateForStats());
    }

    /** A background-restricted app offers its settings page; usage tips page through; no doze tips after Android 11. */
    @Test
    public void backgroundRestrictionAndTips() {
        ActivityManager activities = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // A restricted app is what brings up the settings prompt checked next.
        shadowOf(activities).setBackgroundRestricted(true);
        MainActivity main = Host.main();
        assertEquals(main.getString(R.string.ib_allow_background_activity),
                ((TextView) view(main, "ConfirmationDialogFragment", R.id.confirmation_header)).getText().toString());
        view(main, "ConfirmationDialogFragment", R.id.confirmation_yes_no_ok_button).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + main.getPackageName(), settings.getDataString());

        // The usage-tip dialog is reached only after the background prompt was accepted, so the
        // tips follow that prompt.
        view(main, "UsageTipDialogFragment", R.id.usage_tip_next).performClick();
        // One Next from the first tip gives "2 of 4".
        assertEquals("2 of 4", ((TextView) view(main, "UsageTipDialogFragment", R.id.usage_tip_index)).getText().toString());
        view(main, "UsageTipDialogFragment", R.id.usage_tip_close).performClick();
        await(() -> dialog(main, "UsageTipDialogFragment") == null);
        // Closing the tips turns the usage-tips preference off.
        assertFalse(Application.preferences().getShowUsageTips());
        assertFalse(DozeTipsFragment.shouldShowTips());
    }
}
