/*
 * Holds one SortType for each of ten container types, starting from the defaults below, and reads
 * or replaces the field for a given container type. getPreferences here only logs an error and
 * returns null. LibraryViewSort overrides it and adds the saving step.
 */
package com.galtario.iblib.sharedPreferences;

import com.google.gson.Gson;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.SortType;

public class ViewSort {
	public static String TAG = "ViewSort";

	/**
	 * Field names are the JSON keys of stored preferences, so renaming one drops its saved value.
	 */
	protected SortType album = SortType.ALBUM_NAME_A_Z;
	protected SortType artist = SortType.ARTIST_NAME_A_Z;
	protected SortType albumArtist = SortType.ALBUM_ARTIST_ASC;
	protected SortType genre = SortType.GENRE_A_Z;
	protected SortType dateAdded = SortType.ADDED_DATE_ASC;
	protected SortType playlist = SortType.PLAYLIST_A_Z;
	protected SortType tag = SortType.TAGS_ASC;
	protected SortType home = SortType.HOME;
	protected SortType tracks = SortType.TRACK_TITLE_ASC;
	protected SortType composer = SortType.COMPOSER_ASC;

	public SortType getPreference(ContainerType containerType) {
		switch (containerType) {
		case ALBUM:
			return album;
		case ARTIST:
			return artist;
		case ALBUM_ARTIST:
			return albumArtist;
		case GENRE:
			return genre;
		case DATE_ADDED:
			return dateAdded;
		case PLAYLIST:
			return playlist;
		case TAGS:
			return tag;
		case HOME:
			return home;
		case TRACK_LIST:
			return tracks;
		case COMPOSER:
			return composer;
		// Types without a case, such as TRACK, log a warning and get ALBUM_ARTIST_NAME_A_Z.
		default:
			Application.log().addGeneral(TAG, "View Sort (getPreference) not given implemented container type", DebugLogLevel.WARN);
			return SortType.ALBUM_ARTIST_NAME_A_Z;
		}
	}

	public void setPreference(ContainerData containerData) {
		switch (containerData.getContainerType()) {
		case ALBUM:
			album = containerData.getSortType();
			break;
		case ARTIST:
			artist = containerData.getSortType();
			break;
		case ALBUM_ARTIST:
			albumArtist = containerData.getSortType();
			break;
		case GENRE:
			genre = containerData.getSortType();
			break;
		case DATE_ADDED:
			dateAdded = containerData.getSortType();
			break;
		case PLAYLIST:
			playlist = containerData.getSortType();
			break;
		case TAGS:
			tag = containerData.getSortType();
			break;
		case HOME:
			home = containerData.getSortType();
			break;
		case TRACK_LIST:
			tracks = containerData.getSortType();
			break;
		case COMPOSER:
			composer = containerData.getSortType();
			break;
		// Types without a case are ignored without any log, unlike in getPreference.
		default:
			break;
		}
	}

	public ViewSort getPreferences() {
		Application.log().addGeneral(TAG, "getPreferences - Not Implemented", DebugLogLevel.ERROR);
		return null;
	}
	
	public static String getDefaults() {
		// JSON of a fresh instance, so it carries the field defaults above. The static TAG is left
		// out because Gson skips static fields.
		return new Gson().toJson(new ViewSort());
	}

	@Override
	public String toString() {
		return "ViewSort{" +
				"album=" + album +
				", artist=" + artist +
				", genre=" + genre +
				", dateAdded=" + dateAdded +
				", playlist=" + playlist +
				", albumArtist=" + albumArtist +
				", tag=" + tag +
				", home=" + home +
				", tracks=" + tracks +
				", composer=" + composer +
				'}';
	}
}
