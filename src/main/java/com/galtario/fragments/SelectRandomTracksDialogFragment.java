/*
 * Offers a choice between playing 500 random tracks, a random album, or, when a container was
 * passed in, that container itself. newInstance stores the optional ContainerData in the fragment
 * arguments, and onViewCreated reads it back to build a title and show the container button. The
 * title comes from a lookup chosen by the container type. The 500-track, random album and cancel
 * buttons each dismiss the dialog and then notify the listener set through setListener. The
 * container button goes through actionListener instead.
 */
package com.galtario.fragments;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.galtario.R;
import com.galtario.adapters.DateAddedListAdapter;
import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.suggestionEngine.model.SuggestionEngineContainer;
import com.galtario.iblib.suggestionEngine.model.SuggestionEngineHome;
import com.galtario.iblib.types.ContainerData;

/**
 * Select Random Tracks Dialog
 */
public class SelectRandomTracksDialogFragment extends BaseDialogFragment {
    /**
     * Logging class identifier
     */
    static public String TAG = "SelectRandomTracksDialogFragment";

    /**
     * Argument key for the serialized ContainerData; the key is present only when newInstance was
     * given a non-null container.
     */
    static public String BUNDLE_CONTAINER_DATA = "container_data";

    TextView textLabel;

    Button random500Button;

    Button cancelButton;

    Button randomContainer;

    Button randomAlbum;

    /**
     * Select random tracks dialog fragment listener
     */
    private SelectRandomTracksDialogListener listener;

    /**
     * Set the select random tracks dialog fragment listener
     * @param listener SelectRandomTracksDialogListener
     */
    public void setListener(SelectRandomTracksDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Create a new instance of the dialog fragment
     * @return SelectRandomTracksDialogFragment
     */
    public static SelectRandomTracksDialogFragment newInstance(ContainerData containerData)
    {
        // The Bundle is always set, even when empty, so getArguments in onViewCreated returns
        // non-null for instances made here.
        SelectRandomTracksDialogFragment f = new SelectRandomTracksDialogFragment();

        Bundle args = new Bundle();

        if (containerData != null) {
            args.putSerializable(BUNDLE_CONTAINER_DATA, containerData);
        }

        f.setArguments(args);
        return f;
    }

    /**
     * onCreate
     * @param savedInstanceState savedInstanceState
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Create the View
     * @param inflater LayoutInflater
     * @param container ViewGroup
     * @param savedInstanceState Bundle
     * @return View
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        //Set the layout
        View view = inflater.inflate(R.layout.fragment_random_select_dialog, container);

        return view;
    }

    /**
     * Events after view created
     * @param view View
     * @param savedInstanceState Bundle
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // make background clear
        if (getDialog().getWindow() != null) {
            // Applies the options animation and a transparent window background so that only the
            // inflated layout is drawn.
            getDialog().getWindow().getAttributes().windowAnimations = R.style.ib_options_dialog_animation;
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        //Handle click event
        RelativeLayout rootLayout= view.findViewById(R.id.random_select_dialog_root);

        // A tap on the root layout dismisses the dialog without calling the listener, so callers
        // get neither onCancel nor a selection in that case.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Application.log().addUI(TAG, "dismiss", DebugLogLevel.INFO);
                getDialog().dismiss();
            }
        });

        // make dialog no title
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        //Get the text label
        textLabel = view.findViewById(R.id.txt_random_tracks_label);

        //Set dialog label when container data set
        if (getArguments().containsKey(BUNDLE_CONTAINER_DATA)) {
            //Get the container data
            ContainerData containerData = (ContainerData) getArguments().getSerializable(BUNDLE_CONTAINER_DATA);

            // The title starts as a literal placeholder; container types not listed in the switch
            // keep it.
            if (containerData != null) {
                //Get the title
                String title = "<container name>";

                //Get the title
                switch(containerData.getContainerType()) {
                    // Album, artist, tag and playlist names are looked up by the container id;
                    // ALBUM_ARTIST uses the same artist lookup as ARTIST.
                    case ALBUM: title = JsonLookup.getAlbumNameFromId(containerData.getContainerId()); break;
                    case ARTIST: title = JsonLookup.getArtistNameFromId(containerData.getContainerId()); break;
                    case ALBUM_ARTIST: title = JsonLookup.getArtistNameFromId(containerData.getContainerId()); break;
                    case TAGS: title = JsonLookup.getTagName(containerData.getContainerId()); break;
                    case PLAYLIST: title = JsonLookup.getPlaylistNameFromId(containerData.getContainerId()); break;
                    // DATE_ADDED and GENRE read the first filter argument, so they require at
                    // least one entry in getFilterArgs.
                    case DATE_ADDED: title = DateAddedListAdapter.getDisplayName(containerData.getFilterArgs().get(0)); break;
                    case GENRE: title = containerData.getFilterArgs().get(0); break;
                    // HOME expects two numeric filter arguments, the index of the home and the
                    // index of the item within it; non-numeric values throw NumberFormatException
                    // and out-of-range values throw on the array access. For example, filter
                    // arguments "2" and "5" select item 5 of the third home.
                    case HOME:
                        //Get homeIx
                        int homeIx = Integer.parseInt(containerData.getFilterArgs().get(0));
                        //Get itemIx
                        int itemIx = Integer.parseInt(containerData.getFilterArgs().get(1));
                        //Find the home item
                        JsonElement home = Application.homeContentDataFile().getHomes()[homeIx].getItem(itemIx);

                        // When the item is missing, the placeholder stays; otherwise the decoded
                        // title wins, then the subtitle, and if both are null the placeholder is
                        // kept.
                        if (home != null) {
                            //Decode the item
                            SuggestionEngineContainer container = SuggestionEngineHome.decodeContainer(home);

                            //Use the title, or the subtitle when there is no title
                            if (container.getTitle() != null) {
                                title = container.getTitle();
                            } else if (container.getSubtitle() != null) {
                                title = container.getSubtitle();
                            }
                        }

                        // The home's main title is used only when the chosen title or subtitle is
                        // an empty string; the non-empty placeholder never triggers this.
                        if (title.length() == 0) {
                            title = Application.homeContentDataFile().getHomes()[homeIx].getMaintitle();
                        }

                        break;
                }

                //Set the dialog text
                textLabel.setText(getResources().getString(R.string.ib_would_you_like_to_play_or_shuffle_500, title));

                //Get the play/shuffle container button
                randomContainer = view.findViewById(R.id.btn_random_tracks_play_container);

                //Show it
                randomContainer.setVisibility(View.VISIBLE);

                //Set the button text
                randomContainer.setText(getResources().getString(R.string.ib_play_container_name, title));

                //Set the button on click
                randomContainer.setOnClickListener(new View.OnClickListener() {
                    // Unlike the other buttons, this one reports through actionListener and then
                    // dismisses, so no SelectRandomTracksDialogListener method is called for it.
                    @Override
                    public void onClick(View view) {
                        Application.log().addUI(TAG, "randomContainer", DebugLogLevel.INFO);

                        //Play the container instead
                        actionListener.playContainer(containerData);

                        getDialog().dismiss();
                    }
                });
            }
        }

        random500Button = view.findViewById(R.id.btn_random_tracks_select_500);

        // The dialog is dismissed before the listener is told; setListener must have been called
        // before any tap, or the call on a null listener throws.
        random500Button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Application.log().addUI(TAG, "random500", DebugLogLevel.INFO);
                getDialog().dismiss();
                listener.onSelect(500);
            }
        });

        randomAlbum = view.findViewById(R.id.btn_random_album);

        // Reports a random album choice through onRandomAlbum, with the same dismiss-then-notify
        // order and the same need for a listener.
        randomAlbum.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Application.log().addUI(TAG, "randomAlbum", DebugLogLevel.INFO);
                getDialog().dismiss();
                listener.onRandomAlbum();
            }
        });

        //Setup the cancel button
        cancelButton = view.findViewById(R.id.btn_random_tracks_select_cancel);

        // Cancel notifies onCancel after dismissing, whereas a tap on the root layout closes the
        // dialog silently.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Application.log().addUI(TAG, "cancelButton", DebugLogLevel.INFO);

                getDialog().dismiss();
                listener.onCancel();
            }
        });
    }
    /**
     * Receive the handled result
     */
    public interface SelectRandomTracksDialogListener {
        /**
         * Receives the number of random tracks requested; the 500-track button is the only caller
         * here and always passes 500.
         */
        void onSelect(int result);

        void onCancel();

        void onRandomAlbum();
    }
}
