/*
 * Posts and removes one low-importance notification that shows how many feedback messages
 * Messages.countUnread() reports as unread. Tapping it opens MainActivity with a feedback extra.
 * The channel is created on the first post that has unread messages and kept in a field. The
 * notification always uses one fixed id, so each post replaces the last. release removes both the
 * notification and the channel.
 */
package com.galtario;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.galtario.activities.MainActivity;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.messaging.Messages;

public class FeedbackNotification {
    public static final String TAG = "FeedbackNotification";

    /**
     * The builder posts to this channel id, and release deletes the channel by the same id.
     */
    static final String CHANNEL_ID = "ibroadcast_feedback_notification_channel_128322";

    static final String CHANNEL_NAME = "iBroadcast Feedback Notification Channel";

    static final String CHANNEL_DESCRIPTION = "Handles notifications for new feedback messages";

    /**
     * Shared by notify and both cancel calls, so only one feedback notification exists at a time.
     */
    static final int NOTIFICATION_ID = 1338;

    /**
     * Null until the first post with unread messages; after that this instance does not rebuild
     * the channel.
     */
    NotificationChannel feedbackNotificationChannel = null;

    NotificationManager notificationManager = null;

    public FeedbackNotification(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void release() {
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
            notificationManager.deleteNotificationChannel(CHANNEL_ID);
        }
    }

    public void showFeedbackNotification(Context context) {

        int unreadCount = Messages.countUnread();

        // With zero unread, nothing is posted and any notification already shown is left in place;
        // hideFeedbackNotification is what removes it.
        if (unreadCount > 0) {
            if (feedbackNotificationChannel == null) {
                feedbackNotificationChannel = new NotificationChannel(
                        CHANNEL_ID,
                        CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_LOW);

                feedbackNotificationChannel.setDescription(CHANNEL_DESCRIPTION);
                feedbackNotificationChannel.setShowBadge(true);
                feedbackNotificationChannel.setImportance(NotificationManager.IMPORTANCE_LOW);
                feedbackNotificationChannel.setSound(null, null);

                if (feedbackNotificationChannel == null) {
                    Application.log().addGeneral(TAG, "Unable to create feedback notification channel", DebugLogLevel.ERROR);
                    return;
                }
                if (notificationManager == null) {
                    Application.log().addGeneral(TAG, "Unable to create feedback notification channel", DebugLogLevel.ERROR);
                    return;
                }

                notificationManager.createNotificationChannel(feedbackNotificationChannel);
            }

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);

            notificationBuilder.setContentTitle(context.getResources().getString(R.string.ib_feedback_notification_title));
            // The count both picks the plural form and fills its format argument, so 3 unread
            // selects the plural text with 3 filled in.
            notificationBuilder.setContentText(context.getResources().getQuantityString(R.plurals.ib_feedback_notification_text, unreadCount, unreadCount));
            notificationBuilder.setSmallIcon(R.drawable.ic_ibmono);

            // Gives the system the count it may show with the notification, for example on a
            // badge, which the channel allows through setShowBadge.
            notificationBuilder.setNumber(unreadCount);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);

            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("feedback", true);
            // From Android 12 (API 31) a PendingIntent must declare its mutability, so
            // FLAG_IMMUTABLE is set there and older versions pass no flags. Request code 0 is
            // fixed for every post.
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    0, intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_IMMUTABLE : 0);
            notificationBuilder.setContentIntent(pendingIntent);

            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }
    }

    /**
     * Only cancels the notification; unlike release it keeps the channel, so a later post needs no
     * new channel.
     */
    public void hideFeedbackNotification() {
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }
}
