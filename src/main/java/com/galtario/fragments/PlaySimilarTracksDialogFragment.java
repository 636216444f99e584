/*
 * Collects options for playing tracks similar to a given track and passes them, with a queue add
 * mode, to actionListener.playSimilarTracks. newInstance puts the track id into the arguments
 * bundle, and onCreate reads it back. onCreateDialog inflates the view and wires the cancel
 * button, three add-mode buttons, a seek bar for how many tracks to add, a favor radio group and a
 * similar-artists switch. Each mode button dismisses the dialog and sends the current selections,
 * with getMaxTracksValue turning the seek bar position into a track count.
 */
package com.galtario.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.controls.MixedRadioGroup;
import com.galtario.controls.MixedRadioGroupItem;
import com.galtario.controls.SwitchThemed;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.queue.QueueAddMode;
import com.galtario.iblib.util.MathUtil;

import java.util.ArrayList;
import java.util.List;

public class PlaySimilarTracksDialogFragment extends BaseDialogFragment {

    public static final String TAG = "PlaySimilarTracksDialogFragment";
    public static final String BUNDLE_TRACK_ID = "BUNDLE_TRACK_ID";

    /**
     * Parallel arrays: the radio group shows FAVOR_OPTIONS, and the selected index picks the
     * matching entry in FAVOR_VALUES, so both must keep the same length and order.
     */
    public final static String[] FAVOR_OPTIONS = {"None", "Played", "Unplayed"};
    public final static String[] FAVOR_VALUES = {"none", "played", "unplayed"};

    /**
     * Stays null if the fragment has no arguments bundle.
     */
    private Long trackId;


    private View view;
    private MixedRadioGroup favorRadioGroup;
    private SwitchThemed similarArtistsCheckbox;
    private TextView songsToAddTextView;
    private SeekBar maxSeekBar;

    /**
     * Index into FAVOR_VALUES; it starts at 0, so "none" is sent unless the radio group reports
     * another selection.
     */
    private int favorIndex = 0;

    public static PlaySimilarTracksDialogFragment newInstance(Long trackId) {
        PlaySimilarTracksDialogFragment fragment = new PlaySimilarTracksDialogFragment();
        Bundle args = new Bundle();
        args.putLong(BUNDLE_TRACK_ID, trackId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // getLong yields 0 when the key is absent from a non-null bundle.
            trackId = bundle.getLong(BUNDLE_TRACK_ID);
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        view = inflater.inflate(R.layout.fragment_play_similar_tracks_dialog, null);

        view.findViewById(R.id.play_similar_tracks_cancel_button).setOnClickListener(v -> {
            BroadcastApplication.log().addUI(TAG, "Cancel", DebugLogLevel.INFO);

            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.play_similar_tracks_play_button).setOnClickListener(v -> playSimilarTracks(QueueAddMode.PLAY));
        view.findViewById(R.id.play_similar_tracks_append_button).setOnClickListener(v -> playSimilarTracks(QueueAddMode.APPEND));
        view.findViewById(R.id.play_similar_tracks_play_next_button).setOnClickListener(v -> playSimilarTracks(QueueAddMode.PLAY_NEXT));

        // Bound before the seek bar is configured, because setProgress below fires
        // onProgressChanged, which writes to this view.
        songsToAddTextView = view.findViewById(R.id.play_similar_tracks_max_value);

        maxSeekBar = view.findViewById(R.id.play_similar_tracks_max_seekbar);
        // Eleven positions, 0 to 10; getMaxTracksValue maps them to 1, 10, 20 and so on up to 100.
        maxSeekBar.setMax(10);
        maxSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateMaxTracksValue();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                updateMaxTracksValue();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                updateMaxTracksValue();
            }
        });

        // Default position 2, which shows and sends 20 tracks.
        maxSeekBar.setProgress(2);

        favorRadioGroup = view.findViewById(R.id.play_similar_tracks_favor_radio_group);

        List<MixedRadioGroupItem> favorRadioGroupItems = new ArrayList<>();
        for (String option : FAVOR_OPTIONS) {
            favorRadioGroupItems.add(new MixedRadioGroupItem(option));
        }

        // Items are built in FAVOR_OPTIONS order, so the indexes reported to the listener line up
        // with FAVOR_VALUES.
        favorRadioGroup.setItems(favorRadioGroupItems.toArray(new MixedRadioGroupItem[0]), 0, false, false, true, false);

        favorRadioGroup.setListener(new MixedRadioGroup.MixedRadioGroupListener() {
            @Override
            public void onDisabled() {
            }

            @Override
            public void onSelected(int index) {
                // Selecting and reselecting both store the index; disabling leaves the last index
                // in place.
                favorIndex = index;
            }

            @Override
            public void onReselected(int index) {
                favorIndex = index;
            }
        });

        similarArtistsCheckbox = view.findViewById(R.id.play_similar_tracks_similar_artists);

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.dialogAnimation));
        mBuilder.setView(view);

        AlertDialog dialog = mBuilder.create();

        // Converts 20dp to pixels for the current density and uses it to inset a transparent
        // background around the dialog content; the soft keyboard is requested visible.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            // Transparent background with a 20dp inset
            ColorDrawable dialogColor = new ColorDrawable(Color.TRANSPARENT);
            float insetInDp = 20.0f;
            int insetInPixels = (int) MathUtil.convertDpToPixel(insetInDp, Application.getContext());
            InsetDrawable insetDrawable = new InsetDrawable(dialogColor, insetInPixels);
            dialog.getWindow().setBackgroundDrawable(insetDrawable);
        }

        return dialog;
    }

    /**
     * Dismisses the dialog, then passes the track count, the favor value and the similar-artists
     * state with the chosen add mode.
     */
    private void playSimilarTracks(QueueAddMode queueAddMode) {
        BroadcastApplication.log().addUI(TAG, "Play similar " + queueAddMode, DebugLogLevel.INFO);
        if (getDialog() != null) {
            getDialog().dismiss();
        }
        actionListener.playSimilarTracks(trackId, getMaxTracksValue(), FAVOR_VALUES[favorIndex], similarArtistsCheckbox.isChecked(), queueAddMode);
    }

    private void updateMaxTracksValue() {
        songsToAddTextView.setText(String.valueOf(getMaxTracksValue()));
    }

    /**
     * Position 0 gives 1 track, and any other position p gives p times 10; for example, position 3
     * gives 30.
     */
    private int getMaxTracksValue() {
        int max;

        if (maxSeekBar.getProgress() == 0) {
            max = 1;
        } else {
            max = maxSeekBar.getProgress() * 10;
        }

        return max;
    }
}
