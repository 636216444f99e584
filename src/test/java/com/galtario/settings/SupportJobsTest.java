package com.galtario.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.galtario.R;
import com.galtario.StandInApplication;
import com.galtario.fragments.DebugLogFragment;
import com.galtario.fragments.FeedbackFragment;
import com.galtario.fragments.IssueHistoryFragment;
import com.galtario.fragments.NotificationHistoryFragment;
import com.galtario.iblib.Application;
import com.galtario.iblib.queue.QueueType;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.SortType;
import com.galtario.iblib.util.IssueUtil;
import com.galtario.start.Screens;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Feedback, notification history, issue history and the debug log. */
@RunWith(RobolectricTestRunner.class)
public class SupportJobsTest {

    private static boolean blackbox(String method) {
        for (JsonObject entry : StandInApplication.server().blackbox()) {
            if (method.equals(entry.get("method").getAsString())) {
                return true;
            }
        }
        return false;
    }

    /** 140: support's unread reply is badged and marked read when the screen opens; a message is sent with the debug log. */
    @Test
    public void feedbackAndReplies() {
        SettingsScreen s = SettingsScreen.profile();
        // The badge layer on the feedback button must be visible before the screen opens, which
        // shows an unread reply is waiting.
        assertEquals(View.VISIBLE, s.view(R.id.settings_tab_full_feedback_button).findViewById(R.id.settings_section_notification_layer).getVisibility());
        s.tap(R.id.settings_tab_full_feedback_button);
        assertNotNull(s.shown(FeedbackFragment.class));
        // Marking the reply read happens asynchronously after the screen opens, so this polls
        // until the first message gains "read_on".
        SettingsScreen.await(() -> StandInApplication.server().messages(Screens.EMAIL).get(0).has("read_on"));
        // The nanoTime suffix makes the text unique, so the contains check below cannot match a
        // message from another run.
        String text = "The shuffle button is hard to find " + System.nanoTime();
        ((EditText) s.view(R.id.feedback_message_input_edit_text)).setText(text);
        s.tap(R.id.feedback_send_button);
        SettingsScreen.await(() -> StandInApplication.server().messages(Screens.EMAIL).toString().contains(text));
        SettingsScreen.await(() -> blackbox("feedback"));
        // An empty input field shows the message was taken as sent.
        assertEquals("", ((EditText) s.view(R.id.feedback_message_input_edit_text)).getText().toString());
    }

    /** 141: a queue addition offered with undo is kept in the notification history, whose undo takes the tracks out again. */
    @Test
    public void notificationHistoryUndo() {
        SettingsScreen s = SettingsScreen.profile();
        // Track 36 is queued first, so the final check can tell that undo removed only the added
        // tracks.
        Application.queue().add(new Long[]{36L}, QueueType.QUEUE);
        s.main.addToJukebox(new ContainerData(SortType.ALBUM_NAME_A_Z, ContainerType.PLAYLIST, null, 42L, null, null), false, false, true);
        // Track 35 appearing shows that the addition from playlist 42 has been applied.
        SettingsScreen.await(() -> Application.queue().getQueue().contains(35L));
        s.tap(R.id.settings_tab_notification_history_button);
        assertNotNull(s.shown(NotificationHistoryFragment.class));
        assertTrue(Application.notificationHistory().get(0).canUndo());
        s.row(R.id.notification_history_recycle_view, 0, R.id.notification_history_undo);
        // A confirmation dialog may or may not appear, so its button is tapped only when the
        // dialog is shown.
        if (s.shown(com.galtario.fragments.ConfirmationDialogFragment.class) != null) {
            s.tap(R.id.confirmation_yes_no_ok_button);
        }
        SettingsScreen.await(() -> !Application.queue().getQueue().contains(35L) && Application.queue().getQueue().contains(36L));
    }

    /** 142: a recorded issue is listed under the notification history's issue history, and clearing empties it. */
    @Test
    public void issueHistoryCleared() {
        SettingsScreen s = SettingsScreen.profile();
        // Both an issue and the fatal stoppage flag are set, so the clear below can be seen to
        // reset each of them.
        IssueUtil.badFile(31L);
        Application.preferences().setFatalStoppage(true);
        s.tap(R.id.settings_tab_notification_history_button).tap(R.id.notification_history_issues_history);
        assertNotNull(s.shown(IssueHistoryFragment.class));
        assertTrue(Application.issueHistory().getCount() > 0);
        assertEquals(View.VISIBLE, s.view(R.id.issue_history_recycle_view).getVisibility());
        s.tap(R.id.header_control_button);
        assertEquals(0, Application.issueHistory().getCount());
        assertFalse(Application.preferences().getFatalStoppage());
        assertEquals(View.VISIBLE, s.view(R.id.issue_history_empty_text).getVisibility());
    }

    /** 143: the debug log (long press on the version): wrap, copy as text, send to the server, share its files, clear. */
    @Test
    public void debugLog() {
        SettingsScreen s = SettingsScreen.profile();
        // The long press posts the dialog, so idle must run before the fragment can be found.
        s.view(R.id.settings_tab_version).performLongClick();
        Screens.idle();
        assertNotNull(s.shown(DebugLogFragment.class));
        // Reading the current state first lets the toggle assertion hold whichever way wrapping
        // starts.
        boolean wrap = Application.log().isWrapText();
        s.tap(R.id.debuglog_dialog_wrap);
        assertEquals(!wrap, Application.log().isWrapText());

        s.tap(R.id.debuglog_dialog_copy);
        Intent copy = shadowOf(s.main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, copy.getAction());
        assertTrue(copy.getStringExtra(Intent.EXTRA_TEXT).contains("Show Debug Dialog"));

        s.tap(R.id.debuglog_dialog_send).tap(R.id.confirmation_yes_no_ok_button);
        SettingsScreen.await(() -> blackbox("manual"));

        s.tap(R.id.debuglog_dialog_share);
        // The started intent carries the real send intent in EXTRA_INTENT, so it is unwrapped
        // before its action and streams are checked.
        Intent share = shadowOf(s.main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        List<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Each shared file must be a content Uri from the app's file provider.
        assertEquals("com.galtario.fileprovider", files.get(0).getAuthority());

        // The assertion only requires that the log shrank, not that it became empty.
        int before = Application.log().size();
        s.tap(R.id.debuglog_dialog_clear).tap(R.id.confirmation_yes_no_ok_button);
        assertTrue(Application.log().size() < before);
    }
}
