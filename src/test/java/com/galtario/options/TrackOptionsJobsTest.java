package com.galtario.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;

import com.galtario.HostDownloads;
import com.galtario.R;
import com.galtario.activities.MainActivity;
import com.galtario.fragments.PlaylistListFragment;
import com.galtario.fragments.SongListFragment;
import com.galtario.iblib.Application;
import com.galtario.iblib.cache.CacheState;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.TabType;
import com.galtario.start.Screens;
import com.galtario.types.OptionType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileNotFoundException;

/** Actions from a track's options (its row in an opened playlist). */
@RunWith(RobolectricTestRunner.class)
public class TrackOptionsJobsTest {

    private static final String BEN = "ben@example.com";

    @Before
    public void host() {
        ShadowStatFs.registerStats("/", 8_000_000, 4_000_000, 4_000_000); // the device's storage, half free
        HostDownloads.install();
    }

    /** The host's DownloadManager finishes a queued track with the file the server serves. */
    private static void finishDownload(long track) throws Exception {
        HostDownloads.finish(Application.cache().getTrack(track).getDownloadManagerId());
    }

    /** Opens Road Trip and long-presses a track's row. */
    private static SongListFragment trackOptions(MainActivity main, long track) {
        SongListFragment list = Sheets.open(main, 41);
        Sheets.row(list, track).view.performLongClick();
        Screens.idle();
        return list;
    }

    /** The similar-tracks dialog's play button replaces the queue with the server's similar tracks and plays them. */
    @Test
    public void similarTracksPlay() {
        MainActivity main = Sheets.main();
        trackOptions(main, 31);
        Sheets.pick(main, OptionType.PLAY_SIMILAR_TRACKS);
        Sheets.tap(main, "PlaySimilarTracksDialogFragment", R.id.play_similar_tracks_play_button);
        Sheets.await(() -> Application.queue().getCount() > 0 && Application.player().getCurrentSong() != null);
        assertEquals(Application.queue().getQueue().get(0), Application.player().getCurrentSong().getTrackId());
    }

    /** "go to artist" and "go to album" open the track's artist and album on the same tab's stack. */
    @Test
    public void goToArtistAndAlbum() {
        MainActivity main = Sheets.main();
        PlaylistListFragment tab = Sheets.tab(main, TabType.PLAYLIST, PlaylistListFragment.class);
        trackOptions(main, 34);
        Sheets.pick(main, OptionType.GO_TO_ARTIST);
        Sheets.opened(tab, ContainerType.ARTIST, 12);
        main.getOnBackPressedDispatcher().onBackPressed();
        Sheets.row(Sheets.opened(tab, ContainerType.PLAYLIST, 41), 34).view.performLongClick();
        Sheets.pick(main, OptionType.GO_TO_ALBUM);
        Sheets.row(Sheets.opened(tab, ContainerType.ALBUM, 22), 34);
    }

    /** A track added to a playlist picked in the dialog joins it on the server. */
    @Test
    public void addToPickedPlaylist() {
        MainActivity main = Screens.loggedInMain(BEN, "cedar-road-42").get();
        trackOptions(main, 36);
        Sheets.pick(main, OptionType.ADD_TO_PLAYLIST);
        Sheets.choosePlaylist(main, "Late Night");
        Sheets.await(() -> Sheets.served(BEN, "playlists", 42, "tracks").toString().contains("36"));
    }


    /** The pending track's cache button offers to cancel; confirming drops it from the cache. */
    @Test
    public void pendingDownloadIsCancelled() {
        MainActivity main = Sheets.main();
        SongListFragment list = trackOptions(main, 36);
        Sheets.pick(main, OptionType.DOWNLOAD_TRACK);
        Sheets.await(() -> Application.cache().containsTrack(36L));
        Sheets.await(() -> Sheets.row(list, 36).cacheButton.getState() != CacheState.NOT_CACHED);
        Sheets.row(list, 36).cacheButton.performClick();
        Sheets.tap(main, "ConfirmationDialogFragment", R.id.confirmation_yes_no_ok_button);
        Sheets.await(() -> !Application.cache().containsTrack(36L));
    }

    /** A downloaded track's options offer "remove download", which drops it from the cache. */
    @Test
    public void downloadIsRemoved() throws Exception {
        MainActivity main = Sheets.main();
        trackOptions(main, 36);
        Sheets.pick(main, OptionType.DOWNLOAD_TRACK);
        Sheets.await(() -> Application.cache().getTrack(36L) != null && Application.cache().getTrack(36L).getDownloadManagerId() != null);
        finishDownload(36);
        Sheets.await(() -> Application.cache().containsTrackFinished(36L));
        main.getOnBackPressedDispatcher().onBackPressed();
        trackOptions(main, 36);
        Sheets.pick(main, OptionType.UNCACHE_DOWNLOAD_TRACK);
        Sheets.await(() -> !Application.cache().containsTrack(36L));
    }


    /** The host's MediaStore as far as an export uses it: a row inserted, then written through a file. */
    public static final class HostMediaStore extends ContentProvider {
        static ContentValues inserted;
        static File written;

        @Override
        public boolean onCreate() {
            inserted = null;
            written = null;
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = new ContentValues(values);
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            written = new File(getContext().getCacheDir(), "exported");
            return ParcelFileDescriptor.open(written, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 1;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /** Thumbs up in a track's options rates it 5 on the server. */
    @Test
    public void thumbsUpRatesTrack() {
        MainActivity main = Sheets.main();
        trackOptions(main, 34);
        View up = Sheets.dialog(main, "MoreOptionsFragment", androidx.fragment.app.DialogFragment.class)
                .requireView().findViewById(R.id.btn_context_options_thumb_up);
        assertNotNull(up);
        up.performClick();
        Sheets.await(() -> Sheets.served("tracks", 34, "rating").getAsInt() == 5);
    }

    /** Trashing a track, after its confirmation, moves it to the server's trash. */
    @Test
    public void trashAfterConfirmation() {
        MainActivity main = Screens.loggedInMain(BEN, "cedar-road-42").get();
        trackOptions(main, 31);
        Screens.pick(main, main.getString(R.string.ib_option_trash_track));
        Sheets.tap(main, "trash_tracks_dialog", R.id.confirmation_yes_no_ok_button);
        Sheets.await(() -> Sheets.served(BEN, "tracks", 31, "trashed").getAsBoolean());
    }

    /** "remove from playlist" saves the playlist without that track. */
    @Test
    public void removeFromPlaylist() {
        MainActivity main = Screens.loggedInMain(BEN, "cedar-road-42").get();
        trackOptions(main, 34);
        Sheets.pick(main, OptionType.REMOVE_FROM_PLAYLIST);
        Sheets.await(() -> !Sheets.served(BEN, "playlists", 41, "tracks").toString().contains("34"));
        assertTrue(Sheets.served(BEN, "playlists", 41, "tracks").toString().contains("36"));
    }

    /** "download track" queues the track's download with the host's DownloadManager. */
    @Test
    public void downloadQueuesTrack() {
        MainActivity main = Sheets.main();
        trackOptions(main, 36);
        Sheets.pick(main, OptionType.DOWNLOAD_TRACK);
        Sheets.await(() -> Application.cache().getTrack(36L) != null && Application.cache().getTrack(36L).getDownloadManagerId() != null);
    }

    /** Exporting a track not yet downloaded queues its download, which on completion is written to the device's MediaStore. */
    @Test
    public void exportWritesTrackToMediaStore() throws Exception {
        Robolectric.setupContentProvider(HostMediaStore.class, "media");
        MainActivity main = Sheets.main();
        trackOptions(main, 31);
        Sheets.pick(main, OptionType.EXPORT_TRACK);
        Sheets.await(() -> Application.cache().getTrack(31L) != null && Application.cache().getTrack(31L).getDownloadManagerId() != null);
        finishDownload(31);
        Sheets.await(() -> HostMediaStore.written != null && HostMediaStore.written.length() == 44 + 6 * 16000);
        assertEquals("Low Tide", HostMediaStore.inserted.getAsString(MediaStore.Audio.Media.TITLE));
        assertEquals("Music/Northbound Lanterns/Harbor Lights/", HostMediaStore.inserted.getAsString(MediaStore.Audio.Media.RELATIVE_PATH));
    }
}
