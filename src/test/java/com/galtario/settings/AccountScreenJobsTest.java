package com.galtario.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.galtario.R;
import com.galtario.StandInApplication;
import com.galtario.fragments.ChangeEmailFragment;
import com.galtario.fragments.ChangePasswordFragment;
import com.galtario.fragments.LinkSonosFragment;
import com.galtario.fragments.ManageAccountFragment;
import com.galtario.fragments.SelectSubscriptionPlanFragment;
import com.galtario.fragments.WebDisplayFragment;
import com.galtario.iblib.Application;
import com.galtario.iblib.api.endpoints.EndpointManager;
import com.galtario.start.Screens;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account screen (ManageAccountFragment) and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreenJobsTest {

    private static SettingsScreen account() {
        SettingsScreen s = SettingsScreen.profile().tap(R.id.settings_tab_manage_account_button);
        assertNotNull(s.shown(ManageAccountFragment.class));
        return s;
    }

    private static String text(SettingsScreen s, int id) {
        return ((TextView) s.view(id)).getText().toString();
    }

    private static void type(SettingsScreen s, int id, String text) {
        ((EditText) s.view(id)).setText(text);
    }

    private static boolean registered(String email) {
        try {
            return StandInApplication.server().userId(email) == 1001;
        } catch (RuntimeException unknown) {
            return false;
        }
    }

    /** The newest message the app showed (its snackbars are kept in the notification history). */
    private static String lastMessage() {
        return Application.notificationHistory().getCount() == 0 ? "" : Application.notificationHistory().get(0).getTitle();
    }

    /** 130, 133: membership (free) with the join-premium link to the web page, and the streaming usage the server counts. */
    @Test
    public void membershipUsageAndPremiumOnTheWeb() {
        SettingsScreen s = account();
        SettingsScreen.await(() -> !Application.preferences().getStreamingUsageReadable().isEmpty()
                && text(s, R.id.streaming_usage_text_view).contains(Application.preferences().getStreamingUsageReadable()));
        assertEquals("Free account", text(s, R.id.premium_text_header));
        assertEquals(View.VISIBLE, s.view(R.id.join_premium_layout).getVisibility());
        s.tap(R.id.join_premium_layout);
        assertNotNull(s.shown(WebDisplayFragment.class));
        assertEquals(EndpointManager.getPremiumUrl(), shadowOf((WebView) s.view(R.id.web_display_view)).getLastLoadedUrl());
    }

    /**
     * 131, 132: with no store on this host the billing library offers no plans: the plan list is empty,
     * subscribing asks for a plan first, and the account stays free; the Play Store's subscription page is
     * offered to Play subscribers only, so this free account is not shown it.
     */
    @Test
    public void subscribeWithoutStoreStaysFree() {
        SettingsScreen s = account();
        assertEquals(View.GONE, s.view(R.id.subscription_option_manage_subscription_button).getVisibility());
        s.tap(R.id.subscription_option_subscribe_button);
        assertEquals(s.main.getString(R.string.ib_select_a_plan_descr), text(s, R.id.confirmation_message));
        s.tap(R.id.confirmation_ok_button).tap(R.id.subscription_options_plan_layout);
        assertNotNull(s.shown(SelectSubscriptionPlanFragment.class));
        assertEquals(0, ((androidx.recyclerview.widget.RecyclerView) s.view(R.id.select_subscription_recycler_view)).getAdapter().getItemCount());
        assertFalse(Application.preferences().getUserIsPremium());
    }

    /** 134: the email changes on the server; an empty new email is refused with the server's message. */
    @Test
    public void changeEmail() {
        SettingsScreen s = account().tap(R.id.manage_account_change_email_button);
        assertNotNull(s.shown(ChangeEmailFragment.class));
        assertEquals(Screens.EMAIL, text(s, R.id.change_email_previous));
        type(s, R.id.change_email_new, "");
        s.tap(R.id.change_email_button);
        SettingsScreen.await(() -> lastMessage().equals("That is not a valid email address."));
        String other = "ada.lovelace@example.com";
        try {
            type(s, R.id.change_email_new, other);
            s.tap(R.id.change_email_button);
            SettingsScreen.await(() -> registered(other));
            SettingsScreen.await(() -> s.shown(ChangeEmailFragment.class) == null);
        } finally {
            assertTrue(Application.api().changeEmail(other, Screens.EMAIL).isSuccess() || registered(Screens.EMAIL));
        }
    }

    /** 135: a wrong current password is refused with the server's message; the right one changes it. */
    @Test
    public void changePassword() {
        SettingsScreen s = account().tap(R.id.manage_account_change_password_button);
        assertNotNull(s.shown(ChangePasswordFragment.class));
        type(s, R.id.change_password_previous, "not-my-password");
        type(s, R.id.change_password_new, "new-lantern-8");
        s.tap(R.id.change_password_button);
        SettingsScreen.await(() -> lastMessage().equals("The current password is incorrect."));
        try {
            type(s, R.id.change_password_previous, Screens.PASSWORD);
            s.tap(R.id.change_password_button);
            SettingsScreen.await(() -> s.shown(ChangePasswordFragment.class) == null);
            assertFalse(Application.api().login(Screens.EMAIL, Screens.PASSWORD, "device").isSuccess());
        } finally {
            Application.api().changePassword("new-lantern-8", Screens.PASSWORD);
        }
    }

    /** 136: the Sonos switch opens the Sonos sign-in; its result page stores the tokens; the switch then unlinks. */
    @Test
    public void linkAndUnlinkSonos() {
        SettingsScreen s = account();
        s.view(R.id.manage_account_link_sonos_switch).dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        Screens.idle();
        assertNotNull(s.shown(LinkSonosFragment.class));
        WebView web = s.view(R.id.web_display_view);
        String signIn = Application.api().getEndpointManager().getEndpoints().getSonosLinkUrl();
        assertEquals(signIn, shadowOf(web).getLastLoadedUrl());
        JsonObject tokens = StandInApplication.server().sonosTokens();
        // the page the Sonos sign-in ends on, at the root of the app's Sonos host
        String result = StandInApplication.server().baseUrl() + "/control/oauth/result/?result=1&access_token="
                + tokens.get("access_token").getAsString() + "&refresh_token=" + tokens.get("refresh_token").getAsString() + "&expires_in=3600";
        shadowOf(web).getWebViewClient().onPageFinished(web, result);
        Screens.idle();
        assertEquals(tokens.get("access_token").getAsString(), Application.preferences().getSonosAccessToken());
        s.tap(R.id.confirmation_ok_button);
        s.view(R.id.manage_account_link_sonos_switch).dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        s.tap(R.id.confirmation_yes_no_ok_button);
        assertTrue(Application.preferences().getSonosAccessToken().isEmpty());
    }

    /** 137: account deletion, once "DELETE" is typed, is asked of support by a message. */
    @Test
    public void requestAccountDeletion() {
        SettingsScreen s = account().tap(R.id.manage_account_delete_account_button);
        type(s, R.id.delete_confirmation_edit_text_box, "DELETE");
        s.tap(R.id.confirmation_yes_no_ok_button);
        SettingsScreen.await(() -> StandInApplication.server().messages(Screens.EMAIL).toString().contains("Please remove my account"));
    }

    /** 138, 139: privacy policy and terms open their bundled pages; developer mode is hidden from a user who is no tester. */
    @Test
    public void privacyTermsAndNoDeveloperMode() throws Exception {
        SettingsScreen s = account();
        assertEquals(View.GONE, s.view(R.id.manage_account_alt_mode).getVisibility());
        s.tap(R.id.manage_account_privacy_button);
        assertEquals("file:///android_asset/privacy.html", shadowOf((WebView) s.view(R.id.web_display_view)).getLastLoadedUrl());
        assertTrue(new String(s.main.getAssets().open("privacy.html").readAllBytes()).contains("Privacy Policy"));
        s.back().tap(R.id.manage_account_terms_button);
        assertEquals("file:///android_asset/terms.html", shadowOf((WebView) s.view(R.id.web_display_view)).getLastLoadedUrl());
        assertTrue(new String(s.main.getAssets().open("terms.html").readAllBytes()).contains("Terms of Use"));
    }

    /** 139: a tester's account screen offers developer mode, which switches on and off. */
    @Test
    public void developerModeForTesters() {
        SettingsScreen tester = SettingsScreen.of(Screens.loggedInMain("tess@example.com", "quarry-bell-19").get())
                .tap(R.id.settings_tab_manage_account_button);
        assertEquals(View.VISIBLE, tester.view(R.id.manage_account_alt_mode).getVisibility());
        assertTrue(tester.toggle(R.id.manage_account_dev_mode_switch));
        assertTrue(Application.preferences().getDevMode());
        assertFalse(tester.toggle(R.id.manage_account_dev_mode_switch));
        assertFalse(Application.preferences().getDevMode());
    }
}
