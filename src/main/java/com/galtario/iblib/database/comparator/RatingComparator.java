/*
 * Orders IDs by star rating, and containerType decides where the rating comes from: the album
 * artist, the artist, the album, the track's album or the track itself. The protected getters are
 * the hooks a subclass overrides to change that source. compare calls them through the switch,
 * then places missing ratings and orders the numbers.
 */
package com.galtario.iblib.database.comparator;

import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.util.LongUtil;

import java.util.Comparator;

public class RatingComparator implements Comparator<Object> {

    private final String sortOrder;
    /**
     * Fixed for each comparator; it picks the same getter for both operands, so the two sides are
     * always rated the same way.
     */
    private final ContainerType containerType;

    public RatingComparator(String sortOrder, ContainerType containerType) {
        this.sortOrder = sortOrder;
        this.containerType = containerType;
    }

    protected Long getAlbumArtistRating(Object obj) {
        long id1 = LongUtil.validateLong(obj);
        return JsonLookup.getStarRating(id1, ContainerType.ALBUM_ARTIST);
    }

    protected Long getArtistRating(Object obj) {
        long id1 = LongUtil.validateLong(obj);
        return JsonLookup.getStarRating(id1, ContainerType.ARTIST);
    }

    protected Long getAlbumRating(Object obj) {
        long id1 = LongUtil.validateLong(obj);
        return JsonLookup.getStarRating(id1, ContainerType.ALBUM);
    }

    /**
     * Treats the ID as a track and uses the rating of its album.
     */
    protected Long getAlbumRatingFromTrack(Object obj) {
        long id1 = LongUtil.validateLong(obj);
        return JsonLookup.getStarRating(JsonLookup.getAlbumId(id1), ContainerType.ALBUM);
    }

    @Override
    public int compare(Object o1, Object o2) {
        Long out1;
        Long out2;

        // Need to set the star rating using the containers rating instead of the tracks.

        switch (containerType) {
            case ALBUM_ARTIST:
                out1 = getAlbumArtistRating(o1);
                out2 = getAlbumArtistRating(o2);
                break;
            case ARTIST:
            // Composers go through the same artist-rating path.
            case COMPOSER:
                out1 = getArtistRating(o1);
                out2 = getArtistRating(o2);
                break;
            case ALBUM:
                out1 = getAlbumRating(o1);
                out2 = getAlbumRating(o2);
                break;
            // For genre, tags and date-added, each ID is treated as a track and rated by its
            // album.
            case GENRE:
            case TAGS:
            case DATE_ADDED:
                out1 = getAlbumRatingFromTrack(o1);
                out2 = getAlbumRatingFromTrack(o2);
                break;
            case TRACK:
            default: {
                long id1 = LongUtil.validateLong(o1);
                out1 = JsonLookup.getStarRating(id1, ContainerType.TRACK);
                long id2 = LongUtil.validateLong(o2);
                out2 = JsonLookup.getStarRating(id2, ContainerType.TRACK);
                break;
            }
        }

        // A missing rating counts as lowest: in ascending order it comes before rated items, and
        // in descending order after them.
        if (out1 == null && out2 == null) {
            return 0;
        }

        if (out1 != null && out2 == null) {
            if (sortOrder == null || sortOrder.equals("ASC")) {
                return 1;
            } else {
                return -1;
            }
        }

        if (out1 == null) {
            if (sortOrder == null || sortOrder.equals("ASC")) {
                return -1;
            } else {
                return 1;
            }
        }

        if (sortOrder == null || sortOrder.equals("ASC")) {
            if (out1 < out2) {
                return -1;
            } else if (out1.equals(out2)) {
                return 0;
            }
            return 1;
        } else {
            if (out1 < out2) {
                return 1;
            } else if (out1.equals(out2)) {
                return 0;
            }
        }

        // Reached only in the descending branch when out1 is the higher rating; for example 4
        // against 2 gives -1, so 4 comes first.
        return -1;
    }
}
