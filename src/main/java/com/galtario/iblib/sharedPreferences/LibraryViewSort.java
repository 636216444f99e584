/*
 * Persists a ViewSort under the library view sort preference. setPreference changes one field and
 * writes this whole instance as JSON, so call it on an instance loaded through getPreferences.
 * That method falls back to defaults when parsing fails.
 */
package com.galtario.iblib.sharedPreferences;

import com.google.gson.Gson;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.types.ContainerData;

public class LibraryViewSort extends ViewSort {

	@Override
	public void setPreference(ContainerData containerData) {
		super.setPreference(containerData);
		Application.preferences().setLibraryViewSort(new Gson().toJson(this));
	}

	@Override
	public LibraryViewSort getPreferences() {
		try {
			return new Gson().fromJson(Application.preferences().getLibraryViewSort(), LibraryViewSort.class);
		} catch (Exception e) {
			Application.log().addGeneral(TAG, "Unable to parse view sort preferences", DebugLogLevel.ERROR);
			return new LibraryViewSort();
		}
	}
}
