/*
 * Lets the user change the artwork of a playlist, or of each track in another kind of container,
 * by choosing from a grid, entering an image URL or uploading a picked photo. initViews starts a
 * GetArtworkTask behind a cancellable progress dialog. Its result saves the container's tracks and
 * fills a three-column grid whose first cell spans the whole row. Choosing a grid item opens a
 * confirmation overlay that records the chosen id. Confirming, a finished URL entry or a finished
 * photo upload each ends in setPlaylistArtwork or setTracksArtwork, picked by container type, and
 * that write then asks the host to refresh.
 */
package com.galtario.fragments;

import static com.galtario.iblib.debug.DebugLogLevel.ERROR;
import static com.galtario.iblib.debug.DebugLogLevel.INFO;
import static com.galtario.iblib.debug.DebugLogLevel.WARN;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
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
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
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
import com.galtario.iblib.api.task.SetArtworkTask;
import com.galtario.iblib.api.task.SetPlaylistArtworkTask;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.ImageSizeType;
import com.galtario.iblib.util.LongUtil;

public class EditAlbumArtFragment extends BaseFragment {

    public static final String TAG = "EditAlbumArtFragment";
    /**
     * Argument key that newInstance writes the ContainerData under and onCreateView reads it back
     * from.
     */
    public static final String BUNDLE_CONTAINER_DATA = "CONTAINER_DATA";

    View view;
    private Button selectYesButton;
    private Button selectNoButton;
    private LinearLayout selectArtLayout;
    private ImageView selectArtworkImage;
    private ImageView landscapeImageView;
    RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;
    EditArtListAdapter artworkAdapter;
    /**
     * Read from the arguments in onCreateView. Its container type decides between playlist and
     * track writes, and it is passed to both the artwork task and the adapter.
     */
    private ContainerData containerData;
    /**
     * Track entries from the last non-empty artwork result. It stays null until one arrives, and
     * the confirm button and the photo upload path both write artwork to these tracks.
     */
    private Object[] containerTracks;
    private Long albumId;
    /**
     * Id of the artwork shown in the confirmation overlay. Only showSelectArtwork sets it, so the
     * Yes button depends on a grid item having been chosen first.
     */
    private Long selectedArtworkId;
    private Artwork[] availableArtwork;
    /**
     * Container from the first onCreateView call, kept so onConfigurationChanged can inflate into
     * it again. It is set only while null, so later calls keep the first container.
     */
    private ViewGroup container;

    /**
     * Serializes the ContainerData into the argument bundle, so onCreateView finds it again after
     * the fragment is created or restored.
     */
    public static EditAlbumArtFragment newInstance(ContainerData containerData) {
        EditAlbumArtFragment fragment = new EditAlbumArtFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_CONTAINER_DATA, containerData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
            ViewGroup appBodyViewGroup = (ViewGroup)container.getChildAt(2);
            appBodyViewGroup.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.fragment_edit_art, container, false);
            appBodyViewGroup.setPadding(0, 0, 0, 0);
            appBodyViewGroup.addView(view);
            initViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps this fragment instance, with its fields, across activity recreation.
        setRetainInstance(true);

        if (getArguments() != null) {
            containerData = (ContainerData) getArguments().getSerializable(BUNDLE_CONTAINER_DATA);
        }

        // A clickable container consumes touches, and MATCH_PARENT params make it fill its parent.
        container.setClickable(true);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(params);


        if (this.container == null) {
            this.container = container;
        }

        // Reuses the fragment's existing view when there is one. Otherwise it inflates without
        // attaching, because the fragment manager attaches the returned view.
        view = getView() != null ? getView() : inflater.inflate(R.layout.fragment_edit_art, container, false);
        initViews();

        return view;
    }

    /**
     * Binds the header, the confirmation buttons and the grid to the current view, then starts a
     * new artwork request. It runs from both onCreateView and onConfigurationChanged, so each call
     * issues its own request.
     */
    private void initViews(){
        FragmentHeader fragmentHeader = view.findViewById(R.id.edit_art_fragment_header);
        fragmentHeader.setListener(new FragmentHeader.FragmentHeaderListener() {
            @Override
            public void onAction(View v, FragmentHeader.HeaderActionType action) {
                // BACK also hides the soft keyboard. Every action, BACK included, is then passed
                // to the host.
                if (action.equals(FragmentHeader.HeaderActionType.BACK)) {
                    actionListener.hideSoftKeyboard(null);
                }
                actionListener.headerAction(action);
            }
        });

        selectYesButton = view.findViewById(R.id.select_art_yes);
        selectNoButton = view.findViewById(R.id.select_art_no);

        selectYesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Application.log().addUI(TAG, "Yes", INFO);
                // A playlist gets the artwork on its container id. Any other container type gets
                // it on each saved track.
                if (containerData.getContainerType() == ContainerType.PLAYLIST) {
                    setPlaylistArtwork(selectedArtworkId.toString());
                } else {
                    setTracksArtwork(containerTracks, selectedArtworkId.toString());
                }
                hideSelectArtwork();
            }
        });

        selectNoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Application.log().addUI(TAG, "No", INFO);
                hideSelectArtwork();
            }
        });

        selectArtLayout = view.findViewById(R.id.confirm_artwork_selection);
        selectArtworkImage = view.findViewById(R.id.select_artwork_image);

        // landscapeImageView is looked up only in landscape, and the load below uses it only in
        // that orientation too.
        if (BroadcastApplication.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
             landscapeImageView = view.findViewById(R.id.edit_art_header_image);
        }

        recyclerView = view.findViewById(R.id.edit_art_list_view);

        final GetArtworkTask getArtworkTask = new GetArtworkTask(containerData,new GetArtworkTask.GetArtworkTaskListener() {
            @Override
            public void onComplete(GetArtworkResponse response, final Object[] tracks) {
                actionListener.hideProgressDialog();

                if (tracks.length == 0) {
                    return;
                }

                containerTracks = tracks; // save for later
                final Long trackId = LongUtil.validateLong(tracks[0]);
                albumId = JsonLookup.getAlbumId(trackId);
                // The tracks and album id are kept even when the response is null or unsuccessful.
                // In that case a bad-connection message replaces the grid.
                if (response != null && response.isSuccess()) {
                    gridLayoutManager = new GridLayoutManager(getContext(), 3);
                    // The grid has three columns. Position 0 spans all three and every later item
                    // takes one, so positions 1, 2 and 3 share the second row.
                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            return position == 0 ? 3 : 1;
                        }
                    });
                    recyclerView.setLayoutManager(gridLayoutManager);
                    recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                        @Override
                        public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                            super.onDraw(c, parent, state);
                        }

                        @Override
                        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                                   @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                            super.getItemOffsets(outRect, view, parent, state);
                            int position = parent.getChildLayoutPosition(view);
                            int spaceSize = 40;
                            int spaceTop = 20;

                            // Position 0, the full-width item, gets no offsets. For later items,
                            // (position - 1) % 3 gives the column: position 4 gives 0 (left), 5
                            // gives 1 (middle) and 6 gives 2 (right). Left items get 40 px on the
                            // right and right items 40 px on the left, middle items get 20 px on
                            // both sides, and every item gets 40 px below.
                            if (position > 0) {
                                switch ((position - 1) % 3) {
                                    case 0:
                                        // left
                                        outRect.right = spaceSize; // left is blank
                                        outRect.bottom = spaceSize;
                                        break;
                                    case 1:
                                        // middle
                                        outRect.left = spaceTop;
                                        outRect.right = spaceTop;
                                        outRect.bottom = spaceSize;
                                        break;
                                    case 2:
                                        // right
                                        outRect.left = spaceSize; // right is blank
                                        outRect.bottom = spaceSize;
                                        break;
                                }
                            }
                        }
                    });

                    // The first track's artwork id fills the landscape header image and is passed
                    // to the adapter together with the available artwork.
                    Long artworkTrackId = LongUtil.validateLong(containerTracks[0]);

                    if (BroadcastApplication.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        GlideHelper.load(JsonLookup.getArtworkId(artworkTrackId), landscapeImageView, ImageSizeType.LARGE);
                    }

                    availableArtwork = response.getArtwork();
                    // A chosen item opens the confirmation overlay. Entering a URL opens a text
                    // dialog. An upload checks photo permission first.
                    artworkAdapter = new EditArtListAdapter(availableArtwork, artworkTrackId, containerData, new EditArtListAdapter.SelectArtListener() {

                        @Override
                        public void onSelect(Long artworkId) {
                            showSelectArtwork(artworkId);
                        }

                        @Override
                        public void onEnterUrl() {
                            final TextInputDialog dialog = TextInputDialog.newInstance("Enter Artwork URL", "Add", "Cancel", "");
                            dialog.setListener(new TextInputDialog.TextInputListener() {
                                @Override
                                public void onOk(String value) {
                                    actionListener.hideSoftKeyboard(null);
                                    actionListener.showProgressDialog(R.string.ib_uploading_artwork, null);
                                    Application.log().addUI(TAG, "Enter artwork url: " + value, INFO);
                                    // The URL is sent with a null image uri. On success the
                                    // returned artwork id is applied at once, without the
                                    // confirmation overlay, using the tracks from this result
                                    // rather than containerTracks.
                                    EnterArtworkURLTask task = new EnterArtworkURLTask(value, null, new EnterArtworkURLTask.EnterArtworkURLListener() {
                                        @Override
                                        public void onComplete(String artworkId) {
                                            actionListener.hideProgressDialog();
                                            // set track/s
                                            if (containerData.getContainerType() == ContainerType.PLAYLIST) {
                                                setPlaylistArtwork(artworkId);
                                            } else {
                                                setTracksArtwork(tracks, artworkId);
                                            }
                                        }

                                        @Override
                                        public void onFail(String error) {
                                            actionListener.hideProgressDialog();
                                            SnackbarManager.show(error, null, false);
                                        }
                                    });
                                    task.execute();
                                }

                                @Override
                                public void onCancel() {
                                    Application.log().addUI(TAG, "Cancel enter artwork url", INFO);

                                    // Hide Keyboard
                                    Activity activity = getActivity();
                                    if (activity != null) {
                                        Context context = activity.getApplicationContext();
                                        if(context != null) {
                                            InputMethodManager inputMgr = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                            if(inputMgr != null) {
                                                View view = dialog.getDialog().getCurrentFocus();
                                                if (view != null) {
                                                    inputMgr.hideSoftInputFromWindow(view.getWindowToken(),
                                                            InputMethodManager.HIDE_NOT_ALWAYS);
                                                }
                                            }
                                        }
                                    }
                                }
                            });

                            // The dialog is shown, and the keyboard requested, only while the
                            // fragment is attached to an activity.
                            if (getActivity() != null) {
                                dialog.show(getActivity().getSupportFragmentManager(), "TextInputDialog");
                                actionListener.showSoftKeyboard(null);
                            }
                        }

                        @Override
                        public void onUploadImage() {
                            // From API 33 on, READ_MEDIA_IMAGES is checked, and
                            // READ_EXTERNAL_STORAGE before that. A missing permission launches
                            // requestPhotoPermissions, whose callback opens the picker if
                            // permission is granted.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13
                                int hasReadMediaImagesPermission = ContextCompat.checkSelfPermission(getActivity(),
                                        Manifest.permission.READ_MEDIA_IMAGES);
                                if (hasReadMediaImagesPermission != PackageManager.PERMISSION_GRANTED) {
                                    requestPhotoPermissions.launch(Manifest.permission.READ_MEDIA_IMAGES);
                                } else {
                                    showImageSelection();
                                }
                            } else {
                                int hasReadExternalStoragePermission = ContextCompat.checkSelfPermission(getActivity(),
                                        Manifest.permission.READ_EXTERNAL_STORAGE);
                                if (hasReadExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
                                    requestPhotoPermissions.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
                                } else {
                                    showImageSelection();
                                }
                            }
                        }
                    });

                    recyclerView.setAdapter(artworkAdapter);
                } else {
                    SnackbarManager.show(R.string.ib_db_error_bad_connection, null, false);
                }
            }
        });

        // Cancelling the progress dialog cancels the artwork task. The task starts only after this
        // listener is in place.
        actionListener.showProgressDialog(R.string.ib_loading_artwork, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                getArtworkTask.cancel();
            }
        });

        getArtworkTask.execute();
    }

    /**
     * Request code that lets onActivityResult recognise the image picker's result.
     */
    public static final int SELECT_IMAGE_REQUEST_CODE = 251;

    /**
     * As a field initializer, this launcher is registered while the fragment is being constructed,
     * before it is created. A grant opens the picker. A denial logs a warning and shows a
     * snackbar.
     */
    private ActivityResultLauncher<String> requestPhotoPermissions =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    showImageSelection();
                } else {
                    Application.log().addGeneral(TAG, "Permission denied by user", WARN);
                    SnackbarManager.show(
                            "iBroadcast does not have permission to access Photos. Check iBroadcast permissions in System Settings.",
                            null, false);
                }
            });

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // Only successful results carrying this request code are handled. A result without a data
        // uri, or one arriving while the fragment is detached, is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == SELECT_IMAGE_REQUEST_CODE) {
            if (getActivity() != null && resultData.getData() != null){
                actionListener.showProgressDialog(R.string.ib_uploading_artwork, null);
                // Uploads the picked image by its uri, with a null URL, then applies the new
                // artwork id to the playlist or to containerTracks.
                EnterArtworkURLTask task = new EnterArtworkURLTask(null, resultData.getData(), new EnterArtworkURLTask.EnterArtworkURLListener() {
                    @Override
                    public void onComplete(String artworkId) {
                        actionListener.hideProgressDialog();
                        // set track/s
                        if (containerData.getContainerType() == ContainerType.PLAYLIST) {
                            setPlaylistArtwork(artworkId);
                        } else {
                            setTracksArtwork(containerTracks, artworkId);
                        }
                    }

                    @Override
                    public void onFail(String error) {
                        actionListener.hideProgressDialog();
                        SnackbarManager.show(error, null, false);
                    }
                });
                task.execute();
            }
        }
    }

    @Override
    public void backAction() {
        // Back only hides the soft keyboard and takes no other action.
        actionListener.hideSoftKeyboard(null);
    }

    @Override
    public void notifyDataRefreshed(boolean isResume) {
        // refresh list
        if (artworkAdapter != null) {
            artworkAdapter.notifyDataSetChanged();
        }
    }

    private void showSelectArtwork(Long artworkId) {
        // The stored id is what the Yes button writes, and the large image lets the user preview
        // the choice before confirming.
        selectedArtworkId = artworkId;
        selectArtLayout.setVisibility(View.VISIBLE);
        GlideHelper.load(artworkId.toString(), selectArtworkImage, ImageSizeType.LARGE);
    }

    private void hideSelectArtwork() {
        // The fade-out starts and the overlay is set to GONE right away, so it no longer takes
        // layout space.
        Animation animation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        selectArtLayout.startAnimation(animation);
        selectArtLayout.setVisibility(View.GONE);
    }

    private void setTracksArtwork(Object[] tracks, String artworkId) {

        // Sends every track to a single SetArtworkTask. On completion, whether or not it
        // succeeded, the returned message is shown and the host refreshes its data and the media
        // service.
        Application.log().addGeneral(TAG, "Settings " + tracks.length + " tracks to artworkId " + artworkId, INFO);

        SetArtworkTask task = new SetArtworkTask(tracks, artworkId, new SetArtworkTask.SetArtworkListener() {
            @Override
            public void onComplete(boolean success, String message) {
                SnackbarManager.show(message, null, false);
                actionListener.refreshData(false);
                actionListener.updateMediaService();
            }
        });
        task.execute();
    }

    private void setPlaylistArtwork(String artworkId) {

        // Same flow as setTracksArtwork, but targets the playlist's container id instead of its
        // tracks.
        Application.log().addGeneral(TAG, "Settings playlist: " + containerData.getContainerId() + " to artworkId " + artworkId, INFO);
        SetPlaylistArtworkTask task = new SetPlaylistArtworkTask(containerData.getContainerId(), artworkId, new SetPlaylistArtworkTask.SetPlaylistArtworkListener() {
            @Override
            public void onComplete(boolean success, String message) {
                SnackbarManager.show(message, null, false);
                actionListener.refreshData(false);
                actionListener.updateMediaService();
            }
        });
        task.execute();
    }

    /**
     * Opens a picker for images from the internal media store, and the result comes back through
     * onActivityResult. If no activity can handle the intent, the error is logged and a snackbar
     * is shown.
     */
    private void showImageSelection() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
            intent.setType("image/*");
            intent.putExtra("return-data", true);

            startActivityForResult(intent, SELECT_IMAGE_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Application.log().addGeneral(TAG, "Error launching image picker: " + e.getMessage(), ERROR);
            SnackbarManager.show("Unable to launch image picker", null, false);
        }
    }
}
