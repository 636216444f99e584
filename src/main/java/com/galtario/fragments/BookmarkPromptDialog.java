/*
 * Asks the user whether to resume from a saved position, showing a message built from the track
 * title and the container type. newInstance stores the container data and track ID in the
 * arguments, and onCreateDialog reads them back to build the message. It wires four buttons, yes,
 * no, turn off and always resume. Each button dismisses the dialog and then reports the choice,
 * with the container data, to the listener set through setListener. Without a listener, the
 * buttons only dismiss the dialog.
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
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.util.MathUtil;

import java.util.Locale;

public class BookmarkPromptDialog extends BaseDialogFragment {

    public static final String TAG = "BookmarkPromptDialog";

    AlertDialog alertDialog;

    private BookmarkPromptListener listener;

    public static final String BUNDLE_CONTAINER_DATA = "CONTAINER_DATA";
    public static final String BUNDLE_TRACK_ID = "BUNDLE_TRACK_ID";

    private ContainerData containerData;
    private Long trackId;

    private Button yesButton;
    private Button noButton;
    private Button turnOffButton;
    private Button alwaysResumeButton;
    private TextView messageTextView;

    private View view;

    public static BookmarkPromptDialog newInstance(ContainerData containerData, Long trackId) {
        BookmarkPromptDialog fragment = new BookmarkPromptDialog();

        Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_CONTAINER_DATA, containerData);
        bundle.putLong(BUNDLE_TRACK_ID, trackId);

        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * The listener is only held in this field and is not saved in the arguments.
     */
    public void setListener(BookmarkPromptListener listener)
    {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_bookmark_prompt_dialog, null);

        // The arguments must be read before getMessage runs, because it uses both trackId and
        // containerData.
        if(getArguments() != null) {
            containerData = (ContainerData) getArguments().getSerializable(BUNDLE_CONTAINER_DATA);
            trackId = getArguments().getLong(BUNDLE_TRACK_ID);
        }

        Application.log().addGeneral(TAG, "Creating bookmark prompt dialog: " + containerData.toString(), DebugLogLevel.INFO);

        messageTextView = view.findViewById(R.id.bookmark_prompt_text);
        messageTextView.setText(getMessage());

        yesButton = (Button) view.findViewById(R.id.bookmark_prompt_yes_button);
        // Each handler dismisses the dialog before notifying, so the listener runs after the
        // dialog has closed.
        yesButton.setOnClickListener(view1 -> {
            Application.log().addUI(TAG, "Bookmark dialog: Yes", DebugLogLevel.INFO);
            alertDialog.dismiss();

            if(listener != null)
            {
                listener.onYes(containerData);
            }
        });

        noButton = (Button) view.findViewById(R.id.bookmark_prompt_no_button);
        noButton.setOnClickListener(view1 -> {
            Application.log().addUI(TAG, "Bookmark dialog: No", DebugLogLevel.INFO);
            alertDialog.dismiss();

            if(listener != null)
            {
                listener.onNo(containerData);
            }
        });

        turnOffButton = (Button) view.findViewById(R.id.bookmark_prompt_turn_off_button);
        turnOffButton.setOnClickListener(view1 -> {
            Application.log().addUI(TAG, "Bookmark dialog: Turn Off", DebugLogLevel.INFO);
            alertDialog.dismiss();

            if(listener != null)
            {
                listener.onTurnOff(containerData);
            }
        });

        alwaysResumeButton = (Button) view.findViewById(R.id.bookmark_prompt_always_resume_button);
        alwaysResumeButton.setOnClickListener(view1 -> {
            Application.log().addUI(TAG, "Bookmark dialog: Always Resume", DebugLogLevel.INFO);
            alertDialog.dismiss();

            if(listener != null) {
                listener.onAlwaysResume(containerData);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.dialogAnimation));
        builder.setView(view);

        alertDialog = builder.create();

        if(alertDialog.getWindow() != null)
        {
            // The window asks for the soft keyboard to be visible, and its transparent background
            // is inset by 20dp converted to pixels.
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
            float margin = MathUtil.convertDpToPixel(20f, Application.getContext());
            InsetDrawable inset = new InsetDrawable(back, (int) margin);
            alertDialog.getWindow().setBackgroundDrawable(inset);
        }

        return alertDialog;
    }

    /**
     * Album, album artist, playlist, playlist folder and artist containers use the container
     * prompt, filled with the type's display text and the track title; every other type uses the
     * track-only prompt with just the title.
     */
    private String getMessage(){

        String trackTitle = JsonLookup.getTrackTitle(trackId);

        switch(containerData.getContainerType())
        {
            case ALBUM:
            case ALBUM_ARTIST:
            case PLAYLIST:
            case PLAYLIST_FOLDER:
            // The container type supplies its own string resource, so the prompt names the kind of
            // container.
            case ARTIST: return String.format(Locale.getDefault(), getResources().getString(R.string.ib_smart_pause_prompt_container), getResources().getString(containerData.getContainerType().getTextResourceId()), trackTitle);
            default: return String.format(Locale.getDefault(), getResources().getString(R.string.ib_smart_pause_prompt_track), trackTitle);
        }
    }

    /**
     * Every callback receives the same container data that the dialog was created with.
     */
    public interface BookmarkPromptListener{
        public void onYes(ContainerData containerData);
        public void onNo(ContainerData containerData);
        public void onTurnOff(ContainerData containerData);
        public void onAlwaysResume(ContainerData containerData);
    }
}
