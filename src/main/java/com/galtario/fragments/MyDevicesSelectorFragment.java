/*
 * Shows the user's sessions in a bottom-sheet list backed by SessionMemberAdapter. Pull-to-refresh
 * runs a StatusChain status fetch, and a households fetch when a Sonos access token is stored,
 * then reloads the list on the UI thread. Row actions come back through the
 * SessionMemberAdapterListener callbacks: they either open confirmation dialogs or stop current
 * Chromecast and Sonos use before handing the connect request to the host's ActionListener. The
 * sheet opens at 60% of screen height, and touch and scroll listeners coordinate sheet dragging,
 * list scrolling and the refresh gesture.
 */
package com.galtario.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.galtario.ActionListener;
import com.galtario.AnswersManager;
import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.activities.ActionActivity;
import com.galtario.adapters.SessionMemberAdapter;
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

public class MyDevicesSelectorFragment extends BottomSheetDialogFragment implements SessionMemberAdapter.SessionMemberAdapterListener {

    public static final String TAG = "MyDevicesSelectorFragment";

    ImageButton imageButton;
    RecyclerView recyclerView;
    SessionMemberAdapter sessionMemberAdapter;
    SwipeRefreshLayout swipeRefreshLayout;
    View view;

    /**
     * Set in onCreateView only when the host context implements ActionListener, so it otherwise
     * stays null. onResume, the connect callbacks, the force-logout confirmation and
     * stopExternalServices dereference it without a check, so the host must implement it.
     */
    ActionListener actionListener;

    public static MyDevicesSelectorFragment newInstance() {
        return new MyDevicesSelectorFragment();
    }

    /**
     * The success flag is not read; the adapter reloads its data in every case.
     */
    public void notifyDataRefreshed(boolean success) {
        sessionMemberAdapter.updateData();
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater header,
            @Nullable
                    ViewGroup viewGroup,
            @Nullable
                    Bundle savedInstanceState) {

        this.view = header.inflate(R.layout.fragment_my_devices_selector, viewGroup, false);

        recyclerView = this.view.findViewById(R.id.my_devices_selector_list_view);

        imageButton = this.view.findViewById(R.id.my_devices_selector_close_button);
        imageButton.setOnClickListener(v -> {
            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.dismiss();
            }
        });

        swipeRefreshLayout = this.view.findViewById(R.id.my_devices_selector_swipe_refresh);
        // Each path through the chain listener ends in updateOnUI, which reloads the list and
        // clears the refresh spinner. On the status path this happens directly, or after the
        // households task calls back.
        swipeRefreshLayout.setOnRefreshListener(() -> {

            Application.log().addUI(TAG, "Refresh sessions adapter", DebugLogLevel.INFO);

            new StatusChain(new StatusChain.StatusChainListener() {

                @Override
                public void onReceivedStatus(SimpleResponse response) {

                    // Households are fetched only when a Sonos access token is stored; with an
                    // empty token the list is refreshed straight away.
                    if (!Application.preferences().getSonosAccessToken().isEmpty()) {
                        new GetHouseholdsTask(households -> {
                            updateOnUI();
                        }).execute();
                    } else {
                        updateOnUI();
                    }
                }

                @Override
                public void onException(ChainException e) {

                    // Only an ActionActivity host gets to handle the chain error. The list is
                    // still refreshed afterwards so the refresh indicator stops.
                    if (getContext() instanceof ActionActivity) {
                        ((ActionActivity)getContext()).onHandleChainException(e);
                    }
                    updateOnUI();
                }

            }).get(null);

        });

        if (getContext() instanceof ActionListener) {
            actionListener = (ActionListener) getContext();
        }

        this.sessionMemberAdapter = new SessionMemberAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(sessionMemberAdapter);

        // keep the bottom sheet from dragging while the list is being touched
        recyclerView.setOnTouchListener((v, event) -> {

            // The BottomSheetBehavior belongs to the parent container of the fragment's root view,
            // not to the root view itself.
            View parent = (View) getView().getParent();
            if (parent != null) {

                BottomSheetBehavior behaviour = BottomSheetBehavior.from(parent);

                int eventaction = event.getActionMasked();

                // Dragging is switched back on at ACTION_UP and ACTION_CANCEL, so the sheet can be
                // dragged again once the finger leaves the list. Other actions, such as extra
                // pointers, leave the setting as it was.
                switch (eventaction) {
                    case MotionEvent.ACTION_DOWN: {
                        behaviour.setDraggable(false);
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        behaviour.setDraggable(false);
                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        behaviour.setDraggable(true);
                        break;
                    }

                    case MotionEvent.ACTION_CANCEL: {
                        behaviour.setDraggable(true);
                        break;
                    }
                    default: {
                        break;
                    }

                }
            }
            // Returning false leaves the event unconsumed, so the RecyclerView still receives it
            // and scrolls.
            return false;
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {

                super.onScrollStateChanged(recyclerView, newState);

                // Checked only when scrolling settles. Refresh is allowed only when item 0 is
                // fully visible. For example, if row 3 is at the top, pulling down scrolls the
                // list instead of refreshing. When no item is fully visible, the position is
                // NO_POSITION (-1), so refresh stays disabled.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

                    if (layoutManager instanceof LinearLayoutManager) {

                        LinearLayoutManager llm = (LinearLayoutManager) layoutManager;
                        int firstVisiblePosition = llm.findFirstCompletelyVisibleItemPosition();
                        swipeRefreshLayout.setEnabled(firstVisiblePosition == 0);

                    }

                }

            }

        });

        return this.view;

    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstance) {

        super.onViewCreated(view, savedInstance);

        // scan for sonos devices
        Sonos.discover();

        // The parent is the bottom-sheet container; the null check skips the sheet setup if the
        // view has no parent.
        View parent = (View) view.getParent();

        if (parent != null) {

            BottomSheetBehavior behaviour = BottomSheetBehavior.from(parent);
            // Peek height is 60% of the screen. With fitToContents off, expanding goes to the full
            // parent height instead of stopping at the content height.
            behaviour.setPeekHeight(getPeekHeight());
            behaviour.setFitToContents(false);

            // The root starts at the peek height; for example, a 2000px display gives 1200px.
            view.getLayoutParams().height = getPeekHeight();

            behaviour.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {

                    // When the sheet settles expanded or collapsed, and on every slide, the root
                    // switches to MATCH_PARENT so the list can fill the growing sheet. Nothing
                    // here sets it back to the peek height.
                    switch (newState) {

                        case BottomSheetBehavior.STATE_EXPANDED:
                        case BottomSheetBehavior.STATE_COLLAPSED:

                            view.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                            recyclerView.requestLayout();
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                    view.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                    recyclerView.requestLayout();

                }

            });
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        AnswersManager.logEvent("show_view", "my_devices", null);

        // scan for chromecast devices
        if (SystemUtil.hasGooglePlayServices()) {
            // Chromecast scanning is requested only on devices with Google Play Services, and it
            // happens again on every resume.
            actionListener.triggerChromecastScan();
        }

    }

    private int getPeekHeight() {

        // The cast truncates toward zero; for example, heightPixels 1919 gives 1151.4, which
        // becomes 1151.
        int height = requireContext().getResources().getDisplayMetrics().heightPixels;
        return (int) (height * 0.6);

    }

    /**
     * Chain and task callbacks may arrive off the main thread, so the UI work is posted to it. If
     * the fragment is detached, getActivity is null and the update is skipped.
     */
    private void updateOnUI() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                notifyDataRefreshed(false);
                swipeRefreshLayout.setRefreshing(false);
            });
        }
    }

    // ---------------------------------------------------------------------------------------------
    // SessionMemberAdapterListener

    @Override
    public void onRemoveSession(final Session session) {

        // The device name is formatted into the localized confirmation text. The OK button gets
        // the red theme colour because it ends the session.
        ConfirmationDialogFragment dialog = ConfirmationDialogFragment.newInstance(
                "Force Logout",
                String.format(Locale.getDefault(), getResources().getString(R.string.ib_my_device_logout_confirm), session.getDevice_name()),
                "Yes",
                "Cancel",
                R.attr.themeColorRed,
                R.attr.themeColorPrimary

        );

        dialog.setListener(new ConfirmationDialogFragment.ConfirmationListener() {

            @Override
            public void onOk() {

                BroadcastApplication.log().addUI(TAG, "End session " + session.getSessionUuid(), DebugLogLevel.INFO);
                // The token revocation itself is delegated to the host activity.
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

        FragmentActivity activity = getActivity();

        // The dialog is shown only while the fragment is attached to an activity.
        if (activity != null) {
            dialog.show(activity.getSupportFragmentManager(), "ConfirmationDialogFragment");
        }
    }

    @Override
    public void onShowOptions(final Session session) {

        String description = String.format(Locale.getDefault(), getResources().getString(R.string.ib_my_device_session_info),
                StringUtil.calculateLastActivity(session),
                StringUtil.getLastLocation(session)
        );

        // Here OK is "Done" and the cancel slot is "End Session", so onCancel is the destructive
        // choice.
        ConfirmationDialogFragment dialog = ConfirmationDialogFragment.newInstance(
                session.getDevice_name(),
                description,
                "Done",
                "End Session",
                R.attr.themeColorPrimary,
                R.attr.themeColorRed

        );

        dialog.setListener(new ConfirmationDialogFragment.ConfirmationListener() {

            @Override
            public void onOk() {

                Application.log().addUI(TAG, "Cancel device show options", DebugLogLevel.INFO);

            }

            @Override
            public void onCancel() {

                // Ending the session goes through the same force-logout confirmation as a direct
                // remove, so the user confirms twice.
                onRemoveSession(session);

            }

            @Override
            public void onDismiss() {

                Application.log().addUI(TAG, "Dismiss device show options", DebugLogLevel.INFO);

            }

        });

        FragmentActivity activity = getActivity();
        if (activity != null) {
            dialog.show(activity.getSupportFragmentManager(), "ConfirmationDialogFragment");
        }
    }

    @Override
    public void onConnectSession(Session session) {
        // Passing true ends any current cast session in stopExternalServices before home audio
        // connects. The Chromecast connect passes false instead.
        stopExternalServices(true);
        actionListener.connectHomeAudio(session.getSessionUuid(), null);
    }

    @Override
    public void onConnectChromecast(Session session) {
        stopExternalServices(false);
        actionListener.connectChromecast(session);
    }

    @Override
    public void onConnectSonos(Session session) {
        stopExternalServices(true);
        actionListener.connectSonos(session);
    }

    @Override
    public void onToggleOneQueue(boolean enabled) {
        actionListener.setOneQueue(enabled);
    }

    /**
     * Stop any active Chromecast and Sonos services
     */
    private void stopExternalServices(boolean keepApplication) {
        // Traced cases: with no current cast session nothing is ended. If its ID equals the stored
        // one, it is ended only when keepApplication is true. If the ID differs, it is ended
        // regardless of the flag.
        Context context = getContext();

        if (SystemUtil.hasGooglePlayServices() && context != null) {
            SessionManager sessionManager = CastContext.getSharedInstance(context).getSessionManager();

            if (sessionManager.getCurrentCastSession() != null) {
                if (Application.preferences().getChromecastCastSessionId().equals(sessionManager.getCurrentCastSession().getSessionId())) {
                    if (keepApplication) {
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

        // The stored Chromecast state is cleared in every case, including when the matching cast
        // session was kept. An active Sonos connection is then dropped through the host.
        Application.preferences().setChromecastActive(false);
        Application.preferences().setChromecastSessionId("");
        Application.preferences().setChromecastAuthToken("");

        if (Sonos.isActive()) {
            actionListener.disconnectSonos();
        }

    }
}
