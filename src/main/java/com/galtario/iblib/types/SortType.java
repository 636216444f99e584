/*
 * Catalogues the sort options for each kind of container. Each sortable column gets an ascending
 * and a descending constant, each carrying a numeric id, a direction flag, a label string resource
 * and the ContainerType it applies to. getOrder turns a constant into a column name followed by
 * ASC or DESC. getInverse swaps a constant for its opposite-direction partner, and equalsOr uses
 * that swap to test whether two constants sort on the same column. fromId maps a stored integer
 * back to a constant, while JUKEBOX and HOME have no partner or column and fall to logged default
 * branches in both switches.
 */
package com.galtario.iblib.types;

import com.galtario.iblib.Application;
import com.galtario.iblib.R;
import com.galtario.iblib.debug.DebugLogLevel;

public enum SortType
{

	/**
	 * Arguments are id, ascending flag, label resource and container type. In each pair the
	 * ascending constant comes first and the descending one has the next id, e.g. ALBUM_NAME_A_Z
	 * is 1 and ALBUM_NAME_Z_A is 2; no constant uses ids 7 or 8.
	 */
	ALBUM_NAME_A_Z(1, true, R.string.sort_type_name, ContainerType.ALBUM),
	ALBUM_NAME_Z_A(2, false, R.string.sort_type_name, ContainerType.ALBUM),
	/**
	 * These two sort albums by their album artist and share one label, whereas
	 * ALBUM_ARTIST_ASC/DESC further down belong to the ALBUM_ARTIST container itself.
	 */
	ALBUM_ARTIST_NAME_A_Z(3, true, R.string.sort_type_album_artist_album, ContainerType.ALBUM),
	ALBUM_ARTIST_NAME_Z_A(4, false, R.string.sort_type_album_artist_album, ContainerType.ALBUM),
	ARTIST_NAME_A_Z(5, true, R.string.sort_type_name, ContainerType.ARTIST),
	ARTIST_NAME_Z_A(6, false, R.string.sort_type_name, ContainerType.ARTIST),
	GENRE_A_Z(9, true, R.string.sort_type_name, ContainerType.GENRE),
	GENRE_Z_A(10, false, R.string.sort_type_name, ContainerType.GENRE),
	ADDED_DATE_ASC(11, true, R.string.sort_type_date_uploaded, ContainerType.DATE_ADDED),
	ADDED_DATE_DESC(12, false, R.string.sort_type_date_uploaded, ContainerType.DATE_ADDED),
	PLAYLIST_A_Z(13, true, R.string.sort_type_name, ContainerType.PLAYLIST),
	PLAYLIST_Z_A(14, false, R.string.sort_type_name, ContainerType.PLAYLIST),
	/**
	 * Unpaired constant with no descending partner; neither getOrder nor getInverse has a case for
	 * it, so both take their default branch.
	 */
	JUKEBOX(15, true, R.string.sort_type_name, ContainerType.JUKEBOX),

	ALBUM_RATING_ASC(16, true, R.string.sort_type_rating, ContainerType.ALBUM),
	ALBUM_RATING_DESC(17, false, R.string.sort_type_rating, ContainerType.ALBUM),
	ARTIST_RATING_ASC(18, true, R.string.sort_type_rating, ContainerType.ARTIST),
	ARTIST_RATING_DESC(19, false, R.string.sort_type_rating, ContainerType.ARTIST),
	ALBUM_ARTIST_ASC(20, true, R.string.sort_type_name, ContainerType.ALBUM_ARTIST),
	ALBUM_ARTIST_DESC(21, false, R.string.sort_type_name, ContainerType.ALBUM_ARTIST),
	ALBUM_ARTIST_RATING_ASC(22, true, R.string.sort_type_rating, ContainerType.ALBUM_ARTIST),
	ALBUM_ARTIST_RATING_DESC(23, false, R.string.sort_type_rating, ContainerType.ALBUM_ARTIST),
	TAGS_ASC(24, true, R.string.sort_type_name, ContainerType.TAGS),
	TAGS_DESC(25, false, R.string.sort_type_name, ContainerType.TAGS),
	/**
	 * Like JUKEBOX, an unpaired constant that reaches the default branches of getOrder and
	 * getInverse.
	 */
	HOME(26, true, R.string.sort_type_name, ContainerType.HOME),

	ALBUM_YEAR_ASC(27, true, R.string.sort_type_year, ContainerType.ALBUM),
	ALBUM_YEAR_DESC(28, false, R.string.sort_type_year, ContainerType.ALBUM),
	ALBUM_ARTIST_YEAR_ASC(29, true, R.string.sort_type_album_artist_year, ContainerType.ALBUM),
	ALBUM_ARTIST_YEAR_DESC(30, false, R.string.sort_type_album_artist_year, ContainerType.ALBUM),
	TRACK_TITLE_ASC(31, true, R.string.sort_type_title, ContainerType.TRACK_LIST),
	TRACK_TITLE_DESC(32, false, R.string.sort_type_title, ContainerType.TRACK_LIST),
	TRACK_ARTIST_ASC(33, true, R.string.sort_type_album_artist, ContainerType.TRACK_LIST),
	TRACK_ARTIST_DESC(34, false, R.string.sort_type_album_artist, ContainerType.TRACK_LIST),
	TRACK_ALBUM_ASC(35, true, R.string.sort_type_album, ContainerType.TRACK_LIST),
	TRACK_ALBUM_DESC(36, false, R.string.sort_type_album, ContainerType.TRACK_LIST),
	TRACK_TIME_ASC(37, true, R.string.sort_type_length, ContainerType.TRACK_LIST),
	TRACK_TIME_DESC(38, false, R.string.sort_type_length, ContainerType.TRACK_LIST),
	TRACK_PLAYS_ASC(39, true, R.string.sort_type_plays, ContainerType.TRACK_LIST),
	TRACK_PLAYS_DESC(40, false, R.string.sort_type_plays, ContainerType.TRACK_LIST),
	TRACK_YEAR_ASC(41, true, R.string.sort_type_year, ContainerType.TRACK_LIST),
	TRACK_YEAR_DESC(42, false, R.string.sort_type_year, ContainerType.TRACK_LIST),
	TRACK_GENRE_ASC(43, true, R.string.sort_type_genre, ContainerType.TRACK_LIST),
	TRACK_GENRE_DESC(44, false, R.string.sort_type_genre, ContainerType.TRACK_LIST),
	/**
	 * Uses the generic name label rather than a tags label, while getOrder sorts it on TRACK_TAGS.
	 */
	TRACK_TAGS_ASC(45, true, R.string.sort_type_name, ContainerType.TRACK_LIST),
	TRACK_TAGS_DESC(46, false, R.string.sort_type_name, ContainerType.TRACK_LIST),
	TRACK_RATING_ASC(47, true, R.string.sort_type_rating, ContainerType.TRACK_LIST),
	TRACK_RATING_DESC(48, false, R.string.sort_type_rating, ContainerType.TRACK_LIST),

	ALBUM_UPLOAD_DATE_ASC(49, true, R.string.sort_type_date_uploaded, ContainerType.ALBUM),
	ALBUM_UPLOAD_DATE_DESC(50, false, R.string.sort_type_date_uploaded, ContainerType.ALBUM),
	TRACK_UPLOAD_DATE_ASC(51, true, R.string.sort_type_date_uploaded, ContainerType.TRACK_LIST),
	TRACK_UPLOAD_DATE_DESC(52, false, R.string.sort_type_date_uploaded, ContainerType.TRACK_LIST),
	SEARCH_RELEVANCE_ASC(53, true, R.string.sort_type_date_relevance, ContainerType.TRACK_LIST),
	SEARCH_RELEVANCE_DESC(54, false, R.string.sort_type_date_relevance, ContainerType.TRACK_LIST),
	COMPOSER_ASC(55, true, R.string.sort_type_composer, ContainerType.COMPOSER),
	COMPOSER_DESC(56, false, R.string.sort_type_composer, ContainerType.COMPOSER),
	COMPOSER_RATING_ASC(57, true, R.string.sort_type_rating, ContainerType.COMPOSER),
	COMPOSER_RATING_DESC(58, false, R.string.sort_type_rating, ContainerType.COMPOSER);

	/**
	 * Log tag passed with the error messages written by the default branches below.
	 */
	public static final String TAG = "SortType";

	/**
	 * Explicit id that fromId matches on; it differs from ordinal(), e.g. ALBUM_NAME_A_Z has
	 * ordinal 0 but id 1.
	 */
	private final int id;
	/**
	 * Only source of direction for getOrder and getOrderString, since each ascending/descending
	 * pair shares one switch case.
	 */
	private final boolean ascending;
	/**
	 * Android string resource id for the option's label; many constants in different containers
	 * share the same resource.
	 */
	private final int textResourceId;
	/**
	 * Container type whose lists this sort applies to.
	 */
	private final ContainerType containerType;

	SortType(int id, boolean ascending, int textResourceId, ContainerType containerType)
	{
		this.id = id;
		this.ascending = ascending;
		this.textResourceId = textResourceId;
		this.containerType = containerType;
	}

	/**
	 * Returns the explicit id, which is the value fromId accepts back, not the ordinal.
	 */
	public int toInt()
	{
		return id;
	}

	public boolean isAscending()
	{
		return ascending;
	}

	/**
	 * Builds an ordering string of a column name, a space and ASC or DESC; partners share a case,
	 * so only the ascending flag decides the direction.
	 */
	public String getOrder()
	{
		switch(this)
		{
			case ALBUM_NAME_A_Z:
			case ALBUM_NAME_Z_A:
			{
				// Example: ALBUM_NAME_Z_A gives "ALBUM_NAME" + " DESC" = "ALBUM_NAME DESC".
				return "ALBUM_NAME" + getOrderString(isAscending());
			}
			case ALBUM_ARTIST_NAME_A_Z:
			case ALBUM_ARTIST_NAME_Z_A:
			{
				return "ALBUM_ARTIST_NAME" + getOrderString(isAscending());
			}

			case ARTIST_NAME_A_Z:
			case ARTIST_NAME_Z_A:
			{
				return "ARTIST_NAME" + getOrderString(isAscending());
			}
			case GENRE_A_Z:
			case GENRE_Z_A:
			{
				// Genre
				return "GENRE_NAME" + getOrderString(isAscending());
			}
			case ADDED_DATE_ASC:
			case ADDED_DATE_DESC:
			{
				return "DATE_ADDED" + getOrderString(isAscending());
			}
			case PLAYLIST_A_Z:
			case PLAYLIST_Z_A:
			{
				// Playlist
				return "PLAYLIST_NAME" + getOrderString(isAscending());
			}

			case ALBUM_RATING_ASC:
			case ALBUM_RATING_DESC:
			{
				return "ALBUM_RATING" + getOrderString(isAscending());
			}

			case ARTIST_RATING_ASC:
			case ARTIST_RATING_DESC:
			{
				return "ARTIST_RATING" + getOrderString(isAscending());
			}
			case ALBUM_ARTIST_ASC:
			case ALBUM_ARTIST_DESC:
			{
				return "ALBUM_ARTIST" + getOrderString(isAscending());
			}
			case ALBUM_ARTIST_RATING_ASC:
			case ALBUM_ARTIST_RATING_DESC:
			{
				return "ALBUM_ARTIST_RATING" + getOrderString(isAscending());
			}
			case TAGS_ASC:
			case TAGS_DESC:
			{
				// Album-level tag sorting uses TAGS, while track lists use the separate TRACK_TAGS
				// column below.
				return "TAGS" + getOrderString(isAscending());
			}
			case ALBUM_YEAR_ASC:
			case ALBUM_YEAR_DESC:
			{
				return "ALBUM_YEAR" + getOrderString(isAscending());
			}
			case ALBUM_ARTIST_YEAR_ASC:
			case ALBUM_ARTIST_YEAR_DESC:
			{
				return "ALBUM_ARTIST_YEAR" + getOrderString(isAscending());
			}
			case TRACK_TITLE_ASC:
			case TRACK_TITLE_DESC:
			{
				return "TRACK_TITLE" + getOrderString(isAscending());
			}
			case TRACK_ARTIST_ASC:
			case TRACK_ARTIST_DESC:
			{
				return "TRACK_ARTIST" + getOrderString(isAscending());
			}
			case TRACK_ALBUM_ASC:
			case TRACK_ALBUM_DESC:
			{
				return "TRACK_ALBUM" + getOrderString(isAscending());
			}
			case TRACK_TIME_ASC:
			case TRACK_TIME_DESC:
			{
				return "TRACK_TIME" + getOrderString(isAscending());
			}
			case TRACK_PLAYS_ASC:
			case TRACK_PLAYS_DESC:
			{
				return "TRACK_PLAYS" + getOrderString(isAscending());
			}
			case TRACK_YEAR_ASC:
			case TRACK_YEAR_DESC:
			{
				return "TRACK_YEAR" + getOrderString(isAscending());
			}
			case TRACK_GENRE_ASC:
			case TRACK_GENRE_DESC:
			{
				return "TRACK_GENRE" + getOrderString(isAscending());
			}
			case TRACK_TAGS_ASC:
			case TRACK_TAGS_DESC:
			{
				return "TRACK_TAGS" + getOrderString(isAscending());
			}
			case TRACK_RATING_ASC:
			case TRACK_RATING_DESC:
			{
				return "TRACK_RATING" + getOrderString(isAscending());
			}
			case ALBUM_UPLOAD_DATE_ASC:
			case ALBUM_UPLOAD_DATE_DESC:
			{
				return "ALBUM_UPLOAD_DATE" + getOrderString(isAscending());
			}
			case TRACK_UPLOAD_DATE_ASC:
			case TRACK_UPLOAD_DATE_DESC:
			{
				return "TRACK_UPLOAD_DATE" + getOrderString(isAscending());
			}
			case SEARCH_RELEVANCE_ASC:
			case SEARCH_RELEVANCE_DESC:
			{
				return "SEARCH_RELEVANCE" + getOrderString(isAscending());
			}
			case COMPOSER_ASC:
			case COMPOSER_DESC:
			{
				return "COMPOSER" + getOrderString(isAscending());
			}
			case COMPOSER_RATING_ASC:
			case COMPOSER_RATING_DESC:
			{
				return "COMPOSER_RATING" + getOrderString(isAscending());
			}
			// Reached by JUKEBOX and HOME; it logs at ERROR level and, since both are ascending,
			// returns "ALBUM_NAME ASC".
			default:
			{
				Application.log().addGeneral(TAG,"getOrder not found " + this + ". Sending " + ALBUM_NAME_A_Z, DebugLogLevel.ERROR);
				return "ALBUM_NAME" + getOrderString(isAscending());
			}
		}
	}

	/**
	 * Trims the leading space the private overload adds, giving just "ASC" or "DESC".
	 */
	public String getOrderString()
	{
		return getOrderString(isAscending()).trim();
	}

	/*
	 * returns ASC or DESC. Ascending is true, desc is false
	 */
	private String getOrderString(boolean ascending)
	{
		// The leading space lets getOrder append the result straight after a column name.
		if(ascending)
		{
			return " ASC";
		}
		else
		{
			return " DESC";
		}
	}

	public int getTextResourceId()
	{
		return textResourceId;
	}

	public ContainerType getContainerType()
	{
		return containerType;
	}

	/**
	 * Linear scan over values(); ids with no constant, such as 0, 7, 8 or anything above 58,
	 * return null.
	 */
	public static SortType fromId(int id)
	{
		for(SortType st : SortType.values())
		{
			if(st.id == id)
			{
				return st;
			}
		}

		// Null rather than a fallback constant, unlike TabType.fromId, so callers must check the
		// result.
		return null;
	}

	/**
	 * Maps each paired constant to its partner with the same column and container but the opposite
	 * direction, so applying it twice to a paired constant returns the original.
	 */
	public SortType getInverse()
	{
		switch(this)
		{
			case ALBUM_NAME_A_Z:
			{
				return SortType.ALBUM_NAME_Z_A;
			}
			case ALBUM_NAME_Z_A:
			{
				return SortType.ALBUM_NAME_A_Z;
			}
			case ALBUM_ARTIST_NAME_A_Z:
			{
				return SortType.ALBUM_ARTIST_NAME_Z_A;
			}
			case ALBUM_ARTIST_NAME_Z_A:
			{
				return SortType.ALBUM_ARTIST_NAME_A_Z;
			}
			case ARTIST_NAME_A_Z:
			{
				return SortType.ARTIST_NAME_Z_A;
			}
			case ARTIST_NAME_Z_A:
			{
				return SortType.ARTIST_NAME_A_Z;
			}
			case ADDED_DATE_ASC:
			{
				return SortType.ADDED_DATE_DESC;
			}
			case ADDED_DATE_DESC:
			{
				return SortType.ADDED_DATE_ASC;
			}
			case GENRE_A_Z:
			{
				return SortType.GENRE_Z_A;
			}
			case GENRE_Z_A:
			{
				return SortType.GENRE_A_Z;
			}
			case PLAYLIST_A_Z:
			{
				return SortType.PLAYLIST_Z_A;
			}
			case PLAYLIST_Z_A:
			{
				return SortType.PLAYLIST_A_Z;
			}
			case ALBUM_RATING_ASC:
			{
				return SortType.ALBUM_RATING_DESC;
			}
			case ALBUM_RATING_DESC:
			{
				return SortType.ALBUM_RATING_ASC;
			}
			case ARTIST_RATING_ASC:
			{
				return SortType.ARTIST_RATING_DESC;
			}
			case ARTIST_RATING_DESC:
			{
				return SortType.ARTIST_RATING_ASC;
			}
			case ALBUM_ARTIST_ASC:
			{
				return SortType.ALBUM_ARTIST_DESC;
			}
			case ALBUM_ARTIST_DESC:
			{
				return SortType.ALBUM_ARTIST_ASC;
			}
			case ALBUM_ARTIST_RATING_ASC:
			{
				return SortType.ALBUM_ARTIST_RATING_DESC;
			}
			case ALBUM_ARTIST_RATING_DESC:
			{
				return SortType.ALBUM_ARTIST_RATING_ASC;
			}
			case TAGS_ASC:
			{
				return SortType.TAGS_DESC;
			}
			case TAGS_DESC:
			{
				return SortType.TAGS_ASC;
			}
			case ALBUM_YEAR_ASC:
			{
				return SortType.ALBUM_YEAR_DESC;
			}
			case ALBUM_YEAR_DESC:
			{
				return SortType.ALBUM_YEAR_ASC;
			}
			case ALBUM_ARTIST_YEAR_ASC:
			{
				return SortType.ALBUM_ARTIST_YEAR_DESC;
			}
			case ALBUM_ARTIST_YEAR_DESC:
			{
				return SortType.ALBUM_ARTIST_YEAR_ASC;
			}
			case TRACK_TITLE_ASC:
			{
				return SortType.TRACK_TITLE_DESC;
			}
			case TRACK_TITLE_DESC:
			{
				return SortType.TRACK_TITLE_ASC;
			}
			case TRACK_ARTIST_ASC:
			{
				return SortType.TRACK_ARTIST_DESC;
			}
			case TRACK_ARTIST_DESC:
			{
				return SortType.TRACK_ARTIST_ASC;
			}
			case TRACK_ALBUM_ASC:
			{
				return SortType.TRACK_ALBUM_DESC;
			}
			case TRACK_ALBUM_DESC:
			{
				return SortType.TRACK_ALBUM_ASC;
			}
			case TRACK_TIME_ASC:
			{
				return SortType.TRACK_TIME_DESC;
			}
			case TRACK_TIME_DESC:
			{
				return SortType.TRACK_TIME_ASC;
			}
			case TRACK_PLAYS_ASC:
			{
				return SortType.TRACK_PLAYS_DESC;
			}
			case TRACK_PLAYS_DESC:
			{
				return SortType.TRACK_PLAYS_ASC;
			}
			case TRACK_YEAR_ASC:
			{
				return SortType.TRACK_YEAR_DESC;
			}
			case TRACK_YEAR_DESC:
			{
				return SortType.TRACK_YEAR_ASC;
			}
			case TRACK_GENRE_ASC:
			{
				return SortType.TRACK_GENRE_DESC;
			}
			case TRACK_GENRE_DESC:
			{
				return SortType.TRACK_GENRE_ASC;
			}
			case TRACK_TAGS_ASC:
			{
				return SortType.TRACK_TAGS_DESC;
			}
			case TRACK_TAGS_DESC:
			{
				return SortType.TRACK_TAGS_ASC;
			}
			case TRACK_RATING_ASC:
			{
				return SortType.TRACK_RATING_DESC;
			}
			case TRACK_RATING_DESC:
			{
				return SortType.TRACK_RATING_ASC;
			}
			case ALBUM_UPLOAD_DATE_ASC:
			{
				return SortType.ALBUM_UPLOAD_DATE_DESC;
			}
			case ALBUM_UPLOAD_DATE_DESC:
			{
				return SortType.ALBUM_UPLOAD_DATE_ASC;
			}
			case TRACK_UPLOAD_DATE_ASC:
			{
				return SortType.TRACK_UPLOAD_DATE_DESC;
			}
			case TRACK_UPLOAD_DATE_DESC:
			{
				return SortType.TRACK_UPLOAD_DATE_ASC;
			}
			case SEARCH_RELEVANCE_ASC:
			{
				return SortType.SEARCH_RELEVANCE_DESC;
			}
			case SEARCH_RELEVANCE_DESC:
			{
				return SortType.SEARCH_RELEVANCE_ASC;
			}
			case COMPOSER_ASC:
			{
				return SortType.COMPOSER_DESC;
			}
			case COMPOSER_DESC:
			{
				return SortType.COMPOSER_ASC;
			}
			case COMPOSER_RATING_ASC:
			{
				return SortType.COMPOSER_RATING_DESC;
			}
			case COMPOSER_RATING_DESC:
			{
				return SortType.COMPOSER_RATING_ASC;
			}
			// JUKEBOX and HOME land here: an error is logged and ALBUM_NAME_A_Z is returned even
			// though its container type differs.
			default:
			{
				Application.log().addGeneral(TAG, "getInverse not found for " + this + ". Sending " + ALBUM_NAME_A_Z, DebugLogLevel.ERROR);
				return SortType.ALBUM_NAME_A_Z;
			}
		}
	}

	/**
	 * True when other sorts on the same column in either direction, e.g.
	 * TRACK_YEAR_ASC.equalsOr(TRACK_YEAR_DESC) is true; a null argument gives false.
	 */
	public boolean equalsOr(SortType other)
	{
		// getInverse runs only when equals fails, so JUKEBOX or HOME compared with itself logs
		// nothing; compared with anything else it logs an error and tests against ALBUM_NAME_A_Z.
		return this.equals(other) || this.getInverse().equals(other);
	}
}
