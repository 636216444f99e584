/*
 * Base activity that shows app messages in a single Material snackbar and remembers the last one
 * so it can be shown again. updateSnackbar stores the message, then on the UI thread rebuilds the
 * snackbar against whichever container is on screen, records it in history, wires an undo action
 * when the activity is an ActionActivity, and slides the text in. showLast replays the stored
 * message with history recording turned off. Lifecycle hooks log foreground and background
 * transitions through a LogTimer.
 */
package com.galtario.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.snackbar.Snackbar;
import com.galtario.ActionListener;
import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.SnackbarManager;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.notificationHistory.NotificationHistoryItem;
import com.galtario.iblib.notificationHistory.Undoable;
import com.galtario.iblib.util.LogTimer;
import com.galtario.iblib.util.SystemUtil;

public class SnackbarActivity extends AppCompatActivity implements SnackbarManager.SnackbarManagerListener {

	public static String TAG = "SnackbarActivity";

	private String lastMessage = "";
	private Undoable lastUndoable;
	private boolean lastError;
	/**
	 * True only while showLast is replaying, so the replayed message is not added to history a
	 * second time.
	 */
	private boolean showingLast;

	public String getLastMessage() {
		return lastMessage;
	}

	public Undoable getLastUndoable() {
		return lastUndoable;
	}

	private Snackbar snackbar;

	public Snackbar getSnackbar() {
		return snackbar;
	}

	private Animation animation;

	private LogTimer logTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		animation = AnimationUtils.loadAnimation(BroadcastApplication.getContext(), R.anim.slide_in_up);

		this.logTimer = new LogTimer(TAG, new String[]{"App to foreground", "App to background"});
	}

	@Override
	protected void onResume() {
		super.onResume();

		this.logTimer.logLabel("App to foreground");
	}

	@Override
	protected void onPause() {
		super.onPause();

		this.logTimer.logLabel("App to background");
	}

	@Override
	public void updateSnackbar(final String message, final Undoable undoable, final boolean error) {
		lastMessage = message;
		lastUndoable = undoable;
		lastError = error;
		// Read now because showLast resets showingLast in its finally block, which can run before
		// the posted UI work when the call comes from another thread.
		final boolean record = !showingLast;

		ActionListener listener = null;
		// History recording and undo actions apply only when this activity is an ActionActivity,
		// which is cast to ActionListener.
		if (this instanceof ActionActivity) {
			listener = (ActionListener) this;
		}

		final ActionListener al = listener;

		runOnUiThread(() -> {

			BroadcastApplication.log().addUI(TAG, message, DebugLogLevel.INFO);

			// A new snackbar is built for every message so its anchor and margins match the
			// current screen.
			buildSnackbar();

			if (al != null) {
				if (record) {
					al.addHistory(message, undoable, error);
				}

				if (undoable != null) {
					NotificationHistoryItem nhi = new NotificationHistoryItem(message, undoable, error);
					// The action undoes only while the history item still reports that it can.
					snackbar.setAction(undoable.getMessage(), v -> {
						if (nhi.canUndo()) {
							al.undo(nhi);
						}
					});
				} else {
					snackbar.setAction(null, null);
				}
			}

			// Resetting before restarting makes the slide-in replay even if the previous run has
			// not finished.
			animation.reset();

			// The text view is found by Material's own id so only the message text is animated,
			// not the whole bar.
			TextView textView = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
			textView.clearAnimation();
			textView.startAnimation(animation);

			snackbar.setText(message);
			snackbar.show();
		});
	}

	@Override
	public void showLast() {
		try {
			showingLast = true;
			// Exceptions from the replay are logged, not rethrown, and showingLast is cleared in
			// every case.
			this.updateSnackbar(lastMessage, lastUndoable, lastError);
		} catch (Exception e) {
			Application.log().addGeneral(TAG, "Unable to report last toast message: " + e.getMessage(), DebugLogLevel.ERROR);
		} finally {
			showingLast = false;
		}
	}

	private void buildSnackbar() {
		boolean statusBar = false;
		boolean bottomOffset = false;
		// The snackbar is created with empty text; updateSnackbar sets the message after building.
		SpannableStringBuilder sb = new SpannableStringBuilder();

		if (this instanceof ActionActivity) {
			// With an empty back stack the main pager is the anchor and gets a bottom offset;
			// otherwise the first present of the device list, the fullscreen player or the root
			// content is used.
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				bottomOffset = true;

				// Created as indefinite and then given LENGTH_SHORT, so the snackbar dismisses
				// itself after the short duration.
				snackbar = Snackbar.make(findViewById(R.id.viewpager_layout), sb, Snackbar.LENGTH_INDEFINITE).setDuration(Snackbar.LENGTH_SHORT);
			} else {
				View swrl = findViewById(R.id.my_devices_swipe_refresh);
				if (swrl != null) {
					snackbar = Snackbar.make(swrl, sb, Snackbar.LENGTH_INDEFINITE).setDuration(Snackbar.LENGTH_SHORT);
				} else {
					View fspc = findViewById(R.id.fsp_coordinator);
					if (fspc != null) {
						statusBar = true;
						snackbar = Snackbar.make(fspc, sb, Snackbar.LENGTH_INDEFINITE).setDuration(Snackbar.LENGTH_SHORT);
					} else {
						snackbar = Snackbar.make(findViewById(R.id.root_content), sb, Snackbar.LENGTH_INDEFINITE).setDuration(Snackbar.LENGTH_SHORT);
					}
				}
			}

			// Over the fullscreen player the bar moves to the top, pushed down by the status bar
			// height.
			if (statusBar) {
				View sbView = snackbar.getView();
				CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) sbView.getLayoutParams();
				params.topMargin = (int) SystemUtil.getStatusBarHeight(getBaseContext(), ((Activity) sbView.getContext()).getWindow());

				params.gravity = Gravity.TOP;

				sbView.setLayoutParams(params);
			} else {
				View miniPlayer = findViewById(R.id.mini_player);
				View tabLayout = findViewById(R.id.tab_layout);

				// Falls back to 300 pixels when no tab layout is present.
				float tabLayoutHeight = 300;
				if (tabLayout != null) {
				    tabLayoutHeight = tabLayout.getHeight();
	            }

				// Adds the mini player height when the queue has tracks, else the inner margin;
				// e.g. a 150 tab bar plus a 200 mini player with a non-empty queue gives 350.
				final float bottomMargin = tabLayoutHeight + (Application.queue().getCount() > 0 ? miniPlayer.getHeight() : getResources().getDimension(R.dimen.inner_margin));

				final View sbView = snackbar.getView();

				// Anchors other than the main pager get a bottom margin of 0.
				final float bm = bottomOffset ? bottomMargin : 0;

				// The margin is set in a runnable posted to the view, so it applies after this
				// method returns.
				sbView.post(() -> {
					CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) sbView.getLayoutParams();
					params.bottomMargin = (int) bm;
					sbView.setLayoutParams(params);
				});
			}
		} else {
			snackbar = Snackbar.make(findViewById(R.id.root_content), sb, Snackbar.LENGTH_INDEFINITE).setDuration(Snackbar.LENGTH_SHORT);
		}

		// All anchor paths share this background drawable, resolved with the snackbar view's
		// theme.
		snackbar.getView().setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.snackbar_background, snackbar.getView().getContext().getTheme()));
	}
}
