/*
 * Builds the apps screen by inflating its layout, forwarding header actions to the activity's
 * action listener, and looking up the list, progress and swipe-refresh views. The data-refresh and
 * back callbacks required by BaseFragment do nothing here.
 */
package com.galtario.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galtario.R;
import com.galtario.adapters.AppsAdapter;
import com.galtario.controls.FragmentHeader;

public class AppsFragment extends BaseFragment {

    public static final String TAG = "AppsFragment";
    View view;

    RecyclerView recyclerView;
    AppsAdapter appsAdapter;

    ProgressBar progressBar;
    ImageButton backButton;

    LinearLayout progressView;
    TextView progressTextView;

    SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_apps, container, false);

        FragmentHeader header = view.findViewById(R.id.apps_fragment_header);

        // Header actions are passed on unchanged, so the activity decides what each one does;
        // actionListener is set in BaseFragment.onCreate before any view is created.
        header.setListener((v, a) -> {
            actionListener.headerAction(a);
        });

        recyclerView = view.findViewById(R.id.apps_recycler_view);

        progressBar = view.findViewById(R.id.apps_progress_bar);
        progressView = view.findViewById(R.id.apps_progress_bar_layout);
        progressTextView = view.findViewById(R.id.apps_progress_bar_text);

        swipeRefreshLayout = view.findViewById(R.id.apps_swipe_refresh);

        return view;
    }

    @Override
    public void notifyDataRefreshed(boolean incomplete) {

    }

    @Override
    public void backAction() {

    }
}
