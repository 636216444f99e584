/*
 * Checks three ways into the main screen from outside the app: the dynamic launcher shortcuts, a
 * playlist shortcut pinned to the home screen along with an older intent extra, and a
 * voice-assistant search. Each test first starts the main screen through Host.main so shortcuts
 * are published and a user is signed in. It then launches a fresh MainActivity with the intent
 * under test and waits for the selected tab, the track playing, or the queue contents.
 */
package com.galtario.system;

import static com.galtario.system.Host.await;
import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ShortcutManager;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import com.galtario.R;
import com.galtario.activities.MainActivity;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.TabType;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Launcher shortcuts, a pinned playlist shortcut, and voice search. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutJobsTest {

    /**
     * Relies on the tab strip's positions matching TabType.toInt.
     */
    private static boolean onTab(MainActivity main, TabType tab) {
        return ((TabLayout) main.findViewById(R.id.tabs)).getSelectedTabPosition() == tab.toInt();
    }

    /** The dynamic shortcuts Search, Library and Play Queue open their tabs through the login screen. */
    @Test
    public void launcherShortcuts() {
        Host.main();
        Map<String, Intent> shortcuts = new HashMap<>();
        // Waits for all three dynamic shortcuts so none of the intents looked up below comes back
        // null.
        await(() -> ShortcutManagerCompat.getDynamicShortcuts(RuntimeEnvironment.getApplication()).size() == 3);
        for (ShortcutInfoCompat shortcut : ShortcutManagerCompat.getDynamicShortcuts(RuntimeEnvironment.getApplication())) {
            // Keyed by shortcut id.
            shortcuts.put(shortcut.getId(), shortcut.getIntent());
        }
        MainActivity library = Host.launch(shortcuts.get("launch_library"));
        await(() -> onTab(library, TabType.LIBRARY));
        MainActivity queue = Host.launch(shortcuts.get("launch_play_queue"));
        await(() -> onTab(queue, TabType.QUEUE));
        MainActivity search = Host.launch(shortcuts.get("launch_search"));
        // The search shortcut is expected to land on the Library tab.
        await(() -> onTab(search, TabType.LIBRARY));
    }

    /** A playlist pinned to the home screen plays it on the Queue tab; so does the legacy extra. */
    @Test
    public void pinnedPlaylist() {
        MainActivity main = Host.main();
        // The queue is cleared first so it holds only what the pinned playlist plays.
        main.clearJukebox(true, true, true);
        main.pinPlaylistToHome(ContainerData.createPlaylistContainer(Host.LATE_NIGHT));
        ShortcutManager manager = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class);
        // The shortcut is published asynchronously, so the test waits for it before reading it.
        await(() -> !manager.getPinnedShortcuts().isEmpty());
        assertEquals("launch_playlist_42", manager.getPinnedShortcuts().get(0).getId());
        MainActivity pinned = Host.launch(manager.getPinnedShortcuts().get(0).getIntent());
        // Both conditions are needed: the playlist's first track playing and the Queue tab
        // selected.
        await(() -> Host.playingTrack(35) && onTab(pinned, TabType.QUEUE));
        assertEquals(Arrays.asList(35L, 33L), Host.queue());

        // Cleared again so the legacy launch's queue is not mixed with the pinned playlist's
        // tracks.
        pinned.clearJukebox(true, true, true);
        Intent legacy = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("com.galtario.launch.playlist", true).putExtra("id", Host.ROAD_TRIP);
        // Built and set up directly with the playlist flag and an "id" extra, rather than through
        // Host.launch.
        Robolectric.buildActivity(MainActivity.class, legacy).setup();
        await(() -> Host.playingTrack(31));
        assertEquals(Arrays.asList(31L, 34L, 36L), Host.queue());
    }

    /** "play Window Seat" from the voice assistant (MEDIA_PLAY_FROM_SEARCH) plays it. */
    @Test
    public void voiceSearch() {
        Host.main();
        // The lower-case query is expected to match the track "Window Seat".
        Intent voice = new Intent("android.media.action.MEDIA_PLAY_FROM_SEARCH")
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(SearchManager.QUERY, "window seat");
        Robolectric.buildActivity(MainActivity.class, voice).setup();
        await(() -> Host.playingTrack(34));
        // Only the matched track is queued.
        assertEquals(Arrays.asList(34L), Host.queue());
    }
}
