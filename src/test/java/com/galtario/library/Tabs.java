package com.galtario.library;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;
import com.galtario.activities.MainActivity;
import com.galtario.iblib.types.TabType;
import com.galtario.start.Screens;
import com.google.android.material.tabs.TabLayout;


/**
 * Steps shared by the Home and Library tab tests: Ada logged in on the main screen, a tab chosen,
 * and views and fragments found as a person finds them, by what they show.
 */
final class Tabs {

    private Tabs() {
    }

    /** Ada logged in from the login screen, on the main screen. */
    static MainActivity start() {
        return Screens.loggedInMain().get();
    }

    /**
     * Lets the requests a test left in flight finish inside it: their answers are posted to the main
     * looper, and one that lands in the next test would find the app's objects not yet rebuilt.
     */
    static void settle() {
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            Screens.idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    static void tab(MainActivity main, TabType tab) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(tab.toInt()).select();
        Screens.idle();
    }

    /** The shown TextView under root whose text is exactly this, or null. */
    static TextView text(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits until the view shows this text, and returns the TextView. */
    static TextView await(View root, String text) {
        Screens.await(20, () -> text(root, text) != null);
        return text(root, text);
    }

    /** The view of the tab's fragment, in which the fragments it opens stack. */
    static View page(MainActivity main, Class<? extends Fragment> tab) {
        return fragment(main, tab).getView();
    }

    /** The row of a list (the child of its RecyclerView) that holds this view. */
    static View row(View view) {
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The place in its list of the row that shows this text, or -1 while none does. */
    static int position(View root, String text) {
        TextView view = text(root, text);
        return view == null ? -1 : ((RecyclerView) row(view).getParent()).getChildAdapterPosition(row(view));
    }

    /** The added fragment of this class anywhere in the activity's fragment tree, or null. */
    static <T extends Fragment> T fragment(MainActivity main, Class<T> cls) {
        return fragment(main.getSupportFragmentManager(), cls);
    }

    /** The added fragment of this class that a tab's fragment holds (the containers it opened). */
    static <T extends Fragment> T child(Fragment tab, Class<T> cls) {
        return fragment(tab.getChildFragmentManager(), cls);
    }

    private static <T extends Fragment> T fragment(FragmentManager fm, Class<T> cls) {
        for (Fragment f : fm.getFragments()) {
            if (cls.isInstance(f) && f.isAdded()) {
                return cls.cast(f);
            }
            T found = f.isAdded() ? fragment(f.getChildFragmentManager(), cls) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
