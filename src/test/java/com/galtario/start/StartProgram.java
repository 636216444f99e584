package com.galtario.start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtario.R;
import com.galtario.StandInApplication;
import com.galtario.activities.LoginActivity;
import com.galtario.activities.LoginTVActivity;
import com.galtario.activities.MainActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The program's start, as its host runs it: the stand-in server and native engine are up, the
 * launcher opens the login screen, Ada types her email and password and taps SIGN IN, and the main
 * screen shows its five tabs. With -Dstart.tv=true the TV start runs instead: LoginTVActivity shows
 * a device code and its QR, the stand-in server approves the code, and the main screen follows.
 * Each screen reached is written as a PNG to target/screens. LoginJobsTest runs both starts in the
 * normal suite.
 * <pre>mvn -B -ntp test -Dtest=StartProgram [-Dstart.tv=true]</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

    @Test
    public void start() {
        MainActivity main = Boolean.getBoolean("start.tv") ? tv() : phone();
        assertEquals(5, ((TabLayout) main.findViewById(R.id.tabs)).getTabCount());
    }

    /** The phone start: the login form filled in and sent, then each of the main screen's five tabs. */
    static MainActivity phone() {
        LoginActivity login = Screens.launch(LoginActivity.class).get();
        Screens.snap(login, "1-login");
        ((TextView) login.findViewById(R.id.login_email)).setText(Screens.EMAIL);
        ((TextView) login.findViewById(R.id.login_password)).setText(Screens.PASSWORD);
        Screens.snap(login, "2-login-filled");
        login.findViewById(R.id.login_sign_in_button).performClick();
        MainActivity main = Screens.main().get();

        TabLayout tabs = main.findViewById(R.id.tabs);
        String[] names = {"home", "library", "playlists", "queue", "profile"};
        for (int i = 0; i < names.length; i++) {
            tabs.getTabAt(i).select();
            Screens.idle();
            Screens.snap(main, (i + 3) + "-main-" + names[i]);
        }
        tabs.getTabAt(0).select();
        return main;
    }

    /** The TV start: the landing's sign-in, the device code and QR, the server's approval, the main screen. */
    static MainActivity tv() {
        RuntimeEnvironment.setQualifiers("w960dp-h540dp-land-television");
        UiModeManager ui = (UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE);
        shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        LoginTVActivity login = Screens.launch(LoginTVActivity.class).get();
        Screens.snap(login, "1-tv-landing");
        login.findViewById(R.id.leanback_landing_sign_in_button).performClick();
        TextView code = login.findViewById(R.id.leanback_oauth_user_code);
        ImageView qr = login.findViewById(R.id.login_qr_image);
        Screens.await(20, () -> code.getText().length() > 0 && qr.getDrawable() != null);
        Screens.snap(login, "2-tv-device-code");
        assertEquals(StandInApplication.server().latestUserCode(), code.getText().toString());
        StandInApplication.server().approveDeviceCode(code.getText().toString(), Screens.EMAIL);
        MainActivity main = Screens.main().get();
        Screens.snap(main, "3-tv-main");
        return main;
    }
}
