/*
 * Rates artist and album-artist containers by the album rating of each track ID, by overriding the
 * base class hooks; every other container type keeps the RatingComparator lookup.
 */
package com.galtario.iblib.database.comparator;

import com.galtario.iblib.types.ContainerType;

public class RatingViewSortComparator extends RatingComparator {


    public RatingViewSortComparator(String sortOrder, ContainerType containerType) {
        super(sortOrder, containerType);
    }

    @Override
    protected Long getArtistRating(Object obj) {
        return getAlbumRatingFromTrack(obj);
    }

    @Override
    protected Long getAlbumArtistRating(Object obj) {
        return getAlbumRatingFromTrack(obj);
    }
}
