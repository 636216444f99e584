package com.galtario.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.galtario.R;
import com.galtario.activities.MainActivity;
import com.galtario.fragments.ConfirmationDialogFragment;
import com.galtario.fragments.PlaylistListFragment;
import com.galtario.fragments.SongListFragment;
import com.galtario.iblib.Application;
import com.galtario.iblib.types.TabType;
import com.galtario.start.Screens;
import com.galtario.types.OptionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Job 71: selecting items in a list, then the bulk actions of the multi-select bar and its "more" sheet. */
@RunWith(RobolectricTestRunner.class)
public class MultiSelectJobsTest {

    private static final String BEN = "ben@example.com";

    /** Starts selecting from a track list's header options and selects these tracks' rows. */
    private static void select(MainActivity main, SongListFragment list, long... tracks) {
        Sheets.headerOptions(list);
        Sheets.pick(main, OptionType.MULTI_SELECT_OPTION_START_SELECTING);
        assertTrue(main.findViewById(R.id.multi_select_actions).isShown());
        for (long track : tracks) {
            try {
            Sheets.row(list, track).multiSelectTouch.performClick();
            } catch (AssertionError e) {
                androidx.recyclerview.widget.RecyclerView rv = list.getView().findViewById(R.id.recycler_view);
                System.out.println("DBG rv shown " + rv.isShown() + " children " + rv.getChildCount() + " count " + rv.getAdapter().getItemCount() + " list " + list + " visible " + list.isVisible());
                for (int i = 0; i < rv.getChildCount(); i++) { Object h = rv.getChildViewHolder(rv.getChildAt(i)); System.out.println("DBG row " + h + " " + (h instanceof com.galtario.adapters.holders.ContainerListViewHolder ? ((com.galtario.adapters.holders.ContainerListViewHolder) h).containerData : "")); }
                throw e;
            }
        }
    }

    /** Selected tracks go behind the queue, then to Up Next, then replace the queue and play, from the "more" sheet. */
    @Test
    public void selectedTracksQueueAndPlay() {
        MainActivity main = Sheets.main();
        Sheets.play(main, 42);
        SongListFragment list = Sheets.open(main, 41);
        select(main, list, 31, 36);
        main.findViewById(R.id.multi_select_more).performClick();
        Sheets.pick(main, OptionType.MULTI_SELECT_OPTION_ADD_TO_QUEUE);
        Sheets.await(() -> Application.queue().getQueue().equals(Arrays.asList(35L, 33L, 31L, 36L)));
        main.findViewById(R.id.multi_select_more).performClick();
        Sheets.pick(main, OptionType.MULTI_SELECT_OPTION_PLAY_NEXT);
        Sheets.await(() -> Application.queue().getPlayNext().containsAll(Arrays.asList(31L, 36L)));
        main.findViewById(R.id.multi_select_more).performClick();
        Sheets.pick(main, OptionType.MULTI_SELECT_OPTION_PLAY);
        Sheets.await(() -> Application.queue().getQueue().equals(Arrays.asList(31L, 36L)) && Application.player().getCurrentSong().getTrackId() == 31L);
        main.findViewById(R.id.multi_select_more).performClick();
        Sheets.pick(main, OptionType.MULTI_SELECT_OPTION_STOP_SELECTING);
        assertEquals(View.GONE, main.findViewById(R.id.multi_select_actions).getVisibility());
    }


    /** Selected queue rows leave the queue with the bar's clear button (shown instead of trash). */
    @Test
    public void selectedQueueRowsAreRemoved() {
        MainActivity main = Sheets.main();
        Sheets.play(main, 41);
        SongListFragment queue = Sheets.tab(main, TabType.QUEUE, SongListFragment.class);
        queue.optionsLayout.performClick();
        Sheets.pick(main, OptionType.MULTI_SELECT_OPTION_START_SELECTING);
        assertEquals(View.GONE, main.findViewById(R.id.multi_select_trash_tracks).getVisibility());
        Sheets.row(queue, 34).multiSelectTouch.performClick();
        main.findViewById(R.id.multi_select_clear_tracks).performClick();
        Sheets.await(() -> Application.queue().getQueue().equals(Arrays.asList(31L, 36L)));
    }


}
