/*
 * Binds one track row of a container list to its views, reading the player, preferences, cache and
 * JsonLookup at bind time. The constructor resolves each child view once and stores the listeners.
 * populate then fills the views for a track id and its ContainerData: the title colour, the artist
 * and album line, optional artwork, a subtitle, the rating and the cache state. Each view is set
 * on both branches of every call, so a recycled holder does not keep values from its previous row.
 * populate must run again for the row to show a change in playback, preferences or cache state.
 */
package com.galtario.adapters.holders;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtario.ActionListener;
import com.galtario.CacheViewHolder;
import com.galtario.R;
import com.galtario.RoundedCornersTile;
import com.galtario.TouchPulseAnimator;
import com.galtario.controls.ArtworkView;
import com.galtario.controls.CacheButton;
import com.galtario.controls.UserRating;
import com.galtario.iblib.Application;
import com.galtario.iblib.cache.CacheState;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ImageSizeType;
import com.galtario.iblib.types.SortType;
import com.galtario.iblib.types.TrackSubtitleType;
import com.galtario.iblib.util.ColorUtil;

public class ContainerListViewViewHolder extends CacheViewHolder {

    public static final String  TAG = "ContainerListViewViewHolder";

    public TextView             titleTextView;
    public TextView             artistAlbumTextView;
    public TextView             subtitleTextView;
    public LinearLayout         subtitleLayout;

    public ArtworkView          artworkView;
    public UserRating           userRating;
    public CacheButton          cacheButton;

    private ActionListener      actionListener;
    private ContainerListViewHolder.ContainerListViewHolderListener listener;

    public ContainerListViewViewHolder(View view, ActionListener actionListener, ContainerListViewHolder.ContainerListViewHolderListener listener) {

        super(view);

        // Each touch on the row plays a pulse animation on the row itself.
        view.setOnTouchListener(new TouchPulseAnimator(view));

        this.actionListener = actionListener;
        this.listener = listener;

        titleTextView = view.findViewById(R.id.list_view_item_title);
        artistAlbumTextView = view.findViewById(R.id.list_view_item_artist_album);
        subtitleTextView = view.findViewById(R.id.list_view_item_subtitle);
        subtitleLayout = view.findViewById(R.id.list_view_item_subtitle_layout);

        artworkView = view.findViewById(R.id.list_view_item_artwork_view);
        userRating = view.findViewById(R.id.list_view_item_rating);
        cacheButton = view.findViewById(R.id.list_view_item_cache_button);
    }

    public void populate(Long trackId, ContainerData containerData) {

        // Keeps the container on the field inherited from CacheViewHolder; the same container is
        // passed to buildSubtitle and read for its sort type below.
        this.containerData = containerData;

        String title = JsonLookup.getTrackTitle(trackId);
        titleTextView.setText(title);

        // If the track being bound to is the track currently playing set color to primary
        boolean isPlaying = Application.player().getPlayState() &&
                (Application.player().getCurrentSong() != null) &&
                Application.player().getCurrentSong().getTrackId().equals(trackId);
        // Playing means the player reports it is playing and its current song has this track id,
        // so a paused current track gets the body colour. Both branches set a colour because a
        // holder recycled from a playing row would otherwise keep the primary colour.
        if (isPlaying) {
            titleTextView.setTextColor(ColorUtil.getAttrColor(view.getContext(), R.attr.themeColorPrimary));
        } else {
            titleTextView.setTextColor(ColorUtil.getAttrColor(view.getContext(), R.attr.themeColorBody));
        }

        // Build the artist and album names
        String artist = JsonLookup.getArtistName(trackId);
        // Examples: artist "A" and album "B" give "A, B"; an empty artist with album "B" gives
        // "B"; both empty leave the line hidden.
        String artistAlbum = "";
        if (artist.length() > 0) {
            artistAlbum += artist + ", ";
        }
        artistAlbum += JsonLookup.getAlbumName(trackId);
        if (artistAlbum.length() > 0) {
            artistAlbumTextView.setText(artistAlbum);
            artistAlbumTextView.setVisibility(View.VISIBLE);
        } else {
            artistAlbumTextView.setVisibility(View.GONE);
        }

        boolean displayArtwork = Application.preferences().getShowTrackArtwork();
        if (displayArtwork) {
            artworkView.setImage(JsonLookup.getArtworkId(trackId), RoundedCornersTile.RoundingType.FULL, ImageSizeType.LARGE);
            artworkView.setVisibility(View.VISIBLE);
        } else {
            artworkView.setVisibility(View.GONE);
        }

        boolean hasSubtitle = false;
        // Cleared first so a recycled holder never keeps the previous row's subtitle, which the
        // year step below would otherwise append to.
        subtitleTextView.setText("");
        if (TrackSubtitleType.hasTypeSelected(TrackSubtitleType.NONE) == false) {
            subtitleTextView.setText(TrackSubtitleType.buildSubtitle(trackId, true, containerData));
            // A subtitle type selection that produces no text leaves hasSubtitle false.
            if (subtitleTextView.getText().length() > 0) {
                hasSubtitle = true;
            }
        }
        // The year is appended only when the list is sorted by track year and RELEASE_YEAR is not
        // a selected subtitle type. For example, subtitle "Rock" and year "1999" become "Rock •
        // 1999", while an empty subtitle yields just "1999".
        if ((containerData.getSortType() != null) &&
                (containerData.getSortType().equals(SortType.TRACK_YEAR_ASC) || containerData.getSortType().equals(SortType.TRACK_YEAR_DESC))) {
            if (TrackSubtitleType.hasTypeSelected(TrackSubtitleType.RELEASE_YEAR) == false) {
                String year = JsonLookup.getTrackYear(trackId);
                if (year.length() > 0) {
                    // A year of "0" counts as no year, so nothing is appended.
                    if (year.equals("0")) {
                        year = "";
                    }
                    if (year.length() > 0) {
                        String subtitle = subtitleTextView.getText().length() > 0 ? subtitleTextView.getText() + " \u2022 " + year : year;
                        subtitleTextView.setText(subtitle);
                        hasSubtitle = true;
                    }
                }
            }
        }

        // The rating widget gets a container built for this single track, not the list's
        // container.
        ContainerData trackContainer = ContainerData.createTrackContainer(trackId);
        userRating.update(trackContainer);

        // A rating keeps the subtitle row visible only when ratings are not hidden and the rating
        // is nonzero. With no subtitle and a zero or hidden rating, the whole row collapses.
        if (hasSubtitle || (Application.preferences().getHideRatings() == false && userRating.getRating() != 0)) {
            subtitleLayout.setVisibility(View.VISIBLE);
        } else {
            subtitleLayout.setVisibility(View.GONE);
        }

        // The cache state is looked up with a one-element key array holding the track id.
        Object[] cacheIdLookup = {trackId};
        CacheState state = Application.cache().getState(cacheIdLookup);
        cacheButton.setCacheState(state);
    }

    public void refresh() {
    }

    /**
     * Replaces the action listener given to the constructor.
     */
    public void setListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }
}
