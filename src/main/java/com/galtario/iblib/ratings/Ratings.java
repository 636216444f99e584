/*
 * Keeps the local ratings list in memory and stores it as JSON in the DataFile named ratings.ibdb.
 * setRating sends the value to the JSON database, updates or appends the local entry, and then
 * saves. load parses the stored list; if the file is missing or unreadable, it saves a new empty
 * one instead. ratingList is null until load or createNew runs, and getCount and save treat a null
 * list as empty.
 */
package com.galtario.iblib.ratings;

import com.google.gson.reflect.TypeToken;
import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.database.provider.JsonUpdate;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.util.DataFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Ratings extends DataFile {
	// Tag
	public static final String TAG = "Ratings";

	// Rating List
	private CopyOnWriteArrayList<Rating> ratingList;

	public Ratings() {
		super("ratings.ibdb");
	}

	public CopyOnWriteArrayList<Rating> getRatingList() {
		return this.ratingList;
	}

	/**
	 * Removes local ratings saved for tracks that no longer exist.
	 */
	public void validate(){
		// Matches are collected first and removed afterwards, so the index loop never skips an
		// entry that a removal shifted down. Only TRACK entries are checked, and nothing is saved
		// here.
		List<Rating> removeRatings = new ArrayList<Rating>();
		for (int i = 0; i < ratingList.size(); i++){
			Rating r = ratingList.get(i);
			if (r.getType().equals(ContainerType.TRACK)){
				if (!JsonQuery.trackExists(r.getId().toString())){
					try{
						removeRatings.add(r);
					} catch (Exception e){
						Application.log().addGeneral(TAG, "Unable to remove rating"+e.getMessage(), DebugLogLevel.ERROR);
					}
				}
			} 
		}
		for (int i = 0; i < removeRatings.size(); i++){
			ratingList.remove(removeRatings.get(i));
		}
	}
	
	public void remove(ContainerType type, Long[] ids) {
		// For each id, this drops the first entry with that id and type. The break right after the
		// removal means the shifted indices never matter. The list is not saved.
		for (Long id : ids) {
			for (int i = 0; i < ratingList.size(); i++) {
				Rating r = ratingList.get(i);
				if (r.getId().equals(id) && r.getType().equals(type)) {
					try {
						ratingList.remove(i);
					} catch (Exception e) {
						Application.log().addGeneral(TAG,
								"Unable to remove rating" + e.getMessage(),
								DebugLogLevel.ERROR);
					}

					break;
				}
			}
		}
	}

	public void setRating(Long id, Long rating, ContainerType type) {
		switch (type) {
		case TRACK:
			JsonUpdate.setTrackRating(id, rating);
			break;
		case ALBUM:
			JsonUpdate.setAlbumRating(id, rating);
			break;
		// ALBUM_ARTIST is stored locally as ARTIST. For example, setRating(7, 5, ALBUM_ARTIST)
		// calls setArtistRating(7, 5) and keeps one entry (7, 5, ARTIST). Types without a case
		// skip the database but are still stored below.
		case ALBUM_ARTIST: // ratings set on Artist.
		case ARTIST:
			// store artist as artist (not container type)
			type = type.equals(ContainerType.ALBUM_ARTIST) ? ContainerType.ARTIST
					: type;
			JsonUpdate.setArtistRating(id, rating);
			break;

		default:
			break;
		}

		// Updates the existing entry for this id and type in place, or appends a new one, so this
		// path never adds a second entry for the same pair.
		boolean found = false;
		for (int i = 0; i < ratingList.size(); i++) {
			if (ratingList.get(i).getType().equals(type)
					&& ratingList.get(i).getId().equals(id)) {
				ratingList.get(i).setRating(rating);
				found = true;
				break;
			}
		}

		if (!found) {
			ratingList.add(new Rating(id, rating, type));
		}

		save();
	}

	/**
	 * Get current Ratings Count
	 * 
	 * @return Ratings count int
	 */
	public int getCount() {
		if (ratingList == null) {
			return 0;
		}

		return ratingList.size();
	}

	@Override
	public synchronized boolean clear() {
		ratingList.clear();
		return super.clear();
	}

	@Override
	public File save() {
		return save(getPath());
	}

	@Override
	public File save(String path) {
		File analytics = super.save(path);

		if (analytics != null) {
			// The writer opens in append mode, so the JSON goes after whatever the file already
			// holds. A null list is written as an empty one, and any failure makes the method
			// return null.
			try (BufferedWriter writer = new BufferedWriter(new FileWriter(analytics, true))) {
				if (ratingList == null) {
					ratingList = new CopyOnWriteArrayList<Rating>();
				}

				Application.log().addGeneral(TAG, "Ratings saved " + ratingList.size(), DebugLogLevel.INFO);
				Application.api().getGson().toJson(ratingList, writer);
				writer.flush();

			} catch (Exception e) {
				Application.log().addGeneral(TAG, "Error saving Ratings data: " + e.getMessage(), DebugLogLevel.ERROR);
				analytics = null;
			}
		}
		return analytics;
	}

	@Override
	public File load(String path) {
		File analytics = super.load(path);

		if (analytics != null) {
			try (BufferedReader reader = new BufferedReader(new FileReader(
						analytics))) {

				// Only the first line is parsed, so the stored JSON must sit on one line. An empty
				// file gives null here, Gson turns that into a null list, and the check below
				// replaces it with an empty one.
				String data = reader.readLine();
				Type type = new TypeToken<CopyOnWriteArrayList<Rating>>() {
				}.getType();
				ratingList = Application.api().getGson().fromJson(data, type);

				if (ratingList == null) {
					ratingList = new CopyOnWriteArrayList<Rating>();
				}

				Application.log().addGeneral(TAG, "Ratings loaded " + ratingList.size(), DebugLogLevel.INFO);

			} catch (Exception e) {
				Application.log().addGeneral(TAG, "Error loading Ratings data: " + e.getMessage(), DebugLogLevel.ERROR);

				// A read or parse failure discards the stored data and replaces it with a new
				// empty file.
				return createNew();
			}
		} else {
			return createNew();
		}
		return analytics;
	}

	@Override
	public File createNew() {
		Application.log().addGeneral(TAG, "Creating new", DebugLogLevel.INFO);
		this.ratingList = new CopyOnWriteArrayList<Rating>();
		return save();
	}
}
