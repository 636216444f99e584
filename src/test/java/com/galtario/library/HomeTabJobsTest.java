/*
 * Robolectric tests that drive MainActivity's Home tab against the server behind
 * StandInApplication, checking what the rows show and what tapping them does. Each test gets a
 * running activity from start(), which does not return until the "Recently added" row has been
 * found, so every check begins on loaded home content. The refresh test also changes two pieces of
 * process-wide state: the restrict-data preference and the static NetworkConnectivity.HAS_WIFI.
 */
package com.galtario.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;
import com.galtario.StandInApplication;
import com.galtario.activities.MainActivity;
import com.galtario.fragments.HomeContentFragment;
import com.galtario.fragments.MoreOptionsFragment;
import com.galtario.fragments.SongListFragment;
import com.galtario.iblib.Application;
import com.galtario.iblib.NetworkConnectivity;
import com.galtario.start.Screens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** The Home tab's rows, from the stand-in server's home content. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class HomeTabJobsTest {

    @After
    public void settle() {
        // This runs after every test, including one that failed an assertion, so Tabs.settle is
        // never skipped.
        Tabs.settle();
    }

    private MainActivity start() {
        MainActivity main = Tabs.start();
        // Waiting here means no test taps anything before the home content has loaded.
        Tabs.await(home(main), "Recently added");
        return main;
    }

    private static View home(MainActivity main) {
        // The page is looked up again on each call rather than kept, so it follows the view that
        // is current after a child fragment opens or the back press.
        return Tabs.page(main, HomeContentFragment.class);
    }

    private static RecyclerView homeList(MainActivity main) {
        // The search starts from home_swipe_refresh, so a recycler_view with the same id elsewhere
        // in the activity is not the one returned.
        return main.findViewById(R.id.home_swipe_refresh).findViewById(R.id.recycler_view);
    }

    /** The rows show; "Get new suggestions" refetches them; with data restricted off Wi-Fi it does not. */
    @Test
    public void homeRowsShowAndRefresh() {
        MainActivity main = start();
        Tabs.await(home(main), "Hello, " + Screens.EMAIL);
        Tabs.await(home(main), "Albums");
        Tabs.await(home(main), "Cedar Road");
        Screens.snap(main, "home-tab");

        RecyclerView list = homeList(main);
        // The refresh row is the list's last item, so the list is scrolled to the end first;
        // without that its text may not be found.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        View refresh = Tabs.await(home(main), "Get new suggestions");
        Tabs.row(refresh).findViewById(R.id.container_home_layout_refresh_button).performClick();
        // This is checked straight after the click, before any idling, so the progress text must
        // be shown as part of the click itself.
        assertEquals(View.VISIBLE, main.findViewById(R.id.progress_text).getVisibility());
        // The list showing again marks the end of the refetch.
        Screens.await(20, () -> list.getVisibility() == View.VISIBLE);
        list.scrollToPosition(0);
        Tabs.await(home(main), "Recently added");

        Application.preferences().setRestrictData(true);
        // With data restricted and no Wi-Fi, the click must not start a refetch, so the list stays
        // visible.
        NetworkConnectivity.HAS_WIFI = false;
        try {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            Tabs.row(Tabs.await(home(main), "Get new suggestions")).findViewById(R.id.container_home_layout_refresh_button).performClick();
            assertEquals(View.VISIBLE, list.getVisibility());
        } finally {
            // HAS_WIFI is static, so it is restored even when the assertion fails; otherwise later
            // tests would also run without Wi-Fi.
            NetworkConnectivity.HAS_WIFI = true;
        }
    }

    /** A home tile opens its tracks, its artwork plays them, a long press offers its options. */
    @Test
    public void homeItemOpensPlaysAndOffersOptions() {
        MainActivity main = start();
        View tile = Tabs.row(Tabs.await(home(main), "Harbor Lights"));
        tile.findViewById(R.id.container_home_item_text_layout).performClick();
        HomeContentFragment tab = Tabs.fragment(main, HomeContentFragment.class);
        Screens.await(20, () -> Tabs.child(tab, SongListFragment.class) != null);
        View album = Tabs.child(tab, SongListFragment.class).getView();
        Tabs.await(album, "Low Tide");
        Tabs.await(album, "Paper Boats");
        Screens.snap(main, "home-opened-album");
        // Going back returns to the home rows. The tile is then found again, because the earlier
        // view may have been rebound.
        main.getOnBackPressedDispatcher().onBackPressed();
        Screens.idle();

        Application.preferences().setPlayArtwork(true);
        tile = Tabs.row(Tabs.await(home(main), "Harbor Lights"));
        tile.findViewById(R.id.container_home_item_artwork_view).performClick();
        // containsAll is used rather than equality, so other entries in the queue do not fail the
        // wait.
        Screens.await(20, () -> Application.queue().getPlaylist().containsAll(Arrays.asList(31L, 32L, 33L)));

        tile.findViewById(R.id.container_home_item_text_layout).performLongClick();
        Screens.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("MoreOptionsFragment") instanceof MoreOptionsFragment);
    }

    /** Tapping the banner opens its page in the browser (a Custom Tabs view intent). */
    @Test
    public void bannerOpensItsLink() {
        MainActivity main = start();
        RecyclerView list = homeList(main);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        Screens.idle();
        View banner = null;
        // Rows whose view has no banner return null. If several banners were visible, the last one
        // found would be kept.
        for (int i = 0; i < list.getChildCount(); i++) {
            View b = list.getChildAt(i).findViewById(R.id.container_home_banner);
            if (b != null && b.getVisibility() == View.VISIBLE) {
                banner = list.getChildAt(i);
            }
        }
        assertNotNull(banner);
        Screens.snap(main, "home-banner");
        banner.performClick();
        // This is the intent the banner click started; its data must be the server's base URL
        // followed by /news/welcome.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(StandInApplication.server().baseUrl() + "/news/welcome", intent.getDataString());
    }
}
