package com.galtario.options;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;
import com.galtario.activities.MainActivity;
import com.galtario.adapters.holders.ContainerListViewHolder;
import com.galtario.iblib.types.TabType;
import com.galtario.start.Screens;
import com.galtario.types.OptionType;

import com.google.android.material.tabs.TabLayout;

import java.util.function.BooleanSupplier;

/** Steps the options tests share: the main screen, its tabs, rows, the options sheet and its dialogs. */
final class Sheets {

    private Sheets() {
    }

    /** Ada logged in from the login screen. */
    static MainActivity main() {
        return Screens.loggedInMain().get();
    }

    /** Waits up to 20 s for the condition, running the main looper and its frames (16 ms apart) meanwhile. */
    static void await(BooleanSupplier condition) {
        await(20, condition);
    }

    static void await(int seconds, BooleanSupplier condition) {
        Screens.await(seconds, () -> {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            return condition.getAsBoolean();
        });
    }

    /** Runs the main looper and its frames for this many ms of the app's clock. */
    static void idle(long ms) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** Selects a tab (unless shown) and returns the root fragment of that tab's page. */
    static <T extends Fragment> T tab(MainActivity main, TabType tab, Class<T> type) {
        TabLayout tabs = main.findViewById(R.id.tabs);
        if (tabs.getSelectedTabPosition() != tab.toInt()) { // a re-tap would pop the tab's stack and end a selection
            tabs.getTabAt(tab.toInt()).select();
        }
        Screens.idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The bound row of the list under the fragment's view whose container id is the given one. */
    static ContainerListViewHolder row(Fragment fragment, long id) {
        ContainerListViewHolder[] found = new ContainerListViewHolder[1];
        await(() -> (found[0] = findRow(fragment.getView(), id)) != null);
        return found[0];
    }

    private static ContainerListViewHolder findRow(View view, long id) {
        if (view instanceof RecyclerView && view.isShown()) {
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                RecyclerView.ViewHolder h = list.getChildViewHolder(list.getChildAt(i));
                if (h instanceof ContainerListViewHolder && ((ContainerListViewHolder) h).containerData != null
                        && Long.valueOf(id).equals(((ContainerListViewHolder) h).containerData.getContainerId())) {
                    return (ContainerListViewHolder) h;
                }
            }
            if (list.getAdapter() instanceof com.galtario.adapters.ObjectRecyclerListAdapter) {
                // ids are held as Longs or as text (the playlists'), beside section titles
                java.util.List<Object> data = ((com.galtario.adapters.ObjectRecyclerListAdapter<?>) list.getAdapter()).getAdapterArray();
                int at = data.stream().map(String::valueOf).collect(java.util.stream.Collectors.toList()).indexOf(String.valueOf(id));
                if (at >= 0) {
                    // adapter positions may run one ahead of the data (a header row)
                    list.scrollToPosition(Math.min(at + 1, list.getAdapter().getItemCount() - 1));
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ContainerListViewHolder h = findRow(((ViewGroup) view).getChildAt(i), id);
                if (h != null) {
                    return h;
                }
            }
        }
        return null;
    }

    /** The dialog fragment shown under this tag. */
    static <T extends DialogFragment> T dialog(FragmentActivity main, String tag, Class<T> type) {
        Screens.idle();
        Screens.await(5, () -> {
            Screens.idle();
            return main.getSupportFragmentManager().findFragmentByTag(tag) != null;
        });
        return type.cast(main.getSupportFragmentManager().findFragmentByTag(tag));
    }

    /** Taps the row of the open options sheet that carries this option's title. */
    static void pick(FragmentActivity main, OptionType option) {
        Screens.pick(main, main.getString(option.getTitle()));
    }

    /** Closes the open options sheet with its close button. */
    static void close(FragmentActivity main) {
        dialog(main, "MoreOptionsFragment", DialogFragment.class).requireView().findViewById(R.id.more_options_close_button).performClick();
        await(() -> main.getSupportFragmentManager().findFragmentByTag("MoreOptionsFragment") == null);
    }

    /** A cell of the stand-in server's library table (tracks, playlists, ...) for Ada, or null. */
    static com.google.gson.JsonElement served(String table, long id, String column) {
        return served(Screens.EMAIL, table, id, column);
    }

    static com.google.gson.JsonElement served(String email, String table, long id, String column) {
        com.google.gson.JsonObject t = com.galtario.StandInApplication.server().library(email).getAsJsonObject(table);
        com.google.gson.JsonArray row = t.getAsJsonArray(String.valueOf(id));
        return row == null ? null : row.get(t.getAsJsonObject("map").get(column).getAsInt());
    }

    /** Ids of Ada's served playlists with this name. */
    static java.util.List<Long> servedPlaylists(String name) {
        return servedPlaylists(Screens.EMAIL, name);
    }

    static java.util.List<Long> servedPlaylists(String email, String name) {
        java.util.List<Long> ids = new java.util.ArrayList<>();
        for (java.util.Map.Entry<String, com.google.gson.JsonElement> e : com.galtario.StandInApplication.server()
                .library(email).getAsJsonObject("playlists").entrySet()) {
            if (!e.getKey().equals("map") && name.equals(e.getValue().getAsJsonArray().get(0).getAsString())) {
                ids.add(Long.valueOf(e.getKey()));
            }
        }
        return ids;
    }

    /** The fragment of this type among the fragment's children (a tab's stack). */
    static <T extends Fragment> T child(Fragment parent, Class<T> type) {
        Object[] found = new Object[1];
        await(() -> {
            for (Fragment f : parent.getChildFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** The fragment of this type the activity shows (its own fragment manager). */
    static <T extends Fragment> T shown(FragmentActivity main, Class<T> type) {
        Screens.idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The drag-and-swipe callback a list fragment attached to its RecyclerView (its field "callback"). */
    static androidx.recyclerview.widget.ItemTouchHelper.Callback touchCallback(Fragment list) {
        try {
            java.lang.reflect.Field f = list.getClass().getDeclaredField("callback");
            f.setAccessible(true);
            return (androidx.recyclerview.widget.ItemTouchHelper.Callback) f.get(list);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A playlist of the user's own for a test that changes it, put on the server before the user logs in. */
    static long ownPlaylist(String name, long... tracks) {
        return ownPlaylist(Screens.EMAIL, name, tracks);
    }

    static long ownPlaylist(String email, String name, long... tracks) {
        return com.galtario.StandInApplication.server().addPlaylist(email, name, tracks);
    }

    /** Long-presses the row of this playlist on the Playlists tab, opening its options. */
    static void playlistOptions(MainActivity main, long playlist) {
        row(tab(main, TabType.PLAYLIST, com.galtario.fragments.PlaylistListFragment.class), playlist).view.performLongClick();
        Screens.idle();
    }

    /** Plays a playlist with the PLAY option of its row, and waits for its first track to play. */
    static void play(MainActivity main, long playlist) {
        playlistOptions(main, playlist);
        pick(main, OptionType.PLAY);
        await(() -> com.galtario.iblib.Application.player().getCurrentSong() != null);
    }

    /** Opens a playlist from its row on the Playlists tab and returns its track list. */
    static com.galtario.fragments.SongListFragment open(MainActivity main, long playlist) {
        com.galtario.fragments.PlaylistListFragment tab = tab(main, TabType.PLAYLIST, com.galtario.fragments.PlaylistListFragment.class);
        row(tab, playlist).view.performClick();
        return child(tab, com.galtario.fragments.SongListFragment.class);
    }

    /** The track list of this container that the fragment's stack shows (after an open or a "go to"). */
    static com.galtario.fragments.SongListFragment opened(Fragment tab, com.galtario.iblib.types.ContainerType type, long id) {
        Object[] found = new Object[1];
        await(() -> {
            for (Fragment f : tab.getChildFragmentManager().getFragments()) {
                if (f instanceof com.galtario.fragments.SongListFragment && f.getView() != null
                        && ((com.galtario.fragments.SongListFragment) f).getContainerData().getContainerType() == type
                        && Long.valueOf(id).equals(((com.galtario.fragments.SongListFragment) f).getContainerData().getContainerId())) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        return (com.galtario.fragments.SongListFragment) found[0];
    }

    /** Taps the options button of a track list's header. */
    static void headerOptions(Fragment list) {
        await(() -> list.getView().findViewById(R.id.header_control_options_layout).isShown());
        list.getView().findViewById(R.id.header_control_options_layout).performClick();
        Screens.idle();
    }

    /** Taps the row with this label in the add-to-playlist (or folder) dialog. */
    static void choosePlaylist(FragmentActivity main, String label) {
        android.widget.ListView rows = dialog(main, "AppendToPlaylistDialogFragment", DialogFragment.class)
                .getDialog().findViewById(R.id.select_playlist_list_view);
        for (int i = 0; i < rows.getCount(); i++) {
            if (label.equals(rows.getItemAtPosition(i))) {
                rows.performItemClick(null, i, i);
                Screens.idle();
                return;
            }
        }
        throw new AssertionError("no " + label + " to choose");
    }

    /** Taps a button of the dialog shown under this tag. */
    static void tap(FragmentActivity main, String tag, int buttonId) {
        DialogFragment d = dialog(main, tag, DialogFragment.class);
        d.getDialog().findViewById(buttonId).performClick();
        Screens.idle();
    }
}
