/*
 * Defines subtitle fields for a track row as bit flags stored together in one integer preference,
 * and builds the subtitle text from whichever flags are set. hasTypeSelected tests a bit, while
 * addFlag, removeFlag and setFlag rewrite the stored mask. buildSubtitle looks up each selected
 * field for a track through JsonLookup and joins the non-empty ones with DELIMITER in a fixed
 * order. NONE, TRACK_RATING and ARTWORK have bits, but buildSubtitle never reads them.
 */
package com.galtario.iblib.types;

import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.util.MimeTypeUtil;
import com.galtario.iblib.util.StringUtil;

public enum TrackSubtitleType {
    /**
     * Each id is a distinct power of two, so any selection fits in one int, e.g. ARTIST |
     * TRACK_LENGTH = 0x0012.
     */
    NONE(0x0001, "None"),
    ARTIST(0x0002, "Artist"),
    ALBUM(0x0004, "Album"),
    RELEASE_YEAR(0x008, "Release Year"),
    TRACK_LENGTH(0x0010, "Track Length"),
    GENRE(0x0020, "Genre"),
    PLAYS(0x0040, "Plays"),
    TAGS(0x0080, "Tags"),
    TRACK_RATING(0x0100, "Track Rating"),
    FORMAT(0x0200, "Format"),
    ARTWORK(0x0400, "Artwork");


    public static final String DELIMITER = " \u2022 ";
    private final int id;
    private final String label;


    TrackSubtitleType(int id, String label)
    {
        this.id = id;
        this.label = label;
    }

    public int getId()
    {
        return id;
    }

    public String getLabel()
    {
        return label;
    }

    public static boolean hasTypeSelected(TrackSubtitleType trackSubtitleType)
    {
        // True when ORing the bit in leaves the mask unchanged, i.e. the bit is set. With mask
        // 0x0012, ALBUM gives 0x0016, which differs, so the result is false.
        return Application.preferences().getTrackSubtitleType() == (Application.preferences().getTrackSubtitleType() | trackSubtitleType.getId());
    }

    public static boolean hasTypeSelected(int trackSubtitleType)
    {
        // The argument is an ordinal, not a flag id: 1 means ARTIST (0x0002), and a value outside
        // 0 to 10 throws ArrayIndexOutOfBoundsException.
        return Application.preferences().getTrackSubtitleType() == (Application.preferences().getTrackSubtitleType() | values()[trackSubtitleType].getId());
    }

    public static void addFlag(TrackSubtitleType trackSubtitleType)
    {
        // Adds rather than ORs, so call it only while the flag is clear; adding ARTIST (2) to a
        // mask already holding 2 gives 4, which reads as ALBUM.
        Application.preferences().setTrackSubtitleType(Application.preferences().getTrackSubtitleType() + trackSubtitleType.getId());
    }

    public static void removeFlag(TrackSubtitleType trackSubtitleType)
    {
        // Subtracts the id, so the flag must currently be set, or other bits are disturbed.
        Application.preferences().setTrackSubtitleType(Application.preferences().getTrackSubtitleType() - trackSubtitleType.getId());
    }

    public static void setFlag(TrackSubtitleType trackSubtitleType)
    {
        // Replaces the whole mask with this one flag, clearing every other selection.
        Application.preferences().setTrackSubtitleType(trackSubtitleType.getId());
    }

    /**
     * Fields are added in this order: length, plays, artist, album, year, genre, tags, format.
     * showOnlyPlaysAndLength drops only artist and album; year, genre, tags and format still
     * appear when selected.
     */
    public static String buildSubtitle(Long trackId, boolean showOnlyPlaysAndLength, ContainerData containerData)
    {
        String subtitle = "";

        if(hasTypeSelected(TRACK_LENGTH))
        {
            subtitle = append(subtitle, StringUtil.getDisplayTime(JsonLookup.getTrackLength(trackId).intValue(), false));
        }

        if(hasTypeSelected(PLAYS))
        {
            subtitle = append(subtitle, JsonLookup.getTrackPlays(trackId) + " Plays");
        }

        if (!showOnlyPlaysAndLength)
        {
            if(hasTypeSelected(ARTIST))
            {
                // Artist is skipped when the list being shown is itself an artist container.
                if (!containerData.getContainerType().equals(ContainerType.ARTIST)) {
                    String artistName = StringUtil.appendAdditional(JsonLookup.getArtistName(trackId), JsonLookup.getTrackAdditionalArtists(trackId), Application.preferences().getShowAdditionalArtists());
                    // If joining in additional artists produces "Various Artists", the plain
                    // getArtistName value is used instead.
                    if (artistName.equals("Various Artists"))
                    {
                        artistName = JsonLookup.getArtistName(trackId);
                    }
                    if(!artistName.isEmpty())
                    {
                        subtitle = append(subtitle,artistName);
                    }
                }
            }

            if(hasTypeSelected(ALBUM))
            {
                // Album is skipped when the list being shown is itself an album container.
                if (!containerData.getContainerType().equals(ContainerType.ALBUM)) {
                    String albumName = JsonLookup.getAlbumName(trackId);
                    if(!albumName.isEmpty())
                    {
                        subtitle = append(subtitle,albumName);
                    }
                }
            }
        }

        if(hasTypeSelected(RELEASE_YEAR))
        {
            String year = JsonLookup.getTrackYear(trackId);
            // A year of "0" is treated as unknown and left out.
            if(!year.equals("0"))
            {
                subtitle = append(subtitle,year);
            }
        }

        if(hasTypeSelected(GENRE))
        {
            // Additional genres are joined in only when that preference is on; otherwise just the
            // main genre is used.
            String genre = Application.preferences().getShowAdditionalGenres() ? StringUtil.appendArray(JsonLookup.getGenre(trackId), JsonLookup.getTrackAdditionalGenres(trackId)) : JsonLookup.getGenre(trackId);
            if(!genre.isEmpty())
            {
                subtitle = append(subtitle,genre);
            }
        }

        if(hasTypeSelected(TAGS))
        {
            String tags = JsonLookup.getTags(trackId);
            if(!tags.isEmpty())
            {
                subtitle = append(subtitle,tags);
            }
        }

        if(hasTypeSelected(FORMAT))
        {
            String format = JsonLookup.getType(trackId.toString());
            if (format == null || format.isEmpty())
            {
                // Format is the last field, so returning here is the same as skipping it.
                return subtitle;
            }

            format = MimeTypeUtil.getDisplay(format);
            // If getDisplay gives null, format is skipped and the subtitle built so far is
            // returned below.
            if (format != null)
            {
                return append(subtitle, format);
            }
        }

        return subtitle;
    }

    private static String append(String text, String addition)
    {
        // Puts DELIMITER only between pieces, e.g. append("", "Rock") is "Rock" and append("Rock",
        // "1999") is "Rock" + DELIMITER + "1999".
        if(!text.isEmpty())
        {
            text += DELIMITER;
        }

        return text + addition;
    }
}
