/*
 * Lists the tracks of one container (a playlist, album, artist, tag, genre, date range, release
 * year, home row or the play queue) in a RecyclerView. It sends each row's play, cache, rating,
 * sort and options actions to the ContainerListAdapterListener. reQuery runs a GetAdapterDataTask
 * whose result fills trackData, baseTrackData, the counts and, for sectioned container types,
 * sectionList, and then changeData publishes the ids. getItemViewType reads sectionList and
 * adapterData to choose a holder type, and onBindViewHolder sends each holder to a populate method
 * according to its class. Album section rows and some header subtitles are filled later by
 * background tasks, so those views change after the bind has returned.
 */
package com.galtario.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.galtario.AnswersManager;
import com.galtario.BroadcastApplication;
import com.galtario.GlideHelper;
import com.galtario.R;
import com.galtario.RoundedCornersTile;
import com.galtario.adapters.holders.ContainerListViewHolder;
import com.galtario.adapters.holders.FooterViewHolder;
import com.galtario.adapters.holders.HeaderViewHolder;
import com.galtario.adapters.holders.NowPlayingViewHeader;
import com.galtario.adapters.holders.PlayNextItemViewHolder;
import com.galtario.adapters.holders.SectionViewHolder;
import com.galtario.controls.CacheButton;
import com.galtario.controls.MixedRadioGroup;
import com.galtario.controls.UserRating;
import com.galtario.iblib.Application;
import com.galtario.iblib.cache.CacheState;
import com.galtario.iblib.cache.CacheStateItem;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.database.table.Track;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.ndk.SongParcelable;
import com.galtario.iblib.suggestionEngine.HomeRowType;
import com.galtario.iblib.suggestionEngine.model.SuggestionEngineContainer;
import com.galtario.iblib.suggestionEngine.model.SuggestionEngineHome;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.ImageSizeType;
import com.galtario.iblib.types.SortType;
import com.galtario.iblib.types.SystemPlaylistType;
import com.galtario.iblib.types.TrackSubtitleType;
import com.galtario.iblib.types.ViewSortPreference;
import com.galtario.iblib.types.ViewSortType;
import com.galtario.iblib.util.AsyncExecutor;
import com.galtario.iblib.util.ColorUtil;
import com.galtario.iblib.util.LongUtil;
import com.galtario.iblib.util.MathUtil;
import com.galtario.iblib.util.StringUtil;
import com.galtario.tasks.BookmarksCheckTask;
import com.galtario.tasks.CalculateRuntimeTask;
import com.galtario.tasks.GetAdapterDataTask;
import com.galtario.types.OptionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SongListAdapter extends ContainerListAdapter
{
	/**
	 * Log tag passed as the first argument of every UI and general log entry written by this
	 * adapter.
	 */
	public static final String TAG = "SongListAdapter";

	/**
	 * Returns the field itself, so the result is null until the first query completes, and a
	 * caller holding it does not see a later reQuery result unless it calls again.
	 */
	public Object[] getTrackData()
	{
		return trackData;
	}

	/**
	 * Container whose contents are listed. setFilter and setViewSort change this same object
	 * before requerying, so later binds and queries read its newest search text and sort
	 * preference.
	 */
	ContainerData containerData;

	/**
	 * Row model for sectioned container types, with one entry per adapter position, including the
	 * header entry when useHeader is set. It is null until the first query of a sectioned type
	 * finishes and after setViewSort clears it; while null, getItemViewType uses its other rules.
	 */
	private List<SongListItem> sectionList;
	/**
	 * Album total from the last query, shown in the runtime subtitle that
	 * setCalculatedSectionHeader builds.
	 */
	private int albumCount = 0;
	/**
	 * Number of section entries in the last result; generateTrackCount subtracts it from the
	 * queue's adapterData size so that those entries are not counted as tracks.
	 */
	private int foundSections = 0;
	/**
	 * Ids from the last query that are meant for display. The user playlist header's artwork taps
	 * play this array and check bookmarks against it.
	 */
	Object[] trackData = null;
	/**
	 * The album header artwork, the play button, the HOME artwork, the track row smart-pause
	 * check, the runtime task and the album track task all read this array rather than trackData.
	 */
	Object[] baseTrackData = null; // tracks in the container - may contain tracks not in the adapter

	/**
	 * Query currently running, kept so that the next reQuery can cancel it before starting its
	 * own.
	 */
	GetAdapterDataTask getAdapterDataTask = null;

	public SongListAdapter(Context context, ContainerData containerData, ContainerListAdapter.ContainerListAdapterListener actionListener)
	{
		// super must be the first statement, so the header flag comes from a static helper that
		// needs only containerData; the two nulls and false fill the base constructor's other
		// parameters.
		super(context, null, null, containerData, getHasHeader(containerData), false, actionListener);

		this.containerData = containerData;

		// With stable ids off, RecyclerView tracks items by position alone, which fits data whose
		// ids and section rows are rebuilt on every requery.
		setHasStableIds(false);
	}

	private static boolean getHasHeader(ContainerData containerData)
	{
		// A header row is used unless the device is in landscape or the container is the play
		// queue. The orientation is read once, from the application context, while the adapter is
		// built, so a later rotation does not change the flag for this instance.
		return (BroadcastApplication.getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) && !containerData.getContainerType().equals(ContainerType.JUKEBOX);
	}

	public void setFilter(String filter, RequeryListener listener)
	{
		// The search text is stored on the shared containerData, so this requery and any later one
		// apply it.
		containerData.setContentsSearch(filter);

		reQuery(containerData, listener);
	}

	/**
	 * Re-queries the adapter data for the given container.
	 */
	@Override
	public void reQuery(final ContainerData containerData, final RequeryListener requeryListener)
	{
		// The previous task is cancelled and dropped before a new one is made, so only the newest
		// query is left running.
		if (getAdapterDataTask != null)
		{
			getAdapterDataTask.cancel();
			getAdapterDataTask = null;
		}

		// The callback stores, in order, the display ids, the full container ids, the found track
		// count, the section count and the album count, and only then rebuilds sections and
		// publishes data.
		getAdapterDataTask = new GetAdapterDataTask(containerData, (adapterData, adapterTrackData, adapterSectionData, foundTracks, sectionCount, albums) ->
		{
			baseTrackData = adapterTrackData;
			trackData = adapterData;
			foundTracksCount = foundTracks;
			foundSections = sectionCount;
			albumCount = albums;

			// Each entry of adapterSectionData adds at most one entry here. For albums, tracks A1,
			// A2, B1 with albums expanded give header, section A, item A, section B. For artists,
			// tracks X, X, Y give header, section X, item X, section Y; the first artist's section
			// is added before the loop, which starts at the second entry.
			if (containerData.typeHasSection())
			{
				// This grabs the track and album information and populates groups of albums.
				List<SongListItem> sections = new ArrayList<>();

				// The header takes index 0 so that sectionList indices match adapter positions,
				// which getItemViewType relies on when it reads sectionList.get(position).
				if (useHeader)
				{
					sections.add(new SongListItem("header", (long) 0));
				}

				// With no section data, sections keeps only the optional header, and sectionList
				// is still replaced below.
				if (!adapterSectionData.isEmpty())
				{
					// When sorting by artist, sections are built per artist.
					if (containerData.getViewSortPreference() != null && containerData.getViewSortPreference().getSortType().equals(ViewSortType.ARTIST_TRACK_NAME))
					{
						// The current artist we are watching.
						String currentArtistName = JsonLookup.getArtistName(LongUtil.validateLong(adapterSectionData.get(0)));
						// The first section track's artist always opens a section, which is why
						// the loop below starts from index 1.
						Long currentArtistId = JsonLookup.getArtistId(LongUtil.validateLong(adapterSectionData.get(0)));

						sections.add(new SongListSection(currentArtistName, currentArtistId));
						for (Object trackId : adapterSectionData.subList(1, adapterSectionData.size()))
						{
							String artistName = JsonLookup.getArtistName(LongUtil.validateLong(trackId));
							Long artistId = JsonLookup.getArtistId(LongUtil.validateLong(trackId));

							boolean match = false;

							// The scan covers every entry, including the header and plain items. A
							// matching id means the artist already has a section, so this track
							// becomes a plain item. If no entry matches, a new section is opened
							// after the loop. For example, artist ids 4, 4, 9 give section 4, item
							// 4, section 9.
							for (SongListAdapter.SongListItem i : sections)
							{
								if (i.getId().equals(artistId))
								{
									sections.add(new SongListItem(artistName, artistId));

									match = true;

									break;
								}
							}

							if (!match)
							{
								sections.add(new SongListSection(artistName, artistId));
							}
						}
					}
					else // Otherwise sections are built per album.
					{
						// Each section track id is resolved to its album name and album id, and
						// both are used for the entry added below.
						for (Object trackId : adapterSectionData)
						{
							String albumName = JsonLookup.getAlbumName(LongUtil.validateLong(trackId));
							Long albumId = JsonLookup.getAlbumId(LongUtil.validateLong(trackId));

							boolean albumHeaderExists = false;
							// Only SongListSection entries count in this search, so a plain item
							// carrying the same album id never stops a new section from being
							// added.
							for (int i = 0; i < sections.size(); i++)

							{
								if (sections.get(i) instanceof SongListAdapter.SongListSection && sections.get(i).id.equals(albumId))
								{
									albumHeaderExists = true;

									break;
								}
							}

							if (!albumHeaderExists)
							{
								sections.add(new SongListSection(albumName, albumId));
							}

							// Show all songs if collapseAlbums is false
							if (!Application.preferences().getCollapseAlbums())
							{
								// When albums are collapsed, each album keeps only its section.
								// Otherwise, every later section track of an album that is already
								// present adds one item, so tracks A1, A2, A3 give section A, item
								// A, item A.
								if(albumHeaderExists) {
									sections.add(new SongListItem(albumName, albumId));
								}

							}
						}
					}
				}
				// sectionList is replaced only for sectioned types; for other types the earlier
				// value, if any, stays.
				sectionList = sections;
			}

			// changeData is called after sectionList has been rebuilt, so positions and section
			// rows come from the same result.
			changeData(adapterSectionData);

			// The listener is optional; a null listener skips the notification but the data is
			// still updated.
			if (requeryListener != null)
			{
				requeryListener.onUpdated();
			}
		});
		// The task is started only after the field holds it, so a reQuery that arrives while it
		// runs can cancel it.
		getAdapterDataTask.execute();
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, Object obj, final int cursorPosition)
	{
		// The base class binds its shared parts first; the instanceof chain below then fills the
		// holder according to its concrete class.
		super.onBindViewHolder(viewHolder, obj, cursorPosition);

		// Position in the data, or 0 when there is no data
		int dataPosition = 0;
		// When adapterData is empty, every holder is bound with data position 0 instead of its
		// cursor position.
		if (!adapterData.isEmpty())
		{
			dataPosition = cursorPosition;
		}

		// populatePlayNextItem only forwards to populateListItem, so play-next rows and ordinary
		// track rows are bound the same way whichever branch they reach.
		if (viewHolder instanceof HeaderViewHolder)
		{
			// An empty container still gets a header showing its type, its name and a count, with
			// a placeholder instead of artwork.
			if (adapterData.isEmpty())
			{
				populateEmptyHeader((HeaderViewHolder) viewHolder);
			}
			else
			{
				populateHeader((HeaderViewHolder) viewHolder, cursorPosition);
			}
		}
		else if (viewHolder instanceof NowPlayingViewHeader)
		{
			populateNowPlayingHeader((NowPlayingViewHeader) viewHolder);
		}
		else if (viewHolder instanceof PlayNextItemViewHolder)
		{
			populatePlayNextItem((PlayNextItemViewHolder) viewHolder, dataPosition);
		}
		else if (viewHolder instanceof ContainerListViewHolder)
		{
			// Populate the list item
			populateListItem((ContainerListViewHolder) viewHolder, dataPosition);
		}
		else if (viewHolder instanceof SectionViewHolder)
		{
			populateSectionHeader((SectionViewHolder) viewHolder, dataPosition);
		}
		else if (viewHolder instanceof FooterViewHolder)
		{
			populateFooter((FooterViewHolder) viewHolder, dataPosition);
		}
	}

	/**
	 * Section title for the given position
	 */
	@Override
	public String getSectionTitle(final int position)
	{
		// The track title at this position is first passed through StringUtil.deDeterminer with
		// ignoreList and the punctuation pattern. Its first character is then returned in upper
		// case. A position past the end of adapterData, or an empty result, gives an empty string.
		String title = "";

		if (position < adapterData.size())
		{
			title = StringUtil.deDeterminer(JsonLookup.getString("tracks", adapterData.get(position).toString(), Track.Columns.TITLE), ignoreList, StringUtil.punctuationPattern);
		}

		return !title.isEmpty() ? title.substring(0, 1).toUpperCase() : "";
	}

	/**
	 * Sets and commits the viewed sort preference, updating the contents of the container.
	 */
	public void setViewSort(ViewSortPreference viewSortPreference, RequeryListener requeryListener)
	{
		// Nothing happens when there is no container. Clearing sectionList stops getItemViewType
		// from reading the old section rows until the new query rebuilds them.
		if (containerData != null)
		{
			containerData.setViewSortPreference(viewSortPreference);
			sectionList = null;

			reQuery(containerData, requeryListener);
		}
	}

	private void populateEmptyHeader(final HeaderViewHolder headerViewHolder)
	{
		// After a library load error the header is hidden for every type except the play queue,
		// but its texts are still filled in below.
		if (Application.preferences().hasLibraryLoadError() && !containerData.getContainerType().equals(ContainerType.JUKEBOX))
		{
			headerViewHolder.view.setVisibility(View.GONE);
		}

		// The type label is the upper-cased string resource of the container type; for the play
		// queue, the switch below replaces it with the playing or paused label.
		headerViewHolder.containerTypeTextView.setText(context.getResources().getString(containerData.getContainerType().getTextResourceId()).toUpperCase());

		// An archived tag shows the archived note instead of a track count.
		if (containerData.getContainerType().equals(ContainerType.TAGS) && JsonLookup.isTagArchived(containerData))
		{
			headerViewHolder.subTitleTextView.setText(Application.getContext().getResources().getString(R.string.ib_tag_archived));
		}
		else
		{
			headerViewHolder.subTitleTextView.setText(generateTrackCount());
		}

		switch (containerData.getContainerType())
		{
			case JUKEBOX:
				// getPlayState chooses between the now-playing and paused labels; the title then
				// shows the type name.
				if (Application.player().getPlayState())
				{
					headerViewHolder.containerTypeTextView.setText(context.getResources().getString(R.string.ib_now_playing).toUpperCase());
				}
				else
				{
					headerViewHolder.containerTypeTextView.setText(context.getResources().getString(R.string.ib_paused).toUpperCase());
				}

				headerViewHolder.titleTextView.setText(context.getResources().getString(containerData.getContainerType().getTextResourceId()));
				break;
			case PLAYLIST:
			{
				// System playlists take their title from fixed strings. An id that getById does
				// not map, or one that maps to another type, leaves the title unchanged.
				if (SystemPlaylistType.isSystemPlaylist(containerData.getContainerId()))
				{
					SystemPlaylistType systemPlaylistType = SystemPlaylistType.getById(containerData.getContainerId());

					if (systemPlaylistType != null)
					{
						switch (systemPlaylistType)
						{
							case ALL_SONGS:
								headerViewHolder.titleTextView.setText(context.getResources().getString(R.string.container_type_all_songs));
								break;
							case DOWNLOADED_SONGS:
								headerViewHolder.titleTextView.setText(context.getResources().getString(R.string.container_type_downloaded_tracks));
								break;
							case TRASH:
								headerViewHolder.titleTextView.setText(context.getResources().getString(R.string.container_type_trash));
								break;
							default:
								break;
						}
					}
				}
				else
				{
					String name = JsonLookup.getPlaylistName(containerData.getContainerId().toString());
					headerViewHolder.titleTextView.setText(name);
				}

				// Set share icon if playlist is public
				if (containerData != null && containerData.getContainerId() != null)
				{
					// The share icon is shown only when the playlist has a public id; no container
					// id also hides it.
					String publicId = JsonLookup.getPlaylistPublicId(containerData.getContainerId().toString());
					if (publicId != null)
					{
						headerViewHolder.shareIcon.setVisibility(View.VISIBLE);
					}
					else
					{
						headerViewHolder.shareIcon.setVisibility(View.GONE);
					}
				}
				else
				{
					headerViewHolder.shareIcon.setVisibility(View.GONE);
				}

				// The description row is shown only when the stored description is non-null and
				// non-empty.
				if (containerData != null && containerData.getContainerId() != null)
				{
					String description = JsonLookup.getPlaylistDescription(containerData.getContainerId().toString());

					if (description != null && !description.isEmpty())
					{
						headerViewHolder.description.setVisibility(View.VISIBLE);
						headerViewHolder.description.setText(description);
					}
					else
					{
						headerViewHolder.description.setVisibility(View.GONE);
					}
				}
				else
				{
					headerViewHolder.description.setVisibility(View.GONE);
				}

				break;
			}
			case TAGS:
				headerViewHolder.titleTextView.setText(JsonLookup.getTagName(containerData.getContainerId()));
				break;
		}

		// Empty containers show the placeholder image instead of loaded artwork.
		if (headerViewHolder.artworkView != null)
		{
			headerViewHolder.artworkView.setPlaceholder();
		}
	}

	private String generateTrackCount()
	{
		// For the play queue, the count is the data size minus the section entries; for example,
		// 12 entries with 2 sections give 10. That number is passed as both the plural quantity
		// and the format argument. Other types use the track count reported by the query.
		if (containerData.getContainerType().equals(ContainerType.JUKEBOX))
		{
			int count = adapterData.size() - foundSections;
			return Application.getContext().getResources().getQuantityString(R.plurals.tracks, count, count);
		}
		else
		{
			return Application.getContext().getResources().getQuantityString(R.plurals.tracks, foundTracksCount, foundTracksCount);
		}
	}

	private void populateFooter(FooterViewHolder footerViewHolder, final int cursorPosition)
	{
		// The text comes from the holder itself; the position argument is not used.
		footerViewHolder.itemView.setVisibility(View.VISIBLE);
		footerViewHolder.generateText();
	}

	private void populateHeader(final HeaderViewHolder headerViewHolder, final int cursorPosition)
	{
		// Unhide view for all orientations
		headerViewHolder.view.setVisibility(View.VISIBLE);

		// Hide the container type text at the top.
		headerViewHolder.containerTypeTextView.setVisibility(View.GONE);

		if (headerViewHolder.showTracksRadioGroup != null)
		{
			// Selecting radio id 0 collapses albums and is logged as off; any other id expands
			// them and is logged as on. Disabled and reselected events are ignored.
			headerViewHolder.showTracksRadioGroup.setListener(new MixedRadioGroup.MixedRadioGroupListener()
			{
				@Override
				public void onSelected(int id)
				{
					AnswersManager.logEvent("show_tracks", "song_list", id == 0 ? "off" : "on");

					actionListener.collapseAlbums(id == 0);
				}

				@Override
				public void onDisabled()
				{
					// Don't do anything if radio group is disabled
				}

				@Override
				public void onReselected(int id)
				{
					// Don't do anything if already selected
				}
			});
		}

		// The header's own adapter entry is read as a track id. The queue artwork, and the album
		// title, artist and disc lookups below, use it.
		Long id = LongUtil.validateLong(adapterData.get(cursorPosition));

		// System playlists skip this block and get their system image in the switch below.
		if (!containerData.getContainerType().equals(ContainerType.PLAYLIST) || !SystemPlaylistType.isSystemPlaylist(containerData.getContainerId()))
		{
			String imageExtras = null;
			// The artwork comes from the entry's artwork for the queue, or from the playlist's own
			// artwork for a user playlist. When neither applies or the playlist has none, the
			// artwork ids of every adapter entry are used, except for the queue.
			if (containerData.getContainerType().equals(ContainerType.JUKEBOX))
			{
				imageExtras = JsonLookup.getArtworkId(id);
			}
			else if (containerData.getContainerType() == ContainerType.PLAYLIST && !SystemPlaylistType.isSystemPlaylist(containerData.getContainerId()))
			{
				imageExtras = JsonLookup.getPlaylistArtworkId(containerData.getContainerId().toString());
			}

			if (imageExtras == null && !containerData.getContainerType().equals(ContainerType.JUKEBOX))
			{
				imageExtras = JsonLookup.getArtworkIds(adapterData.toArray());

				// For albums only use the first artwork
				if (containerData.getContainerType().equals(ContainerType.ALBUM))
				{
					// For albums, a value holding several space-separated ids keeps only the
					// first, so "a b c" becomes "a".
					if (imageExtras != null)
					{
						String[] artworkIds = imageExtras.split(" ");
						if (artworkIds.length > 1)
						{
							imageExtras = artworkIds[0];
						}
					}
				}
			}

			// Sectioned types get no header artwork here. A user playlist with a small artwork
			// view shows the image fully rounded at large size and hides the full-width view;
			// other types show it unrounded at huge size.
			if (!containerData.typeHasSection())
			{
				if (headerViewHolder.artworkViewSmall != null && containerData.getContainerType().equals(ContainerType.PLAYLIST))
				{
					headerViewHolder.artworkViewSmall.setImage(imageExtras, RoundedCornersTile.RoundingType.FULL, ImageSizeType.LARGE);

					headerViewHolder.artworkViewSmall.setVisibility(View.VISIBLE);
					headerViewHolder.artworkView.setVisibility(View.GONE);
				}
				else if (headerViewHolder.artworkView != null)
				{
					headerViewHolder.artworkView.setImage(imageExtras, RoundedCornersTile.RoundingType.NONE, ImageSizeType.HUGE);
				}
			}
		}

		// The artwork padding is shown only for types that have header artwork, meaning neither
		// the queue nor sectioned types.
		if (headerViewHolder.artworkPadding != null && !containerData.getContainerType().equals(ContainerType.JUKEBOX) && !containerData.typeHasSection())
		{
			headerViewHolder.artworkPadding.setVisibility(View.VISIBLE);
		}

		// The rating control gets the container twice: once to show its current rating, and once
		// through the listener that reports clicks and edit requests to actionListener.
		if (headerViewHolder.userRating != null)
		{
			// Pass object for clicked logic
			headerViewHolder.userRating.update(containerData);
			// Set the listener and pass the object again
			headerViewHolder.userRating.setListener(new UserRating.UserRatingListener()
			{
				@Override
				public void onRatingsClicked(Long rating)
				{
					actionListener.setRating(containerData, rating);
				}

				@Override
				public void showStarRating(ContainerData containerData, boolean toggle)
				{
					actionListener.showEditRating(containerData, toggle);
				}
			});
		}

		switch (containerData.getContainerType())
		{
			case JUKEBOX:
				headerViewHolder.titleTextView.setText(context.getResources().getString(containerData.getContainerType().getTextResourceId()));
				headerViewHolder.subTitleTextView.setText(generateTrackCount());

				break;
			case PLAYLIST:
			{
				// A mapped system playlist switches to the small artwork view with its system
				// image; a null from getById leaves the title and artwork views as they were.
				if (SystemPlaylistType.isSystemPlaylist(containerData.getContainerId()))
				{
					SystemPlaylistType systemPlaylistType = SystemPlaylistType.getById(containerData.getContainerId());

					if (systemPlaylistType != null)
					{
						switch (systemPlaylistType)
						{
							case ALL_SONGS:
								headerViewHolder.titleTextView.setText(context.getResources().getString(R.string.container_type_all_songs));
								break;
							case DOWNLOADED_SONGS:
								headerViewHolder.titleTextView.setText(context.getResources().getString(R.string.container_type_downloaded_tracks));
								break;
							case TRASH:
								headerViewHolder.titleTextView.setText(context.getResources().getString(R.string.container_type_trash));
								break;
							default:
								break;
						}

						headerViewHolder.artworkView.setVisibility(View.GONE);
						headerViewHolder.artworkViewSmall.setVisibility(View.VISIBLE);
						headerViewHolder.artworkViewSmall.setSystemImage(systemPlaylistType, 30);
					}
				}
				else
				{
					// standard playlist
					String name = JsonLookup.getPlaylistName(containerData.getContainerId().toString());
					headerViewHolder.titleTextView.setText(name);
				}

				// The subtitle shows the track count at once; calculateRuntime below receives the
				// adapter's array.
				String count = generateTrackCount();

				headerViewHolder.subTitleTextView.setText(count);

				// Tapping the artwork plays the playlist from trackData. With smart pause on,
				// BookmarksCheckTask first checks for a bookmark. If it returns a track id, the
				// smart pause dialog opens; otherwise playback starts with the tracks the task
				// returns.
				headerViewHolder.artworkView.setOnClickListener(v ->
				{
					Application.log().addUI(TAG, "viewHolder.artworkView", DebugLogLevel.INFO);

					if (Application.preferences().getSmartPause())
					{
						new BookmarksCheckTask(containerData, trackData, (trackId, bookmark, tracks) ->
						{
							if (trackId != null)
							{
								actionListener.showSmartPauseDialog(containerData, trackId, bookmark, tracks);
							}
							else
							{
								Application.log().addUI(TAG, "artworkImageView playContainer " + containerData.toString(), DebugLogLevel.INFO);
								containerData.setTracks(tracks);

								actionListener.playContainer(containerData);
							}
						}).execute();
					}
					else
					{
						Application.log().addUI(TAG, "artworkImageView playContainer " + containerData.toString(), DebugLogLevel.INFO);
						containerData.setTracks(trackData);

						actionListener.playContainer(containerData);
					}
				});

				// The small artwork view gets the same handler, because either view may be the
				// visible one depending on the playlist kind.
				headerViewHolder.artworkViewSmall.setOnClickListener(v ->
				{
					Application.log().addUI(TAG, "viewHolder.artworkViewSmall", DebugLogLevel.INFO);

					if (Application.preferences().getSmartPause())
					{
						new BookmarksCheckTask(containerData, trackData, (trackId, bookmark, tracks) ->
						{
							if (trackId != null)
							{
								actionListener.showSmartPauseDialog(containerData, trackId, bookmark, tracks);
							}
							else
							{
								Application.log().addUI(TAG, "artworkImageView playContainer " + containerData.toString(), DebugLogLevel.INFO);
								containerData.setTracks(tracks);

								actionListener.playContainer(containerData);
							}
						}).execute();
					}
					else
					{
						Application.log().addUI(TAG, "artworkImageView playContainer " + containerData.toString(), DebugLogLevel.INFO);
						containerData.setTracks(trackData);

						actionListener.playContainer(containerData);
					}
				});

				// Set share icon if playlist is public
				if (containerData != null && containerData.getContainerId() != null)
				{
					String publicId = JsonLookup.getPlaylistPublicId(containerData.getContainerId().toString());
					if (publicId != null)
					{
						headerViewHolder.shareIcon.setVisibility(View.VISIBLE);
					}
					else
					{
						headerViewHolder.shareIcon.setVisibility(View.GONE);
					}
				}
				else
				{
					headerViewHolder.shareIcon.setVisibility(View.GONE);
				}

				if (containerData != null && containerData.getContainerId() != null)
				{
					// set description
					String description = JsonLookup.getPlaylistDescription(containerData.getContainerId().toString());

					if (description != null && !description.isEmpty())
					{
						headerViewHolder.description.setVisibility(View.VISIBLE);
						headerViewHolder.description.setText(description);
					}
					else
					{
						headerViewHolder.description.setVisibility(View.GONE);
					}
				}
				else
				{
					headerViewHolder.description.setVisibility(View.GONE);
				}

				headerViewHolder.calculateRuntime(getAdapterArray());

				break;
			}
			case TAGS:
				headerViewHolder.titleTextView.setText(JsonLookup.getTagName(containerData.getContainerId()));

				// An archived tag shows the archived note; otherwise the runtime subtitle is
				// filled in when the background calculation finishes.
				if (JsonLookup.isTagArchived(containerData))
				{
					headerViewHolder.subTitleTextView.setText(Application.getContext().getResources().getString(R.string.ib_tag_archived));
				}
				else
				{
					setCalculatedSectionHeader(headerViewHolder);
				}

				break;
			case ALBUM:
			{
				headerViewHolder.titleTextView.setText(JsonLookup.getAlbumName(id));

				// This displays the album artist with any additional artists
				String artistName = JsonLookup.getAlbumArtistName(id);
				// The album artist is followed by the album's additional artists, included
				// according to the show-additional-artists preference.
				String[] albumAdditionalArtists = JsonLookup.getAlbumAdditionalArtists(JsonLookup.getAlbumId(id));
				String name = StringUtil.appendAdditional(artistName, albumAdditionalArtists, Application.preferences().getShowAdditionalArtists());

				headerViewHolder.subTitleTextView.setText(name);

				// The disc label shows when the disc number is above 1 or the album is flagged as
				// multi-disc, so disc 1 of a two-disc album still shows "disc 1" formatting. Both
				// values are unboxed in the test below.
				Integer discNumber = JsonLookup.getAlbumDisc(containerData.getContainerId());

				Boolean isMultiDiscAlbum = JsonLookup.getIsMultiDiscAlbum(containerData.getContainerId());

				if (discNumber > 1 || isMultiDiscAlbum)
				{
					headerViewHolder.discNumberTextView.setText(String.format(headerViewHolder.view.getContext().getResources().getString(R.string.container_header_disc_number), discNumber));
					headerViewHolder.discNumberTextView.setVisibility(View.VISIBLE);
				}
				else
				{
					headerViewHolder.discNumberTextView.setVisibility(View.GONE);
				}

				// Tapping the album artwork plays baseTrackData, the container's whole track list,
				// through the same smart pause check as the playlist artwork.
				headerViewHolder.artworkView.setOnClickListener(v ->
				{
					Application.log().addUI(TAG, "viewHolder.artworkView", DebugLogLevel.INFO);

					if (Application.preferences().getSmartPause())
					{
						new BookmarksCheckTask(containerData, baseTrackData, (trackId, bookmark, tracks) ->
						{
							if (trackId != null)
							{
								actionListener.showSmartPauseDialog(containerData, trackId, bookmark, tracks);
							}
							else
							{
								Application.log().addUI(TAG, "artworkImageView playContainer " + containerData.toString(), DebugLogLevel.INFO);

								containerData.setTracks(tracks);

								actionListener.playContainer(containerData);
							}
						}).execute();
					}
					else
					{
						Application.log().addUI(TAG, "artworkImageView playContainer " + containerData.toString(), DebugLogLevel.INFO);
						containerData.setTracks(baseTrackData);

						actionListener.playContainer(containerData);
					}
				});

				headerViewHolder.calculateRuntime(getAdapterArray());

				break;
			}
			case ARTIST:
			case COMPOSER:
				headerViewHolder.titleTextView.setText(JsonLookup.getArtistNameFromId(containerData.getContainerId()));

				// The subtitle keeps its earlier text until CalculateRuntimeTask reports a
				// runtime, and nothing is set when baseTrackData is still null.
				setCalculatedSectionHeader(headerViewHolder);

				break;
			case ALBUM_ARTIST:
			{
				String artistName;
				if (containerData.getContainerType().equals(ContainerType.ALBUM_ARTIST))
				{
					artistName = JsonLookup.getArtistNameFromId(containerData.getContainerId());
					if (artistName.equals("Various Artists"))
					{
						artistName = "Various Artists";
					}
				}
				else
				{
					artistName = JsonLookup.getArtistName(id);
				}

				headerViewHolder.titleTextView.setText(artistName);

				setCalculatedSectionHeader(headerViewHolder);

				break;
			}
			case DATE_ADDED:
				// The first filter argument identifies the date range, and DateAddedListAdapter
				// turns it into display text.
				headerViewHolder.titleTextView.setText(DateAddedListAdapter.getDisplayName(containerData.getFilterArgs().get(0)));

				setCalculatedSectionHeader(headerViewHolder);

				break;
			case GENRE:
				// An empty genre argument shows the no-genre string instead of a blank title.
				if (containerData.getFilterArgs().get(0).isEmpty())
				{
					headerViewHolder.titleTextView.setText(context.getResources().getString(R.string.ib_no_genre));
				}
				else
				{
					headerViewHolder.titleTextView.setText(containerData.getFilterArgs().get(0));
				}

				setCalculatedSectionHeader(headerViewHolder);

				break;
			case RELEASE_YEAR:
				// The release year is shown as the raw first filter argument, with a plain track
				// count below it.
				headerViewHolder.titleTextView.setText(containerData.getFilterArgs().get(0));

				headerViewHolder.subTitleTextView.setText(generateTrackCount());

				break;
			case HOME:
			{
				// The first two filter arguments are parsed as the home row index and the item
				// index within that row; a non-numeric argument makes parseInt throw.
				int containerPosition = Integer.parseInt(containerData.getFilterArgs().get(0));
				int rowPosition = Integer.parseInt(containerData.getFilterArgs().get(1));

				// A null row leaves the title and subtitle unchanged; the artwork handler below is
				// still set.
				SuggestionEngineHome containerHome = Application.homeContentDataFile().getHomes()[containerPosition];
				String rowType = containerHome != null ? containerHome.getRowType() : null;

				if (containerHome != null)
				{
					// CONTAINER rows take their title and subtitle from the decoded item at the
					// row position, each set only when present.
					if (rowType != null && rowType.equals(HomeRowType.CONTAINER.getType()))
					{
						JsonElement object = Application.homeContentDataFile().getHomes()[containerPosition].getItem(rowPosition);

						if (object != null)
						{
							SuggestionEngineContainer containerHomeType = SuggestionEngineHome.decodeContainer(object);

							if (containerHomeType.getTitle() != null)
							{
								headerViewHolder.titleTextView.setText(containerHomeType.getTitle());
							}

							if (containerHomeType.getSubtitle() != null)
							{
								headerViewHolder.subTitleTextView.setText(containerHomeType.getSubtitle());
							}
						}
					}
					else
					{
						// Load from json
						if (Application.homeContentDataFile().getHomes()[containerPosition].getMaintitle() != null)
						{
							headerViewHolder.titleTextView.setText(Application.homeContentDataFile().getHomes()[containerPosition].getMaintitle());
						}

						// When the row has a main subtitle, the subtitle view shows the row's item
						// count as a track plural instead of that text.
						if (Application.homeContentDataFile().getHomes()[containerPosition].getMainSubtitle() != null)
						{
							headerViewHolder.subTitleTextView.setText(Application.getContext().getResources().getQuantityString(R.plurals.tracks, Application.homeContentDataFile().getHomes()[containerPosition].getItemCount(), Application.homeContentDataFile().getHomes()[containerPosition].getItemCount()));
						}
					}
				}

				// The HOME artwork plays baseTrackData immediately, without the smart pause check
				// the other artwork handlers use.
				headerViewHolder.artworkView.setOnClickListener(v ->
				{
					Application.log().addUI(TAG, "viewHolder.artworkImageView playContainer " + containerData.toString(), DebugLogLevel.INFO);
					containerData.setTracks(baseTrackData);

					actionListener.playContainer(containerData);
				});

				break;
			}
		}

		// The sort label and the sort picker are set up for every container type after the switch.
		headerViewHolder.sortViewLayout.setViewSort(containerData);
		headerViewHolder.sortViewLayout.setOnClickListener(v -> actionListener.showSortView(containerData));

		// The play button always plays baseTrackData, using the same bookmark check as the artwork
		// handlers.
		headerViewHolder.playButton.setOnClickListener(v ->
		{
			// play
			Application.log().addUI(TAG, "viewHolder.playButton", DebugLogLevel.INFO);

			if (Application.preferences().getSmartPause())
			{
				new BookmarksCheckTask(containerData, baseTrackData, (trackId, bookmark, tracks) ->
				{
					if (trackId != null)
					{
						actionListener.showSmartPauseDialog(containerData, trackId, bookmark, tracks);
					}
					else
					{
						Application.log().addUI(TAG, "artworkImageView playContainer " + containerData.toString(), DebugLogLevel.INFO);
						containerData.setTracks(tracks);

						actionListener.playContainer(containerData);
					}
				}).execute();
			}
			else
			{
				Application.log().addUI(TAG, "artworkImageView playContainer " + containerData.toString(), DebugLogLevel.INFO);
				containerData.setTracks(baseTrackData);

				actionListener.playContainer(containerData);
			}
		});

		headerViewHolder.shuffleButton.setOnClickListener(v -> actionListener.shufflePlay(containerData));

		// The shuffle button background is tinted with the theme headline color using SRC_IN,
		// which keeps the drawable's shape.
		headerViewHolder.shuffleButton.getBackground().setColorFilter(ColorUtil.getAttrColor(headerViewHolder.view.getContext(), R.attr.themeColorHeadline), PorterDuff.Mode.SRC_IN);

		// The header cache state is worked out over all adapter entries, except that Downloaded
		// Songs always shows as cached.
		CacheState containerCacheState = Application.cache().getState(adapterData.toArray(new Object[0]));

		if (containerData.getContainerId() != null && containerData.getContainerId().equals(SystemPlaylistType.DOWNLOADED_SONGS.getId()))
		{
			headerViewHolder.setupCacheButton(new CacheStateItem(CacheState.CACHED));
		}
		else
		{
			headerViewHolder.setupCacheButton(new CacheStateItem(containerCacheState));
		}

		headerViewHolder.cacheButton.setColor(ColorUtil.getAttrColor(headerViewHolder.view.getContext(), R.attr.themeColorHeadline));

		headerViewHolder.cacheButton.setListener(new CacheButton.CacheButtonListener()
		{
			// The button switches at once to queued when other downloads are waiting, or to
			// downloading otherwise. It falls back to not cached only when cacheContainer returns
			// false. All four callbacks act on the holder's container.
			@Override
			public void onCache()
			{
				Application.log().addUI(TAG, "cacheButton", DebugLogLevel.INFO);

				if (BroadcastApplication.cache().queueCount() > 0)
				{
					headerViewHolder.setupCacheButton(new CacheStateItem(CacheState.QUEUED));
				}
				else
				{
					headerViewHolder.setupCacheButton(new CacheStateItem(CacheState.DOWNLOADING));
				}

				boolean success = actionListener.cacheContainer(headerViewHolder.containerData);

				if (!success)
				{
					headerViewHolder.setupCacheButton(new CacheStateItem(CacheState.NOT_CACHED));
				}
			}

			@Override
			public void onOptions()
			{
				Application.log().addUI(TAG, "queue button", DebugLogLevel.INFO);

				actionListener.showCacheOptionsDialog(headerViewHolder.containerData);
			}

			@Override
			public void onRemove()
			{
				Application.log().addUI(TAG, "uncache button", DebugLogLevel.INFO);

				actionListener.uncacheContainer(headerViewHolder.containerData);
			}

			@Override
			public void onPromptRemove()
			{
				if (actionListener != null)
				{
					actionListener.showDownloadedOptionsDialog(headerViewHolder.containerData);
				}
			}
		});
	}

	private void populateNowPlayingHeader(final NowPlayingViewHeader nowPlayingViewHeader)
	{
		// With no entries, the now-playing title is hidden; otherwise it shows playing or paused
		// from getPlayState.
		if (!adapterData.isEmpty())
		{
			nowPlayingViewHeader.titleTextView.setVisibility(View.VISIBLE);

			if (Application.player().getPlayState())
			{
				nowPlayingViewHeader.titleTextView.setText(context.getResources().getString(R.string.ib_now_playing));
			}
			else
			{
				nowPlayingViewHeader.titleTextView.setText(context.getResources().getString(R.string.ib_paused));
			}
		}
		else
		{
			nowPlayingViewHeader.titleTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * Play-next rows are bound exactly like ordinary track rows.
	 */
	public void populatePlayNextItem(PlayNextItemViewHolder existingPlaylistViewHolder, final int cursorPosition)
	{
		populateListItem(existingPlaylistViewHolder, cursorPosition);
	}

	public void populateListItem(final ContainerListViewHolder viewHolder, final int cursorPosition)
	{
		// Each row's adapter entry is read as a track id; the title, artist and album lookups
		// below all use it.
		Long id = LongUtil.validateLong(adapterData.get(cursorPosition));

		// Store title details from track
		String title = JsonLookup.getString("tracks", id.toString(), Track.Columns.TITLE);
		// The artist line includes additional artists according to the preference, and the album
		// title is only added for playlists and the queue.
		String subTitle = StringUtil.appendAdditional(JsonLookup.getArtistName(id), JsonLookup.getTrackAdditionalArtists(id), Application.preferences().getShowAdditionalArtists());
		String albumTitle = JsonLookup.getAlbumName(id);

		// The title is cleared and limited to two lines before the switch below sets it, so a
		// recycled holder starts from a blank state. Auto-size is switched off for every type
		// except the queue.
		if (viewHolder.titleTextView != null)
		{
			// Reset the text
			viewHolder.titleTextView.setText("");

			if (!containerData.getContainerType().equals(ContainerType.JUKEBOX))
			{
				// Disable auto-size
				viewHolder.titleTextView.setMaxLines(2);
				TextViewCompat.setAutoSizeTextTypeWithDefaults(viewHolder.titleTextView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
			}
			else
			{
				viewHolder.titleTextView.setMaxLines(2);
			}

			// Force a redraw
			viewHolder.titleTextView.invalidate();
		}

		// Set space for title if in the queue
		if (containerData.getContainerType().equals(ContainerType.JUKEBOX) && cursorPosition == 0)
		{
			((RecyclerView.LayoutParams) viewHolder.view.getLayoutParams()).topMargin = (int) MathUtil.convertDpToPixel(56f, viewHolder.view.getContext());
		}
		else
		{
			// Outside the queue's first row, the top margin is set back to 0 because holders are
			// recycled and one bound at row 0 would otherwise keep its 56dp gap. The layout params
			// cast depends on the parent; a mismatch throws and is logged instead of breaking the
			// bind.
			try
			{
				if (viewHolder.view instanceof FrameLayout)
				{
					((FrameLayout.LayoutParams) viewHolder.view.getLayoutParams()).topMargin = 0;
				}
				else
				{
					((RecyclerView.LayoutParams) viewHolder.view.getLayoutParams()).topMargin = 0;
				}
			}
			catch (Exception e)
			{
				Application.log().addGeneral(TAG, "Error rendering layout " + e.getMessage(), DebugLogLevel.ERROR);
			}
		}

		// SetUp cache button for the item
		viewHolder.containerData = containerData.inherit(ContainerType.TRACK, id);
		// containerData.inherit gives this row its own single-track container, stored on the
		// holder. The cache callbacks below read it when they are clicked, and the cursor position
		// is recorded for the reorder check.
		viewHolder.setCursorPosition(cursorPosition);

		CacheStateItem item = Application.cache().getStateItem(new Object[]{id});

		// Rows of Downloaded Songs always show as cached. Elsewhere, the track's own cache item
		// drives both the button and the indicator.
		if (containerData.getContainerType().equals(ContainerType.PLAYLIST) && containerData.getContainerId().equals(SystemPlaylistType.DOWNLOADED_SONGS.getId()))
		{
			viewHolder.setupCacheButton(new CacheStateItem(CacheState.CACHED));
		}
		else
		{
			viewHolder.setupCacheButton(item);
			viewHolder.setCacheIndicator(item);
		}

		// These handlers follow the header's cache pattern but act on this row's single-track
		// container.
		viewHolder.cacheButton.setListener(new CacheButton.CacheButtonListener()
		{
			@Override
			public void onCache()
			{
				Application.log().addUI(TAG, "cacheButton", DebugLogLevel.INFO);

				if (BroadcastApplication.cache().queueCount() > 0)
				{
					viewHolder.setupCacheButton(new CacheStateItem(CacheState.QUEUED));
				}
				else
				{
					viewHolder.setupCacheButton(new CacheStateItem(CacheState.DOWNLOADING));
				}

				boolean success = actionListener.cacheContainer(viewHolder.containerData);

				if (!success)
				{
					viewHolder.setupCacheButton(new CacheStateItem(CacheState.NOT_CACHED));
				}
			}

			@Override
			public void onOptions()
			{
				Application.log().addUI(TAG, "queue button", DebugLogLevel.INFO);

				actionListener.showCacheOptionsDialog(viewHolder.containerData);
			}

			@Override
			public void onRemove()
			{
				Application.log().addUI(TAG, "uncache button", DebugLogLevel.INFO);

				actionListener.uncacheContainer(viewHolder.containerData);
			}

			@Override
			public void onPromptRemove()
			{
				if (actionListener != null)
				{
					actionListener.showDownloadedOptionsDialog(viewHolder.containerData);
				}
			}
		});

		switch (containerData.getContainerType())
		{
			case JUKEBOX:
			case PLAYLIST:
			case TAGS:
			case ALBUM:
			case ARTIST:
			case COMPOSER:
			case ALBUM_ARTIST:
			case DATE_ADDED:
			case GENRE:
			case RELEASE_YEAR:
			case HOME:
				// Track numbers are shown when the preference is on, except in the queue and in
				// playlists, with the title formatted together with the track's position.
				if (Application.preferences().getShowTrackNumbers() && !containerData.getContainerType().equals(ContainerType.JUKEBOX) && !containerData.getContainerType().equals(ContainerType.PLAYLIST))
				{
					viewHolder.titleTextView.setText(context.getString(R.string.ib_container_title_period, JsonLookup.getTrackPosition(id), title));
				}
				else
				{
					viewHolder.titleTextView.setText(title);
				}

				// Playlists and the queue add the album title to the artist line; other types show
				// only the artist line.
				if (containerData.getContainerType().equals(ContainerType.PLAYLIST) || containerData.getContainerType().equals(ContainerType.JUKEBOX))
				{
					viewHolder.subTitleTextView.setText(context.getString(R.string.ib_container_title_comma, subTitle, albumTitle));
				}
				else
				{
					viewHolder.subTitleTextView.setText(subTitle);
				}

				break;
		}

		// Set on a click action
		viewHolder.view.setOnClickListener(v ->
		{
			// The row's click handler decides between controlling the current song and starting a
			// new play from this container.
			Application.log().addUI(TAG, "item", DebugLogLevel.INFO);

			SongParcelable currentSong = Application.queue().getCurrentSong();

			final boolean isQueueView = containerData.getContainerType().equals(ContainerType.JUKEBOX);

			// The current-track branch applies only when this row's id is the queue's current song
			// and the queue holds the same ids as this adapter.
			if (currentSong != null && currentSong.getTrackId().equals(id) && Application.queue().isSame(getAdapterArray().toArray()))
			{
				// In the queue only row 0 counts as the playing entry, where a tap pauses; in
				// other lists any row with that id counts, and a tap restarts the track from 0. A
				// tap while paused resumes in both cases.
				if (cursorPosition == 0 || !isQueueView)
				{
					//user wants to play the current track.
					if (Application.player().isPlaying())
					{
						if (isQueueView)
						{
							//pause the song
							Application.log().addUI(TAG, "item: pausing", DebugLogLevel.INFO);
							actionListener.pause();
						}
						else
						{
							//seek back to  0
							Application.log().addUI(TAG, "item: restarting track", DebugLogLevel.INFO);
							actionListener.setPosition(0.0);
						}
					}
					else
					{
						Application.log().addUI(TAG, "item: playing", DebugLogLevel.INFO);
						//we are paused - start again
						actionListener.play();
					}

					return;
				}

				Application.log().addUI(TAG, "item: playing same track somewhere else in the queue", DebugLogLevel.INFO);

				//user wants to play the same song as another somewhere in the queue
				//queue it to play next
				int index = cursorPosition;

				// Minus Now Playing and our current track header
				if (!Application.queue().getQueue().isEmpty())
				{
					// The adjustment skips the now-playing and current-track rows. Position 5 with
					// a non-empty queue gives index 3 for setDuplicatePlayNextTrack; position 1
					// gives -1, which is logged, and the click falls through to play the track as
					// new.
					index -= 2;
				}

				if (index >= 0)
				{
					Application.queue().setDuplicatePlayNextTrack(index);
					return;
				}

				Application.log().addGeneral(TAG, "Unable to set play next position " + index, DebugLogLevel.INFO);
			}

			//playing a new track
			//build the parcel for the track
			ContainerData trackContainer = new ContainerData(containerData.getSortType(), ContainerType.TRACK, containerData.getContainerType(), id, containerData.getContainerId(), containerData.getSearchTerms());

			//track data might care what kind of container it came from for filtering
			if (!containerData.getFilterArgs().isEmpty())
			{
				// The new track container copies sort type, parent type and id, search terms,
				// filter arguments, view sort and contents search. This lets the player rebuild
				// the same list around the chosen track.
				trackContainer.setFilterArgs(containerData.getFilterArgs());
			}

			//keep the view sort of the container
			if (containerData.getViewSortPreference() != null)
			{
				trackContainer.setViewSortPreference(containerData.getViewSortPreference());
			}

			// The cursor position is stored as the queue position for persistence.
			trackContainer.setContentsSearch(containerData.getContentsSearch());

			// assign the position for queue persistence
			trackContainer.setQueuePosition(cursorPosition);

			// With smart pause on, the bookmark check runs on baseTrackData. A returned track id
			// opens the dialog; otherwise the track container plays.
			if (Application.preferences().getSmartPause())
			{
				new BookmarksCheckTask(trackContainer, baseTrackData, (trackIdValue, bookmark, tracks) ->
				{
					if (trackIdValue != null)
					{
						// Show smart pause dialog
						actionListener.showSmartPauseDialog(trackContainer, trackIdValue, bookmark, tracks);
					}
					else
					{
						actionListener.playContainer(trackContainer);
					}
				}).execute();
			}
			else
			{
				actionListener.playContainer(trackContainer);
			}
		});

		// Downloaded Songs rows show the stored bitrate: 0 shows the original-quality string, 320
		// shows 320 through the kbps string, and a null value leaves the text as it was.
		if (containerData.getContainerType().equals(ContainerType.PLAYLIST) && containerData.getContainerId().equals(SystemPlaylistType.DOWNLOADED_SONGS.getId()))
		{
			viewHolder.additionalInfoTextView.setVisibility(View.VISIBLE);

			Integer kbps = Application.cache().getKbps(id);

			if (kbps != null)
			{
				if (kbps.equals(0))
				{
					viewHolder.additionalInfoTextView.setText(context.getString(R.string.ib_kbps_original));
				}
				else
				{
					viewHolder.additionalInfoTextView.setText(context.getString(R.string.ib_kbps, kbps));
				}
			}
		}

		// Any subtitle type other than NONE rebuilds the subtitle from the chosen types, replacing
		// the text set in the switch above. The rating control is wired only on this path, and
		// choosing NONE hides the subtitle.
		if (!TrackSubtitleType.hasTypeSelected(TrackSubtitleType.NONE))
		{
			viewHolder.subTitleTextView.setVisibility(View.VISIBLE);
			viewHolder.subTitleTextView.setText(TrackSubtitleType.buildSubtitle(id, false, containerData));

			if (!containerData.getContainerType().equals(ContainerType.JUKEBOX))
			{
				// Disable auto-size
				viewHolder.subTitleTextView.setMaxLines(1);
				TextViewCompat.setAutoSizeTextTypeWithDefaults(viewHolder.subTitleTextView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
			}
			else
			{
				viewHolder.subTitleTextView.setMaxLines(2);
			}

			// Ratings are set on a fresh container for this track alone, not on the row's
			// inherited container.
			final ContainerData trackContainer = ContainerData.createTrackContainer(id);

			if (viewHolder.userRating != null)
			{
				// Pass object for clicked logic
				viewHolder.userRating.update(trackContainer);
				// Set the listener and pass the object again
				viewHolder.userRating.setListener(new UserRating.UserRatingListener()
				{
					@Override
					public void onRatingsClicked(Long rating)
					{
						actionListener.setRating(trackContainer, rating);
					}

					@Override
					public void showStarRating(ContainerData cd, boolean toggle)
					{
						actionListener.showEditRating(cd, toggle);
					}
				});
			}
		}
		else
		{
			viewHolder.subTitleTextView.setVisibility(View.GONE);
		}

		// Each bound row of a sectioned type runs a track query to decide whether a spacer ends
		// its artist or album group.
		if (containerData.typeHasSection())
		{
			if (containerData.getViewSortPreference() != null && containerData.getViewSortPreference().getSortType().equals(ViewSortType.ARTIST_TRACK_NAME))
			{
				Long artistId = JsonLookup.getArtistId(id);

				// The artist's tracks are queried with the Z to A artist sort. The spacer shows
				// when this id is last in that result and the row is not the final adapter entry;
				// for example, artist tracks 7 and 9, with id 9 at position 4 of 10, show it.
				ContainerData artistListOpenContainer = containerData.promote(artistId);
				artistListOpenContainer.setContainerType(ContainerType.ARTIST);
				artistListOpenContainer.setSortType(SortType.ARTIST_NAME_Z_A);

				Object[] artistTrackIds = JsonQuery.getTracks(artistListOpenContainer, null, true, true, false);

				if (artistTrackIds.length > 0)
				{
					// Add spacer if we are the last of the artist
					if (id.equals(LongUtil.validateLong(artistTrackIds[artistTrackIds.length - 1])) && cursorPosition < adapterData.size() - 1)
					{
						viewHolder.sectionSpacer.setVisibility(View.VISIBLE);
					}
					else
					{
						viewHolder.sectionSpacer.setVisibility(View.GONE);
					}
				}
				else
				{
					viewHolder.sectionSpacer.setVisibility(View.GONE);
				}
			}
			else
			{
				Long albumId = JsonLookup.getAlbumId(id);

				// The same rule is applied per album, using the A to Z album sort, to place a
				// spacer after the album's last track.
				ContainerData albumListOpenContainer = containerData.promote(albumId);
				albumListOpenContainer.setContainerType(ContainerType.ALBUM);
				albumListOpenContainer.setSortType(SortType.ALBUM_NAME_A_Z);

				Object[] albumTrackIds = JsonQuery.getTracks(albumListOpenContainer, null, true, true, false);

				if (albumTrackIds.length > 0)
				{
					// Add spacer if we are the last on the album
					if (id.equals(LongUtil.validateLong(albumTrackIds[albumTrackIds.length - 1])) && cursorPosition < adapterData.size() - 1)
					{
						viewHolder.sectionSpacer.setVisibility(View.VISIBLE);
					}
					else
					{
						viewHolder.sectionSpacer.setVisibility(View.GONE);
					}
				}
				else
				{
					viewHolder.sectionSpacer.setVisibility(View.GONE);
				}
			}
		}

		// Downloaded Songs rows offer removal on the cache button.
		if (containerData.getContainerType().equals(ContainerType.PLAYLIST) && containerData.getContainerId().equals(SystemPlaylistType.DOWNLOADED_SONGS.getId()))
		{
			viewHolder.cacheButton.showRemoveButton();
		}

		// Artwork is shown only in playlists and the queue, and only when the artwork subtitle
		// type is selected.
		if (TrackSubtitleType.hasTypeSelected(TrackSubtitleType.ARTWORK) && (containerData.getContainerType().equals(ContainerType.PLAYLIST) || containerData.getContainerType().equals(ContainerType.JUKEBOX)))
		{
			// Load the artwork id.
			String artworkId = JsonLookup.getArtworkId(id);

			// Load artwork into the artworkViews.
			viewHolder.artworkView.setImage(artworkId, RoundedCornersTile.RoundingType.FULL, ImageSizeType.LARGE);
			viewHolder.artworkView.setVisibility(View.VISIBLE);
		}
		else
		{
			viewHolder.artworkView.setVisibility(View.GONE);
		}

		// With queue reordering on, every queue row gets a drag handle except the row at the
		// current playlist index plus one. User playlists get handles while reordering is active,
		// and all other rows hide them.
		if (Application.preferences().getPlayQueueReordering() && containerData.getContainerType().equals(ContainerType.JUKEBOX)
				&& Application.queue().getCurrentPlaylistIndex() != null && viewHolder.getCursorPosition() != Application.queue().getCurrentPlaylistIndex() + 1)
		{
			refreshReorderHandle(viewHolder,true);
		}
		else if (isReorderingTracks && containerData.getContainerType().equals(ContainerType.PLAYLIST)
				&& containerData.getContainerId() != null && !SystemPlaylistType.isSystemPlaylist(containerData.getContainerId()))
		{
			refreshReorderHandle(viewHolder,true);
		}
		else
		{
			refreshReorderHandle(viewHolder,false);
		}

		// Change colors of currently playing track
		if (Application.player().getPlayState())
		{
			// Highlighting applies only while the play state is set; otherwise, or when no current
			// song is known, the title and subtitle go back to the normal colors.
			SongParcelable songParcelable = Application.player().getCurrentSong();
			if (songParcelable != null)
			{
				Long playingTrackId = songParcelable.getTrackId();
				// && binds tighter than ?:, so the condition is a non-null queue container. In the
				// queue, only row 0 with the playing id is highlighted; elsewhere, any row with
				// that id is.
				if (containerData != null && containerData.getContainerType().equals(ContainerType.JUKEBOX) ? cursorPosition == 0 && playingTrackId.equals(id) : playingTrackId.equals(id))
				{
					viewHolder.titleTextView.setTextColor(ColorUtil.getAttrColor(context, R.attr.themeColorPrimary));
				}
				else
				{
					viewHolder.titleTextView.setTextColor(ColorUtil.getAttrColor(context, R.attr.themeColorHeadline));
					viewHolder.subTitleTextView.setTextColor(ColorUtil.getAttrColor(context, R.attr.themeColorGreyscale));
				}
			}
			else
			{
				// We don't know if we are playing this track, but the queue is filled so the play state could be true. Reset the view.
				viewHolder.titleTextView.setTextColor(ColorUtil.getAttrColor(context, R.attr.themeColorHeadline));
				viewHolder.subTitleTextView.setTextColor(ColorUtil.getAttrColor(context, R.attr.themeColorGreyscale));
			}
		}
		else
		{
			viewHolder.titleTextView.setTextColor(ColorUtil.getAttrColor(context, R.attr.themeColorHeadline));
			viewHolder.subTitleTextView.setTextColor(ColorUtil.getAttrColor(context, R.attr.themeColorGreyscale));
		}

		// Check long click and implement overflow menu
		viewHolder.view.setOnLongClickListener(v ->
		{
			// If we stop dragging while the long click event runs, don't run the onLongClickListener
			if (!isMoving)
			{
				// The menu opens only when no drag is moving. The options listed depend on the
				// container kind and on the cache button's current state.
				Application.log().addUI(TAG, "item options - long click", DebugLogLevel.INFO);

				List<OptionType> options = new ArrayList<>();

				if (containerData.getContainerType().equals(ContainerType.JUKEBOX))
				{
					options.add(OptionType.PLAY_NEXT);
					options.add(OptionType.REMOVE_FROM_QUEUE);
					options.add(OptionType.ADD_TO_PLAYLIST);
					options.add(OptionType.PLAY_SIMILAR_TRACKS);


					if (viewHolder.cacheButton.getState().equals(CacheState.CACHED))
					{
						options.add(OptionType.UNCACHE_DOWNLOAD_TRACK);
					}
					else
					{
						options.add(OptionType.DOWNLOAD_TRACK);
					}

					options.add(OptionType.GO_TO_ARTIST);
					options.add(OptionType.GO_TO_ALBUM);
					options.add(OptionType.EDIT_TRACK);
					options.add(OptionType.EDIT_TAGS);
					options.add(OptionType.EXPORT_TRACK);
					options.add(OptionType.MULTI_SELECT_OPTION_START_SELECTING);
					options.add(OptionType.TRASH);

					options.add(OptionType.THUMB_RATING);

					// Queue rows look up their id by binding position, which is -1 when the holder
					// is no longer bound; that case is logged and no menu opens.
					int position = viewHolder.getBindingAdapterPosition();
					if (position >= 0)
					{
						actionListener.showMoreOptions(options.toArray(new OptionType[0]), containerData.inherit(ContainerType.TRACK, LongUtil.validateLong(getAdapterArray().get(position))));
					}
					else
					{
						Application.log().addGeneral(TAG, "Unable to find binding adapter position", DebugLogLevel.ERROR);
					}
				}
				else
				{
					// Trash and Downloaded Songs are told apart by container id, and both remove
					// some options below.
					boolean isTrashList = containerData.getContainerType().equals(ContainerType.PLAYLIST) && containerData.getContainerId().equals(SystemPlaylistType.TRASH.getId());

					boolean isDownloadPlaylist = containerData.getContainerType().equals(ContainerType.PLAYLIST) && containerData.getContainerId().equals(SystemPlaylistType.DOWNLOADED_SONGS.getId());
					if (!isTrashList)
					{
						options.add(OptionType.PLAY);
						options.add(OptionType.PLAY_NEXT);
						options.add(OptionType.ADD_TO_QUEUE);
						options.add(OptionType.ADD_TO_PLAYLIST);
					}

					if (containerData.getContainerType().equals(ContainerType.PLAYLIST) && !SystemPlaylistType.isSystemPlaylist(containerData.getContainerId()))
					{
						options.add(OptionType.REORDER_PLAYLIST_TRACKS);
					}

					if (!isTrashList && !isDownloadPlaylist)
					{
						options.add(OptionType.PLAY_SIMILAR_TRACKS);


						if (viewHolder.cacheButton.getState().equals(CacheState.CACHED))
						{
							options.add(OptionType.UNCACHE_DOWNLOAD_TRACK);
						}
						else
						{
							options.add(OptionType.DOWNLOAD_TRACK);
						}
					}

					options.add(OptionType.GO_TO_ARTIST);
					options.add(OptionType.GO_TO_ALBUM);

					if (containerData.getContainerType().equals(ContainerType.PLAYLIST) && !SystemPlaylistType.isSystemPlaylist(containerData.getContainerId()) && !isDownloadPlaylist)
					{
						options.add(OptionType.REMOVE_FROM_PLAYLIST);
					}

					if (!isTrashList && !isDownloadPlaylist)
					{
						options.add(OptionType.EDIT_TRACK);
						options.add(OptionType.EDIT_TAGS);
						// Export is offered only on Android 11 (API 30) or later when the media
						// store preference is off.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Application.preferences().getUseMediaStore())
						{
							options.add(OptionType.EXPORT_TRACK);
						}
						options.add(OptionType.MULTI_SELECT_OPTION_START_SELECTING);
					}

					options.add(OptionType.CHANGE_ARTWORK);

					// Trash offers restore and empty; Downloaded Songs gets no trash option; every
					// other list can move the track to trash.
					if (isTrashList)
					{
						options.add(OptionType.RESTORE_TRACKS);
						options.add(OptionType.EMPTY_TRASH);
					}
					else if (!isDownloadPlaylist)
					{
						options.add(OptionType.TRASH);
					}

					options.add(OptionType.THUMB_RATING);

					actionListener.showMoreOptions(options.toArray(new OptionType[0]), containerData.inherit(ContainerType.TRACK, id));
				}

				// Returning true consumes the long press, while a moving drag returns false and
				// leaves it unhandled.
				return true;
			}

			return false;

		});

		// Selected if there is a selected id at this position
		viewHolder.updateMultiSelect(selectedIds != null && cursorPosition < selectedIds.length && selectedIds[cursorPosition] != null, false);
	}

	/**
	 * The handle and padding are changed only when they differ from the current state. A visible
	 * handle gets 8dp right padding unless the track is cached, and a hidden handle gives the
	 * title and subtitle 8dp right padding when it is cached.
	 */
	private void refreshReorderHandle(ContainerListViewHolder viewHolder,boolean visible) {
		if (visible) {
			if (viewHolder.reorderHandle.getVisibility() != View.VISIBLE) {
				viewHolder.reorderHandle.setVisibility(View.VISIBLE);
			}
			if (!viewHolder.cacheButton.getState().equals(CacheState.CACHED)) {
				int padding = (int) MathUtil.convertDpToPixel(8f,viewHolder.view.getContext());
				viewHolder.reorderHandle.setPadding(0, 0, padding, 0);
			}
		} else {
			if (viewHolder.reorderHandle.getVisibility() != View.GONE) {
				viewHolder.reorderHandle.setVisibility(View.GONE);
			}
			if (viewHolder.cacheButton.getState().equals(CacheState.CACHED)) {
				int padding = (int) MathUtil.convertDpToPixel(8f, viewHolder.view.getContext());
				viewHolder.titleTextView.setPadding(0, 0, padding, 0);
				viewHolder.subTitleTextView.setPadding(0, 0, padding, 0);
			}
		}
	}

	/**
	 * Only the listed types fill section rows; any other type leaves the holder as the base class
	 * bound it.
	 */
	private void populateSectionHeader(final SectionViewHolder viewHolder, final int cursorPosition)
	{
		switch (containerData.getContainerType())
		{
			case TAGS:
			case ARTIST:
			case COMPOSER:
			case ALBUM_ARTIST:
			case DATE_ADDED:
			case GENRE:
			case RELEASE_YEAR:
			{
				// Check to see if we have a custom view sort present. If so, build a section display for artists otherwise display an album display.
				if (containerData.getViewSortPreference() != null && containerData.getViewSortPreference().getSortType().equals(ViewSortType.ARTIST_TRACK_NAME))
				{
					// With the artist sort, a section row stands for the artist of its track and
					// uses that track's artwork and a promoted artist container.
					Long trackId = LongUtil.validateLong(adapterData.get(cursorPosition));

					String artworkId = JsonLookup.getArtworkId(trackId);

					// Grab the title and subtitle fields.
					Long artistId = JsonLookup.getArtistId(trackId);

					ContainerData imageloaderPlayContainer = containerData.promote(artistId);
					imageloaderPlayContainer.setContainerType(ContainerType.ARTIST);
					imageloaderPlayContainer.setSortType(SortType.ARTIST_NAME_A_Z);

					// The artist's tracks are queried at bind time and handed to the holder, and
					// the count and album lines are derived from them.
					Object[] artistIds = JsonQuery.getTracks(imageloaderPlayContainer, null, true, true, false);

					viewHolder.load(imageloaderPlayContainer, artistIds);
					// Use large rather than huge as this is small and scales up
					GlideHelper.loadArtwork(viewHolder.imageView, null, artworkId, RoundedCornersTile.RoundingType.FULL, ImageSizeType.LARGE);

					String artistNameTitle = StringUtil.appendAdditional(JsonLookup.getArtistName(trackId), JsonLookup.getAlbumAdditionalArtists(JsonLookup.getAlbumId(trackId)), Application.preferences().getShowAdditionalArtists());

					viewHolder.titleTextView.setText(artistNameTitle);

					// This local count covers only the artist's tracks and hides the albumCount
					// field inside this block.
					int albumCount = JsonLookup.getAlbumCount(artistIds);

					if (containerData.getContainerType().equals(ContainerType.TAGS) && JsonLookup.isTagArchived(containerData))
					{
						viewHolder.subTitleTextView.setText(Application.getContext().getResources().getString(R.string.ib_tag_archived));
					}
					else
					{
						viewHolder.subTitleTextView.setText(Application.getContext().getResources().getQuantityString(R.plurals.albums, albumCount, albumCount));
					}

					viewHolder.infoTextView.setText(context.getResources().getQuantityString(R.plurals.container_tracks_count, artistIds.length, artistIds.length));

					// When the queue check flags the first entry, play-artwork restarts the
					// section if the player is playing, or otherwise resumes. Without that flag,
					// play-artwork plays the artist's tracks, and without the preference the
					// artist container opens.
					viewHolder.imageView.setOnClickListener(v ->
					{
						Application.log().addUI(TAG, "sectionViewHolder.imageView artistId: " + artistId, DebugLogLevel.INFO);

						Long currentTrackId = Application.queue().getCurrentSong() != null ? Application.queue().getCurrentSong().getTrackId() : null;

						Pair<Integer, Boolean[]> containsTracks = Application.queue().containsContainerTracks(artistIds, currentTrackId);

						if (containsTracks.second[0] != null && containsTracks.second[0])
						{
							if (Application.preferences().getPlayArtwork())
							{
								Application.log().addUI(TAG, "sectionViewHolder.imageView playContainer " + containerData.toString(), DebugLogLevel.INFO);

								if (Application.player().isPlaying())
								{
									imageloaderPlayContainer.setTracks(artistIds);
									actionListener.playContainer(imageloaderPlayContainer);
								}
								else
								{
									actionListener.play();
								}
							}
							else
							{
								Application.log().addUI(TAG, "sectionViewHolder.imageView openContainer " + containerData.toString(), DebugLogLevel.INFO);

								actionListener.openContainer(imageloaderPlayContainer, null);
							}
						}
						else
						{
							if (Application.preferences().getPlayArtwork())
							{
								Application.log().addUI(TAG, "sectionViewHolder.imageView playContainer " + containerData.toString(), DebugLogLevel.INFO);

								imageloaderPlayContainer.setTracks(artistIds);
								actionListener.playContainer(imageloaderPlayContainer);
							}
							else
							{
								Application.log().addUI(TAG, "sectionViewHolder.imageView openContainer " + containerData.toString(), DebugLogLevel.INFO);

								actionListener.openContainer(imageloaderPlayContainer, null);
							}
						}
					});

					viewHolder.view.setOnLongClickListener(v ->
					{
						Application.log().addUI(TAG, "item options - section long click", DebugLogLevel.INFO);

						List<OptionType> options = new ArrayList<>();

						options.add(OptionType.PLAY);
						options.add(OptionType.SHUFFLE_PLAY);
						options.add(OptionType.PLAY_NEXT);
						options.add(OptionType.ADD_TO_QUEUE);
						options.add(OptionType.ADD_TO_PLAYLIST);

						// The download or uncache option is chosen from the cache state of all
						// adapterData entries.
						CacheState cacheState = Application.cache().getState(adapterData.toArray());
						if (cacheState.equals(CacheState.CACHED))
						{
							options.add(OptionType.UNCACHE_CONTAINER);
						}
						else
						{
							options.add(OptionType.DOWNLOAD_ALL_TRACKS);
						}
						options.add(OptionType.EDIT_TAGS);

						// Like the album long press below, the artist long press hands over the
						// section's own tracks.
						imageloaderPlayContainer.setTracks(artistIds);

						actionListener.showMoreOptions(options.toArray(new OptionType[0]), imageloaderPlayContainer);

						// Returning true consumes the long press, so the row's click listener
						// does not also run on release.
						return true;
					});

					viewHolder.view.setOnClickListener(v ->
					{
						Application.log().addUI(TAG, "Section item", DebugLogLevel.INFO);

						actionListener.openContainer(imageloaderPlayContainer, containerData.getContainerType());
					});
				}
				else
				{
					// In the album layout, a section row stands for its track's album, and a
					// promoted album container sorted by album name backs its actions.
					Long trackId = LongUtil.validateLong(adapterData.get(cursorPosition));

					String artworkId = JsonLookup.getArtworkId(trackId);

					// Grab the title and subtitle fields.
					Long albumId = JsonLookup.getAlbumId(trackId);

					ContainerData itemClickPlayContainer = containerData.promote(albumId);
					itemClickPlayContainer.setContainerType(ContainerType.ALBUM);
					itemClickPlayContainer.setSortType(SortType.ALBUM_NAME_A_Z);

					viewHolder.titleTextView.setText(JsonLookup.getAlbumName(trackId));

					String albumSubTitle;

					// Album-artist lists show the album year, with "0" shown as blank; other types
					// show the album artist with any additional artists.
					if (containerData.getContainerType().equals(ContainerType.ALBUM_ARTIST))
					{
						String year = JsonLookup.getAlbumYear(JsonLookup.getAlbumId(trackId));

						if (year.equals("0"))
						{
							year = "";
						}

						albumSubTitle = year;
					}
					else
					{
						String artistName = JsonLookup.getAlbumArtistName(trackId);
						albumSubTitle = StringUtil.appendAdditional(artistName, JsonLookup.getAlbumAdditionalArtists(albumId), Application.preferences().getShowAdditionalArtists());
					}

					// An empty subtitle hides the view, so the row does not keep a blank line.
					if (albumSubTitle.isEmpty())
					{
						viewHolder.subTitleTextView.setVisibility(View.GONE);
					}
					else
					{
						viewHolder.subTitleTextView.setText(albumSubTitle);
						viewHolder.subTitleTextView.setVisibility(View.VISIBLE);
					}

					// The listener is registered before the album task starts, and it receives the
					// album's track ids. It then sets the click handlers, count and year, rating,
					// colors and disc label.
					viewHolder.setListener(containerTrackIds ->
					{
						// Set listeners.
						viewHolder.imageView.setOnClickListener(v ->
						{
							Application.log().addUI(TAG, "sectionViewHolder.imageView album: " + albumId, DebugLogLevel.INFO);

							Long currentTrackId = Application.queue().getCurrentSong() != null ? Application.queue().getCurrentSong().getTrackId() : null;

							Pair<Integer, Boolean[]> containsTracks = Application.queue().containsContainerTracks(containerTrackIds, currentTrackId);

							if (containsTracks.second[0] != null && containsTracks.second[0])
							{
								if (Application.preferences().getPlayArtwork())
								{
									Application.log().addUI(TAG, "sectionViewHolder.imageView playContainer " + containerData.toString(), DebugLogLevel.INFO);

									if (Application.player().isPlaying())
									{
										itemClickPlayContainer.setTracks(containerTrackIds);
										actionListener.playContainer(itemClickPlayContainer);
									}
									else
									{
										actionListener.play();
									}
								}
								else
								{
									Application.log().addUI(TAG, "sectionViewHolder.imageView (has second) openContainer " + containerData.toString(), DebugLogLevel.INFO);

									// Search terms are cleared before opening, so the album opens
									// unfiltered.
									itemClickPlayContainer.setSearchTerms(null);
									actionListener.openContainer(itemClickPlayContainer, null);
								}
							}
							else
							{
								if (Application.preferences().getPlayArtwork())
								{
									Application.log().addUI(TAG, "sectionViewHolder.imageView playContainer " + containerData.toString(), DebugLogLevel.INFO);

									itemClickPlayContainer.setTracks(containerTrackIds);
									actionListener.playContainer(itemClickPlayContainer);
								}
								else
								{
									Application.log().addUI(TAG, "sectionViewHolder.imageView openContainer " + containerData.toString(), DebugLogLevel.INFO);

									itemClickPlayContainer.setSearchTerms(null);
									actionListener.openContainer(itemClickPlayContainer, null);
								}
							}
						});

						viewHolder.view.setOnLongClickListener(v ->
						{
							Application.log().addUI(TAG, "item options - section view holder - long click", DebugLogLevel.INFO);

							List<OptionType> options = new ArrayList<>();
							options.add(OptionType.PLAY);
							options.add(OptionType.SHUFFLE_PLAY);
							options.add(OptionType.PLAY_NEXT);
							options.add(OptionType.ADD_TO_QUEUE);
							options.add(OptionType.ADD_TO_PLAYLIST);

							CacheState cacheState = Application.cache().getState(adapterData.toArray());
							if (cacheState.equals(CacheState.CACHED))
							{
								options.add(OptionType.UNCACHE_CONTAINER);
							}
							else
							{
								options.add(OptionType.DOWNLOAD_ALL_TRACKS);
							}
							options.add(OptionType.EDIT_TAGS);

							// The long press hands over the tracks the holder currently has, not
							// the callback's array.
							itemClickPlayContainer.setTracks(viewHolder.getTracks());

							actionListener.showMoreOptions(options.toArray(new OptionType[0]), itemClickPlayContainer);

							return true;
						});

						// The count is followed by a bullet and the year when the year is neither
						// empty nor "0"; a failure while reading the year is logged and leaves
						// only the count.
						String countTitle = context.getResources().getQuantityString(R.plurals.tracks, containerTrackIds.length, containerTrackIds.length);

						try
						{
							String year = JsonLookup.getAlbumYear(albumId);

							if (!year.isEmpty() && !year.equals("0"))
							{
								countTitle += " \u2022 " + year;
							}
						}
						catch (Exception e)
						{
							Application.log().addGeneral(TAG, "Error parsing year " + e.getMessage(), DebugLogLevel.ERROR);
						}

						viewHolder.infoTextView.setText(countTitle);

						// Show the rating of the album
						if (viewHolder.userRating != null)
						{
							ContainerData userRatingContainer = containerData.promote(albumId);
							userRatingContainer.setContainerType(ContainerType.ALBUM);

							viewHolder.userRating.update(userRatingContainer);
						}

						// Tapping the row opens the album with empty search terms, passing the
						// parent type along.
						viewHolder.view.setOnClickListener(v ->
						{
							Application.log().addUI(TAG, "Section item", DebugLogLevel.INFO);

							ContainerData newContainer = containerData.promote(albumId);
							newContainer.setContainerType(ContainerType.ALBUM);
							newContainer.setSortType(SortType.ALBUM_NAME_A_Z);
							newContainer.setSearchTerms("");

							actionListener.openContainer(newContainer, containerData.getContainerType());
						});

						// Styling / when playing set the color

						SongParcelable currentSong = Application.queue().getCurrentSong();

						Long currentTrackId = currentSong != null ? currentSong.getTrackId() : null;

						// The title uses the primary color while the play state is set and the
						// queue check flags the first entry; otherwise it uses the body color.
						Pair<Integer, Boolean[]> containsTracks = Application.queue().containsContainerTracks(containerTrackIds, currentTrackId);

						if (containsTracks.second[0] != null && containsTracks.second[0] && Application.player().getPlayState())
						{
							viewHolder.titleTextView.setTextColor(ColorUtil.getAttrColor(viewHolder.view.getContext(), R.attr.themeColorPrimary));
							viewHolder.subTitleTextView.setTextColor(ColorUtil.getAttrColor(viewHolder.view.getContext(), R.attr.themeColorGreyscale));
						}
						else
						{
							viewHolder.titleTextView.setTextColor(ColorUtil.getAttrColor(viewHolder.view.getContext(), R.attr.themeColorBody));
							viewHolder.subTitleTextView.setTextColor(ColorUtil.getAttrColor(viewHolder.view.getContext(), R.attr.themeColorGreyscale));
						}

						Integer discNumber = JsonLookup.getAlbumDisc(albumId);

						Boolean isMultiDiscAlbum = JsonLookup.getIsMultiDiscAlbum(albumId);

						// The disc label uses the same rule as the album header: disc above 1, or
						// a multi-disc album.
						if (discNumber > 1 || isMultiDiscAlbum)
						{
							viewHolder.discNumberTextView.setText(String.format(viewHolder.view.getContext().getResources().getString(R.string.container_list_disc_number), discNumber));
							viewHolder.discNumberTextView.setVisibility(View.VISIBLE);
						}
						else
						{
							viewHolder.discNumberTextView.setVisibility(View.GONE);
						}
					});

					// Load the album tracks, then hand them to the viewHolder
					new GetAlbumTracksFromAdapterTask(trackId, baseTrackData, adapterData, containerTrackIds ->
					{
						// The task's result is passed to viewHolder.load, and large artwork is
						// requested to be scaled down into the section image.
						viewHolder.load(itemClickPlayContainer, containerTrackIds);

						// Load large artwork - it will be scaled down
						GlideHelper.loadArtwork(viewHolder.imageView, null, artworkId, RoundedCornersTile.RoundingType.FULL, ImageSizeType.HUGE);
					}).execute();
				}

				break;
			}
		}
	}

	/**
	 * Sets the position type
	 * <p/>
	 * 0: Song List header
	 * 1: Standard track
	 * 2: Section header
	 * 3, 5, 6: Queue entries marked in the adapter data
	 * 7: Last item in the queue
	 */
	@Override
	public int getItemViewType(int position)
	{
		// Positions are read before any header offset when sectionList is used, because
		// sectionList already holds the header entry.
		int headerOffset = 0;

		if (useHeader)
		{
			if (position == 0)
			{
				return 0;
			}

			headerOffset = 1;
		}

		// Section switch between track items and section items
		if (containerData.typeHasSection())
		{
			if (sectionList != null)
			{
				// A SongListSection entry gives type 2 and any other entry gives type 1.
				SongListItem item = sectionList.get(position);

				if (item instanceof SongListSection)
				{
					return 2;
				}
				else
				{
					return 1;
				}
			}
		}

		if (this.containerData.getContainerType() == ContainerType.JUKEBOX)
		{
			int dataPosition = position - headerOffset;

			// The literals are boxed as Integer, so only Integer marker entries match; a Long id
			// of 3 would not.
			if (adapterData.get(dataPosition).equals(3))
			{
				return 3;
			}
			else if (adapterData.get(dataPosition).equals(5))
			{
				return 5;
			}
			else if (adapterData.get(dataPosition).equals(6))
			{
				return 6;
			}
			else if (position == this.adapterData.size() - 1)
			{
				return 7;
			}
		}

		return 1;
	}

	private void setCalculatedSectionHeader(HeaderViewHolder headerViewHolder)
	{
		// Nothing happens until baseTrackData is available. The subtitle is later replaced by the
		// album plural, the track count and the runtime, and only if the holder still has a
		// subtitle view.
		if (baseTrackData != null)
		{
			new CalculateRuntimeTask(containerData, new ArrayList<>(Arrays.asList(baseTrackData)), headerViewHolder.view.getContext(), runtime ->
			{
				if (headerViewHolder.subTitleTextView != null)
				{
					headerViewHolder.subTitleTextView.setText(String.format(headerViewHolder.view.getContext().getResources().getString(R.string.container_artist_information_runtime), Application.getContext().getResources().getQuantityString(R.plurals.albums, albumCount, albumCount), generateTrackCount(), runtime));
				}
			}).execute();
		}
	}

	/**
	 * Row entry for sectioned lists, with a title and an id. Plain instances are track rows or the
	 * header; SongListSection marks section rows.
	 */
	public static class SongListItem
	{
		final String title;
		final Long id;

		public String getTitle()
		{
			return title;
		}

		public Long getId()
		{
			return id;
		}

		/**
		 * A title-only item gets id 0, the same id reQuery gives the header entry.
		 */
		SongListItem(String title)
		{
			this.title = title;
			this.id = (long) 0;
		}

		SongListItem(String title, Long id)
		{
			this.title = title;
			this.id = id;
		}
	}

	/**
	 * Adds no fields; getItemViewType and the album dedupe in reQuery tell section rows apart
	 * purely by this type.
	 */
	public static class SongListSection extends SongListItem
	{
		SongListSection(String title, Long id)
		{
			super(title, id);
		}
	}

	/**
	 * Collects the tracks that share an album with a given track, off the main thread, for one
	 * section row.
	 */
	private class GetAlbumTracksFromAdapterTask extends AsyncExecutor
	{
		Long trackId;
		Object[] baseTrackData;
		List<Object> listAdapter;
		GetAlbumTracksFromAdapterListener listener;
		Object[] tracks;

		public GetAlbumTracksFromAdapterTask(Long trackId, Object[] baseTrackData, List<Object> listAdapter, GetAlbumTracksFromAdapterListener listener)
		{
			super();

			this.baseTrackData = baseTrackData;
			this.listAdapter = listAdapter;

			this.trackId = trackId;
			this.listener = listener;
		}

		@Override
		public void doInBackground()
		{
			super.doInBackground();

			List<Object> tracks = new ArrayList<>();

			Long albumId = JsonLookup.getAlbumId(trackId);

			// Use the container tracks when available, otherwise the adapter data
			if (baseTrackData != null)
			{
				// Matches keep the order of their first appearance, and contains skips repeats, so
				// each id is added once.
				for (Object trackIdInArray : baseTrackData)
				{
					if (albumId.equals(JsonLookup.getAlbumId(LongUtil.validateLong(trackIdInArray))) && !tracks.contains(trackIdInArray))
					{
						tracks.add(trackIdInArray);
					}
				}
			}
			else
			{
				for (int i = 0; i < adapterData.size(); i++)
				{
					if (albumId.equals(JsonLookup.getAlbumId(LongUtil.validateLong(adapterData.get(i)))) && !tracks.contains(adapterData.get(i)))
					{
						tracks.add(adapterData.get(i));
					}
				}
			}

			// The array is stored so that onPostExecute can hand it to the listener.
			this.tracks = tracks.toArray();
		}

		@Override
		public void onPostExecute()
		{
			super.onPostExecute();

			// The listener is optional; with none set, the result is dropped.
			if (listener != null)
			{
				listener.onComplete(tracks);
			}
		}
	}

	/**
	 * Receives the album track ids found by GetAlbumTracksFromAdapterTask.
	 */
	interface GetAlbumTracksFromAdapterListener
	{
		void onComplete(Object[] tracks);
	}
}
