/*
 * Tracks the user's motion through Play services activity transitions and turns the most recent
 * one into a number for stats. start builds a request from the static transitions list and
 * registers the caller's PendingIntent. The system then delivers results as broadcasts to
 * onReceive, which stores the latest event in a static field, and getActivityStateForStats reads
 * that field. stop unregisters the same PendingIntent and cancels it once removal succeeds. All
 * state is static, so every receiver instance and the static methods share it, and
 * Application.log() must be ready before start or stop is called.
 */
package com.galtario.iblib;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.Task;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.SystemUtil;

import java.util.ArrayList;
import java.util.List;

public class ActivityDetectionReceiver extends BroadcastReceiver {

    public static final String TAG = "ActivityDetectionReceiver";

    public static String RECEIVER_ACTION = "com.galtario.TRANSITIONS_RECEIVER_ACTION";

    /**
     * Written by onReceive and read by getActivityStateForStats; it stays null until the first
     * transition arrives, and until then getActivityStateForStats returns null.
     */
    private static ActivityTransitionEvent lastActivityTransitionEvent;

    /**
     * Holds twelve entries, an ENTER and an EXIT for each of six activity types, filled once by
     * the static block below. start passes the whole list to ActivityTransitionRequest, so adding
     * or removing an entry changes which transitions are delivered.
     */
    public static List<ActivityTransition> transitions = new ArrayList<>();
    private static boolean hasStarted = false;

    static {
        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.IN_VEHICLE)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                        .build());

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.IN_VEHICLE)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                        .build());

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.ON_BICYCLE)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                        .build());

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.ON_BICYCLE)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                        .build());

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.ON_FOOT)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                        .build());

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.ON_FOOT)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                        .build());

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.RUNNING)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                        .build());

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.RUNNING)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                        .build());

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.STILL)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                        .build());

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.STILL)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                        .build());

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.WALKING)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                        .build());

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.WALKING)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                        .build());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without transition data are ignored and leave the stored event unchanged.
        if (ActivityTransitionResult.hasResult(intent)) {
            ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);
            if (result != null) {
                for (ActivityTransitionEvent event : result.getTransitionEvents()) {
                    // Each event overwrites the one before it, so after the loop only the last
                    // event in the result's list is kept.
                    lastActivityTransitionEvent = event;
                }
            }
        }
    }

    /**
     * The body runs only on the first call, because hasStarted is set to true here and nothing in
     * this class sets it back.
     */
    public static void start(Activity activity, PendingIntent pendingIntent) {
        if (!hasStarted) {
            hasStarted = true;
            if (SystemUtil.hasGooglePlayServices()) {
                Application.log().addGeneral(
                        TAG,
                        "Requesting Activity Transition updates",
                        DebugLogLevel.INFO);

                // The request covers every entry in transitions at the time of this call.
                ActivityTransitionRequest request = new ActivityTransitionRequest(transitions);
                // If ACTIVITY_RECOGNITION is not granted to the passed activity, no updates are
                // requested and nothing more is logged.
                if (activity.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED) {

                    // Registers pendingIntent with the recognition client, and results later
                    // arrive as broadcasts on that intent. The task completes asynchronously, so
                    // the listeners below only log the outcome.
                    Task<Void> task = ActivityRecognition.getClient(activity)
                            .requestActivityTransitionUpdates(request, pendingIntent);

                    task.addOnSuccessListener(
                            v -> Application.log().addGeneral(TAG, "Success", DebugLogLevel.INFO));
                    task.addOnFailureListener(
                            e -> Application.log().addGeneral(TAG, "Failure " + e.getMessage(), DebugLogLevel.ERROR));
                }
            }
        }
    }

    /**
     * Acts only after start has run, with Play services present and the permission granted. The
     * PendingIntent must match the one given to start for removal to find the registration.
     */
    public static void stop(Activity activity, PendingIntent intent) {
        if (hasStarted) {
            if (SystemUtil.hasGooglePlayServices()) {
                Application.log().addGeneral(
                        TAG,
                        "Stopping request for activity",
                        DebugLogLevel.INFO);

                Context context = Application.getContext();
                // The permission is checked on the context from Application.getContext(), which
                // needs Application.onCreate to have run, while the client below is built from the
                // activity.
                if (context.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED) {
                    Task<Void> task = ActivityRecognition.getClient(activity)
                            .removeActivityTransitionUpdates(intent);

                    task.addOnSuccessListener(
                            v -> {
                                Application.log().addGeneral(TAG, "Activity Recognition Stop", DebugLogLevel.INFO);
                                // The PendingIntent is cancelled only after removal succeeds; on
                                // failure it stays valid and only an error is logged.
                                intent.cancel();

                            });

                    task.addOnFailureListener(
                            e -> Application.log().addGeneral(TAG, "ActivityRecognition Failure " + e.getMessage(), DebugLogLevel.ERROR));
                }
            }
        }
    }

    /**
     * Returns null when no transition has been seen yet or when the last activity type has no case
     * below. Airplane mode is checked before the activity type, so it takes priority over any
     * stored event.
     */
    public static Integer getActivityStateForStats() {
        if (lastActivityTransitionEvent == null) {
            return null;
        }
        if (SystemUtil.isAirplaneMode()) {
            return 5;
        }
        // map the detected activity type to the stats activity state
        switch (lastActivityTransitionEvent.getActivityType()) {
            // The mapping uses only the activity type, not whether the event was an enter or an
            // exit; for example, a WALKING exit event still gives 1.
            case DetectedActivity.WALKING:
                return 1;
            case DetectedActivity.RUNNING:
                return 2;
            case DetectedActivity.ON_BICYCLE:
                return 3;
            case DetectedActivity.IN_VEHICLE:
                return 4;
            case DetectedActivity.STILL:
                return 0;
        }
        // ON_FOOT, the one requested type with no case above, reaches this line and gives null.
        return null;
    }
}
