/*
 * Lets the user choose new artwork for a playlist, album, artist, album artist or other container,
 * and applies it. newInstance stores the ContainerData in the arguments, and onCreateView reads it
 * back before initViews runs. initViews starts a GetArtworkTask behind a progress dialog; when it
 * completes, it builds a three-column grid whose adapter reports a picked item, a URL request or
 * an upload request. A picked item opens a confirmation overlay, and Yes routes the stored
 * selectedArtworkId by container type to setPlaylistArtwork, setTracksArtwork or setArtistArtwork.
 * URL and photo uploads go through EnterArtworkURLTask, and the returned string is routed the same
 * way.
 */
package com.galtario.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galtario.BroadcastApplication;
import com.galtario.GlideHelper;
import com.galtario.R;
import com.galtario.SnackbarManager;
import com.galtario.adapters.EditArtListAdapter;
import com.galtario.controls.FragmentHeader;
import com.galtario.iblib.Application;
import com.galtario.iblib.api.model.Artwork;
import com.galtario.iblib.api.response.GetArtworkResponse;
import com.galtario.iblib.api.task.EnterArtworkURLTask;
import com.galtario.iblib.api.task.GetArtworkTask;
import com.galtario.iblib.api.task.SetArtistArtworkTask;
import com.galtario.iblib.api.task.SetArtworkTask;
import com.galtario.iblib.api.task.SetPlaylistArtworkTask;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.ImageSizeType;
import com.galtario.iblib.util.LongUtil;

/**
 * Relies on the inherited actionListener for header actions, progress dialogs, the soft keyboard
 * and data refreshes.
 */
public class EditArtFragment extends BaseFragment {
    public static final String TAG = "EditArtFragment";
    View view;
    /**
     * The parent ViewGroup from the first onCreateView call that had one; onConfigurationChanged
     * needs it to swap in a freshly inflated layout.
     */
    private ViewGroup container;

    RecyclerView recyclerView;
    EditArtListAdapter artworkAdapter;

    public static final String BUNDLE_CONTAINER_DATA	= "CONTAINER_DATA";
    private ContainerData containerData;
    /**
     * Track ids of the container, filled only when GetArtworkTask returns a non-empty array; null
     * until then, so the album and per-track branches depend on the load having finished.
     */
    private Object[] containerTracks;
    private Artwork[] availableArtwork;

    private LinearLayout selectArtLayout;
    private Button selectYesButton;
    private Button selectNoButton;
    private ImageView selectArtworkImage;
    private ImageView landscapeImageView;
    /**
     * Set by showSelectArtwork and read by the Yes button; null until an item has been picked.
     */
    private Long selectedArtworkId;
    private Long albumId;
    private GridLayoutManager gridLayoutManager;

    /**
     * The ContainerData is stored as a Serializable argument so it can be read back whenever the
     * fragment builds its view.
     */
    public static EditArtFragment newInstance(ContainerData containerData) {
        EditArtFragment fragment = new EditArtFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_CONTAINER_DATA, containerData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)  {
        super.onConfigurationChanged(newConfig);
        // Requires the saved container to have a third child that is a ViewGroup hosting this
        // fragment's view; its old content is cleared before the new layout is added.
        ViewGroup fragmentGroup = (ViewGroup)container.getChildAt(2);
        fragmentGroup.removeAllViews();

        LayoutInflater inflater = (LayoutInflater)view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating again after the configuration change picks up the layout for the new
        // orientation, including the landscape-only header image. attachToRoot is false because
        // the view is added to fragmentGroup, not to container.
        view = inflater.inflate(R.layout.fragment_edit_art, container, false);
        fragmentGroup.setPadding(0, 0, 0, 0);

        fragmentGroup.addView(view);

        // Rebinds every view field and starts a new GetArtworkTask, so the artwork list is
        // reloaded after each rotation.
        initViews();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Keeps this instance across configuration changes, so fields such as containerData and
        // selectedArtworkId survive rotation.
        setRetainInstance(true);

        if (getArguments() != null) {
            containerData = (ContainerData)getArguments().getSerializable(BUNDLE_CONTAINER_DATA);
        }

        // With no container, nothing is inflated and whatever view is held (null on a first call)
        // is returned.
        if (container != null) {
            container.setClickable(true);
            container.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));

            // Only the first non-null container is kept; onConfigurationChanged works against that
            // one.
            if(this.container == null) {
                this.container = container;
            }

            // Reuses the fragment's existing view rather than inflating a second copy.
            view = getView() != null ? getView() : inflater.inflate(R.layout.fragment_edit_art, container, false);

            initViews();
        }

        return view;
    }

    private void initViews() {

        FragmentHeader fragmentHeader = view.findViewById(R.id.edit_art_fragment_header);
        fragmentHeader.setListener((view, actionType) -> actionListener.headerAction(actionType));

        selectYesButton = view.findViewById(R.id.select_art_yes);
        selectNoButton = view.findViewById(R.id.select_art_no);

        selectYesButton.setOnClickListener(view -> {
            Application.log().addUI(TAG, "Yes", DebugLogLevel.INFO);
            // Routing by type: a PLAYLIST is updated by playlist id, an ARTIST or ALBUM_ARTIST by
            // artist id, and an ALBUM or any other type track by track. The Yes button is only
            // reachable once showSelectArtwork has stored a non-null id.
            if(containerData.getContainerType() == ContainerType.PLAYLIST) {
                setPlaylistArtwork(selectedArtworkId.toString());
            } else if(containerData.getContainerType() == ContainerType.ALBUM) {
                setTracksArtwork(containerTracks, selectedArtworkId.toString());
            } else if(containerData.getContainerType() == ContainerType.ARTIST || containerData.getContainerType() == ContainerType.ALBUM_ARTIST) {
                setArtistArtwork(selectedArtworkId.toString());
            } else {
                setTracksArtwork(containerTracks, selectedArtworkId.toString());
            }
            // The overlay is hidden straight away; it does not wait for the set task to report
            // back.
            hideSelectArtwork();
        });

        selectNoButton.setOnClickListener(view -> {

            Application.log().addUI(TAG, "No", DebugLogLevel.INFO);
            hideSelectArtwork();
        });

        selectArtLayout = view.findViewById(R.id.confirm_artwork_selection);
        selectArtworkImage = view.findViewById(R.id.select_artwork_image);
        Context context = BroadcastApplication.getContext();
        // The header image exists only in the landscape layout, so the field is bound only then.
        // The load that uses it runs under the same orientation check.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscapeImageView = view.findViewById(R.id.edit_art_header_image);
        }

        recyclerView = view.findViewById(R.id.edit_art_list_view);
        GetArtworkTask getArtworkTask = new GetArtworkTask(containerData, new GetArtworkTask.GetArtworkTaskListener() {
            @Override
            public void onComplete(GetArtworkResponse getArtworkResponse, Object[] tracks) {
                // Dismissed first, so the loading dialog closes even when the result is empty or
                // failed.
                actionListener.hideProgressDialog();

                // An empty track list leaves the grid without an adapter and containerTracks
                // unchanged.
                if (tracks.length == 0) return;

                containerTracks = tracks;
                albumId = JsonLookup.getAlbumId(LongUtil.validateLong(tracks[0]));

                if (getArtworkResponse != null && getArtworkResponse.isSuccess()) {

                    // Three columns; position 0 spans all three, so the first item takes a full
                    // row and the rest fill one cell each.
                    gridLayoutManager = new GridLayoutManager(getContext(), 3);
                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup(){
                        @Override
                        public int getSpanSize(int position){
                            return (position == 0) ? 3 : 1;
                        }
                    });
                    recyclerView.setLayoutManager(gridLayoutManager);

                    // Spacing for grid cells only; position 0 gets no offsets. (pos-1)%3 picks the
                    // column: position 1 gives right 40, position 2 gives left 20 and right 20,
                    // position 3 gives left 40, each with bottom 40. Every column loses 40 px
                    // horizontally, so the cells stay equal width. The values are in pixels.
                    recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

                        @Override
                        public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                            super.onDraw(c, parent, state);
                        }

                        @Override
                        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                            super.getItemOffsets(outRect, view, parent, state);

                            int childPosition = parent.getChildLayoutPosition(view);

                            if(childPosition > 0) {
                                switch((childPosition - 1) % 3) {
                                    case 0:
                                        outRect.right = 40;
                                        outRect.bottom = 40;
                                        break;
                                    case 1:
                                        outRect.left = 20;
                                        outRect.right = 20;
                                        outRect.bottom = 40;
                                        break;
                                    case 2:
                                        outRect.left = 40;
                                        outRect.bottom = 40;
                                        break;
                                }
                            }
                        }
                    });

                    Long selectedId;
                    // The id the adapter is built with: for an artist, album artist or album it is
                    // the container id; for a playlist or any other type it is the first track's
                    // id.
                    selectedId = !containerData.getContainerType().equals(ContainerType.ARTIST) && !containerData.getContainerType().equals(ContainerType.ALBUM_ARTIST) && !containerData.getContainerType().equals(ContainerType.ALBUM) ?
                                  LongUtil.validateLong(containerTracks[0]) : containerData.getContainerId();

                    // Landscape?


                    if (BroadcastApplication.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        String selectedArtwork = null;

                        // Picks the header image. A playlist uses its own artwork and falls back
                        // to the first track's artwork. An album uses the first track's artwork.
                        // An artist or album artist uses the artist artwork and falls back to the
                        // first track's artwork. Any other type uses the artwork of the selectedId
                        // track.
                        if(containerData.getContainerType().equals(ContainerType.PLAYLIST)) {
                            selectedArtwork = JsonLookup.getPlaylistArtworkId(containerData.getContainerId().toString());
                            if(selectedArtwork == null) {
                                selectedArtwork = JsonLookup.getArtworkId(selectedId);
                            }
                        } else if(containerData.getContainerType().equals(ContainerType.ALBUM)) {
                            if(containerTracks != null && containerTracks.length > 0) {
                                selectedArtwork = JsonLookup.getArtworkId(LongUtil.validateLong(tracks[0]));
                            }
                        } else if(containerData.getContainerType().equals(ContainerType.ARTIST) || containerData.getContainerType().equals(ContainerType.ALBUM_ARTIST)) {
                            selectedArtwork = JsonLookup.getArtistArtworkId(selectedId);
                            if(selectedArtwork == null) {
                                if(containerTracks != null && containerTracks.length > 0) {
                                    selectedArtwork = JsonLookup.getArtworkId(LongUtil.validateLong(tracks[0]));
                                }
                            }
                        } else {
                            selectedArtwork = JsonLookup.getArtworkId(selectedId);
                        }


                        // When no artwork id was found, the string "0" is passed instead of null.
                        GlideHelper.load(selectedArtwork == null ? "0" : selectedArtwork,
                                landscapeImageView,
                                ImageSizeType.LARGE);

                    }

                    availableArtwork = getArtworkResponse.getArtwork();

                    //selectedId is either the first track's id or the container id (artist, album artist or album)
                    artworkAdapter = new EditArtListAdapter(availableArtwork, selectedId, containerData, new EditArtListAdapter.SelectArtListener() {
                        @Override
                        public void onSelect(Long artworkId) {
                            showSelectArtwork(artworkId);
                        }

                        @Override
                        public void onEnterUrl() {
                            // Asks for an image URL; the upload starts only from onOk.
                            TextInputDialog textInputDialog = TextInputDialog.newInstance("Enter Artwork URL", "Add", "Cancel", "");
                            textInputDialog.setListener(new TextInputDialog.TextInputListener() {
                                @Override
                                public void onOk(String text) {
                                    // The keyboard is hidden and the upload dialog is shown before
                                    // the task starts, so the user sees progress while it runs.
                                    actionListener.hideSoftKeyboard(null);
                                    actionListener.showProgressDialog(R.string.ib_uploading_artwork, null);

                                    Application.log().addUI(TAG, "Enter artwork url: " + text, DebugLogLevel.INFO);

                                    // Called with the typed text and a null uri; the photo picker
                                    // path passes a null text and the uri instead. The result
                                    // string is applied as the new artwork id.
                                    EnterArtworkURLTask enterArtworkURLTask = new EnterArtworkURLTask(text, null, new EnterArtworkURLTask.EnterArtworkURLListener() {
                                        @Override
                                        public void onComplete(String resultText) {
                                            actionListener.hideProgressDialog();
                                            if(containerData.getContainerType() == ContainerType.PLAYLIST) {
                                                setPlaylistArtwork(resultText);
                                            } else if(containerData.getContainerType() == ContainerType.ALBUM) {
                                                // tracks is the array from this load callback, the
                                                // same array that was assigned to containerTracks
                                                // above.
                                                setTracksArtwork(tracks, resultText);
                                            } else if(containerData.getContainerType() == ContainerType.ARTIST || containerData.getContainerType() == ContainerType.ALBUM_ARTIST) {
                                                setArtistArtwork(resultText);

                                            } else {
                                                setTracksArtwork(tracks, resultText);
                                            }
                                        }

                                        @Override
                                        public void onFail(String errStr) {
                                            actionListener.hideProgressDialog();
                                            // The progress dialog is closed and the error string
                                            // is shown as is; nothing is applied.
                                            SnackbarManager.show(errStr, null, false);
                                        }
                                    });
                                    enterArtworkURLTask.execute();
                                }

                                @Override
                                public void onCancel() {
                                    Application.log().addUI(TAG, "Cancel enter artwork url", DebugLogLevel.INFO);

                                    // Each step can be missing if the fragment is detached or the
                                    // dialog is already gone. The keyboard is hidden from
                                    // whichever view in the dialog still has focus.
                                    if(getActivity() != null) {
                                        Context applicationContext = getActivity().getApplicationContext();
                                        if(applicationContext != null) {
                                            InputMethodManager imm = (InputMethodManager) applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                                            if(imm != null) {
                                                Dialog dialog = textInputDialog.getDialog();
                                                if(dialog != null) {
                                                    View view = dialog.getCurrentFocus();
                                                    if(view != null) {
                                                        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            });

                            // The dialog is shown only while attached to an activity, and the
                            // keyboard is requested alongside it for the text field.
                            if(getActivity() != null) {
                                textInputDialog.show(getActivity().getSupportFragmentManager(), "TextInputDialog");
                                actionListener.showSoftKeyboard(null);
                            }
                        }

                        @Override
                        public void onUploadImage() {
                            // Goes straight to the system photo picker; the chosen image arrives
                            // in the pickMedia callback.
                            showImageSelection();
                        }
                    });

                    recyclerView.setAdapter(artworkAdapter);
                } else {
                    SnackbarManager.show(R.string.ib_db_error_bad_connection, null, false);
                }
            }
        });

        // Cancelling the progress dialog cancels the load. The dialog is shown before execute, so
        // its cancel handler is in place from the start.
        actionListener.showProgressDialog(R.string.ib_loading_artwork, (DialogInterface dialogInterface) -> getArtworkTask.cancel());
        getArtworkTask.execute();
    }

    @Override
    public void notifyDataRefreshed(boolean keepCache) {
        // The adapter is null until the first successful load, so a refresh before then does
        // nothing.
        if(artworkAdapter != null) {
            artworkAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void backAction() {
        // Back only hides the keyboard; no pending choice is applied.
        actionListener.hideSoftKeyboard(null);
    }


    /**
     * The id is stored before the overlay appears, so the Yes handler always reads the id of the
     * item whose preview is shown.
     */
    private void showSelectArtwork(Long artworkId) {
        selectedArtworkId = artworkId;
        selectArtLayout.setVisibility(View.VISIBLE);
        GlideHelper.load(artworkId.toString(),
                selectArtworkImage,
                ImageSizeType.LARGE);
    }

    private void hideSelectArtwork() {
        // A fade-out is started on the overlay and then it is set to GONE.
        Animation fadeOut = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);

        selectArtLayout.startAnimation(fadeOut);
        selectArtLayout.setVisibility(View.GONE);
    }


    /**
     * tracks must be non-null, since its length is logged. The callback ignores success and always
     * refreshes the data, the media service and this grid.
     */
    private void setTracksArtwork(Object[] tracks, String selectedArtworkId) {
        Application.log().addGeneral(TAG, "Setting " + tracks.length + " tracks to artworkId " + selectedArtworkId, DebugLogLevel.INFO);
        SetArtworkTask setArtworkTask = new SetArtworkTask(tracks, selectedArtworkId, (success, result) -> {
            actionListener.refreshData(false);
            actionListener.updateMediaService();
            notifyDataRefreshed(false);
        });
        setArtworkTask.execute();
    }

    private void setPlaylistArtwork(String selectedArtworkId) {
        Application.log().addGeneral(TAG, "Setting playlist: " + containerData.getContainerId() + " to artworkId "+ selectedArtworkId, DebugLogLevel.INFO);
        // Whatever the result, the callback marks the data as changed and updates the media
        // service; unlike the track path, it does not refresh this grid.
        SetPlaylistArtworkTask setPlaylistArtworkTask = new SetPlaylistArtworkTask(containerData.getContainerId(), selectedArtworkId, (success, result) -> {
            actionListener.updateNotifyDataChanged(true);
            actionListener.updateMediaService();
        });
        setPlaylistArtworkTask.execute();
    }

    public void setArtistArtwork(String selectedArtworkId) {
        Application.log().addGeneral(TAG, "Setting artist: " + containerData.getContainerId() + " to artworkId "+ selectedArtworkId, DebugLogLevel.INFO);
        // The callback refreshes the data and this grid but, unlike the other two paths, does not
        // update the media service.
        SetArtistArtworkTask setArtistArtworkTask = new SetArtistArtworkTask(containerData.getContainerId(), selectedArtworkId, (success, result) -> {
            actionListener.refreshData(false);
            notifyDataRefreshed(false);
        });
        setArtistArtworkTask.execute();
    }



    //Request permission launcher
    private ActivityResultLauncher<String> requestPhotoPermissions = registerForActivityResult(new ActivityResultContracts.RequestPermission(), (Boolean isGranted) -> {
        if (isGranted) {
            showImageSelection();
        } else {
            // Permission denied: log it and tell the user where to grant it
            Application.log().addGeneral(TAG, "Permission denied by user", DebugLogLevel.WARN);
            SnackbarManager.show("iBroadcast does not have permission to access Photos. Check iBroadcast permissions in System Settings.", null, false);
        }
    });

    /**
     * Limits the picker to images only.
     */
    private void showImageSelection() {

        pickMedia.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build());
    }

    /**
     * Also registered during construction. uri is null when the picker closes with nothing chosen.
     */
    ActivityResultLauncher<PickVisualMediaRequest> pickMedia =
        registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
            // Callback is invoked after the user selects a media item or closes the
            // photo picker.
            if (uri != null) {
                Application.log().addGeneral(TAG, "Photo picker selected URI: " + uri, DebugLogLevel.INFO);

                // The upload runs only while the fragment is attached to an activity.
                if(getActivity() != null) {
                    actionListener.showProgressDialog(R.string.ib_uploading_artwork, null);

                    // Text is null here and the picked image uri is sent. The result is routed by
                    // container type exactly as in the Yes handler, using containerTracks for the
                    // album and per-track cases.
                    EnterArtworkURLTask enterArtworkURLTask = new EnterArtworkURLTask(null, uri, new EnterArtworkURLTask.EnterArtworkURLListener() {
                        @Override
                        public void onComplete(String resultText) {
                            actionListener.hideProgressDialog();

                            if(containerData.getContainerType() == ContainerType.PLAYLIST) {
                                setPlaylistArtwork(resultText);
                            } else if(containerData.getContainerType() == ContainerType.ALBUM) {
                                setTracksArtwork(containerTracks, resultText);
                            } else if(containerData.getContainerType() == ContainerType.ARTIST || containerData.getContainerType() == ContainerType.ALBUM_ARTIST) {
                                setArtistArtwork(resultText);
                            } else {
                                setTracksArtwork(containerTracks, resultText);
                            }
                        }

                        @Override
                        public void onFail(String errStr) {
                            actionListener.hideProgressDialog();
                            SnackbarManager.show(errStr, null, false);
                        }
                    });
                    enterArtworkURLTask.execute();
                }
            } else {
                Application.log().addGeneral(TAG, "Photo picker: No media selected", DebugLogLevel.INFO);
            }
        });


}
