/*
 * Form for creating a playlist, with a name, an optional description and a shared switch, for
 * track ids passed in through the arguments. onCreateView boxes the stored long[] into Long[],
 * wires the header back button and Cancel to back(), and sets OK to check the name. If the name is
 * present, OK closes the form and passes the values to actionListener.createNewPlaylist; if it is
 * blank, a snackbar is shown and the form stays open.
 */
package com.galtario.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.material.textfield.TextInputEditText;
import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.SnackbarManager;
import com.galtario.controls.FragmentHeader;
import com.galtario.controls.SwitchThemed;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.LongUtil;

import java.util.List;

public class CreateNewPlaylistFragment extends BaseFragment {
	public static final String TAG = "CreateNewPlaylistFragment";
	public static String BUNDLE_TRACKS = "BUNDLE_TRACKS";
	public static final String[] MOODS = {
		"None",
		"Happy",
		"Party",
		"Dance",
		"Relaxed",
		"Chill"};

	TextInputEditText editText;
	TextInputEditText descriptionText;
	SwitchThemed sharableSwitch;
	Long[] tracks;
	private View view;
	FragmentHeader fragmentHeader;

	/**
	 * tracks stays null when the arguments hold no array, and that null is then passed on to
	 * createNewPlaylist.
	 */
	public CreateNewPlaylistFragment() {
		this.tracks = null;
	}

	/**
	 * The track list is stored as a primitive long array under BUNDLE_TRACKS and boxed again into
	 * Long[] in onCreateView.
	 */
	public static CreateNewPlaylistFragment newInstance(List<Long> tracks) {
		CreateNewPlaylistFragment fragment = new CreateNewPlaylistFragment();
		Bundle bundle = new Bundle();
		bundle.putLongArray(BUNDLE_TRACKS, LongUtil.toArray(tracks));
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void backAction() {
		// The system back action only hides the soft keyboard; it does not call back().
		actionListener.hideSoftKeyboard(null);
	}

	@Override
	public void notifyDataRefreshed(boolean resetSource) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getArguments() != null) {
			long[] tracks = getArguments().getLongArray(BUNDLE_TRACKS);
			if (tracks != null) {
				// The array is boxed element by element because the Bundle returns a primitive
				// long[]; for example, {4, 7} becomes a Long[] holding 4 and 7.
				this.tracks = new Long[tracks.length];
				for (int i = 0; i < tracks.length; i++)
					this.tracks[i] = tracks[i];
			}
		}

		//Inflate the view
		view = inflater.inflate(R.layout.fragment_create_new_playlist, container, false);
		fragmentHeader = (FragmentHeader) view.findViewById(R.id.new_playlist_fragment_header);
        // Only BACK is handled; any other header action is ignored.
        fragmentHeader.setListener((v, actionType) -> {
			if (actionType.equals(FragmentHeader.HeaderActionType.BACK))
				back();
		});

		//Set form elements up
		editText = (TextInputEditText) view.findViewById(R.id.create_playlist_playlist_name);
		descriptionText = (TextInputEditText) view.findViewById(R.id.create_playlist_description);
		sharableSwitch = (SwitchThemed) view.findViewById(R.id.create_playlist_shared_switch);

		//Handle form buttons
		Button cancelButton = (Button) view.findViewById(R.id.create_playlist_cancel);
		cancelButton.setOnClickListener(v -> back());
		Button okButton = (Button) view.findViewById(R.id.create_playlist_ok);
		okButton.setOnClickListener((v) -> {
			BroadcastApplication.log().addUI(TAG, "OK", DebugLogLevel.INFO);

			//Hide soft keyboard
			actionListener.hideSoftKeyboard(null);

			//Get text
			String name = null;
			if (editText.getText() != null)
				name = editText.getText().toString();

			String description = null;
			// An empty description is passed on as null rather than as an empty string.
			if (descriptionText.getText() != null && descriptionText.length() > 0)
				description = descriptionText.getText().toString();

			//Require a text name
			if (name == null || name.isEmpty())
				SnackbarManager.show(R.string.ib_new_playlist_empty_playlist_name, null, false);
			else {
				// The form is left before the playlist is requested, and the shared flag is read
				// from the switch at the moment OK is pressed.
				back();
				actionListener.createNewPlaylist(name, sharableSwitch.isChecked(), description, null, tracks, null);
			}
		});

		return view;
	}

	/**
	 * Used by the header back button, Cancel and a successful OK; each path logs "Cancel" and then
	 * asks the listener for the header's BACK action.
	 */
	private void back() {
		BroadcastApplication.log().addUI(TAG, "Cancel", DebugLogLevel.INFO);
		actionListener.headerAction(FragmentHeader.HeaderActionType.BACK);
	}
}
