/*
 * Shows achievements in a grid whose column count is picked from the screen's physical diagonal
 * and orientation, and is recomputed after each configuration change. onCreateView inflates the
 * layout, passes header actions to the shared actionListener, sets the columns, then attaches a
 * new AchievementsAdapter; onResume logs a view event.
 */
package com.galtario.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.galtario.AnswersManager;
import com.galtario.R;
import com.galtario.adapters.AchievementsAdapter;
import com.galtario.controls.FragmentHeader;

public class AchievementsFragment extends BaseFragment  {
    public static final String TAG = "AchievementsFragment";

    GridView achievementsGrid;

    View view;

    AchievementsAdapter achievementsAdapter;

    @Override
    public void notifyDataRefreshed(boolean forceClose) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Posted to the view's queue so setColumns runs after this callback has returned rather
        // than inside it; view is only assigned in onCreateView.
        view.post(this::setColumns);
    }

    @Override
    public void backAction() {
        actionListener.hideSoftKeyboard(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_achievements, container, false);

        FragmentHeader mainLayoutHeader = view.findViewById(R.id.achievements_fragment_header);

        mainLayoutHeader.setListener((sender, action) -> actionListener.headerAction(action));

        achievementsGrid = view.findViewById(R.id.achievements_grid);

        // The column count is set before the adapter is attached, so the first layout already uses
        // it.
        setColumns();

        achievementsAdapter = new AchievementsAdapter(getActivity());
        achievementsGrid.setAdapter(achievementsAdapter);
        achievementsAdapter.notifyDataSetChanged();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        AnswersManager.logEvent("show_view", "achievements", null);
    }

    /**
     * Diagonal inches come from pixel size divided by dpi on each axis; e.g. 1080x1920 px at 420
     * dpi gives 2.57 by 4.57 inches, about 5.24", so portrait gets 2 columns and landscape 3.
     * Nothing changes while the fragment has no activity.
     */
    public void setColumns() {

        DisplayMetrics dm = new DisplayMetrics();

        if (getActivity() != null) {

            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            float y = dm.heightPixels / dm.ydpi;
            float x = dm.widthPixels / dm.xdpi;

            // get the screen size in inches; screens of 6.5" or more get more columns
            double d = Math.sqrt(x * x + y * y);

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (d >= 6.5) {
                    achievementsGrid.setNumColumns(3);
                } else {
                    achievementsGrid.setNumColumns(2);
                }
            }
            else {
                if (d >= 6.5) {
                    achievementsGrid.setNumColumns(5);
                } else {
                    achievementsGrid.setNumColumns(3);
                }
            }
        }
    }
}
