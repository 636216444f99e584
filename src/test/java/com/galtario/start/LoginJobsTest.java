package com.galtario.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.galtario.R;
import com.galtario.StandInApplication;
import com.galtario.activities.LoginActivity;
import com.galtario.activities.MainActivity;
import com.galtario.fragments.LeanbackPlayerFragment;
import com.galtario.fragments.WebDisplayFragment;
import com.galtario.iblib.Application;
import com.galtario.iblib.api.endpoints.EndpointManager;
import com.galtario.stubs.server.StubServer;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The login screen, run from the screen with the stand-in server and engine. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    private final StubServer server = StandInApplication.server();

    private static LoginActivity login() {
        return Screens.launch(LoginActivity.class).get();
    }

    private static Intent launcher(Bundle extras) {
        return new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtras(extras);
    }

    /** The start command's phone start: the form logs Ada in; her library is loaded and the main screen opens. */
    @Test
    public void logInWithEmailAndPassword() {
        MainActivity main = StartProgram.phone();
        assertEquals(5, ((TabLayout) main.findViewById(R.id.tabs)).getTabCount());
        assertEquals(server.userId(Screens.EMAIL), (long) Application.preferences().getUserId());
        assertEquals(Screens.EMAIL, Application.preferences().getUserEmail());
        assertTrue(Application.db().getLoaded());
        assertEquals(server.lastModified(Screens.EMAIL), (long) Application.preferences().getLibraryLastUpdated());
        assertFalse(main.isFinishing());
    }

    /** The form's rules: a wrong password shows the server's message; an empty or bad email is refused before any call. */
    @Test
    public void formRefusesBadInputAndShowsTheServersMessage() {
        LoginActivity login = login();
        EditText email = login.findViewById(R.id.login_email);
        int sessions = server.sessions(Screens.EMAIL).size();
        Screens.logIn(login, "", "whatever");
        assertEquals(login.getString(R.string.ib_error_field_required), String.valueOf(email.getError()));
        Screens.logIn(login, "ada.example.com", "whatever");
        assertEquals(login.getString(R.string.ib_error_invalid_email), String.valueOf(email.getError()));
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());

        Screens.logIn(login, Screens.EMAIL, "wrong-password");
        Screens.await(20, () -> login.findViewById(R.id.login_form).getVisibility() == View.VISIBLE);
        assertEquals("The email address or password is incorrect.", login.getLastMessage());
        assertEquals(sessions, server.sessions(Screens.EMAIL).size());
        assertEquals(0L, (long) Application.preferences().getUserId());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Launch extras sign in, with a one-time token (user id + token) and with email + password. */
    @Test
    public void autoLoginFromLaunchExtras() {
        Bundle token = new Bundle();
        token.putLong("userid", server.userId("ben@example.com"));
        token.putString("token", server.issueLoginToken("ben@example.com"));
        Screens.launch(LoginActivity.class, launcher(token));
        Screens.main();
        assertEquals("ben@example.com", Application.preferences().getUserEmail());

        // the user signs out (as the logout does), then a companion app passes Ada's credentials
        Application.preferences().setUserId(0L);
        Application.preferences().setUserToken("");
        Bundle credentials = new Bundle();
        credentials.putString("email", Screens.EMAIL);
        credentials.putString("pwd", Screens.PASSWORD);
        Screens.launch(LoginActivity.class, launcher(credentials));
        Screens.main();
        assertEquals(server.userId(Screens.EMAIL), (long) Application.preferences().getUserId());
    }

    /** A stored user skips the form; a main screen restored in a lost process restarts the login screen. */
    @Test
    public void storedSessionSkipsTheFormAndALostProcessRestartsLogin() {
        ActivityController<MainActivity> first = Screens.loggedInMain();
        Bundle state = new Bundle();
        first.saveInstanceState(state);

        LoginActivity again = login();
        assertTrue(again.findViewById(R.id.login_form).getVisibility() != View.VISIBLE);
        MainActivity main = Screens.main().get();
        assertTrue(Application.db().getLoaded());

        // the process is lost: its objects go, and Android restores the main screen from its state
        Application.destroyObjects();
        ActivityController<MainActivity> restored = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(state);
        Intent restart = Screens.startedActivity(LoginActivity.class, 10);
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(restored.get().isFinishing());
    }

    /** Forgot password sends the reset mail; an unknown address shows the server's message. */
    @Test
    public void resetAForgottenPassword() {
        LoginActivity login = login();
        int mails = server.outbox().size();
        login.findViewById(R.id.login_forgot_password).performClick();
        DialogFragment dialog = Screens.dialog(login, "ForgotPasswordDialogFragment");
        ((EditText) dialog.getDialog().findViewById(R.id.forgot_password_email)).setText(Screens.EMAIL);
        Screens.tap(dialog, R.id.forgot_password_send);
        Screens.await(20, () -> server.outbox().size() > mails);
        JsonObject mail = server.outbox().get(server.outbox().size() - 1);
        assertEquals(Screens.EMAIL, mail.get("to").getAsString());
        Screens.await(20, () -> login.getString(R.string.ib_forgot_password_sent).equals(login.getLastMessage()));

        login.findViewById(R.id.login_forgot_password).performClick();
        Screens.idle();
        dialog = Screens.dialog(login, "ForgotPasswordDialogFragment");
        ((EditText) dialog.getDialog().findViewById(R.id.forgot_password_email)).setText("nobody@example.com");
        Screens.tap(dialog, R.id.forgot_password_send);
        Screens.await(20, () -> "No account uses that email address.".equals(login.getLastMessage()));
    }

    /** Create account opens the sign-up page in a browser; the policy links open in a web view. */
    @Test
    public void createAccountAndReadThePolicies() {
        LoginActivity login = login();
        login.findViewById(R.id.login_create_account).performClick();
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().startsWith("https://www.galtario.com/create/?s=android&version="));

        TextView policy = login.findViewById(R.id.login_policy_text);
        ClickableSpan[] links = ((Spanned) policy.getText()).getSpans(0, policy.length(), ClickableSpan.class);
        String[] urls = {EndpointManager.getPrivacyUrl(), EndpointManager.getTermsUrl()};
        for (int i = 0; i < 2; i++) {
            links[i].onClick(policy);
            Screens.idle();
            Fragment page = login.getSupportFragmentManager().findFragmentById(android.R.id.content);
            assertTrue(page instanceof WebDisplayFragment);
            assertEquals(urls[i], page.getArguments().getString(WebDisplayFragment.BUNDLE_URL));
            login.getSupportFragmentManager().popBackStackImmediate();
        }
    }

    /** The start command's TV start: on a TV the device code and its QR show until the server approves the code; then the main screen opens. */
    @Test
    public void tvSignsInWithADeviceCode() {
        MainActivity main = StartProgram.tv();
        assertEquals(Screens.EMAIL, Application.preferences().getUserEmail());
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof LeanbackPlayerFragment));
    }

    /** Without the native engine's NEON support the login screen says so and links to the help center. */
    @Test
    public void unsupportedHardwareLinksToTheHelpCenter() {
        Application.initialize();
        ReflectionHelpers.setField(Application.player(), "hasNEON", false);
        LoginActivity login = login();
        DialogFragment dialog = Screens.dialog(login, "ConfirmationDialogFragment");
        Screens.tap(dialog, R.id.confirmation_yes_no_cancel_button);
        Intent help = shadowOf(login).getNextStartedActivity();
        assertEquals(Application.api().getEndpointManager().getEndpoints().getHelpCenter(), help.getDataString());
    }
}
