/*
 * Keeps a default sort field and direction for ten container types and stores them as one Gson
 * JSON string in the app preferences. Each static call reloads the whole object through
 * getPreferences. setPreference changes one pair and then writes everything back.
 * updatePreferences picks the direction for a newly chosen field: it toggles when the field
 * repeats, uses descending for rating and plays, and ascending otherwise. The display helpers turn
 * sort and container types into labels.
 */
package com.galtario.iblib.sharedPreferences;

import com.google.gson.Gson;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.ViewSortPreference;
import com.galtario.iblib.types.ViewSortType;
import com.galtario.iblib.types.ViewSortTypeOrder;

public class DefaultViewSort {
	public static final String TAG = "DefaultViewSort";

	/**
	 * Field names double as JSON keys in the stored preference, so renaming one loses its saved
	 * value. Every sort field starts at DEFAULT.
	 */
	private ViewSortType album = ViewSortType.DEFAULT;
	private ViewSortType artist = ViewSortType.DEFAULT;
	private ViewSortType genre = ViewSortType.DEFAULT;
	private ViewSortType dateAdded = ViewSortType.DEFAULT;
	private ViewSortType playlist = ViewSortType.DEFAULT;
	private ViewSortType albumArtist = ViewSortType.DEFAULT;
	private ViewSortType tag = ViewSortType.DEFAULT;
	private ViewSortType home = ViewSortType.DEFAULT;
	private ViewSortType releaseYear = ViewSortType.DEFAULT;
	private ViewSortType composer = ViewSortType.DEFAULT;

	/**
	 * Every direction starts at ASC and pairs with the sort field of the same name.
	 */
	private ViewSortTypeOrder albumOrder = ViewSortTypeOrder.ASC;
	private ViewSortTypeOrder artistOrder = ViewSortTypeOrder.ASC;
	private ViewSortTypeOrder genreOrder = ViewSortTypeOrder.ASC;
	private ViewSortTypeOrder dateAddedOrder = ViewSortTypeOrder.ASC;
	private ViewSortTypeOrder playlistOrder = ViewSortTypeOrder.ASC;
	private ViewSortTypeOrder albumArtistOrder = ViewSortTypeOrder.ASC;
	private ViewSortTypeOrder tagOrder = ViewSortTypeOrder.ASC;
	private ViewSortTypeOrder homeOrder = ViewSortTypeOrder.ASC;
	private ViewSortTypeOrder releaseYearOrder = ViewSortTypeOrder.ASC;
	private ViewSortTypeOrder composerOrder = ViewSortTypeOrder.ASC;

	public static ViewSortPreference getPreference(ContainerType container) {
		DefaultViewSort defaultViewSort = getPreferences();

		// There is no default branch, so a type without a case, such as TRACK, falls through to
		// the album pair below.
		switch (container) {
			case ALBUM:
				return new ViewSortPreference(defaultViewSort.album, defaultViewSort.albumOrder);
			case ARTIST:
				return new ViewSortPreference(defaultViewSort.artist, defaultViewSort.artistOrder);
			case ALBUM_ARTIST:
				return new ViewSortPreference(defaultViewSort.albumArtist, defaultViewSort.albumArtistOrder);
			case GENRE:
				return new ViewSortPreference(defaultViewSort.genre, defaultViewSort.genreOrder);
			case DATE_ADDED:
				return new ViewSortPreference(defaultViewSort.dateAdded, defaultViewSort.dateAddedOrder);
			case PLAYLIST:
				return new ViewSortPreference(defaultViewSort.playlist, defaultViewSort.playlistOrder);
			case TAGS:
				return new ViewSortPreference(defaultViewSort.tag, defaultViewSort.tagOrder);
			case HOME:
				return new ViewSortPreference(defaultViewSort.home, defaultViewSort.homeOrder);
			case RELEASE_YEAR:
				return new ViewSortPreference(defaultViewSort.releaseYear, defaultViewSort.releaseYearOrder);
			case COMPOSER:
				return new ViewSortPreference(defaultViewSort.composer, defaultViewSort.composerOrder);
		}

		return new ViewSortPreference(defaultViewSort.album, defaultViewSort.albumOrder);
	}

	public static void setPreference(ContainerType container, ViewSortType viewSortType, ViewSortTypeOrder viewSortTypeOrder) {
		DefaultViewSort defaultViewSort = getPreferences();

		// A type without a case changes nothing, but the object is still re-serialized and stored
		// below.
		switch (container) {
			case ALBUM:
				defaultViewSort.album = viewSortType;
				defaultViewSort.albumOrder = viewSortTypeOrder;
				break;
			case ARTIST:
				defaultViewSort.artist = viewSortType;
				defaultViewSort.artistOrder = viewSortTypeOrder;
				break;
			case ALBUM_ARTIST:
				defaultViewSort.albumArtist = viewSortType;
				defaultViewSort.albumArtistOrder = viewSortTypeOrder;
				break;
			case GENRE:
				defaultViewSort.genre = viewSortType;
				defaultViewSort.genreOrder = viewSortTypeOrder;
				break;
			case DATE_ADDED:
				defaultViewSort.dateAdded = viewSortType;
				defaultViewSort.dateAddedOrder = viewSortTypeOrder;
				break;
			case PLAYLIST:
				defaultViewSort.playlist = viewSortType;
				defaultViewSort.playlistOrder = viewSortTypeOrder;
				break;
			case TAGS:
				defaultViewSort.tag = viewSortType;
				defaultViewSort.tagOrder = viewSortTypeOrder;
				break;
			case HOME:
				defaultViewSort.home = viewSortType;
				defaultViewSort.homeOrder = viewSortTypeOrder;
				break;
			case RELEASE_YEAR:
				defaultViewSort.releaseYear = viewSortType;
				defaultViewSort.releaseYearOrder = viewSortTypeOrder;
				break;
			case COMPOSER:
				defaultViewSort.composer = viewSortType;
				defaultViewSort.composerOrder = viewSortTypeOrder;
				break;
		}
		
		// Writes the whole object back, so the pairs for every other container type are kept as
		// loaded.
		Application.preferences().setDefaultViewSort(new Gson().toJson(defaultViewSort));
	}

	public static DefaultViewSort getPreferences() {
		try {
			// The class has a no-argument constructor, so Gson runs the field initializers and any
			// key missing from the stored JSON keeps DEFAULT or ASC. A parse failure falls back to
			// a fresh instance with every value at its default.
			return new Gson().fromJson(Application.preferences().getDefaultViewSort(), DefaultViewSort.class);
		} catch (Exception e) {
			Application.log().addGeneral(TAG, "Unable to parse view sort preferences", DebugLogLevel.ERROR);
			return new DefaultViewSort();
		}
	}
	
	public static void updatePreferences(ContainerData containerData, ViewSortPreference viewSortPreference) {
		// savedPreference is a fresh copy, so changing its order is persisted only through
		// setPreference at the end.
		ViewSortPreference savedPreference = getPreference(containerData.getContainerType());

		// Choosing the stored field again flips its direction: saved (RATING, DESC) plus RATING
		// gives ASC. A different field starts DESC if it is RATING or PLAYS and ASC otherwise:
		// saved (YEAR, ASC) plus PLAYS gives (PLAYS, DESC).
		if (savedPreference.getSortType().equals(viewSortPreference.getSortType())) {
			if (savedPreference.getTypeOrder().equals(ViewSortTypeOrder.ASC)) {
				savedPreference.setTypeOrder(ViewSortTypeOrder.DESC);
			} else {
				savedPreference.setTypeOrder(ViewSortTypeOrder.ASC);
			}
		} else if (viewSortPreference.getSortType().equals(ViewSortType.RATING) || viewSortPreference.getSortType().equals(ViewSortType.PLAYS)) {
			savedPreference.setTypeOrder(ViewSortTypeOrder.DESC);
		} else {
			savedPreference.setTypeOrder(ViewSortTypeOrder.ASC);
		}

		setPreference(containerData.getContainerType(), viewSortPreference.getSortType(), savedPreference.getTypeOrder());
	}
	
	/**
	 * JSON of a fresh instance, with every field DEFAULT and every direction ASC.
	 */
	public static String getDefaults() {
		return new Gson().toJson(new DefaultViewSort());
	}

	public static String getDebugString() {
		// Reports the stored preferences, whereas toString reports this instance's own fields.
		DefaultViewSort defaultViewSort = DefaultViewSort.getPreferences();

		return "DefaultViewSort{" +
				"album=" + defaultViewSort.album +
				", albumOrder=" + defaultViewSort.albumOrder +
				", artist=" + defaultViewSort.artist +
				", artistOrder=" + defaultViewSort.artistOrder +
				", genre=" + defaultViewSort.genre +
				", genreOrder=" + defaultViewSort.genreOrder +
				", dateAdded=" + defaultViewSort.dateAdded +
				", dateAddedOrder=" + defaultViewSort.dateAddedOrder +
				", playlist=" + defaultViewSort.playlist +
				", playlistOrder=" + defaultViewSort.playlistOrder +
				", albumArtist=" + defaultViewSort.albumArtist +
				", albumArtistOrder=" + defaultViewSort.albumArtistOrder +
				", tag=" + defaultViewSort.tag +
				", tagOrder=" + defaultViewSort.tagOrder +
				", home=" + defaultViewSort.home +
				", homeOrder=" + defaultViewSort.homeOrder +
				", releaseYear=" + defaultViewSort.releaseYear +
				", releaseYearOrder=" + defaultViewSort.releaseYearOrder +
				", composer=" + defaultViewSort.composer +
				", composerOrder=" + defaultViewSort.composerOrder +
				'}';
	}

	@Override
	public String toString() {
		return "DefaultViewSort{" +
				"album=" + album +
				", albumOrder=" + albumOrder +
				", artist=" + artist +
				", artistOrder=" + artistOrder +
				", genre=" + genre +
				", genreOrder=" + genreOrder +
				", dateAdded=" + dateAdded +
				", dateAddedOrder=" + dateAddedOrder +
				", playlist=" + playlist +
				", playlistOrder=" + playlistOrder +
				", albumArtist=" + albumArtist +
				", albumArtistOrder=" + albumArtistOrder +
				", tag=" + tag +
				", tagOrder=" + tagOrder +
				", home=" + home +
				", homeOrder=" + homeOrder +
				", releaseYear=" + releaseYear +
				", releaseYearOrder=" + releaseYearOrder +
				", composer=" + composer +
				", composerOrder=" + composerOrder +
				'}';
	}

	public static String toDisplayString(ViewSortType viewSortType) {
		// Any value without a case, including DEFAULT, gets the label "Default".
		switch (viewSortType) {
			case ALBUM_TRACK_NUMBER:
				return "Track Number";
			case ARTIST_TRACK_NAME:
				return "Artist Name";
			case TRACK_NAME:
				return "Track Title";
			case ALBUM_NAME:
				return "Album Name";
			case RATING:
				return "Rating";
			case PLAYS:
				return "Plays";
			case LENGTH:
				return "Length";
			case YEAR:
				return "Year";
			case GENRE:
				return "Genre";
			case SHUFFLE:
				return "Shuffle";
			case COMPOSER:
				return "Composer";
		}
		return "Default";
	}

	public static String toContainerTypeString(ContainerType containerType) {
		// ALBUM maps to "Track Number", the grouped types to "Album Name", and PLAYLIST and HOME
		// to "Custom". Anything else, such as RELEASE_YEAR, gets a lowercase "default", unlike
		// toDisplayString.
		switch (containerType) {
			case ALBUM:
				return "Track Number";
			case TRACK:
				return "Track";
			case ARTIST:
			case ALBUM_ARTIST:
			case GENRE:
			case TAGS:
			case COMPOSER:
			case DATE_ADDED:
				return "Album Name";
			case PLAYLIST:
			case HOME:
				return "Custom";
		}
		return "default";
	}
}
