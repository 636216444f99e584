/*
 * Lists the user's sessions in a RecyclerView through SessionMemberAdapter and sends its callbacks
 * (connect, end session, show options, toggle one-queue) to the base class's actionListener.
 * Pull-to-refresh runs StatusChain and, when a Sonos access token is stored, GetHouseholdsTask.
 * updateOnUI then refreshes the adapter and stops the spinner on the UI thread, whether the
 * refresh worked or failed. Before each connect, stopExternalServices ends the Chromecast session
 * as needed, clears the stored Chromecast settings and disconnects Sonos if it is active.
 */
package com.galtario.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.galtario.ActionListener;
import com.galtario.AnswersManager;
import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.activities.ActionActivity;
import com.galtario.adapters.SessionMemberAdapter;
import com.galtario.controls.FragmentHeader;
import com.galtario.iblib.Application;
import com.galtario.iblib.api.model.Session;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.chain.ChainException;
import com.galtario.iblib.chain.StatusChain;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.sonos.Sonos;
import com.galtario.iblib.sonos.task.GetHouseholdsTask;
import com.galtario.iblib.util.StringUtil;
import com.galtario.iblib.util.SystemUtil;

import java.util.Locale;

public class MyDevicesFragment extends BaseFragment implements SessionMemberAdapter.SessionMemberAdapterListener
{
    public static final String TAG = "MyDevicesFragment";

    RecyclerView recyclerView;
    ImageButton backButton;
    SwipeRefreshLayout swipeRefreshLayout;
    SessionMemberAdapter sessionMemberAdapter;

    /**
     * Does nothing; header actions, including back, go through actionListener.headerAction.
     */
    @Override
    public void backAction() {
    }

    View view;

    /**
     * fromCache is ignored; the adapter just rereads its data, so this is valid only after
     * onCreateView has built sessionMemberAdapter.
     */
    @Override
    public void notifyDataRefreshed(boolean fromCache) {
        sessionMemberAdapter.updateData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_my_devices, container, false);

        recyclerView = view.findViewById(R.id.my_devices_list_view);
        swipeRefreshLayout = view.findViewById(R.id.my_devices_swipe_refresh);
        // Each pull refreshes the status first; the Sonos households are fetched only after the
        // status arrives.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            Application.log().addUI(TAG, "Refresh sessions adapter", DebugLogLevel.INFO);
            new StatusChain(new StatusChain.StatusChainListener() {
                @Override
                public void onReceivedStatus(SimpleResponse response) {
                    // A non-empty stored token means Sonos is linked; the households result value
                    // is ignored and only triggers the list refresh.
                    if (!Application.preferences().getSonosAccessToken().isEmpty()) {
                        new GetHouseholdsTask(value -> MyDevicesFragment.this.updateOnUI()).execute();
                    } else {
                        MyDevicesFragment.this.updateOnUI();
                    }
                }

                @Override
                public void onException(ChainException exception) {
                    // If the host is an ActionActivity it handles the chain error, and the list is
                    // refreshed anyway so the spinner stops.
                    if (getContext() instanceof ActionActivity) {
                        ((ActionActivity)getContext()).onHandleChainException(exception);
                    }
                    MyDevicesFragment.this.updateOnUI();
                }
            }).get(null);
        });

        FragmentHeader header = view.findViewById(R.id.my_devices_fragment_header);
        // This lambda's view parameter shadows the view field; only the action type is forwarded.
        header.setListener((view, headerActionType) -> actionListener.headerAction(headerActionType));

        sessionMemberAdapter = new SessionMemberAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(sessionMemberAdapter);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Starts Sonos discovery every time the view is created, so it runs again after the
        // fragment comes back from the back stack.
        Sonos.discover();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logged on every resume, not only the first display.
        AnswersManager.logEvent("show_view", "my_devices", null);

        // The Chromecast scan is triggered only when Google Play services are present, since the
        // Cast framework depends on them.
        if (SystemUtil.hasGooglePlayServices()) {
            actionListener.triggerChromecastScan();
        }
    }

    /**
     * The refresh callbacks may arrive off the main thread, so the work is posted to the UI
     * thread. If the fragment is detached, getActivity() is null and nothing is updated.
     */
    private void updateOnUI() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                notifyDataRefreshed(false);
                swipeRefreshLayout.setRefreshing(false);
            });
        }
    }

    /**
     * Formats the device name into the confirm text; "Yes" revokes the session's token through
     * actionListener. The dialog is shown only while attached to an activity.
     */
    @Override
    public void onRemoveSession(Session session) {
        ConfirmationDialogFragment confirmationDialog = ConfirmationDialogFragment
                .newInstance("Force Logout",
                        String.format(Locale.getDefault(),
                                getResources().getString(R.string.ib_my_device_logout_confirm),
                                session.getDevice_name()),
                        "Yes",
                        "Cancel",
                        R.attr.themeColorRed,
                        R.attr.themeColorPrimary);

        confirmationDialog.setListener(new ConfirmationDialogFragment.ConfirmationListener() {
            @Override
            public void onOk() {
                BroadcastApplication.log().addUI(TAG, "End session " + session.getSessionUuid(), DebugLogLevel.INFO);
                actionListener.revokeToken(session);
            }

            @Override
            public void onCancel() {
                Application.log().addUI(TAG, "Remove session dialog cancelled", DebugLogLevel.INFO);
            }

            @Override
            public void onDismiss() {
                Application.log().addUI(TAG, "Remove session dialog dismissed", DebugLogLevel.INFO);
            }
        });

        FragmentActivity parent = getActivity();
        if (parent != null) {
            confirmationDialog.show(parent.getSupportFragmentManager(), "ConfirmationDialogFragment");
        }
    }

    /**
     * Shows the last activity and location of the session. "Done" only logs, while the listener's
     * onCancel opens the force-logout confirmation, so ending a session takes a second
     * confirmation.
     */
    @Override
    public void onShowOptions(Session session) {
        String sessionInfo = String.format(Locale.getDefault(),
                getResources().getString(R.string.ib_my_device_session_info),
                StringUtil.calculateLastActivity(session),
                StringUtil.getLastLocation(session));

        ConfirmationDialogFragment deviceDialog = ConfirmationDialogFragment
                .newInstance(session.getDevice_name(),
                        sessionInfo,
                        "Done",
                        "End Session",
                        R.attr.themeColorPrimary,
                        R.attr.themeColorRed);
        deviceDialog.setListener(new ConfirmationDialogFragment.ConfirmationListener() {
            @Override
            public void onOk() {
                Application.log().addUI(TAG, "Cancel device show options", DebugLogLevel.INFO);
            }

            @Override
            public void onCancel() {
                onRemoveSession(session);
            }

            @Override
            public void onDismiss() {
                Application.log().addUI(TAG, "Dismiss device show options", DebugLogLevel.INFO);
            }
        });

        FragmentActivity parent = getActivity();
        if (parent != null) {
            deviceDialog.show(parent.getSupportFragmentManager(), "ConfirmationDialogFragment");
        }
    }

    @Override
    public void onConnectSession(Session session) {
        stopExternalServices(/*endChromecastSession:*/true);
        actionListener.connectHomeAudio(session.getSessionUuid(), null);
    }

    @Override
    public void onConnectChromecast(Session session) {
        // Passing false keeps a cast session matching the stored one, so connecting to Chromecast
        // can reuse it; the other connect paths pass true.
        stopExternalServices(/*endChromecastSession:*/false);
        actionListener.connectChromecast(session);
    }

    @Override
    public void onConnectSonos(Session session) {
        stopExternalServices(/*endChromecastSession:*/true);
        actionListener.connectSonos(session);
    }

    @Override
    public void onToggleOneQueue(boolean isActive) {
        actionListener.setOneQueue(isActive);
    }

    /**
     * Cases: no Play services or no current cast session means nothing to end. If the current
     * session id equals the stored one, for example both "A", it is ended only when
     * endChromecastSession is true. A different session, for example "B" against stored "A", is
     * always ended. After that the Chromecast flag, session id and token are cleared in every
     * case.
     */
    private void stopExternalServices(boolean endChromecastSession) {
        Context context = getContext();
        if (SystemUtil.hasGooglePlayServices() && context != null) {
            SessionManager sessionManager = CastContext.getSharedInstance(context).getSessionManager();
            if (sessionManager.getCurrentCastSession() != null) {
                // If the chromecast session is the same as the one in preferences, only end it when requested.
                if (Application.preferences().getChromecastCastSessionId().equals(sessionManager.getCurrentCastSession().getSessionId())) {
                    if (endChromecastSession) {
                        Application.log().addGeneral(TAG, "Ending Chromecast session " + sessionManager.getCurrentCastSession().getSessionId() + " for existing cast session: " + Application.preferences().getChromecastCastSessionId(), DebugLogLevel.WARN);
                        sessionManager.endCurrentSession(false);
                    } else {
                        Application.log().addGeneral(TAG, "Keeping existing chromecast cast session: " + Application.preferences().getChromecastCastSessionId(), DebugLogLevel.WARN);
                    }
                } else {
                    Application.log().addGeneral(TAG, "Ending Chromecast session " + sessionManager.getCurrentCastSession().getSessionId(), DebugLogLevel.WARN);
                    sessionManager.endCurrentSession(false);
                }
            }
        }

        Application.preferences().setChromecastActive(false);
        Application.preferences().setChromecastSessionId("");
        Application.preferences().setChromecastAuthToken("");

        // Any active Sonos connection is dropped before every connect this fragment starts, Sonos
        // included.
        if (Sonos.isActive()) {
            actionListener.disconnectSonos();
        }
    }
}
