package com.galtario.options;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;
import com.galtario.activities.MainActivity;
import com.galtario.fragments.SongListFragment;
import com.galtario.iblib.Application;
import com.galtario.iblib.types.TabType;
import com.galtario.start.Screens;
import com.galtario.types.OptionType;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The Queue tab, its rows, its swipe and drag callbacks and its options. */
@RunWith(RobolectricTestRunner.class)
public class QueueTabJobsTest {

    /** Road Trip (31, 34, 36) playing, and the Queue tab shown. */
    private static SongListFragment queue(MainActivity main) {
        Sheets.play(main, 41);
        SongListFragment queue = Sheets.tab(main, TabType.QUEUE, SongListFragment.class);
        Sheets.row(queue, 36);
        return queue;
    }

    /** A tapped queue row plays that track. */
    @Test
    public void tappedQueueRowPlays() {
        MainActivity main = Sheets.main();
        SongListFragment queue = queue(main);
        Sheets.row(queue, 36).view.performClick();
        Sheets.await(() -> Application.player().getCurrentSong().getTrackId() == 36L);
    }

    /** A swiped queue row leaves the queue. */
    @Test
    public void swipedRowLeavesQueue() {
        MainActivity main = Sheets.main();
        SongListFragment queue = queue(main);
        Sheets.touchCallback(queue).onSwiped(Sheets.row(queue, 34), ItemTouchHelper.LEFT);
        // the queue's data first, then the play order drawn from it
        Sheets.await(() -> !Application.queue().getQueue().contains(34L) && Application.queue().getCount() == 2);
    }

    /** Reordering, switched off and on from the queue's options, lets a dragged row move in the queue. */
    @Test
    public void draggedRowMovesInQueue() {
        MainActivity main = Sheets.main();
        SongListFragment queue = queue(main);
        assertTrue(Application.preferences().getPlayQueueReordering());
        queue.optionsLayout.performClick();
        Sheets.pick(main, OptionType.DISABLE_PQ_REORDERING);
        assertFalse(Application.preferences().getPlayQueueReordering());
        queue.optionsLayout.performClick();
        Sheets.pick(main, OptionType.ENABLE_PQ_REORDERING);
        assertTrue(Application.preferences().getPlayQueueReordering());
        Sheets.await(() -> Sheets.row(queue, 36).reorderHandle.isShown());
        ItemTouchHelper.Callback drag = Sheets.touchCallback(queue);
        RecyclerView list = queue.getView().findViewById(R.id.recycler_view);
        drag.onMove(list, Sheets.row(queue, 36), Sheets.row(queue, 34));
        drag.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE);
        Sheets.await(() -> Application.queue().getQueue().equals(Arrays.asList(31L, 36L, 34L)));
    }

    /** The queue actions a filled queue offers: clearing empties the queue and stops the player. */
    @Test
    public void clearEmptiesQueue() {
        MainActivity main = Sheets.main();
        SongListFragment queue = queue(main);
        queue.optionsLayout.performClick();
        assertTrue(Screens.options(main).contains(main.getString(OptionType.ADD_PQ_TO_PLAYLIST.getTitle())));
        Sheets.pick(main, OptionType.CLEAR_JUKEBOX);
        Sheets.await(() -> Application.queue().getCount() == 0);
        assertNull(Application.player().getCurrentSong());
    }

    /** From the Queue tab's long-press, which offers random music while the queue is empty. */
    @Test
    public void randomMusicFillsEmptyQueue() {
        MainActivity main = Sheets.main();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(TabType.QUEUE.toInt()).getCustomView().performLongClick();
        assertFalse(Screens.options(main).contains(main.getString(OptionType.CLEAR_JUKEBOX.getTitle())));
        Sheets.pick(main, OptionType.ADD_RANDOM_TRACKS);
        Sheets.await(() -> Application.queue().getCount() > 0 && Application.player().getCurrentSong() != null);
    }
}
