package com.galtario.settings;

import static org.junit.Assert.assertNotNull;

import android.app.DownloadManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galtario.HostDownloads;
import com.galtario.R;
import com.galtario.activities.MainActivity;
import com.galtario.controls.MixedRadioGroup;
import com.galtario.iblib.Application;
import com.galtario.iblib.homeAudio.socket.Server;
import com.galtario.start.Screens;
import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;

import org.robolectric.shadows.ShadowStatFs;

import java.io.IOException;
import java.net.URL;
import java.util.function.BooleanSupplier;

/**
 * The steps the settings tests share: Ada logged in on the main screen with the profile tab open,
 * and taps on the views of whatever screen is shown.
 */
final class SettingsScreen {

    final MainActivity main;

    private SettingsScreen(MainActivity main) {
        this.main = main;
    }

    /** The profile tab of a main screen already started. */
    static SettingsScreen of(MainActivity main) {
        SettingsScreen s = new SettingsScreen(main);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(4).select();
        Screens.idle();
        return s;
    }

    /** Ada's main screen on the profile tab. */
    static SettingsScreen profile() {
        // a new process has no play-queue socket and no Glide yet; an earlier test's app left both
        Server.close();
        Glide.tearDown();
        // the device's storage: 4 GB, half of it free (Robolectric's StatFs reports none by default)
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        HostDownloads.install();
        return of(Screens.loggedInMain().get());
    }

    /** Taps the view with this id (the last shown one, where screens are stacked). */
    SettingsScreen tap(int id) {
        view(id).performClick();
        Screens.idle();
        return this;
    }

    /** Taps the switch of a SettingsSwitch row or a switch itself, and returns whether it is now on. */
    boolean toggle(int id) {
        View v = view(id);
        CompoundButton button = v instanceof CompoundButton ? (CompoundButton) v : v.findViewById(R.id.settings_switch);
        button.performClick();
        Screens.idle();
        return button.isChecked();
    }

    /** Picks item i of a MixedRadioGroup. */
    SettingsScreen choose(int groupId, int i) {
        return choose(view(groupId), i);
    }

    SettingsScreen choose(View group, int i) {
        Screens.idle();
        ViewGroup choices = group.findViewWithTag(MixedRadioGroup.CHOICES_TAG);
        choices.getChildAt(i).performClick();
        Screens.idle();
        return this;
    }

    /**
     * Queues a track for download as the app's download option does; unless left pending, the host's
     * DownloadManager then finishes it with the file the server serves at the request's URL.
     */
    void download(long trackId, boolean pending) throws IOException {
        main.cacheTracks(new Long[]{trackId});
        if (pending) {
            await(() -> Application.cache().containsTrack(trackId));
            return;
        }
        await(() -> Application.cache().getTrack(trackId) != null && Application.cache().getTrack(trackId).getDownloadManagerId() != null);
        HostDownloads.finish(Application.cache().getTrack(trackId).getDownloadManagerId());
        await(() -> Application.cache().containsTrackFinished(trackId));
    }

    /** Taps row i of a RecyclerView (or the view of the row with the given id, where the row takes taps there). */
    SettingsScreen row(int listId, int i, int... child) {
        RecyclerView list = view(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        View row = list.findViewHolderForAdapterPosition(i).itemView;
        (child.length > 0 ? row.findViewById(child[0]) : row).performClick();
        Screens.idle();
        return this;
    }

    @SuppressWarnings("unchecked")
    <T extends View> T view(int id) {
        Screens.idle();
        View found = null;
        FragmentManager fm = main.getSupportFragmentManager();
        for (Fragment f : fm.getFragments()) {
            View root = f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                    ? ((DialogFragment) f).getDialog().getWindow().getDecorView() : f.getView();
            if (root != null && root.findViewById(id) != null && f.isAdded() && !f.isHidden()) {
                found = root.findViewById(id);
            }
        }
        if (found == null) {
            found = main.findViewById(id);
        }
        assertNotNull("no view " + main.getResources().getResourceEntryName(id), found);
        return (T) found;
    }

    /** The shown fragment of this class. */
    <T extends Fragment> T shown(Class<T> cls) {
        Screens.idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f) && f.isAdded()) {
                return cls.cast(f);
            }
        }
        return null;
    }

    SettingsScreen back() {
        main.getOnBackPressedDispatcher().onBackPressed();
        Screens.idle();
        return this;
    }

    /** Waits up to 20 s, running what the activities send the media service meanwhile. */
    static void await(BooleanSupplier condition) {
        Screens.await(20, () -> {
            Screens.runService();
            return condition.getAsBoolean();
        });
    }
}
