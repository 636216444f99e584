package com.galtario.start;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galtario.R;
import com.galtario.activities.LoginActivity;
import com.galtario.activities.MainActivity;
import com.galtario.iblib.homeAudio.socket.Server;
import com.galtario.services.MusicMediaService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the program as its host does, for the start command and the screen tests: the launcher
 * intent opens the login screen, a stand-in user logs in through the form, and MainActivity is
 * created from the intent the login screen started. The intents the activities send
 * MusicMediaService are run by one ServiceController, as Android would run them.
 */
public final class Screens {

    public static final String EMAIL = "ada@example.com";
    public static final String PASSWORD = "lantern-harbor-7";

    private static ServiceController<MusicMediaService> service;
    private static Application serviceApp;

    private Screens() {
    }

    /** Launches a login screen (LoginActivity or LoginTVActivity) from the launcher intent. */
    public static <T extends LoginActivity> ActivityController<T> launch(Class<T> login) {
        return launch(login, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), login));
    }

    /**
     * Launches a login screen with this intent. The app's objects are built first, as the login
     * screen's posted init builds them on a device long before a network answer comes back; under
     * Robolectric the main looper waits for the test, and a login task's answer (or a task of an
     * earlier test) could otherwise find them missing.
     */
    public static <T extends LoginActivity> ActivityController<T> launch(Class<T> login, Intent intent) {
        // A new process has a new LocalBroadcastManager (the one of an earlier test still holds its activities'
        // receivers) and no play-queue socket (an earlier test's would pass for this one's).
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Server.close();
        com.galtario.iblib.Application.initialize();
        ActivityController<T> controller = Robolectric.buildActivity(login, intent).setup();
        idle();
        return controller;
    }

    /** Types the email and password into the login form and taps log in. */
    public static void logIn(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_sign_in_button).performClick();
    }

    /** The stand-in user Ada logged in from the login screen: MainActivity set up and resumed. */
    public static ActivityController<MainActivity> loggedInMain() {
        return loggedInMain(EMAIL, PASSWORD);
    }

    public static ActivityController<MainActivity> loggedInMain(String email, String password) {
        ActivityController<LoginActivity> login = launch(LoginActivity.class);
        logIn(login.get(), email, password);
        return main();
    }

    /** Waits for the login screen to start MainActivity, then sets it up from that intent. */
    public static ActivityController<MainActivity> main() {
        Intent intent = startedActivity(MainActivity.class, 20);
        service();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        runService();
        return main;
    }

    /** Waits up to the given seconds for an activity of this class (null: any) to be started, and returns its intent. */
    public static Intent startedActivity(Class<? extends Activity> cls, int seconds) {
        Intent[] found = new Intent[1];
        await(seconds, () -> {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (cls == null || next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Runs the intents the activities have sent MusicMediaService so far (Robolectric records them) with
     * the service's ServiceController, and returns the service.
     */
    public static MusicMediaService runService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(MusicMediaService.class.getName())) {
                service().withIntent(next).startCommand(0, 1);
                idle();
            }
        }
        return service().get();
    }

    /**
     * This application's MusicMediaService, created once by its ServiceController; its binder is what
     * the activities' bindService hands their connection.
     */
    public static ServiceController<MusicMediaService> service() {
        Application app = RuntimeEnvironment.getApplication();
        if (service == null || serviceApp != app) {
            Intent bind = new Intent(app, MusicMediaService.class).setAction("android.media.browse.MediaBrowserService");
            service = Robolectric.buildService(MusicMediaService.class, bind).create();
            serviceApp = app;
            shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), service.get().onBind(bind));
        }
        return service;
    }

    /** Ends the running MusicMediaService, as a restart's new process starts without it. */
    public static void endService() {
        service().destroy();
        service = null;
    }

    /** Waits for the dialog fragment shown under this tag, and returns it. */
    public static DialogFragment dialog(FragmentActivity activity, String tag) {
        await(20, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) instanceof DialogFragment
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog() != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Taps the view with this id in the dialog (a ConfirmationDialogFragment's buttons, say). */
    public static void tap(DialogFragment dialog, int id) {
        dialog.getDialog().findViewById(id).performClick();
        idle();
    }

    /** The titles the open options sheet (MoreOptionsFragment) offers. */
    public static List<String> options(FragmentActivity activity) {
        ViewGroup rows = dialog(activity, "MoreOptionsFragment").requireView().findViewById(R.id.more_options_option_layout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i) instanceof TextView) {
                titles.add(((TextView) rows.getChildAt(i)).getText().toString());
            }
        }
        return titles;
    }

    /** Taps the row of the open options sheet that carries this title. */
    public static void pick(FragmentActivity activity, String title) {
        ViewGroup rows = dialog(activity, "MoreOptionsFragment").requireView().findViewById(R.id.more_options_option_layout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i) instanceof TextView && ((TextView) rows.getChildAt(i)).getText().toString().equals(title)) {
                rows.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        fail("no option " + title + " in " + options(activity));
    }

    /** Runs what is queued on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the condition holds, failing after the given seconds. The looper's
     * clock moves on with the real time waited, so delayed work (the player's status polls, timers)
     * runs as it would on a device.
     */
    public static void await(int seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("not reached within " + seconds + " s");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                fail("interrupted");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** target/screens of the build directory (the one whose native/ holds the engine stand-in). */
    public static File screensDir() {
        for (String dir : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
            if (dir.endsWith(File.separator + "native")) {
                return new File(new File(dir).getParentFile(), "screens");
            }
        }
        return new File("target/screens");
    }

    /** Draws the activity's window as a person sees it into target/screens/&lt;name&gt;.png. */
    public static File snap(Activity activity, String name) {
        idle();
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File(screensDir(), name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return file;
    }
}
