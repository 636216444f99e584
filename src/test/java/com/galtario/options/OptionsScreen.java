package com.galtario.options;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.galtario.R;
import com.galtario.activities.LoginActivity;
import com.galtario.activities.MainActivity;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/** Logs in through the login screen and hands back the main screen, for the options tests. */
final class OptionsScreen {

    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static MainActivity login(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_sign_in_button).performClick();
        Intent[] next = new Intent[1];
        await("main screen", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
    }

    static MainActivity ada() {
        return login("ada@example.com", "lantern-harbor-7");
    }
}
