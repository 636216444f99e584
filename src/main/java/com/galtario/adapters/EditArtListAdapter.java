/*
 * Lists the artwork a user can pick for a container, with a header at position 0 and one image row
 * per Artwork after it, so adapter position p shows availableArtwork[p - 1]. The header previews
 * the container's current artwork, chosen by container type, and holds the enter-URL and upload
 * buttons. Those buttons and the image rows report to the SelectArtListener, which may be null.
 * getItemViewType and getItemCount keep the same header offset as onBindViewHolder.
 */
package com.galtario.adapters;

import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.galtario.BroadcastApplication;
import com.galtario.GlideHelper;
import com.galtario.R;
import com.galtario.adapters.holders.EditArtHeaderViewHolder;
import com.galtario.adapters.holders.EditArtItemViewHolder;
import com.galtario.iblib.Application;
import com.galtario.iblib.api.model.Artwork;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.ImageSizeType;
import com.galtario.iblib.util.LongUtil;

public class EditArtListAdapter extends RecyclerView.Adapter {

    public static final String TAG = "EditArtListAdapter";

    /**
     * Holds the view most recently inflated in onCreateViewHolder, and the header binding looks
     * its buttons up in it.
     */
    private View view;

    private Artwork[] availableArtwork;

    /**
     * Id given to JsonLookup when resolving the header preview: as the fallback for playlists, to
     * getArtistArtworkId for artist types, and directly for types other than album.
     */
    private Long artworkId;

    private RelativeLayout uploadImageButton, enterUrlButton;

    private SelectArtListener listener;

    private ContainerData containerData;

    public EditArtListAdapter(Artwork[] availableArtwork, Long artworkId, ContainerData containerData, SelectArtListener listener) {
        this.availableArtwork = availableArtwork;
        this.artworkId = artworkId;
        this.listener = listener;
        this.containerData = containerData;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // View type 0 inflates the header layout and any other type an artwork item, matching
        // getItemViewType.
        if(viewType == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_artwork_header, parent, false);
            return new EditArtHeaderViewHolder(view);
        }else{
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_artwork_item, parent, false);
            return new EditArtItemViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if(position == 0) {

            EditArtHeaderViewHolder vh = (EditArtHeaderViewHolder) holder;

            // If the device runs in landscape then hide the imageview to make more space for the list.
            if (BroadcastApplication.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                vh.imageView.setVisibility(View.GONE);
            }else{

                String returnArtworkId;

                // Use artwork from playlist if loaded into a playlist
                if (containerData.getContainerType().equals(ContainerType.PLAYLIST)) {
                    // A playlist's own artwork is tried first, and when that returns null the
                    // lookup falls back to artworkId.
                    returnArtworkId = JsonLookup.getPlaylistArtworkId(containerData.getContainerId().toString());

                    if (returnArtworkId == null) {
                        returnArtworkId = JsonLookup.getArtworkId(artworkId);
                    }

                } else if (containerData.getContainerType().equals(ContainerType.ALBUM)) {

                    // Use the artwork of the first track
                    Object[] tracks = JsonQuery.getTracks(containerData, null, true, false, false);

                    // An album previews its first track's artwork, and with no tracks the id stays
                    // null.
                    if (tracks.length > 0) {
                        returnArtworkId = JsonLookup.getArtworkId(LongUtil.validateLong(tracks[0]));
                    } else {
                        returnArtworkId = null;
                    }
                } else if (containerData.getContainerType().equals(ContainerType.ARTIST) ||
                        containerData.getContainerType().equals(ContainerType.ALBUM_ARTIST)) {

                    // Prefer the artist artwork, fall back to the first track
                    Object[] tracks = JsonQuery.getTracks(containerData, null, true, false, false);
                    // Artist artwork is preferred, and the first track's artwork is used only when
                    // that lookup returns null and the query found at least one track.
                    returnArtworkId = JsonLookup.getArtistArtworkId(artworkId);

                    if (returnArtworkId == null && tracks.length > 0) {
                        returnArtworkId = JsonLookup.getArtworkId(LongUtil.validateLong(tracks[0]));
                    }
                } else {
                    returnArtworkId = JsonLookup.getArtworkId(artworkId);
                }

                // A null id is replaced by the string "0", so GlideHelper always receives a
                // non-null id.
                GlideHelper.load(returnArtworkId == null ? "0" : returnArtworkId, vh.imageView, ImageSizeType.LARGE);
            }

            // setOnClickListener replaces any earlier listener, so binding the header again does
            // not stack handlers.
            enterUrlButton = view.findViewById(R.id.edit_artwork_enter_url);

            if(enterUrlButton != null) {

                enterUrlButton.setOnClickListener((view) -> {
                    Application.log().addUI(TAG, "Enter Url", DebugLogLevel.INFO);

                    if(listener != null) {
                        listener.onEnterUrl();
                    }

                });
            }

            uploadImageButton = view.findViewById(R.id.edit_artwork_upload_image);

            if(uploadImageButton != null) {

                uploadImageButton.setOnClickListener((view) -> {
                    Application.log().addUI(TAG, "Upload Image", DebugLogLevel.INFO);

                    if(listener != null) {
                        listener.onUploadImage();
                    }
                });
            }

        }else {

            // Get view holder
            EditArtItemViewHolder vh = (EditArtItemViewHolder) holder;

            // Get album artwork
            Artwork artwork = availableArtwork[position - 1];

            // Load the image into imageview
            GlideHelper.load(artwork.getArtworkId().toString(), vh.imageView, ImageSizeType.LARGE);

            // The Artwork is captured when the row is bound, so a click reports the id of the
            // artwork this row last showed.
            vh.itemView.setOnClickListener((View) -> {
                Application.log().addUI(TAG, "Selected Artwork: " + artwork.getArtworkId(), DebugLogLevel.INFO);
                if(listener != null) {
                    listener.onSelect(artwork.getArtworkId());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // The count is one more than the artwork count to make room for the header, so an empty
        // array still shows the header alone.
        return availableArtwork.length + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if(position == 0) {
            return 0;
        }else {
            return 1;
        }
    }

    /**
     * Callbacks for the three user actions, which the adapter only logs and forwards.
     */
    public interface SelectArtListener {

        void onSelect(Long artworkId);

        void onEnterUrl();

        void onUploadImage();

    }

}
