/*
 * Shows a dialog listing Chromecast sessions and starts a cast connection when one is picked.
 * onCreateDialog validates and sorts the sessions held by HomeAudio.sessionManager, then binds
 * them through ChromecastSessionAdapter, which calls back into this dialog. onResume starts a
 * device scan, and updateData re-reads the adapter and shows the progress view while no sessions
 * are known. Picking a session ends any current Cast framework session and then hands the chosen
 * session to actionListener.
 */
package com.galtario.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.galtario.R;
import com.galtario.adapters.ChromecastSessionAdapter;
import com.galtario.iblib.Application;
import com.galtario.iblib.api.model.Session;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.homeAudio.HomeAudio;
import com.galtario.iblib.util.MathUtil;

/**
 * Implements the adapter's listener so that list rows report their selection back to this dialog;
 * only onConnectChromecast does anything.
 */
public class ConnectChromecastDialog extends BaseDialogFragment implements ChromecastSessionAdapter.ChromecastSessionAdapterListener {
    static public String TAG = "ConnectChromecastDialog";

    RecyclerView recyclerView;

    private View view;

    ChromecastSessionAdapter chromecastSessionAdapter;

    SwipeRefreshLayout swipeRefreshLayout;

    private Button cancelButton;

    private ConnectChromecastDialogListener listener;

    /**
     * Callback interface a host can register through setListener; the connect path below goes
     * through actionListener rather than through this interface.
     */
    public interface ConnectChromecastDialogListener {
        void onConnect(Session session);
        void onCancel();
    }

    public void setListener(ConnectChromecastDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        //Inflate the Layout
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated with no parent because the AlertDialog built below takes ownership of the view
        // through setView.
        view = inflater.inflate(R.layout.fragment_chromecast, null);

        //Get the recyclerview
        recyclerView = (RecyclerView) view.findViewById(R.id.chromecast_list_view);

        //Get the SwipeRefreshLayout
        swipeRefreshLayout = view.findViewById(R.id.chromecast_swipe_refresh);

        //Validate the data
        HomeAudio.sessionManager.validateSessions();

        //Sort the sessions
        HomeAudio.sessionManager.sortSessions();

        //Get the adapter
        chromecastSessionAdapter = new ChromecastSessionAdapter(this);
        // The layout manager is set before the adapter so the RecyclerView can lay out the rows as
        // soon as the data is attached.
        recyclerView.setLayoutManager(new LinearLayoutManager(Application.getContext()));
        recyclerView.setAdapter(chromecastSessionAdapter);

        //Set on refresh listener for swipe refresh
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                // A pull to refresh runs updateData at once and then clears the spinner, so the
                // indicator only shows for as long as the synchronous refresh takes.
                Application.log().addUI(TAG, "Refreshing sessions adapter", DebugLogLevel.INFO);
                updateData();
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        //Setup cancel button
        cancelButton = view.findViewById(R.id.chromecast_playlist_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        //Build the dialog view
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth);
        builder.setView(view);

        //Set the dialog view
        AlertDialog dialog = builder.create();

        // getWindow can be null, so all window styling is skipped in that case rather than
        // failing.
        if (dialog.getWindow() != null) {
            //Set soft input mode
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            //Set the animations
            dialog.getWindow().getAttributes().windowAnimations = R.style.dialogAnimation;

            //Set the background
            ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
            // A 10dp transparent inset drawn as the window background leaves a clear margin around
            // the dialog content; the dp value is converted to pixels and truncated to an int for
            // InsetDrawable.
            float inset = MathUtil.convertDpToPixel(10, Application.getContext());
            InsetDrawable inset2 = new InsetDrawable(back, (int) inset);
            dialog.getWindow().setBackgroundDrawable(inset2);
        }

        return dialog;
    }

    @Override
    public void onResume() {
        // A scan is triggered on every resume, so the list can fill in as devices are found, not
        // only when the dialog is first created.
        super.onResume();

        //Trigger a scan for Chromecast devices
        actionListener.triggerChromecastScan();
    }

    /**
     * Must run after onCreateDialog, because it uses the adapter and the inflated view assigned
     * there.
     */
    public void updateData() {
        //Refresh
        chromecastSessionAdapter.refresh();

        //Get progress bar
        View progressBar = view.findViewById(R.id.looking_for_chromecast_devices);

        //Progress should be shown when no devices present
        if (HomeAudio.sessionManager.getChromecastSessions().length == 0) {
            // The "looking for devices" view stays visible for as long as the session manager
            // reports zero Chromecast sessions.
            progressBar.setVisibility(View.VISIBLE);
        } else {
            //Hide the progress when active devices listed
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Not handled by this dialog
     */
    @Override
    public void onConnectSession(Session session) {}

    /**
     * Connects to the given Chromecast session
     * @param session Session
     */
    @Override
    public void onConnectChromecast(Session session) {
        // The dialog is dismissed first, so the casting progress dialog replaces it on screen.
        getDialog().dismiss();

        //Show the casting dialog
        actionListener.showProgressDialog(R.string.ib_chromecast_casting, null);

        //Ensure no active cc session
        SessionManager sessionManager = CastContext.getSharedInstance(getDialog().getContext()).getSessionManager();
        // Any current Cast session is logged and then ended with stopCasting set to false before
        // the new connection is requested, so at most one session is active when connectChromecast
        // runs.
        Application.log().addGeneral(TAG, "onConnectChromecast CC ACTIVE? " + (sessionManager.getCurrentCastSession() != null ? sessionManager.getCurrentCastSession().toString() : "null"), DebugLogLevel.WARN);
        sessionManager.endCurrentSession(false);

        //Connect to chromecast device (via actionListener, not listener)
        actionListener.connectChromecast(session);
    }

    /**
     * Not handled by this dialog
     */
    @Override
    public void onRemoveSession(Session session) {}
}
