/*
 * Binds one tile of a home row. setData looks up the home at homeIndex in
 * Application.homeContentDataFile() and turns item index into a SuggestionEngineContainer, either
 * by decoding it as a container or, for track rows, by treating it as a track id and building a
 * one-track container from title, artist and artwork lookups. It then fills artwork, title and
 * subtitle and attaches the listeners. The listeners read the fields that setData stores, so a
 * bind must come before any tap. An artwork tap plays or opens depending on the play-artwork
 * preference, a text tap opens, and a long press hands an option list to actionListener.
 */
package com.galtario.adapters.holders;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.galtario.ActionListener;
import com.galtario.R;
import com.galtario.RoundedCornersTile;
import com.galtario.TouchPulseAnimator;
import com.galtario.controls.ArtworkView;
import com.galtario.iblib.Application;
import com.galtario.iblib.cache.CacheState;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.suggestionEngine.model.SuggestionEngineContainer;
import com.galtario.iblib.suggestionEngine.model.SuggestionEngineHome;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.ImageSizeType;
import com.galtario.iblib.util.LongUtil;
import com.galtario.types.OptionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HomeContainerListViewHolder extends RecyclerView.ViewHolder {

    public static final String TAG = "HomeContainerListViewHolder";
    private final ArtworkView artworkView;
    private final TextView titleTextView;
    private final TextView subTitleTextView;
    private final RelativeLayout textLayout;
    private final ActionListener actionListener;
    private final Context context;
    /**
     * Filled by setData with the decoded container, or with a one-track container for track rows;
     * set to null when a track item fails to parse.
     */
    private SuggestionEngineContainer suggestionEngineContainer;
    /**
     * Chooses between the container and track paths in openContainer, itemClickPlay and
     * itemLongClick; it is boxed, so setData must set it before any tap.
     */
    private Boolean isContainer;
    /**
     * Row position in the home list. Together with index it becomes the filter args, e.g.
     * homeIndex 2 and index 5 give ["2", "5"].
     */
    private Integer homeIndex;
    private Integer index;
    /**
     * The home row of this tile; artwork playback of a track tile reads all of its items as the
     * track list.
     */
    private SuggestionEngineHome suggestionEngineHome;

    public HomeContainerListViewHolder(View view, ActionListener actionListener, Context context) {
        super(view);
        this.actionListener = actionListener;
        this.context = context;
        titleTextView = view.findViewById(R.id.container_home_item_title);
        subTitleTextView = view.findViewById(R.id.container_home_item_subtitle);
        artworkView = view.findViewById(R.id.container_home_item_artwork_view);
        textLayout = view.findViewById(R.id.container_home_item_text_layout);
    }

    /**
     * Both branches send the same HOME container filtered by [homeIndex, index]. The track branch
     * does so only when the tile holds at least one track id; otherwise the tap does nothing.
     */
    private void openContainer() {
        if (isContainer) {
            ContainerData containerData = ContainerData.createHomeContainer(null);
            containerData.setFilterArgs(Arrays.asList(new String[]{homeIndex.toString(), index.toString()}));
            Application.log().addUI(TAG, "homeViewHolder openContainer " + containerData, DebugLogLevel.INFO);
            actionListener.openContainer(containerData, ContainerType.HOME);
        } else {
            String[] trackId = suggestionEngineContainer.getTracks();
            if (trackId != null && trackId.length > 0) {
                //Filter returns the container that was clicked on
                ContainerData containerData = ContainerData.createHomeContainer(null);
                containerData.setFilterArgs(Arrays.asList(new String[]{homeIndex.toString(), index.toString()}));
                Application.log().addUI(TAG, "homeViewHolder openContainer " + containerData, DebugLogLevel.INFO);
                actionListener.openContainer(containerData, ContainerType.HOME);
            }
        }
    }

    /**
     * Artwork tap. With the play-artwork preference on, a container tile plays the filtered
     * container directly, while a track tile plays a TRACK container keyed by its first track id
     * and carrying every row item as its tracks. With the preference off, the tap opens the tile
     * like a text tap.
     */
    private final View.OnClickListener itemClickPlay = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isContainer) {
                if (Application.preferences().getPlayArtwork()) {
                    ContainerData containerData = ContainerData.createHomeContainer(null);
                    containerData.setFilterArgs(Arrays.asList(new String[]{homeIndex.toString(), index.toString()}));
                    actionListener.playContainer(containerData);
                } else {
                    openContainer();
                }
            } else {
                if (Application.preferences().getPlayArtwork()) {
                    String[] trackId = suggestionEngineContainer.getTracks();
                    if (trackId != null && trackId.length > 0) {
                        // The first track id, converted by LongUtil.validateLong, becomes the
                        // container id.
                        ContainerData containerData = ContainerData.createHomeContainer(LongUtil.validateLong(trackId[0]));
                        containerData.setContainerType(ContainerType.TRACK);
                        containerData.setFilterArgs(Arrays.asList(new String[]{homeIndex.toString(), index.toString()}));
                        // Every non-null item of the row is passed as the track list, e.g. row
                        // items 11, 12 and 13 give tracks [11, 12, 13] even when the tapped tile
                        // is 12.
                        containerData.setTracks(getTracksFromContainers(suggestionEngineHome));
                        actionListener.playContainer(containerData);
                    }
                } else {
                    openContainer();
                }
            }
        }
    };

    /**
     * A tap on the text area always opens the tile, whatever the play-artwork preference.
     */
    private final View.OnClickListener itemClick = view -> openContainer();

    /**
     * Long press shows the options sheet for the container or track. Returning true reports the
     * long click as consumed.
     */
    private final View.OnLongClickListener itemLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Stays null for a track tile with no track ids. The options are still built and the
            // cache still queried, but the sheet is only shown for non-null data.
            ContainerData containerData = null;
            if (isContainer) {
                containerData = ContainerData.createHomeContainer(null);
                containerData.setFilterArgs(Arrays.asList(new String[]{homeIndex.toString(), index.toString()}));
            } else {
                String[] trackId = suggestionEngineContainer.getTracks();
                if (trackId != null && trackId.length > 0) {
                    containerData = ContainerData.createHomeContainer(LongUtil.validateLong(trackId[0]));
                    containerData.setFilterArgs(Arrays.asList(new String[]{homeIndex.toString(), index.toString()}));
                }
            }

            Application.log().addUI(TAG, "item options", DebugLogLevel.INFO);

            List<OptionType> options = new ArrayList<>();
            options.add(OptionType.PLAY);
            options.add(OptionType.SHUFFLE_PLAY);
            options.add(OptionType.PLAY_NEXT);
            options.add(OptionType.ADD_TO_QUEUE);
            options.add(OptionType.ADD_TO_PLAYLIST);

            // The result of this query decides the cache toggle: state CACHED offers
            // UNCACHE_CONTAINER, and any other state offers DOWNLOAD_ALL_TRACKS.
            Object[] o = JsonQuery.getTracks(containerData, null, true, true, false);
            if (Application.cache().getState(o).equals(CacheState.CACHED)) {
                options.add(OptionType.UNCACHE_CONTAINER);
            } else {
                options.add(OptionType.DOWNLOAD_ALL_TRACKS);
            }

            options.add(OptionType.EDIT_TAGS);
            if (containerData != null) {
                actionListener.showMoreOptions(options.toArray(new OptionType[0]), containerData);
            }
            // Consumes the long press even when no sheet was shown.
            return true;
        }
    };

    /**
     * Fields are stored before the checks, so the listeners see the new positions even when the
     * method returns early. An out-of-range homeIndex or an empty home logs an error and leaves
     * the views and listeners from the previous bind in place.
     */
    public void setData(Integer homeIndex, Integer index, boolean isContainer) {
        this.isContainer = isContainer;
        this.homeIndex = homeIndex;
        this.index = index;

        // Only homeIndex is bounds-checked here; index is passed to getItem as given.
        if (homeIndex >= Application.homeContentDataFile().getHomes().length) {
            Application.log().addGeneral(TAG, "No data available - length: " + Application.homeContentDataFile().getHomes().length, DebugLogLevel.ERROR);
            return;
        }

        suggestionEngineHome = Application.homeContentDataFile().getHomes()[homeIndex];
        if (suggestionEngineHome.getItemCount() == 0) {
            Application.log().addGeneral(TAG, "No data available", DebugLogLevel.ERROR);
            return;
        }
        if (isContainer) {
            suggestionEngineContainer = SuggestionEngineHome.decodeContainer(suggestionEngineHome.getItem(index));
        } else {
            // Track rows: each item is a track id string, and the title, artist and artwork come
            // from JsonLookup by that id.
            JsonElement element = suggestionEngineHome.getItem(index);
            if (element != null) {
                try {
                    String value = element.getAsString();
                    Long trackId = LongUtil.validateLong(value);
                    String trackName = JsonLookup.getTrackTitle(trackId);
                    String artistName = JsonLookup.getArtistName(trackId);
                    // The artwork URL is the artwork endpoint, the artwork id and the LARGE size
                    // suffix concatenated.
                    String artworkUrl = Application.api().getEndpointManager().getEndpoints().getArtwork() + JsonLookup.getArtworkId(trackId) + ImageSizeType.LARGE.getSuffix();
                    // The tile's only track is its own id, which the click paths read back through
                    // getTracks.
                    String[] tracks = new String[]{value};
                    suggestionEngineContainer = new SuggestionEngineContainer(trackName, artworkUrl, artistName, tracks, null);
                } catch (Exception e) {
                    Application.log().addGeneral(TAG, "Unable to parse home text: " + e.getMessage(), DebugLogLevel.ERROR);
                    suggestionEngineContainer = null;
                    titleTextView.setText("");
                    subTitleTextView.setText("");
                    artworkView.setOnClickListener(null);
                    textLayout.setOnClickListener(null);
                    artworkView.setOnLongClickListener(null);
                    textLayout.setOnLongClickListener(null);
                }
            }
        }

        if (suggestionEngineContainer != null) {
            // A container's own artwork URL wins. Otherwise the artwork is chosen from its track
            // ids via JsonLookup.getArtworkIds, and with neither, the artwork view is left as it
            // was.
            if (suggestionEngineContainer.getArtwork() != null) {
                artworkView.setImageUrl(suggestionEngineContainer.getArtwork(), RoundedCornersTile.RoundingType.TOP);
            } else {
                if (suggestionEngineContainer.getTracks() != null && suggestionEngineContainer.getTracks().length > 0) {
                    String artworkId = JsonLookup.getArtworkIds(suggestionEngineContainer.getTracks());
                    artworkView.setImage(artworkId, RoundedCornersTile.RoundingType.TOP, ImageSizeType.LARGE);
                }
            }
            // A null title or subtitle leaves the previous text in the view.
            if (suggestionEngineContainer.getTitle() != null) {
                titleTextView.setText(suggestionEngineContainer.getTitle());
            }
            if (suggestionEngineContainer.getSubtitle() != null) {
                subTitleTextView.setText(suggestionEngineContainer.getSubtitle());
            }

            // Both touch areas pulse the whole item view; new animators are made on each bind.
            this.artworkView.setOnTouchListener(new TouchPulseAnimator(this.itemView));
            this.artworkView.setOnClickListener(itemClickPlay);
            this.textLayout.setOnTouchListener(new TouchPulseAnimator(this.itemView));
            this.textLayout.setOnClickListener(itemClick);
            this.artworkView.setOnLongClickListener(itemLongClick);
            this.textLayout.setOnLongClickListener(itemLongClick);
        } else {
            Application.log().addGeneral(TAG, "Home container data is null - Skipping ", DebugLogLevel.ERROR);
        }
    }

    /**
     * Collects each non-null item of the home as a string, in row order. It is used only as the
     * track list for artwork playback.
     */
    private Object[] getTracksFromContainers(SuggestionEngineHome home) {
        List<String> tracks = new ArrayList<>();
        for (int count = 0; count < home.getItemCount(); count++) {
            JsonElement childElement = home.getItem(count);
            if (childElement != null) {
                tracks.add(childElement.getAsString());
            }
        }
        return tracks.toArray();
    }
}
