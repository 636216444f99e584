/*
 * Built-in playlist entries identified by ids of zero or below, each with a label string resource.
 * getById finds one by a linear scan and returns null when nothing matches.
 */
package com.galtario.iblib.types;

import com.galtario.iblib.R;

public enum SystemPlaylistType
{
	CREATE_NEW_PLAYLIST(0L, R.string.playlist_create_new),
	DOWNLOADED_SONGS(-1L, R.string.playlist_downloaded),
	ALL_SONGS(-2L, R.string.playlist_all),
	TRASH(-3L, R.string.playlist_trash);

	private final long id;
	private final int textResourceId;

	public long getId()
	{
		return id;
	}

	public int getTextResourceId()
	{
		return textResourceId;
	}

	private SystemPlaylistType(long id, int textResourceId)
	{
		this.id = id;
		this.textResourceId = textResourceId;
	}

	public static SystemPlaylistType getById(long id)
	{
		for(SystemPlaylistType spt : SystemPlaylistType.values())
		{
			if(spt.getId() == id)
			{
				return spt;
			}
		}

		return null;
	}
	
	/**
	 * True only for ids 0, -1, -2 and -3; every other id gives false.
	 */
	public static boolean isSystemPlaylist(long id)
	{
		return (getById(id) != null);
	}
}
