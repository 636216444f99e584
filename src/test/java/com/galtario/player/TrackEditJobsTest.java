package com.galtario.player;

import static com.galtario.player.PlayerSteps.await;
import static com.galtario.player.PlayerSteps.click;
import static com.galtario.player.PlayerSteps.serve;
import static com.galtario.player.PlayerSteps.served;
import static com.galtario.player.PlayerSteps.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;
import com.galtario.StandInApplication;
import com.galtario.activities.MainActivity;
import com.galtario.fragments.EditArtFragment;
import com.galtario.fragments.EditTagsFragment;
import com.galtario.fragments.EditTrackFieldFragment;
import com.galtario.fragments.TrackDetailsFragment;
import com.galtario.fragments.UserDataFragment;
import com.galtario.iblib.Application;
import com.galtario.iblib.api.task.UpdateTrackTask;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.database.provider.ProviderHelper;
import com.galtario.iblib.database.provider.RowNotFoundException;
import com.galtario.iblib.database.table.Album;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.start.Screens;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

/** Track details and their field editor, user data, artwork and tags, from their screens. */
@RunWith(RobolectricTestRunner.class)
public class TrackEditJobsTest {

    private MainActivity main;

    @After
    public void settle() {
        PlayerSteps.settle();
    }

    private View details(long trackId) {
        main = main == null ? PlayerSteps.login() : main;
        main.showTrackDetails(trackId, true);
        await(1, () -> true);
        return shown(main, TrackDetailsFragment.class).requireView();
    }

    /** Types into an EditTextBox as a person does: its field focused, then the text. */
    private static void type(View box, String text) {
        EditText field = box.findViewById(R.id.edit_text_box);
        field.requestFocus();
        field.setText(text);
    }

    private void saveHeader(View screen, int header) {
        click(main, screen.findViewById(header), R.id.header_control_button);
    }

    private View dialog(String tag) {
        await(5, () -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }

    /** Year and genre typed in the details, the artist picked from the autofill list, saved to the server. */
    @Test
    public void editTrackFieldsWithAutofill() {
        View details = details(36L);
        type(details.findViewById(R.id.track_details_year_edit_text_box), "2017");
        type(details.findViewById(R.id.track_details_genre_edit_text_box), "Folk Rock");
        click(main, details, R.id.track_details_artist_layout);
        View field = shown(main, EditTrackFieldFragment.class).requireView();
        ((EditText) field.findViewById(R.id.edit_track_value)).setText("The Q");
        RecyclerView list = field.findViewById(R.id.edit_track_recycler_view);
        await(10, () -> list.getChildCount() == 1);
        assertEquals("The Quiet Pines", ((TextView) list.getChildAt(0).findViewById(R.id.edit_track_field_value)).getText().toString());
        list.getChildAt(0).performClick();
        saveHeader(field, R.id.edit_track_fragment_header);
        assertEquals("The Quiet Pines", ((TextView) details.findViewById(R.id.track_details_artist)).getText().toString());

        saveHeader(details, R.id.track_details_fragment_header);
        await(10, () -> "Folk Rock".equals(served("tracks", 36, "genre").getAsString()));
        assertEquals(2017, served("tracks", 36, "year").getAsInt());
        assertEquals(13, served("tracks", 36, "artist_id").getAsInt());
        await(10, () -> "Folk Rock".equals(JsonLookup.getGenre(36L)));

        // Moved to another artist's album that already exists, a track is listed in that album
        // (as the string that JsonUpdate adds, or the number that a library refresh reads).
        new UpdateTrackTask(33L, "Paper Boats", "Mira Okafor", "Small Hours", "2019", "Indie", "3", response -> { }).execute();
        await(10, () -> {
            try {
                return Arrays.stream(ProviderHelper.getArray("albums", "22", Album.Columns.TRACKS)).map(String::valueOf).anyMatch("33"::equals);
            } catch (RowNotFoundException e) {
                return false;
            }
        });
    }

    /** A save with an empty title is refused by the server, and the track stays as it was. */
    @Test
    public void emptyTitleIsRefused() {
        View details = details(36L);
        type(details.findViewById(R.id.track_details_title_edit_text_box), "");
        saveHeader(details, R.id.track_details_fragment_header);
        await(10, () -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("s/JSON/update_track")));
        long answered = System.currentTimeMillis();
        await(5, () -> System.currentTimeMillis() - answered > 1000);
        assertEquals("Cedar Road", served("tracks", 36, "title").getAsString());
        assertEquals("Cedar Road", JsonLookup.getTrackTitle(36L));
    }

    /** A premium account's notes for the track are listed in the details and open in their own screen. */
    @Test
    public void userDataItem() throws IOException {
        main = PlayerSteps.login();
        serve("settrackuserdata", "track_id", "36", "type", "notes", "name", "Session notes", "value", "Recorded live");
        Application.preferences().setUserIsPremium(true);
        View details = details(36L);
        ViewGroup items = details.findViewById(R.id.track_user_data_layout);
        await(10, () -> items.getChildCount() == 1);
        items.getChildAt(0).performClick();
        await(1, () -> true);
        View item = shown(main, UserDataFragment.class).requireView();
        assertEquals("Session notes", ((TextView) item.findViewById(R.id.user_data_name)).getText().toString());
        assertEquals("Recorded live", ((TextView) item.findViewById(R.id.user_data_value)).getText().toString());
    }

    /** From the details, the track is added to a playlist, trashed and restored, and its artwork opened. */
    @Test
    public void detailsActions() throws IOException {
        main = PlayerSteps.login();
        long playlist = ownPlaylist("P9 details");
        View details = details(36L);
        click(main, details, R.id.track_details_add_to_playlist_button);
        ListView playlists = dialog("AppendToPlaylistDialogFragment").findViewById(R.id.select_playlist_list_view);
        for (int i = 0; i < playlists.getCount(); i++) {
            if ("P9 details".equals(playlists.getItemAtPosition(i))) playlists.performItemClick(null, i, i);
        }
        await(10, () -> served("playlists", playlist, "tracks").toString().equals("[36]"));

        click(main, details, R.id.track_details_trash_button);
        await(10, () -> served("tracks", 36, "trashed").getAsBoolean());
        click(main, details, R.id.track_details_restore_button);
        click(main, dialog("ConfirmationDialogFragment"), R.id.confirmation_yes_no_ok_button);
        await(10, () -> !served("tracks", 36, "trashed").getAsBoolean());

        click(main, details, R.id.list_view_item_artwork_view);
        assertNotNull(shown(main, EditArtFragment.class));
    }

    /** Artwork picked from the offered grid for a track, an album, a playlist and an artist. */
    @Test
    public void pickArtwork() throws IOException {
        main = PlayerSteps.login();
        long playlist = ownPlaylist("P9 artwork", 34L);
        long art = pickArtwork(ContainerData.createTrackContainer(33L), 33L, "tracks", 33L);
        await(10, () -> served("tracks", 33, "artwork_id").toString().equals(String.valueOf(art)));
        long album = pickArtwork(new ContainerData(null, ContainerType.ALBUM, null, 21L, null, null), 31L, "tracks", 31L);
        await(10, () -> served("tracks", 31, "artwork_id").toString().equals(String.valueOf(album)) && served("tracks", 32, "artwork_id").toString().equals(String.valueOf(album)));
        long list = pickArtwork(new ContainerData(null, ContainerType.PLAYLIST, null, playlist, null, null), 34L, "playlists", playlist);
        await(10, () -> served("playlists", playlist, "artwork_id").toString().equals(String.valueOf(list)));
        long artist = pickArtwork(new ContainerData(null, ContainerType.ARTIST, null, 12L, null, null), 34L, "artists", 12L);
        await(10, () -> served("artists", 12, "artwork_id").toString().equals(String.valueOf(artist)));
    }

    /** An image URL entered in the artwork screen becomes the playlist's artwork. */
    @Test
    public void artworkFromUrl() throws IOException {
        main = PlayerSteps.login();
        long playlist = ownPlaylist("P9 url", 31L);
        View header = openArtwork(new ContainerData(null, ContainerType.PLAYLIST, null, playlist, null, null));
        click(main, header, R.id.edit_artwork_enter_url);
        View input = dialog("TextInputDialog");
        ((EditText) input.findViewById(R.id.text_input_edit_text)).setText("https://images.example/cover.jpg");
        click(main, input, R.id.text_input_ok_button);
        await(10, () -> served("playlists", playlist, "artwork_id").isJsonPrimitive());
        assertTrue(served("playlists", playlist, "artwork_id").getAsLong() > 1000);
    }

    /** An image picked with the photo picker is uploaded and becomes the playlist's artwork. */
    @Test
    public void artworkUploadedFromDevice() throws IOException {
        main = PlayerSteps.login();
        long playlist = ownPlaylist("P9 upload", 31L);
        View header = openArtwork(new ContainerData(null, ContainerType.PLAYLIST, null, playlist, null, null));
        click(main, header, R.id.edit_artwork_upload_image);
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        Uri photo = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/1000");
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13};
        shadowOf(main.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png));
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        await(10, () -> served("playlists", playlist, "artwork_id").isJsonPrimitive());
        assertTrue(served("playlists", playlist, "artwork_id").getAsLong() > 1000);
    }

    /** A tag checked for a track in the tag screen tags it on the server; unchecked, it untags it. */
    @Test
    public void tagAndUntag() throws IOException {
        main = PlayerSteps.login();
        long tag = serve("createtag", "name", "p9 tagged").get("id").getAsLong();
        await(10, () -> ProviderHelper.getTable("tags").containsKey(String.valueOf(tag)));
        toggleTag("p9 tagged");
        await(10, () -> tags().getAsJsonObject(String.valueOf(tag)).get("tracks").toString().equals("[36]"));
        toggleTag("p9 tagged");
        await(10, () -> tags().getAsJsonObject(String.valueOf(tag)).get("tracks").toString().equals("[]"));
    }

    /** The tag screen's add row creates a tag on the server. */
    @Test
    public void createTag() {
        main = PlayerSteps.login();
        main.showEditTags(ContainerData.createTrackContainer(36L));
        await(1, () -> true);
        RecyclerView rows = shown(main, EditTagsFragment.class).requireView().findViewById(R.id.edit_tags_list_view);
        rows.getChildAt(0).findViewById(R.id.tag_view_item_layout).performClick();
        View input = dialog("TextInputDialog");
        ((EditText) input.findViewById(R.id.text_input_edit_text)).setText("p9 created");
        click(main, input, R.id.text_input_ok_button);
        await(10, () -> tags().entrySet().stream().anyMatch(e -> e.getValue().getAsJsonObject().get("name").getAsString().equals("p9 created")));
    }

    /** A playlist of Ada's made by another client of hers, once the app has it too. */
    private long ownPlaylist(String name, Long... tracks) throws IOException {
        long id = serve("createplaylist", "name", name, "description", "", "tracks", tracks).get("playlist_id").getAsLong();
        await(10, () -> name.equals(JsonLookup.getPlaylistName(String.valueOf(id))));
        return id;
    }

    /** Opens the artwork screen for the container and returns the grid's header row once the offered artwork shows. */
    private View openArtwork(ContainerData container) {
        main.showEditArt(container);
        await(10, () -> grid() != null && grid().getAdapter() != null && grid().getChildCount() > 0);
        return grid().getChildAt(0);
    }

    private RecyclerView grid() {
        EditArtFragment art = shown(main, EditArtFragment.class);
        return art == null ? null : art.requireView().findViewById(R.id.edit_art_list_view);
    }

    /**
     * In the container's artwork screen, picks the first offered artwork (those the server offers for
     * its first track) that differs from the current one of the table's row, confirms it and closes
     * the screen. Returns the picked artwork id.
     */
    private long pickArtwork(ContainerData container, long firstTrack, String table, long id) throws IOException {
        JsonArray offered = serve("get_artwork", "track_id", String.valueOf(firstTrack)).getAsJsonArray("art");
        JsonElement current = served(table, id, "artwork_id");
        int pick = 0;
        while (current.isJsonPrimitive() && offered.get(pick).getAsJsonObject().get("artwork_id").getAsLong() == current.getAsLong()) {
            pick++;
        }
        openArtwork(container);
        assertEquals(offered.size() + 1, grid().getAdapter().getItemCount());
        grid().scrollToPosition(pick + 1);
        int row = pick + 1;
        await(5, () -> grid().findViewHolderForAdapterPosition(row) != null);
        grid().findViewHolderForAdapterPosition(row).itemView.performClick();
        click(main, shown(main, EditArtFragment.class).requireView(), R.id.select_art_yes);
        main.getOnBackPressedDispatcher().onBackPressed();
        await(1, () -> shown(main, EditArtFragment.class) == null);
        return offered.get(pick).getAsJsonObject().get("artwork_id").getAsLong();
    }

    /** Ada's tags on the stand-in server: id to {name, tracks, archived}. */
    private static JsonObject tags() {
        return StandInApplication.server().library(Screens.EMAIL).getAsJsonObject("tags");
    }

    /** Opens the tag screen for track 36, taps the row of that tag, and saves. */
    private void toggleTag(String name) {
        main.showEditTags(ContainerData.createTrackContainer(36L));
        await(1, () -> true);
        View screen = shown(main, EditTagsFragment.class).requireView();
        RecyclerView rows = screen.findViewById(R.id.edit_tags_list_view);
        View row = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (name.equals(((TextView) rows.getChildAt(i).findViewById(R.id.tag_view_text)).getText().toString())) row = rows.getChildAt(i);
        }
        assertNotNull(name, row);
        row.findViewById(R.id.tag_view_item_layout).performClick();
        saveHeader(screen, R.id.edit_tags_fragment_header);
    }
}
