/*
 * Keeps the app's persisted settings and session data in one private SharedPreferences file and
 * gives typed access to each entry. The constructor opens that file and passes it to
 * CachedValue.initialize. It then builds one CachedValue per entry from a key in the nested
 * Preferences class, a default and a Class token, and adds each one to the cachedValues set. Every
 * get and set method only calls getValue or setValue on one CachedValue, except setDownloadOnly,
 * which also re-sets the queue's current track. clear() resets the registered set and then empties
 * the whole file, keeping only the server base URL entry. The store handle sp is static, so all
 * instances share the one most recently opened.
 */
package com.galtario.iblib.sharedPreferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.endpoints.EndpointManager;
import com.galtario.iblib.downloader.Downloader;
import com.galtario.iblib.queue.RepeatState;

import java.util.HashSet;
import java.util.Set;

/**
 * One instance holds a CachedValue for each stored entry, plus the set that clear() walks. A
 * second construction opens the store again into the shared static sp and calls
 * CachedValue.initialize again. It also builds a fresh set of CachedValue objects for that
 * instance, so two instances never share their value objects, only the store handle.
 */
public class SharedPreferencesManager {
    /**
     * Static, so it is shared by every instance and replaced each time a constructor runs. clear()
     * reads and edits the file through this handle directly, not through any CachedValue.
     */
    private static SharedPreferences sp;
    /**
     * Registry of the values built in the constructor, and the only list clear() loops over. A
     * HashSet gives no iteration order, so resets run in no fixed order, and adding the same
     * object twice leaves one entry.
     */
    private final Set<CachedValue> cachedValues;

    /**
     * Needs Application's context to be ready, because its first step asks that context for the
     * preferences file. Each entry is built from a key, a default and a Class token. The Java type
     * of the default literal must match the field's type argument: 0L for Long, 0.0 for Double, 1f
     * for Float. An int literal cannot box to Long, Double or Float, so a mismatch does not
     * compile. Every final field declared below must be assigned exactly once in this body, or the
     * class fails to compile.
     */
    public SharedPreferencesManager(){
        // MODE_PRIVATE limits the file to this app. Within one process, asking for the same name
        // returns the same SharedPreferences object, so any other code that opens Preferences.NAME
        // sees the keys written here.
        sp = Application.getContext().getSharedPreferences(Preferences.NAME, Context.MODE_PRIVATE);
        // Runs before the first CachedValue is constructed, so each value below is created only
        // after CachedValue has been given this store.
        CachedValue.initialize(sp);
        // The set is created before the first add call. The add calls use the field by simple
        // name, so reading this blank final before it is assigned would be a compile error.
        cachedValues = new HashSet<>();

        // User identity entries. Every entry below follows the same two steps: build the
        // CachedValue, then add it to cachedValues at once. A value left out of the set is still
        // assigned to its field, but clear()'s per-value loop never reaches it.
        userId = new CachedValue<>(Preferences.ID, 0L, Long.class);
        cachedValues.add(userId);
        // An empty string is the default for this and most other text entries. To know whether a
        // value was ever set, a caller compares with the empty string, as hasLibraryLoadError
        // does, rather than checking for null.
        userToken = new CachedValue<>(Preferences.TOKEN, "", String.class);
        cachedValues.add(userToken);
        userEmail = new CachedValue<>(Preferences.EMAIL, "", String.class);
        cachedValues.add(userEmail);
        // Both flags start false and are kept as Boolean, so their getters return a boxed value.
        userIsTester = new CachedValue<>(Preferences.TESTER, false, Boolean.class);
        cachedValues.add(userIsTester);
        userIsPremium = new CachedValue<>(Preferences.PREMIUM, false, Boolean.class);
        cachedValues.add(userIsPremium);
        // Version code starts at 0 and holds whatever Integer setVersionCode passes, with no range
        // check.
        versionCode = new CachedValue<>(Preferences.VERSION_CODE, 0, Integer.class);
        cachedValues.add(versionCode);
        showUsageTips = new CachedValue<>(Preferences.SHOW_USAGE_TIPS, true, Boolean.class);
        cachedValues.add(showUsageTips);
        showDozeTips = new CachedValue<>(Preferences.SHOW_DOZE_TIPS, true, Boolean.class);
        cachedValues.add(showDozeTips);

        // Counter that starts at 0. No increment method exists here, so a caller reads
        // getPlaysCount, adds, and writes the sum back: 41 read becomes 42 written.
        playsCount = new CachedValue<>(Preferences.PLAYS_COUNT, 0, Integer.class);
        cachedValues.add(playsCount);

        // Both timestamps start at 0L while nothing is stored. libraryLoadError holds error text,
        // and its empty default is what makes hasLibraryLoadError report false.
        libraryLastUpdated = new CachedValue<>(Preferences.LIBRARY_LAST_UPDATE, 0L, Long.class);
        cachedValues.add(libraryLastUpdated);
        libraryLoadError = new CachedValue<>(Preferences.LIBRARY_LOAD_ERROR, "", String.class);
        cachedValues.add(libraryLoadError);
        bookmarksLastUpdated = new CachedValue<>(Preferences.BOOKMARKS_LAST_UPDATE, 0L, Long.class);
        cachedValues.add(bookmarksLastUpdated);

        // UI position entries start at 0 and store whatever Integer the caller passes. Nothing
        // here checks that the value is a valid index.
        lastMainTab = new CachedValue<>(Preferences.LAST_MAIN_TAB, 0, Integer.class);
        cachedValues.add(lastMainTab);
        lastLibraryTab = new CachedValue<>(Preferences.LAST_LIBRARY_TAB, 0, Integer.class);
        cachedValues.add(lastLibraryTab);
        lastMainView = new CachedValue<>(Preferences.LAST_MAIN_VIEW, 0, Integer.class);
        cachedValues.add(lastMainView);

        // OAuth entries. userToken above uses a separate key from oAuthToken here, even though
        // setUserToken names its parameter oAuthToken.
        oAuthToken = new CachedValue<>(Preferences.OAUTH_TOKEN, "", String.class);
        cachedValues.add(oAuthToken);
        oAuthRefreshToken = new CachedValue<>(Preferences.OAUTH_REFRESH_TOKEN, "", String.class);
        cachedValues.add(oAuthRefreshToken);
        // The default is System.currentTimeMillis(), taken when the constructor runs, so an unset
        // expiry reads as the moment of construction. An instance built at 1,000,000 ms reports
        // 1,000,000 until a real expiry is stored. Compared with any later clock reading, that
        // value is already in the past.
        oAuthTokenExpires = new CachedValue<>(Preferences.OAUTH_TOKEN_EXPIRES, System.currentTimeMillis(), Long.class);
        cachedValues.add(oAuthTokenExpires);

        // The default sort string comes from DefaultViewSort.getDefaults(), called once per
        // constructor run and stored as a String. Its key is one of the few public names in
        // Preferences.
        defaultViewSort = new CachedValue<>(
                Preferences.DEFAULT_VIEW_SORT,
                DefaultViewSort.getDefaults(),
                String.class
        );
        cachedValues.add(defaultViewSort);
        // Same shape as the default view sort, but the default comes from
        // LibraryViewSort.getDefaults() and the entry uses its own public key.
        libraryViewSort = new CachedValue<>(
                Preferences.LIBRARY_VIEW_SORT,
                LibraryViewSort.getDefaults(),
            String.class
        );
        cachedValues.add(libraryViewSort);

        // Resume state: the last track id as Long, the position inside that track as Double, and
        // the index in the queue as Integer. Each one starts at zero of its own type.
        lastTrackId = new CachedValue<>(Preferences.LAST_TRACK_ID, 0L, Long.class);
        cachedValues.add(lastTrackId);
        lastTrackPosition = new CachedValue<>(Preferences.LAST_TRACK_POSITION, 0.0, Double.class);
        cachedValues.add(lastTrackPosition);
        lastQueuePosition = new CachedValue<>(Preferences.LAST_QUEUE_POSITION, 0, Integer.class);
        cachedValues.add(lastQueuePosition);
        // playerShuffle starts false while playerResetShuffle starts true, so a fresh install has
        // shuffle off but reset enabled.
        playerShuffle = new CachedValue<>(Preferences.PLAYBACK_SHUFFLE, false, Boolean.class);
        cachedValues.add(playerShuffle);
        playerResetShuffle = new CachedValue<>(Preferences.PLAYBACK_RESET_SHUFFLE, true, Boolean.class);
        cachedValues.add(playerResetShuffle);
        playerCrossfade = new CachedValue<>(Preferences.PLAYBACK_CROSSFADE, false, Boolean.class);
        cachedValues.add(playerCrossfade);
        // Crossfade is off by default, while the crossfade time defaults to the int 5, held as
        // Integer.
        playerCrossfadeTime = new CachedValue<>(Preferences.PLAYBACK_CROSSFADE_TIME, 5, Integer.class);
        cachedValues.add(playerCrossfadeTime);
        // The entry holds the Integer id from RepeatState, not the enum itself, so callers convert
        // between RepeatState and its id. The default is RepeatState.ALL's id, looked up each time
        // the constructor runs.
        playerRepeatMode = new CachedValue<>(Preferences.PLAYBACK_REPEAT_MODE, RepeatState.ALL.getId(), Integer.class);
        cachedValues.add(playerRepeatMode);

        // Smart pause and its prompt both default to true, under separate keys, so switching one
        // off leaves the other as it was.
        smartPause = new CachedValue<>(Preferences.PLAYBACK_SMART_PAUSE, true, Boolean.class);
        cachedValues.add(smartPause);

        smartPausePrompt = new CachedValue<>(Preferences.PLAYBACK_SMART_PAUSE_PROMPT, true, Boolean.class);
        cachedValues.add(smartPausePrompt);

        // Tile mode defaults to true. Its field declaration is kept apart from its accessors
        // further down.
        tileMode = new CachedValue<>(Preferences.SETTING_TILE_MODE, true, Boolean.class);
        cachedValues.add(tileMode);

        // downloadedOnly and nonDownloadedOnly both default to false. Nothing here stops both from
        // being true at once, since each setter writes only its own entry.
        downloadedOnly = new CachedValue<>(Preferences.SETTING_DOWNLOADED_ONLY, false, Boolean.class);
        cachedValues.add(downloadedOnly);

        nonDownloadedOnly = new CachedValue<>(Preferences.SETTING_NON_DOWNLOADED_ONLY, false, Boolean.class);
         cachedValues.add(nonDownloadedOnly);

        // Gapless and trim-gapless default to true, and replay gain defaults to false. The getters
        // for all three return a primitive boolean.
        replayGain = new CachedValue<>(Preferences.SETTING_REPLAY_GAIN, false, Boolean.class);
        cachedValues.add(replayGain);

        gapless = new CachedValue<>(Preferences.SETTING_GAPLESS, true, Boolean.class);
        cachedValues.add(gapless);

        trimGapless = new CachedValue<>(Preferences.SETTING_TRIM_GAPLESS, true, Boolean.class);
        cachedValues.add(trimGapless);

        // The sleep timer target starts at 0L and is stored as Long.
        sleepTimerTarget = new CachedValue<>(Preferences.SETTING_SLEEP_TIMER_TARGET, 0L, Long.class);
        cachedValues.add(sleepTimerTarget);

        // The default duration is the long literal 3600000L. The L suffix is needed because the
        // entry is typed Long.
        sleepTimerDuration = new CachedValue<>(Preferences.SETTING_SLEEP_TIMER_DURATION, 3600000L, Long.class);
        cachedValues.add(sleepTimerDuration);

        eqEnabled = new CachedValue<>(Preferences.SETTING_EQ_ENABLED, false, Boolean.class);
        cachedValues.add(eqEnabled);
        // eqCurrent defaults to 2 and eqCustom to an empty string. setEQCurrent takes a primitive
        // int, so null cannot be stored through it.
        eqCurrent = new CachedValue<>(Preferences.SETTING_EQ_CURRENT, 2, Integer.class);
        cachedValues.add(eqCurrent);
        eqCustom = new CachedValue<>(Preferences.SETTING_EQ_CUSTOM, "", String.class);
        cachedValues.add(eqCustom);

        // Four bitrate entries share the default 128, each under its own key, so changing one
        // never changes the others.
        kbps = new CachedValue<>(Preferences.SETTING_KBPS, 128, Integer.class);
        cachedValues.add(kbps);
        kbpsStreamingCell = new CachedValue<>(Preferences.SETTING_KBPS_STREAMING_CELL, 128, Integer.class);
        cachedValues.add(kbpsStreamingCell);
        kbpsStreamingWifi = new CachedValue<>(Preferences.SETTING_KBPS_STREAMING_WIFI, 128, Integer.class);
        cachedValues.add(kbpsStreamingWifi);
        otherKbps = new CachedValue<>(Preferences.SETTING_OTHER_KBPS, 128, Integer.class);
        cachedValues.add(otherKbps);

        // The two download-while-streaming flags default to false, one for cell and one for wifi.
        downloadStreamingCell = new CachedValue<>(Preferences.SETTING_DOWNLOAD_STREAMING_CELL, false, Boolean.class);
        cachedValues.add(downloadStreamingCell);
        downloadStreamingWifi = new CachedValue<>(Preferences.SETTING_DOWNLOAD_STREAMING_WIFI, false, Boolean.class);
        cachedValues.add(downloadStreamingWifi);
        hideEmptyPlaylists = new CachedValue<>(Preferences.SETTING_HIDE_EMPTY_PLAYLISTS, false, Boolean.class);
        cachedValues.add(hideEmptyPlaylists);

        // The ignore-prefix switch defaults to false. The word list below is kept whether or not
        // the switch is on.
        ignorePrefix = new CachedValue<>(Preferences.SETTING_IGNORE_PREFIX, false, Boolean.class);
        cachedValues.add(ignorePrefix);
        // The default is one comma-separated string, "the,an,a", kept as a single String.
        // Splitting it into words is left to whoever reads it.
        ignorePrefixList = new CachedValue<>(Preferences.SETTING_IGNORE_PREFIX_LIST, "the,an,a", String.class);
        cachedValues.add(ignorePrefixList);

        disableMarquee = new CachedValue<>(Preferences.SETTING_DISABLE_MARQUEE, false, Boolean.class);
        cachedValues.add(disableMarquee);

        // A run of display and behaviour flags, each a Boolean with its own default and key. All
        // are registered for clear() in the same way.
        restrictData = new CachedValue<>(Preferences.SETTING_RESTRICT_DATA, false, Boolean.class);
        cachedValues.add(restrictData);
        useMediaControls = new CachedValue<>(Preferences.SETTING_USE_MEDIA_CONTROLS, false, Boolean.class);
        cachedValues.add(useMediaControls);
        autoNagivateFsp = new CachedValue<>(Preferences.SETTING_AUTO_NAVIGATE_FSP, false, Boolean.class);
        cachedValues.add(autoNagivateFsp);
        showTrackArtwork = new CachedValue<>(Preferences.SETTING_SHOW_TRACK_ARTWORK, false, Boolean.class);
        cachedValues.add(showTrackArtwork);
        showTrackNumbers = new CachedValue<>(Preferences.SETTING_SHOW_TRACK_NUMBERS, false, Boolean.class);
        cachedValues.add(showTrackNumbers);
        showTrackNumbersAsFloat = new CachedValue<>(Preferences.SETTING_SHOW_TRACK_NUMBERS_AS_FLOAT, false, Boolean.class);
        cachedValues.add(showTrackNumbersAsFloat);
        // The default is the int 6, stored and returned as given. This class does no mapping for
        // it.
        trackSubtitleType = new CachedValue<>(Preferences.SETTING_TRACK_SUBTITLE_TYPE, 6, Integer.class);
        cachedValues.add(trackSubtitleType);
        hideLockscreenArtwork = new CachedValue<>(Preferences.SETTING_HIDE_LOCKSCREEN_ART, false, Boolean.class);
        cachedValues.add(hideLockscreenArtwork);
        useMediaStore = new CachedValue<>(Preferences.SETTING_USE_MEDIA_STORE, false, Boolean.class);
        cachedValues.add(useMediaStore);
        imagesExternal = new CachedValue<>(Preferences.SETTING_IMAGES_EXTERNAL, false, Boolean.class);
        cachedValues.add(imagesExternal);
        // Both night-mode entries default to -1, so a stored 0 can be told apart from a value that
        // was never written.
        nightMode = new CachedValue<>(Preferences.SETTING_NIGHT_MODE, -1, Integer.class);
        cachedValues.add(nightMode);
        lastNightMode = new CachedValue<>(Preferences.SETTING_LAST_NIGHT_MODE, -1, Integer.class);
        cachedValues.add(lastNightMode);
        theme = new CachedValue<>(Preferences.SETTING_THEME, 0, Integer.class);
        cachedValues.add(theme);
        // countDownDuration is a Boolean flag, not a duration count, and defaults to false.
        countDownDuration = new CachedValue<>(Preferences.SETTING_COUNT_DOWN_DURATION, false, Boolean.class);
        cachedValues.add(countDownDuration);
        shortcuts = new CachedValue<>(Preferences.SETTING_SHORTCUTS, "", String.class);
        cachedValues.add(shortcuts);
        hideRatings = new CachedValue<>(Preferences.SETTING_HIDE_RATING, false, Boolean.class);
        cachedValues.add(hideRatings);
        hideRatingsPlayer = new CachedValue<>(Preferences.SETTING_HIDE_RATING_PLAYER, false, Boolean.class);
        cachedValues.add(hideRatingsPlayer);
        // The track rating type defaults to 0 and the album rating type to 1. Both setters take a
        // primitive int.
        trackRatingType = new CachedValue<>(Preferences.SETTING_TRACK_RATING_TYPE, 0, Integer.class);
        cachedValues.add(trackRatingType);
        albumRatingType = new CachedValue<>(Preferences.SETTING_ALBUM_RATING_TYPE, 1, Integer.class);
        cachedValues.add(albumRatingType);
        playQueueReordering = new CachedValue<>(Preferences.SETTING_PLAY_QUEUE_REORDERING, true, Boolean.class);
        cachedValues.add(playQueueReordering);
        oneQueue = new CachedValue<>(Preferences.SETTING_ONE_QUEUE, false, Boolean.class);
        cachedValues.add(oneQueue);
        useRadio = new CachedValue<>(Preferences.SETTING_USE_RADIO, false, Boolean.class);
        cachedValues.add(useRadio);
        // Held as a Double under a home_audio_ key, like isMuted and the session ids further down.
        // Its default is 0.0.
        lastStateChange = new CachedValue<>(Preferences.HOME_AUDIO_LAST_STATE_CHANGE, 0.0, Double.class);
        cachedValues.add(lastStateChange);
        transparentWidget = new CachedValue<>(Preferences.SETTING_TRANSPARENT_WIDGET, false, Boolean.class);
        cachedValues.add(transparentWidget);
        bypassVolumeDucking = new CachedValue<>(Preferences.SETTING_BYPASS_VOLUME_DUCKING, false, Boolean.class);
        cachedValues.add(bypassVolumeDucking);
        showArtistArtwork = new CachedValue<>(Preferences.SETTING_SHOW_ARTIST_ARTWORK, true, Boolean.class);
        cachedValues.add(showArtistArtwork);
        searchAllFields = new CachedValue<>(Preferences.SETTING_SEARCH_ALL_FIELDS, false, Boolean.class);
        cachedValues.add(searchAllFields);
        // The last accessed playlist is a Long starting at 0L.
        lastAccessedPlaylist = new CachedValue<>(Preferences.SETTING_LAST_ACCESSED_PLAYLIST, 0L, Long.class);
        cachedValues.add(lastAccessedPlaylist);
        // The skip-ahead duration defaults to the int 15, held as Integer.
        skipAheadDuration = new CachedValue<>(Preferences.SETTING_SKIP_AHEAD_DURATION, 15, Integer.class);
        cachedValues.add(skipAheadDuration);
        // The playback speed is a Double starting at 1.0, and 1.0 is a double literal to match
        // Double.class.
        playbackSpeed = new CachedValue<>(Preferences.SETTING_PLAYBACK_SPEED, 1.0, Double.class);
        cachedValues.add(playbackSpeed);
        // The record-play threshold defaults to 50, held as Integer. This class applies no bounds
        // to it.
        recordPlayThreshold = new CachedValue<>(Preferences.SETTING_RECORD_PLAY_THRESHOLD, 50, Integer.class);
        cachedValues.add(recordPlayThreshold);
        // fspOptions and libraryPages are free-form strings that start empty. Any structure inside
        // them is up to the code that writes them.
        fspOptions = new CachedValue<>(Preferences.SETTING_FSP_OPTIONS, "", String.class);
        cachedValues.add(fspOptions);
        libraryPages = new CachedValue<>(Preferences.SETTING_LIBRARY_PAGES, "", String.class);
        cachedValues.add(libraryPages);
        swapRatings = new CachedValue<>(Preferences.SETTING_SWAP_RATINGS, false, Boolean.class);
        cachedValues.add(swapRatings);
        skipLowRatedTracks = new CachedValue<>(Preferences.SETTING_SKIP_LOW_RATED_TRACKS, true, Boolean.class);
        cachedValues.add(skipLowRatedTracks);
        carMode = new CachedValue<>(Preferences.SETTING_CAR_MODE, false, Boolean.class);
        cachedValues.add(carMode);
        // A text entry rather than a number, so it can hold the word auto as well as a rate
        // written out as text.
        sampleRate = new CachedValue<>(Preferences.SETTING_SAMPLE_RATE, "auto", String.class);
        cachedValues.add(sampleRate);
        ccVolumeControl = new CachedValue<>(Preferences.SETTING_CC_VOLUME_CONTROL, true, Boolean.class);
        cachedValues.add(ccVolumeControl);
        // keepAwake is an Integer defaulting to 1, not a Boolean like the flags around it.
        keepAwake = new CachedValue<>(Preferences.SETTING_KEEP_AWAKE, 1, Integer.class);
        cachedValues.add(keepAwake);
        saveContainerSort = new CachedValue<>(Preferences.SETTING_SAVE_CONTAINER_SORT, true, Boolean.class);
        cachedValues.add(saveContainerSort);
        showScrollbar = new CachedValue<>(Preferences.SETTING_SHOW_SCROLLBAR, true, Boolean.class);
        cachedValues.add(showScrollbar);
        playMono = new CachedValue<>(Preferences.SETTING_PLAY_MONO, false, Boolean.class);
        cachedValues.add(playMono);
        showAdditionalArtists = new CachedValue<>(Preferences.SETTING_SHOW_ADDITIONAL_ARTISTS, true, Boolean.class);
        cachedValues.add(showAdditionalArtists);
        showAdditionalGenres = new CachedValue<>(Preferences.SETTING_SHOW_ADDITIONAL_GENRES, true, Boolean.class);
        cachedValues.add(showAdditionalGenres);
        showTrackDownloadIcons = new CachedValue<>(Preferences.SETTING_TRACK_DOWNLOAD_ICONS, true, Boolean.class);
        cachedValues.add(showTrackDownloadIcons);
        playArtwork = new CachedValue<>(Preferences.SETTING_PLAY_ARTWORK, false, Boolean.class);
        cachedValues.add(playArtwork);
        // forceSLES and combineSets default to false, and blurEffect defaults to true.
        forceSLES = new CachedValue<>(Preferences.SETTING_FORCE_SLES, false, Boolean.class);
        cachedValues.add(forceSLES);
        blurEffect = new CachedValue<>(Preferences.SETTING_BLUR_EFFECT, true, Boolean.class);
        cachedValues.add(blurEffect);
        combineSets = new CachedValue<>(Preferences.SETTING_COMBINE_SETS, false, Boolean.class);
        cachedValues.add(combineSets);

        // Dev mode is off by default. Album collapsing is on and the play queue is off.
        devMode = new CachedValue<>(Preferences.SETTING_DEV_MODE, false, Boolean.class);
        cachedValues.add(devMode);
        collapseAlbums = new CachedValue<>(Preferences.SETTING_COLLAPSE_ALBUMS, true, Boolean.class);
        cachedValues.add(collapseAlbums);
        playQueueEnabled = new CachedValue<>(Preferences.SETTING_PLAY_QUEUE_ENABLED, false, Boolean.class);
        cachedValues.add(playQueueEnabled);

        // The ask-on-add dialog entry defaults to true and uses the dialog_ key form.
        askOnAdd = new CachedValue<>(Preferences.DIALOG_ASK_ON_ADD, true, Boolean.class);
        cachedValues.add(askOnAdd);

        // The (long) cast is needed because an int literal cannot box to Long, so without it the
        // line does not compile. 210000L would do the same.
        hlsTargetBitrate = new CachedValue<>(Preferences.HLS_TARGET_BITRATE, (long)210000, Long.class);
        cachedValues.add(hlsTargetBitrate);

        // Home audio entries: the mute flag, two session id strings, the connected volume and the
        // idle-dialog flag. resetHomeAudio writes only isMuted from this group.
        isMuted = new CachedValue<>(Preferences.HOME_AUDIO_IS_MUTED, false, Boolean.class);
        cachedValues.add(isMuted);
        deviceSessionId = new CachedValue<>(Preferences.HOME_AUDIO_DEVICE_SESSION_ID, "", String.class);
        cachedValues.add(deviceSessionId);
        connectedSessionId = new CachedValue<>(Preferences.HOME_AUDIO_CONNECTED_SESSION_ID, "", String.class);
        cachedValues.add(connectedSessionId);
        // 1f is a float literal matching Float.class. A double literal such as 1.0 would not box
        // to Float.
        connectedVolume = new CachedValue<>(Preferences.HOME_AUDIO_CONNECTED_VOLUME, 1f, Float.class);
        cachedValues.add(connectedVolume);
        showIdleDialog = new CachedValue<>(Preferences.HOME_AUDIO_SHOW_IDLE_DIALOG, true, Boolean.class);
        cachedValues.add(showIdleDialog);

        // Sonos link tokens start empty and the expiration starts at 0L.
        sonosAccessToken = new CachedValue<>(Preferences.SONOS_LINK_ACCESS_TOKEN, "", String.class);
        cachedValues.add(sonosAccessToken);
        sonosRefreshToken = new CachedValue<>(Preferences.SONOS_LINK_REFRESH_TOKEN, "", String.class);
        cachedValues.add(sonosRefreshToken);
        sonosLinkExpiration = new CachedValue<>(Preferences.SONOS_LINK_EXPIRATION, 0L, Long.class);
        cachedValues.add(sonosLinkExpiration);

        // The default path is read from Downloader.getExternalFilesDirectory() on every
        // constructor run. getAbsolutePath() is called on the result directly, so construction
        // depends on that call returning a File.
        cacheLocation = new CachedValue<>(
                Preferences.CACHE_LOCATION,
                Downloader.getExternalFilesDirectory().getAbsolutePath(),
                String.class
        );
        cachedValues.add(cacheLocation);
        // The cache size defaults to the int 10. The media store cache location below is a
        // separate string that starts empty.
        cacheSize = new CachedValue<>(Preferences.CACHE_SIZE, 10, Integer.class);
        cachedValues.add(cacheSize);

        cacheMediaStoreLocation = new CachedValue<>(Preferences.CACHE_LOCATION_MEDIA_STORE, "", String.class);
        cachedValues.add(cacheMediaStoreLocation);

        // The default is the int 200, stored and returned as given.
        networkNotificationState = new CachedValue<>(Preferences.NETWORK_NOTIFICATION_STATE, 200, Integer.class);
        cachedValues.add(networkNotificationState);

        // The Chromecast auth token starts empty. resetHomeAudio also writes it back to empty.
        chromecastAuthToken = new CachedValue<>(Preferences.CHROMECAST_AUTH_TOKEN, "", String.class);
        cachedValues.add(chromecastAuthToken);

        chromecastTrackLoading = new CachedValue<>(Preferences.CHROMECAST_TRACK_LOADING, false, Boolean.class);
        cachedValues.add(chromecastTrackLoading);

        chromecastActive = new CachedValue<>(Preferences.CHROMECAST_ACTIVE, false, Boolean.class);
        cachedValues.add(chromecastActive);
        // 0.5 is a double literal, so this volume is a Double, while connectedVolume above is a
        // Float. The two are read and written with different types.
        chromecastLastVolume = new CachedValue<>(Preferences.CHROMECAST_LAST_VOLUME, 0.5, Double.class);
        cachedValues.add(chromecastLastVolume);
        chromecastSessionId = new CachedValue<>(Preferences.CHROMECAST_SESSION_ID, "", String.class);
        cachedValues.add(chromecastSessionId);
        chromecastCastSessionId = new CachedValue<>(Preferences.CHROMECAST_CAST_SESSION_ID, "", String.class);
        cachedValues.add(chromecastCastSessionId);

        // The server app version is kept as text. The last notification time is a Long, and the
        // ignored version is text.
        serverAppVersion = new CachedValue<>(Preferences.SERVER_APP_VERSION, "", String.class);
        cachedValues.add(serverAppVersion);

        // The stored key string for this entry is last_app_version_notification, held in the
        // constant LAST_SERVER_APP_VERSION.
        lastAppVersionNotification = new CachedValue<>(Preferences.LAST_SERVER_APP_VERSION, 0L, Long.class);
        cachedValues.add(lastAppVersionNotification);
        ignoredAppVersionNotification = new CachedValue<>(Preferences.IGNORED_APP_VERSION_NOTIFICATION, "", String.class);
        cachedValues.add(ignoredAppVersionNotification);
        hasRequestedActivityPermissionNotification = new CachedValue<>(Preferences.HAS_REQUESTED_ACTIVITY_PERMISSION_NOTIFICATION, false, Boolean.class);
        cachedValues.add(hasRequestedActivityPermissionNotification);

        // Maintenance mode is off by default. Its message defaults to the text Maintenance Mode,
        // so the getter returns readable text even when nothing was stored.
        maintenanceMode = new CachedValue<>(Preferences.MAINTENANCE_MODE, false, Boolean.class);
        cachedValues.add(maintenanceMode);
        maintenanceModeMessage = new CachedValue<>(
                Preferences.MAINTENANCE_MODE_MESSAGE,
                "Maintenance Mode",
                String.class
        );
        cachedValues.add(maintenanceModeMessage);
        showShuffleOnResume = new CachedValue<>(Preferences.SHOW_SHUFFLE_ON_RESUME, false, Boolean.class);
        cachedValues.add(showShuffleOnResume);

        // This Boolean starts false, under its own key.
        triggerUpdateFromResponse = new CachedValue<>(Preferences.TRIGGER_UPDATE_FROM_RESPONSE, false, Boolean.class);
        cachedValues.add(triggerUpdateFromResponse);

        // The subscription data is stored as a raw JSON string that starts empty. No parsing
        // happens in this class.
        subscriptionJson = new CachedValue<>(Preferences.SUBSCRIPTION_JSON, "", String.class);
        cachedValues.add(subscriptionJson);

        // Both streaming-usage entries are text, including the byte count, so callers convert to a
        // number themselves.
        streamingUsageReadable = new CachedValue<>(Preferences.STREAMING_USAGE_READABLE, "", String.class);
        cachedValues.add(streamingUsageReadable);
        streamingUsageRBytes = new CachedValue<>(Preferences.STREAMING_USAGE_RBYTES, "", String.class);
        cachedValues.add(streamingUsageRBytes);

        shortcutLaunchData = new CachedValue<>(Preferences.SHORTCUT_LAUNCH_DATA, "", String.class);
        cachedValues.add(shortcutLaunchData);

        // This flag starts false. Its accessors are named getFatalStoppage and setFatalStoppage.
        hadFatalStoppage = new CachedValue<>(Preferences.LOGGING_HAD_FATAL_STOPPAGE, false, Boolean.class);
        cachedValues.add(hadFatalStoppage);

        isSelectingMultiple = new CachedValue<>(Preferences.IS_SELECTING_MULTIPLE, false, Boolean.class);
        cachedValues.add(isSelectingMultiple);

        // The feedback input is kept as text that starts empty.
        feedbackInput = new CachedValue<>(Preferences.FEEDBACK_INPUT, "", String.class);
        cachedValues.add(feedbackInput);

        promoteReview = new CachedValue<>(Preferences.PROMOTE_REVIEW, false, Boolean.class);
        cachedValues.add(promoteReview);
        // Last registration. An entry added after this point still needs its own add call to be
        // covered by clear()'s loop.
        promoteReviewLast = new CachedValue<>(Preferences.PROMOTE_REVIEW_LAST, 0L, Long.class);
        cachedValues.add(promoteReviewLast);
    }

    /**
     * Resets every registered value through its own clear(), then wipes the whole preferences
     * file. Both steps are needed: the loop only reaches values that were added to cachedValues,
     * while the store-wide clear erases every key in the file, registered or not, except the server
     * base URL setting (EndpointManager), which names the server rather than the user.
     */
    public void clear() {
        // The raw CachedValue type lets one loop reset entries of every type parameter. The order
        // follows the HashSet and is not fixed.
        for (CachedValue cachedValue : cachedValues){
            cachedValue.clear();
        }
        // Read before the editor clears anything. If the key is absent, the empty-string default
        // is returned, so after clear() the file holds that key with "" rather than no key at all.
        String serverBaseUrl = sp.getString(EndpointManager.SERVER_BASE_URL_PREFERENCE, "");
        // Editor.clear() is applied before any put in the same editor, whatever the call order, so
        // the putString survives the wipe. apply() updates the in-memory store at once and writes
        // to disk in the background without reporting failure.
        sp.edit().clear().putString(EndpointManager.SERVER_BASE_URL_PREFERENCE, serverBaseUrl).apply();
    }

    /**
     * Returns the set itself, not a copy, so adding to or removing from it changes what clear()
     * resets.
     */
    public Set<CachedValue> getCachedValues() {
        return cachedValues;
    }

    /**
     * Holds only key names, as string constants. It is abstract, so it cannot be instantiated
     * directly. Each value is the exact key written to the file, so renaming a constant is
     * harmless, but changing a string leaves anything stored under the old key unread.
     */
    public abstract static class Preferences {
        /**
         * The name of the preferences file the constructor opens. Changing it points the class at
         * a different file.
         */
        public static final String NAME = "iBroadcast";
        private static final String SETTING = "setting_";
        private static final String DIALOG = "dialog_";
        private static final String SONOS_LINK = "sonos_link_";
        private static final String CACHE = "cache_";

        private static final String HOME_AUDIO = "home_audio_";

        /**
         * Keys are private, so only this class refers to them by constant. Outside code goes
         * through the accessors instead.
         */
        private static final String ID = "user_id";
        private static final String TOKEN = "token";
        private static final String EMAIL = "user_email";
        private static final String TESTER = "user_tester";
        private static final String PREMIUM = "user_premium";
        private static final String VERSION_CODE = "version_code";
        private static final String TRACK_COUNT = "track_count";
        private static final String SHOW_USAGE_TIPS = "show_usage_tips";
        private static final String SHOW_DOZE_TIPS = "show_doze_tips";
        private static final String PLAYS_COUNT = "plays_count";

        private static final String LIBRARY_LAST_UPDATE = "library_last_update";
        private static final String LIBRARY_LOAD_ERROR = "library_load_error";
        private static final String BOOKMARKS_LAST_UPDATE = "bookmarks_last_update";

        private static final String LAST_MAIN_TAB = "last_main_tab";
        private static final String LAST_LIBRARY_TAB = "last_library_tab";
        private static final String LAST_MAIN_VIEW = "last_main_view";

        private static final String OAUTH_TOKEN = "oauth_token";
        private static final String OAUTH_REFRESH_TOKEN = "oauth_refresh_token";
        private static final String OAUTH_TOKEN_EXPIRES = "oauth_token_expires";

        /**
         * These two sort keys and NAME are the only public constants here, so they are the only
         * keys other classes can name directly.
         */
        public static final String DEFAULT_VIEW_SORT = "default_view_sort";
        public static final String LIBRARY_VIEW_SORT = "library_view_sort";

        /**
         * Resume keys use the player_ prefix in their strings, while the other playback keys use
         * playback_.
         */
        private static final String LAST_TRACK_ID = "player_last_track_id";
        private static final String LAST_TRACK_POSITION = "player_last_track_position";
        private static final String LAST_QUEUE_POSITION = "player_last_queue_position";
        private static final String PLAYBACK_SHUFFLE = "playback_shuffle";
        private static final String PLAYBACK_RESET_SHUFFLE = "playback_reset_shuffle";
        private static final String PLAYBACK_CROSSFADE = "playback_crossfade";
        private static final String PLAYBACK_CROSSFADE_TIME = "playback_crossfade_time";
        private static final String PLAYBACK_REPEAT_MODE = "playback_repeat_mode";
        private static final String PLAYBACK_SMART_PAUSE = "playback_smart_pause";
        private static final String PLAYBACK_SMART_PAUSE_PROMPT = "playback_smart_pause_prompt";

        /**
         * Settings keys, each spelled out in full with its setting_ prefix as a literal string.
         */
        private static final String SETTING_TILE_MODE = "setting_tile_mode";
        private static final String SETTING_DOWNLOADED_ONLY = "setting_downloaded_only";
        private static final String SETTING_NON_DOWNLOADED_ONLY = "setting_non_downloaded_only";
        private static final String SETTING_REPLAY_GAIN = "setting_replay_gain";
        private static final String SETTING_GAPLESS = "setting_gapless";
        private static final String SETTING_TRIM_GAPLESS = "setting_trim_gapless";
        private static final String SETTING_SLEEP_TIMER_TARGET = "setting_sleepTimer_target";
        private static final String SETTING_SLEEP_TIMER_DURATION = "setting_sleepTimer_duration";
        private static final String SETTING_EQ_ENABLED = "setting_eq_enabled";
        private static final String SETTING_EQ_CURRENT = "setting_eq_current";
        private static final String SETTING_EQ_CUSTOM = "setting_eq_custom";
        private static final String SETTING_KBPS = "setting_kbps";
        private static final String SETTING_KBPS_STREAMING_CELL = "setting_kbps_streaming_cell";
        private static final String SETTING_KBPS_STREAMING_WIFI = "setting_kbps_streaming_wifi";
        private static final String SETTING_OTHER_KBPS = "setting_other_kbps";
        private static final String SETTING_DOWNLOAD_STREAMING_CELL = "setting_downloaded_streaming_cell";
        private static final String SETTING_DOWNLOAD_STREAMING_WIFI = "setting_downloaded_streaming_wifi";
        private static final String SETTING_HIDE_EMPTY_PLAYLISTS = "setting_hide_empty_playlists";
        private static final String SETTING_IGNORE_PREFIX = "setting_ignore_prefix";
        private static final String SETTING_IGNORE_PREFIX_LIST = "setting_ignore_prefix_list";
        private static final String SETTING_DISABLE_MARQUEE = "setting_disable_marquee";
        private static final String SETTING_RESTRICT_DATA = "setting_restrict_data";
        private static final String SETTING_USE_MEDIA_CONTROLS = "setting_use_media_controls";
        private static final String SETTING_AUTO_NAVIGATE_FSP = "setting_auto_navigate_fsp";
        private static final String SETTING_SHOW_TRACK_ARTWORK = "setting_show_track_artwork";
        private static final String SETTING_SHOW_TRACK_NUMBERS = "setting_show_track_numbers";
        private static final String SETTING_SHOW_TRACK_NUMBERS_AS_FLOAT = "setting_show_track_numbers_as_float";
        private static final String SETTING_TRACK_SUBTITLE_TYPE = "setting_track_subtitle_type";
        private static final String SETTING_HIDE_LOCKSCREEN_ART = "setting_hide_lockscreen_art";
        private static final String SETTING_USE_MEDIA_STORE = "setting_use_media_store";
        private static final String SETTING_IMAGES_EXTERNAL = "setting_images_external";
        private static final String SETTING_NIGHT_MODE = "setting_night_mode";
        private static final String SETTING_LAST_NIGHT_MODE = "setting_last_night_mode";
        private static final String SETTING_THEME = "setting_theme";
        private static final String SETTING_COUNT_DOWN_DURATION = "setting_count_down_duration";
        private static final String SETTING_SHORTCUTS = "setting_shortcuts";
        private static final String SETTING_HIDE_RATING = "setting_hide_rating";
        private static final String SETTING_HIDE_RATING_PLAYER = "setting_hide_rating_player";
        private static final String SETTING_TRACK_RATING_TYPE = "setting_track_rating_type";
        private static final String SETTING_ALBUM_RATING_TYPE = "setting_album_rating_type";
        private static final String SETTING_PLAY_QUEUE_REORDERING = "setting_play_queue_reordering";
        private static final String SETTING_ONE_QUEUE = "setting_one_queue";
        private static final String SETTING_USE_RADIO = "setting_use_radio";
        private static final String SETTING_TRANSPARENT_WIDGET = "setting_transparent_widget";
        private static final String SETTING_BYPASS_VOLUME_DUCKING = "setting_bypass_volume_ducking";
        private static final String SETTING_SHOW_ARTIST_ARTWORK = "setting_show_artist_artwork";
        private static final String SETTING_SEARCH_ALL_FIELDS = "setting_search_all_fields";
        private static final String SETTING_LAST_ACCESSED_PLAYLIST = "setting_last_accessed_playlist";
        private static final String SETTING_SKIP_AHEAD_DURATION = "setting_skip_ahead_duration";
        private static final String SETTING_PLAYBACK_SPEED = "setting_playback_speed";
        private static final String SETTING_RECORD_PLAY_THRESHOLD = "setting_record_play_threshold";
        private static final String SETTING_FSP_OPTIONS = "setting_fsp_options";
        private static final String SETTING_LIBRARY_PAGES = "setting_library_pages";
        private static final String SETTING_SWAP_RATINGS = "setting_swap_ratings";
        private static final String SETTING_SKIP_LOW_RATED_TRACKS = "setting_skip_low_rated_tracks";
        private static final String SETTING_CAR_MODE = "setting_car_mode";
        private static final String SETTING_SAMPLE_RATE = "setting_sample_rate";
        private static final String SETTING_DEV_MODE = "setting_dev_mode";
        private static final String SETTING_COLLAPSE_ALBUMS = "setting_collapse_albums";
        private static final String SETTING_PLAY_QUEUE_ENABLED = "setting_play_queue_enabled";
        private static final String DIALOG_ASK_ON_ADD = "dialog_ask_on_add";
        private static final String HOME_AUDIO_LAST_STATE_CHANGE = "home_audio_last_state_change";
        private static final String HOME_AUDIO_IS_MUTED = "home_audio_is_muted";
        private static final String HOME_AUDIO_DEVICE_SESSION_ID = "home_audio_device_session_id";
        private static final String HOME_AUDIO_CONNECTED_SESSION_ID = "home_audio_connected_session_id";
        private static final String HOME_AUDIO_CONNECTED_VOLUME = "home_audio_connected_volume";
        private static final String HOME_AUDIO_PRE_MUTED_VOLUME = "home_audio_pre_muted_volume";
        private static final String HOME_AUDIO_SHOW_IDLE_DIALOG = "home_audio_show_idle_dialog";
        private static final String SETTING_CC_VOLUME_CONTROL = "setting_cc_volume_control";
        private static final String SETTING_KEEP_AWAKE = "setting_keep_awake";
        private static final String SETTING_SAVE_CONTAINER_SORT = "setting_save_container_sort";
        private static final String SETTING_SHOW_SCROLLBAR = "setting_show_scrollbar";
        private static final String SETTING_PLAY_MONO = "setting_play_mono";
        private static final String SETTING_SHOW_ADDITIONAL_ARTISTS = "setting_show_additional_artists";
        private static final String SETTING_SHOW_ADDITIONAL_GENRES = "setting_show_additional_genres";
        private static final String SETTING_TRACK_DOWNLOAD_ICONS = "setting_show_track_download_icons";
        private static final String SETTING_PLAY_ARTWORK = "setting_play_artwork";
        private static final String SETTING_FORCE_SLES = "setting_force_sles";
        private static final String SETTING_BLUR_EFFECT = "setting_blur_effect";
        private static final String SETTING_COMBINE_SETS = "setting_combine_sets";
        /**
         * The remaining keys group by their string prefix: hls_, sonos_link_, cache_, network_,
         * chromecast_, server and app version, then miscellaneous state.
         */
        private static final String HLS_TARGET_BITRATE = "hls_target_bitrate";
        private static final String SONOS_LINK_ACCESS_TOKEN = "sonos_link_access_token";
        private static final String SONOS_LINK_REFRESH_TOKEN = "sonos_link_refresh_token";
        private static final String SONOS_LINK_EXPIRATION = "sonos_link_expiration";
        private static final String CACHE_LOCATION = "cache_location";
        private static final String CACHE_SIZE = "cache_size";
        private static final String CACHE_LOCATION_MEDIA_STORE = "cache_location_media_store";
        private static final String NETWORK_NOTIFICATION_STATE = "network_notification_state";
        private static final String CHROMECAST_AUTH_TOKEN = "chromecast_auth_token";
        private static final String CHROMECAST_TRACK_LOADING = "chromecast_track_loading";
        private static final String CHROMECAST_ACTIVE = "chromecast_active";
        private static final String CHROMECAST_LAST_VOLUME = "chromecast_last_volume";
        private static final String CHROMECAST_SESSION_ID = "chromecast_session_id";
        private static final String CHROMECAST_CAST_SESSION_ID = "chromecast_cast_session_id";
        private static final String SERVER_APP_VERSION = "server_app_version";
        private static final String LAST_SERVER_APP_VERSION = "last_app_version_notification";
        private static final String IGNORED_APP_VERSION_NOTIFICATION = "ignored_app_version_notification";
        private static final String HAS_REQUESTED_ACTIVITY_PERMISSION_NOTIFICATION = "has_requested_activity_permission_notification";
        private static final String MAINTENANCE_MODE = "maintenance_mode";
        private static final String MAINTENANCE_MODE_MESSAGE = "maintenance_mode_message";
        private static final String SHOW_SHUFFLE_ON_RESUME = "show_suffle_on_resume";
        private static final String TRIGGER_UPDATE_FROM_RESPONSE = "trigger_update_from_response";
        private static final String SUBSCRIPTION_JSON = "subscription_json";
        private static final String STREAMING_USAGE_READABLE = "streaming_usage_readable";
        private static final String STREAMING_USAGE_RBYTES = "streaming_usage_rbytes";
        private static final String SHORTCUT_LAUNCH_DATA = "shortcut_launch_data";
        private static final String LOGGING_HAD_FATAL_STOPPAGE = "logging_had_fatal_stoppage";
        private static final String IS_SELECTING_MULTIPLE = "is_selecting_multiple";
        private static final String FEEDBACK_INPUT = "feedback_input";
        private static final String PROMOTE_REVIEW = "promote_review";
        private static final String PROMOTE_REVIEW_LAST = "promote_review_last";
    }

    /**
     * Returns a primitive long, so the Long from getValue is unboxed. If getValue ever returned
     * null, this line would throw NullPointerException.
     */
    public long getUserId() {
        return userId.getValue();
    }
    public void setUserId(long userId) {
        // The parameter shadows the field, so this. is required. Without it the call would target
        // the primitive long and would not compile.
        this.userId.setValue(userId);
    }
    /**
     * Declared after its accessors, which Java allows. Its single assignment in the constructor is
     * what makes the final field valid.
     */
    private final CachedValue<Long> userId;

    public String getUserToken() {
        return userToken.getValue();
    }
    /**
     * Writes the userToken entry, not the oAuthToken entry, despite the parameter name.
     */
    public void setUserToken(String oAuthToken) {
        userToken.setValue(oAuthToken);
    }
    private final CachedValue<String> userToken;

    public String getUserEmail() {
        return userEmail.getValue();
    }
    public void setUserEmail(String userEmail) {
        this.userEmail.setValue(userEmail);
    }
    private final CachedValue<String> userEmail;

    /**
     * Returns the boxed Boolean as is, so a caller testing it with ! or if unboxes it there.
     */
    public Boolean getUserIsTester() {
        return userIsTester.getValue();
    }
    public void setUserIsTester(Boolean isTester) {
        userIsTester.setValue(isTester);
    }
    private final CachedValue<Boolean> userIsTester;

    public Boolean getUserIsPremium() {
        return userIsPremium.getValue();
    }
    public void setUserIsPremium(Boolean isPremium) {
        userIsPremium.setValue(isPremium);
    }
    private final CachedValue<Boolean> userIsPremium;

    /**
     * The Integer is passed through unboxed, and the setter accepts null because its parameter is
     * the wrapper type.
     */
    public Integer getVersionCode() {
        return versionCode.getValue();
    }
    public void setVersionCode(Integer versionCode) {
        this.versionCode.setValue(versionCode);
    }
    private final CachedValue<Integer> versionCode;

    public Integer getPlaysCount() {
        return playsCount.getValue();
    }
    public void setPlaysCount(Integer playsCount) {
        this.playsCount.setValue(playsCount);
    }
    private final CachedValue<Integer> playsCount;

    public Integer getLastMainTab() {
        return lastMainTab.getValue();
    }
    public void setLastMainTab(Integer lastMainTab) {
        this.lastMainTab.setValue(lastMainTab);
    }
    private final CachedValue<Integer> lastMainTab;

    public Integer getLastLibraryTab() {
        return lastLibraryTab.getValue();
    }
    public void setLastLibraryTab(Integer lastLibraryTab) {
        this.lastLibraryTab.setValue(lastLibraryTab);
    }
    private final CachedValue<Integer> lastLibraryTab;

    public Integer getLastMainView() {
        return lastMainView.getValue();
    }
    public void setLastMainView(Integer lastMainView) {
        this.lastMainView.setValue(lastMainView);
    }
    private final CachedValue<Integer> lastMainView;

    public String getOAuthToken() {
        return oAuthToken.getValue();
    }
    public void setOAuthToken(String oAuthToken) {
        this.oAuthToken.setValue(oAuthToken);
    }
    private final CachedValue<String> oAuthToken;

    public String getOAuthRefreshToken() {
        return oAuthRefreshToken.getValue();
    }
    /**
     * Writes the refresh-token entry. Its parameter is named oAuthToken only, and it does not
     * touch the oAuthToken entry.
     */
    public void setOAuthRefreshToken(String oAuthToken) {
        this.oAuthRefreshToken.setValue(oAuthToken);
    }
    private final CachedValue<String> oAuthRefreshToken;

    /**
     * Returns the stored Long. Until a value is set, this is the construction-time clock reading
     * given as the default.
     */
    public Long getOAuthTokenExpires() {
        return oAuthTokenExpires.getValue();
    }
    public void setOAuthTokenExpires(Long oAuthTokenExpires) {
        this.oAuthTokenExpires.setValue(oAuthTokenExpires);
    }
    private final CachedValue<Long> oAuthTokenExpires;

    /**
     * Compact single-line accessors, with the same delegation as the longer forms above.
     */
    public String getDefaultViewSort() {return defaultViewSort.getValue();}
    public void setDefaultViewSort(String sort) {this.defaultViewSort.setValue(sort);}
    private final CachedValue<String> defaultViewSort;

    public String getLibraryViewSort() {return libraryViewSort.getValue();}
    public void setLibraryViewSort(String sort) {this.libraryViewSort.setValue(sort);}
    private final CachedValue<String> libraryViewSort;

    public Long getLibraryLastUpdated() {
        return libraryLastUpdated.getValue();
    }
    public void setLibraryLastUpdated(Long libraryLastUpdated) {
        this.libraryLastUpdated.setValue(libraryLastUpdated);
    }
    private final CachedValue<Long> libraryLastUpdated;

    public String getLibraryLoadError() {
        return libraryLoadError.getValue();
    }
    public void setLibraryLoadError(String libraryLoadError) {
        this.libraryLoadError.setValue(libraryLoadError);
    }
    private final CachedValue<String> libraryLoadError;

    /**
     * True for any non-empty text, including whitespace. With the default "" it returns false,
     * after setLibraryLoadError("x") it returns true, and after setting "" again it returns false.
     * The primitive result is boxed into the Boolean return type.
     */
    public Boolean hasLibraryLoadError(){
        return !libraryLoadError.getValue().isEmpty();
    }

    public Long getBookmarksLastUpdated() {
        return bookmarksLastUpdated.getValue();
    }
    public void setBookmarksLastUpdated(Long bookmarksLastUpdated) {
        this.bookmarksLastUpdated.setValue(bookmarksLastUpdated);
    }
    private final CachedValue<Long> bookmarksLastUpdated;

    public Boolean getShowUsageTips() {
        return showUsageTips.getValue();
    }
    /**
     * Takes a primitive boolean, which is boxed for setValue, while the getter returns a Boolean.
     */
    public void setShowUsageTips(boolean showUsageTips) {
        this.showUsageTips.setValue(showUsageTips);
    }
    private final CachedValue<Boolean> showUsageTips;

    public Boolean getShowDozeTips() {
        return showDozeTips.getValue();
    }
    public void setShowDozeTips(Boolean showDozeTips) {
        this.showDozeTips.setValue(showDozeTips);
    }
    private final CachedValue<Boolean> showDozeTips;

    /**
     * The track id, position and queue index are written by three separate calls, so each must be
     * set on its own to keep them in step.
     */
    public Long getLastTrackId() {
        return lastTrackId.getValue();
    }
    public void setLastTrackId(Long lastTrackId) {
        this.lastTrackId.setValue(lastTrackId);
    }
    private final CachedValue<Long> lastTrackId;

    public Double getLastTrackPosition() {
        return lastTrackPosition.getValue();
    }
    public void setLastTrackPosition(Double lastTrackPosition) {
        this.lastTrackPosition.setValue(lastTrackPosition);
    }
    private final CachedValue<Double> lastTrackPosition;

    public Integer getLastQueuePosition() {
        return lastQueuePosition.getValue();
    }
    public void setLastQueuePosition(Integer lastQueuePosition) {
        this.lastQueuePosition.setValue(lastQueuePosition);
    }
    private final CachedValue<Integer> lastQueuePosition;

    public Boolean getPlayerShuffle() {
        return playerShuffle.getValue();
    }
    public void setPlayerShuffle(Boolean playerShuffle) {
        this.playerShuffle.setValue(playerShuffle);
    }
    private final CachedValue<Boolean> playerShuffle;

    public Boolean getPlayerResetShuffle() {
        return playerResetShuffle.getValue();
    }
    public void setPlayerResetShuffle(Boolean playerResetShuffle) {
        this.playerResetShuffle.setValue(playerResetShuffle);
    }
    private final CachedValue<Boolean> playerResetShuffle;

    public Boolean getPlayerCrossfade() {
        return playerCrossfade.getValue();
    }
    public void setPlayerCrossfade(Boolean playerCrossfade) {
        this.playerCrossfade.setValue(playerCrossfade);
    }
    private final CachedValue<Boolean> playerCrossfade;

    public Integer getPlayerCrossfadeTime() {
        return playerCrossfadeTime.getValue();
    }
    public void setPlayerCrossfadeTime(Integer playerCrossfadeTime) {
        this.playerCrossfadeTime.setValue(playerCrossfadeTime);
    }
    private final CachedValue<Integer> playerCrossfadeTime;

    /**
     * Returns the raw Integer id, not a RepeatState, under a method name that drops the word Mode.
     */
    public Integer getPlayerRepeat() {
        return playerRepeatMode.getValue();
    }
    public void setPlayerRepeat(Integer repeat) {
        this.playerRepeatMode.setValue(repeat);
    }
    private final CachedValue<Integer> playerRepeatMode;

    public Boolean getSmartPause() {
        return smartPause.getValue();
    }
    public void setSmartPause(Boolean smartPause) {
        this.smartPause.setValue(smartPause);
    }
    private final CachedValue<Boolean> smartPause;

    public Boolean getSmartPausePrompt() {
        return smartPausePrompt.getValue();
    }
    /**
     * The parameter is named smartPause, but only the prompt entry is written.
     */
    public void setSmartPausePrompt(Boolean smartPause) {
        this.smartPausePrompt.setValue(smartPause);
    }
    private final CachedValue<Boolean> smartPausePrompt;

    /**
     * The field is declared here, while its getter and setter sit further down next to
     * setHlsTargetBitrate.
     */
    private final CachedValue<Boolean> tileMode;

    public Boolean getDownloadOnly() {
        return downloadedOnly.getValue();
    }
    /**
     * Stores the flag first. If the player has a current song, the method then hands that song
     * back to the queue.
     */
    public void setDownloadOnly(Boolean downloadedOnly) {
        // Stored before the queue call, so anything that call reads from this manager already sees
        // the new flag.
        this.downloadedOnly.setValue(downloadedOnly);
        // With no current song only the flag changes. getCurrentSong() is called twice, once for
        // this check and once for the argument below.
        if (Application.player().getCurrentSong() != null){
            // Passes the same song back with null as the second argument.
            Application.queue().setCurrentTrack(Application.player().getCurrentSong(), null);
        }
    }
    private final CachedValue<Boolean> downloadedOnly;

    public Boolean getNonDownloadedOnly() {
        return nonDownloadedOnly.getValue();
    }
    /**
     * Unlike setDownloadOnly, this writes only its own entry and does not touch the player or the
     * queue.
     */
    public void setNonDownloadedOnly(boolean nonDownloadedOnly) {
        this.nonDownloadedOnly.setValue(nonDownloadedOnly);
    }
    private final CachedValue<Boolean> nonDownloadedOnly;

    /**
     * The setter takes a Boolean while the getter returns a primitive boolean, so a stored null
     * would fail on read during unboxing.
     */
    public void setReplayGain(Boolean replayGain) {this.replayGain.setValue(replayGain);}
    public boolean getReplayGain() {return this.replayGain.getValue();}
    private final CachedValue<Boolean> replayGain;

    public void setGapless(Boolean gapless) {
        this.gapless.setValue(gapless);
    }
    public boolean getGapless() {
        return this.gapless.getValue();
    }
    private final CachedValue<Boolean> gapless;

    public void setTrimGapless(Boolean trimGapless) {
        this.trimGapless.setValue(trimGapless);
    }
    public boolean getTrimGapless() {
        return trimGapless.getValue();
    }
    private final CachedValue<Boolean> trimGapless;

    public void setSleepTimerTarget(Long target) {this.sleepTimerTarget.setValue(target);}
    /**
     * Unboxes to a primitive long, so the default 0L reads as 0.
     */
    public long getSleepTimerTarget() {return this.sleepTimerTarget.getValue();}
    private final CachedValue<Long> sleepTimerTarget;

    public void setSleepTimerDuration(Long duration) {this.sleepTimerDuration.setValue(duration);}
    public long getSleepTimerDuration() {return this.sleepTimerDuration.getValue();}
    private final CachedValue<Long> sleepTimerDuration;

    public void setEQEnabled(Boolean enabled) {this.eqEnabled.setValue(enabled);}
    public boolean getEQEnabled() {return eqEnabled.getValue();}
    private final CachedValue<Boolean> eqEnabled;

    /**
     * A primitive int parameter, boxed to Integer for setValue. The getter hands back the Integer.
     */
    public void setEQCurrent(int current) {
        this.eqCurrent.setValue(current);
    }
    public Integer getEQCurrent() {
        return eqCurrent.getValue();
    }
    private final CachedValue<Integer> eqCurrent;

    public void setEQCustom(String custom) {
        this.eqCustom.setValue(custom);
    }
    public String getEQCustom() {
        return eqCustom.getValue();
    }
    private final CachedValue<String> eqCustom;

    /**
     * The general kbps entry is separate from the cell, wifi and other entries below. Each setter
     * writes only its own key.
     */
    public void setKBPS(Integer kbps) {
        this.kbps.setValue(kbps);
    }
    public Integer getKBPS() {
        return kbps.getValue();
    }
    private final CachedValue<Integer> kbps;

    public void setKBPSStreamingCell(Integer kbps) {
        this.kbpsStreamingCell.setValue(kbps);
    }
    public Integer getKBPSStreamingCell() {
        return kbpsStreamingCell.getValue();
    }
    private final CachedValue<Integer> kbpsStreamingCell;

    public void setKBPSStreamingWifi(Integer kbps) {
        this.kbpsStreamingWifi.setValue(kbps);
    }
    public Integer getKBPSStreamingWifi() {
        return kbpsStreamingWifi.getValue();
    }
    private final CachedValue<Integer> kbpsStreamingWifi;

    public void setOtherKBPS(Integer kbps) {
        this.otherKbps.setValue(kbps);
    }
    public Integer getOtherKBPS() {
        return otherKbps.getValue();
    }
    private final CachedValue<Integer> otherKbps;

    public void setDownloadStreamingCell(Boolean download) {
        this.downloadStreamingCell.setValue(download);
    }
    public Boolean getDownloadStreamingCell() {
        return downloadStreamingCell.getValue();
    }
    private final CachedValue<Boolean> downloadStreamingCell;

    public void setDownloadStreamingWifi(Boolean download) {
        this.downloadStreamingWifi.setValue(download);
    }
    public Boolean getDownloadStreamingWifi() {
        return downloadStreamingWifi.getValue();
    }
    private final CachedValue<Boolean> downloadStreamingWifi;

    public void setHideEmptyPlaylists(Boolean hide) {
        hideEmptyPlaylists.setValue(hide);
    }
    public Boolean getHideEmptyPlaylists() {
        return hideEmptyPlaylists.getValue();
    }
    private final CachedValue<Boolean> hideEmptyPlaylists;

    /**
     * Both ignore-prefix fields are declared ahead of their accessors. The switch and the list are
     * read separately.
     */
    private final CachedValue<Boolean> ignorePrefix;
    private final CachedValue<String> ignorePrefixList;

    public void setIgnorePrefix(Boolean ignorePrefix) {this.ignorePrefix.setValue(ignorePrefix);}
    public Boolean getIgnorePrefix() {return this.ignorePrefix.getValue();}

    public void setIgnorePrefixList(String ignorePrefixList) {this.ignorePrefixList.setValue(ignorePrefixList);}
    public String getIgnorePrefixList() {return this.ignorePrefixList.getValue();}

    public void setDisableMarquee(Boolean disable) {
        disableMarquee.setValue(disable);
    }
    public Boolean getDisableMarquee() {
        return disableMarquee.getValue();
    }
    private final CachedValue<Boolean> disableMarquee;

    public String getSonosAccessToken() {
        return sonosAccessToken.getValue();
    }
    public void setSonosAccessToken(String accessToken) {
        sonosAccessToken.setValue(accessToken);
    }
    private final CachedValue<String> sonosAccessToken;

    public String getSonosRefreshToken() {
        return sonosRefreshToken.getValue();
    }
    public void setSonosRefreshToken(String refreshToken) {
        sonosRefreshToken.setValue(refreshToken);
    }
    private final CachedValue<String> sonosRefreshToken;

    /**
     * Reads the sonosLinkExpiration entry, whose default is 0L.
     */
    public Long getSonosExpiration() {
        return sonosLinkExpiration.getValue();
    }
    public void setSonosExpiration(Long expiration) {
        sonosLinkExpiration.setValue(expiration);
    }
    private final CachedValue<Long> sonosLinkExpiration;

    /**
     * Takes a primitive boolean and returns one, so neither side deals with null.
     */
    public void setRestrictData(boolean restrictData) {
        this.restrictData.setValue(restrictData);
    }
    public boolean getRestrictData() {return this.restrictData.getValue();}

    private final CachedValue<Boolean> restrictData;

    public void setUseMediaControls(boolean useMediaControls) {
        this.useMediaControls.setValue(useMediaControls);
    }
    public boolean getUseMediaControls() {return this.useMediaControls.getValue();}
    private final CachedValue<Boolean> useMediaControls;

    /**
     * The setter's name ends in Fsps while the getter is getAutoNagivateFsp. Both use the
     * autoNagivateFsp entry.
     */
    public void setAutoNagivateFsps(boolean autoNavigateFsp) {this.autoNagivateFsp.setValue(autoNavigateFsp);}
    public boolean getAutoNagivateFsp() {return this.autoNagivateFsp.getValue();}
    private final CachedValue<Boolean> autoNagivateFsp;

    public void setShowTrackArtwork(boolean showTrackArtwork) {this.showTrackArtwork.setValue(showTrackArtwork);}
    public boolean getShowTrackArtwork() {return this.showTrackArtwork.getValue();}
    private final CachedValue<Boolean> showTrackArtwork;

    public void setShowTrackNumbers(boolean showTrackNumbers) {this.showTrackNumbers.setValue(showTrackNumbers);}
    public boolean getShowTrackNumbers() {return this.showTrackNumbers.getValue();}
    private final CachedValue<Boolean> showTrackNumbers;

    public void setShowTrackNumbersAsFloat(boolean showTrackNumbersAsFloat) {this.showTrackNumbersAsFloat.setValue(showTrackNumbersAsFloat);}
    public boolean getShowTrackNumbersAsFloat() {return this.showTrackNumbersAsFloat.getValue();}
    private final CachedValue<Boolean> showTrackNumbersAsFloat;

    public void setTrackSubtitleType(int trackSubtitleType) {this.trackSubtitleType.setValue(trackSubtitleType);}
    /**
     * Unboxes the Integer, so the default reads back as the int 6.
     */
    public int getTrackSubtitleType() {return this.trackSubtitleType.getValue();}
    private final CachedValue<Integer> trackSubtitleType;

    public void setHideLockscreenArtwork(boolean hideLockscreenArtwork) {this.hideLockscreenArtwork.setValue(hideLockscreenArtwork);}
    public boolean getHideLockscreenArtwork() {return this.hideLockscreenArtwork.getValue();}
    private final CachedValue<Boolean> hideLockscreenArtwork;

    public Boolean getUseMediaStore() { return useMediaStore.getValue(); }
    public void setUseMediaStore(Boolean bool) { useMediaStore.setValue(bool); }
    private final CachedValue<Boolean> useMediaStore;

    public Boolean getImagesExternal() { return imagesExternal.getValue(); }
    public void setImagesExternal(Boolean bool) { imagesExternal.setValue(bool); }
    private final CachedValue<Boolean> imagesExternal;

    public Integer getNightMode() {
        return nightMode.getValue();
    }
    public void setNightMode(Integer nightMode) {this.nightMode.setValue(nightMode);}
    private final CachedValue<Integer> nightMode;

    public Integer getLastNightMode() {
        return lastNightMode.getValue();
    }
    public void setLastNightMode(Integer lastNightMode) {this.lastNightMode.setValue(lastNightMode);}
    private final CachedValue<Integer> lastNightMode;

    public Integer getTheme() {
        return theme.getValue();
    }
    /**
     * Takes a primitive int while getTheme returns an Integer.
     */
    public void setTheme(int theme) {
        this.theme.setValue(theme);
    }
    private final CachedValue<Integer> theme;

    public Boolean getCountDownDuration() {
        return countDownDuration.getValue();
    }
    public void setCountDownDuration(boolean countDownDuration) {
        this.countDownDuration.setValue(countDownDuration);
    }
    private final CachedValue<Boolean> countDownDuration;

    public String getShortcuts() {
        return shortcuts.getValue();
    }
    public void setShortcuts(String shortcuts) {this.shortcuts.setValue(shortcuts);}
    private final CachedValue<String> shortcuts;

    public Boolean getHideRatings() { return hideRatings.getValue(); }
    public void setHideRatings(Boolean value) { hideRatings.setValue(value); }
    private final CachedValue<Boolean> hideRatings;

    public Boolean getHideRatingsPlayer() { return hideRatingsPlayer.getValue(); }
    public void setHideRatingsPlayer(Boolean value) { hideRatingsPlayer.setValue(value); }
    private final CachedValue<Boolean> hideRatingsPlayer;

    public Integer getTrackRatingType() {
        return trackRatingType.getValue();
    }
    /**
     * Stores the passed int as given, with no check against a list of known rating types.
     */
    public void setTrackRatingType(int type) {
        this.trackRatingType.setValue(type);
    }
    private final CachedValue<Integer> trackRatingType;

    public Integer getAlbumRatingType() {
        return albumRatingType.getValue();
    }
    public void setAlbumRatingType(int type) {
        this.albumRatingType.setValue(type);
    }
    private final CachedValue<Integer> albumRatingType;

    public Boolean getPlayQueueReordering() { return playQueueReordering.getValue(); }
    public void setPlayQueueReordering(boolean allow) {
        this.playQueueReordering.setValue(allow);
    }
    private final CachedValue<Boolean> playQueueReordering;

    public Boolean getOneQueue() { return oneQueue.getValue(); }
    public void setOneQueue(boolean allow) {
        this.oneQueue.setValue(allow);
    }
    private final CachedValue<Boolean> oneQueue;

    public Boolean getUseRadio() { return useRadio.getValue(); }
    public void setUseRadio(boolean allow) {
        this.useRadio.setValue(allow);
    }
    private final CachedValue<Boolean> useRadio;

    /**
     * Returns the Double stored under the home-audio state-change key, which is 0.0 until set.
     */
    public Double getLastStateChange() {
        return lastStateChange.getValue();
    }
    public void setLastStateChange(Double lastStateChange) {
        this.lastStateChange.setValue(lastStateChange);
    }
    private final CachedValue<Double> lastStateChange;

    public Boolean getTransparentWidget() { return transparentWidget.getValue(); }
    public void setTransparentWidget(boolean value) { transparentWidget.setValue(value); }
    private final CachedValue<Boolean> transparentWidget;

    public Boolean getBypassVolumeDucking() { return bypassVolumeDucking.getValue(); }
    public void setBypassVolumeDucking(Boolean value) { this.bypassVolumeDucking.setValue(value); }
    private final CachedValue<Boolean> bypassVolumeDucking;

    public Boolean getCCVolumeControl() { return ccVolumeControl.getValue(); }
    public void setCCVolumeControl(Boolean bool) { this.ccVolumeControl.setValue(bool); }
    private final CachedValue<Boolean> ccVolumeControl;

    public Integer getKeepAwake() { return keepAwake.getValue(); }
    public void setKeepAwake(int value) { keepAwake.setValue(value); }
    private final CachedValue<Integer> keepAwake;

    public Boolean getPlayArtwork() { return playArtwork.getValue(); }
    public void setPlayArtwork(Boolean bool) { this.playArtwork.setValue(bool); }
    private final CachedValue<Boolean> playArtwork;

    public Boolean getForceSLES() { return forceSLES.getValue(); }
    public void setForceSLES(boolean bool) { forceSLES.setValue(bool); }
    private final CachedValue<Boolean> forceSLES;

    public Boolean getBlurEffect() { return blurEffect.getValue(); }
    public void setBlurEffect(boolean value) { blurEffect.setValue(value); }
    private final CachedValue<Boolean> blurEffect;

    public Boolean getCombineSets() { return combineSets.getValue(); }
    public void setCombineSets(Boolean bool) { this.combineSets.setValue(bool); }
    private final CachedValue<Boolean> combineSets;

    public Boolean getShowArtistArtwork() { return showArtistArtwork.getValue(); }
    /**
     * Writes the showArtistArtwork entry that getShowArtistArtwork reads, even though the method
     * name repeats Artwork.
     */
    public void setShowArtworkArtwork(Boolean bool) { this.showArtistArtwork.setValue(bool); }
    private final CachedValue<Boolean> showArtistArtwork;

    public Boolean getSearchAllFields() {
        return searchAllFields.getValue();
    }
    public void setSearchAllFields(boolean searchAllFields) {
        this.searchAllFields.setValue(searchAllFields);
    }
    private final CachedValue<Boolean> searchAllFields;

    public Long getLastAccessedPlaylist() {
        return lastAccessedPlaylist.getValue();
    }
    public void setLastAccessedPlaylist(Long lastAccessedPlaylist) {
        this.lastAccessedPlaylist.setValue(lastAccessedPlaylist);
    }
    private final CachedValue<Long> lastAccessedPlaylist;

    public Integer getSkipAheadDuration() { return skipAheadDuration.getValue(); }
    public void setSkipAheadDuration(Integer skipAheadDuration) {
        this.skipAheadDuration.setValue(skipAheadDuration);
    }
    private final CachedValue<Integer> skipAheadDuration;

    public Double getPlaybackSpeed() {
        return playbackSpeed.getValue();
    }
    public void setPlaybackSpeed(Double playbackSpeed) {
        this.playbackSpeed.setValue(playbackSpeed);
    }
    private final CachedValue<Double> playbackSpeed;

    public Integer getRecordPlayThreshold() {
        return recordPlayThreshold.getValue();
    }
    public void setRecordPlayThreshold(Integer recordPlayThreshold) {
        this.recordPlayThreshold.setValue(recordPlayThreshold);
    }
    private final CachedValue<Integer> recordPlayThreshold;

    public String getFSPOptions() {
        return fspOptions.getValue();
    }
    public void setFSPOptions(String fspOptions) {this.fspOptions.setValue(fspOptions);}
    private final CachedValue<String> fspOptions;

    public String getLibraryPages() {
        return libraryPages.getValue();
    }
    public void setLibraryPages(String libraryPages) {this.libraryPages.setValue(libraryPages);}
    private final CachedValue<String> libraryPages;

    /**
     * Unboxes to a primitive boolean, so the default false is returned as false.
     */
    public boolean getSwapRatings() {
        return swapRatings.getValue();
    }
    public void setSwapRatings(boolean swapRatings) { this.swapRatings.setValue(swapRatings); }
    private final CachedValue<Boolean> swapRatings;

    public boolean getSkipLowRatedTracks() { return skipLowRatedTracks.getValue(); }
    public void setSkipLowRatedTracks(boolean bool) { skipLowRatedTracks.setValue(bool); }
    private final CachedValue<Boolean> skipLowRatedTracks;

    public boolean getCarMode() {
        return carMode.getValue();
    }
    public void setCarMode(boolean carMode) {
        this.carMode.setValue(carMode);
    }
    private final CachedValue<Boolean> carMode;

    public String getSampleRate() {
        return sampleRate.getValue();
    }
    public void setSampleRate(String sampleRate) {
        this.sampleRate.setValue(sampleRate);
    }
    private final CachedValue<String> sampleRate;

    public Boolean getDevMode() { return this.devMode.getValue(); }
    public void setDevMode(boolean devMode) { this.devMode.setValue(devMode); }
    private final CachedValue<Boolean> devMode;

    public Boolean getCollapseAlbums() { return this.collapseAlbums.getValue(); }
    public void setCollapseAlbums(boolean collapseAlbums) { this.collapseAlbums.setValue(collapseAlbums); }
    private final CachedValue<Boolean> collapseAlbums;

    public Boolean getPlayQueueEnabled() { return this.playQueueEnabled.getValue(); }
    public void setPlayQueueEnabled(Boolean enabled) { this.playQueueEnabled.setValue(enabled); }
    private final CachedValue<Boolean> playQueueEnabled;

    public Boolean getAskOnAdd() { return this.askOnAdd.getValue(); }
    public void setAskOnAdd(Boolean bool) { this.askOnAdd.setValue(bool); }
    private final CachedValue<Boolean> askOnAdd;

    /**
     * The getter and setter for the tileMode field declared earlier. The default is true.
     */
    public Boolean getTileMode() {
        return tileMode.getValue();
    }
    public void setTileMode(Boolean tileMode) {this.tileMode.setValue(tileMode);}

    public void setHlsTargetBitrate(Long targetBitrate) {this.hlsTargetBitrate.setValue(targetBitrate);}
    /**
     * Returns the Long, which is 210000 until something else is stored.
     */
    public Long getHlsTargetBitrate() {return hlsTargetBitrate.getValue();}
    private final CachedValue<Long> hlsTargetBitrate;

    public String getConnectedSessionId() {
        return connectedSessionId.getValue();
    }
    public void setConnectedSessionId(String connectedSessionId) { this.connectedSessionId.setValue(connectedSessionId); }
    private final CachedValue<String> connectedSessionId;

    public String getDeviceSessionId() {
        return deviceSessionId.getValue();
    }
    public void setDeviceSessionId(String deviceSessionId) { this.deviceSessionId.setValue(deviceSessionId); }
    private final CachedValue<String> deviceSessionId;

    /**
     * Returns the Float, which is 1f until set, unlike the Double used for the Chromecast volume.
     */
    public Float getConnectedVolume() {
        return connectedVolume.getValue();
    }
    public void setConnectedVolume(Float volume) { connectedVolume.setValue(volume); }
    private final CachedValue<Float> connectedVolume;

    public Boolean getShowIdleDialog() { return this.showIdleDialog.getValue(); }
    public void setShowIdleDialog(Boolean bool) { this.showIdleDialog.setValue(bool); }
    private final CachedValue<Boolean> showIdleDialog;
    /**
     * Has no getter or setter in this class. It is written here only by resetHomeAudio, and
     * clear() resets it through the set.
     */
    private final CachedValue<Boolean> isMuted;

    /**
     * Returns the stored path, or, when none is stored, the external files path read when the
     * constructor ran.
     */
    public String getCacheLocation() {
        return cacheLocation.getValue();
    }
    public void setCacheLocation(String cacheLocation) { this.cacheLocation.setValue(cacheLocation); }
    private final CachedValue<String> cacheLocation;

    public String getMediaStoreCacheLocation() {
        return cacheMediaStoreLocation.getValue();
    }
    public void setMediaStoreCacheLocation(String cacheMediaStoreLocation) { this.cacheMediaStoreLocation.setValue(cacheMediaStoreLocation); }
    private final CachedValue<String> cacheMediaStoreLocation;

    public Integer getCacheSize() {
        return cacheSize.getValue();
    }
    public void setCacheSize(Integer cacheSize) { this.cacheSize.setValue(cacheSize); }
    private final CachedValue<Integer> cacheSize;

    public Integer getNetworkNotificationState() {
        return networkNotificationState.getValue();
    }
    public void setNetworkNotificationState(Integer networkNotificationState) { this.networkNotificationState.setValue(networkNotificationState); }
    private final CachedValue<Integer> networkNotificationState;

    public void setChromecastAuthToken(String chromecastAuthToken) { this.chromecastAuthToken.setValue(chromecastAuthToken); }
    public String getChromecastAuthToken() { return chromecastAuthToken.getValue(); }
    private final CachedValue<String> chromecastAuthToken;

    public void setChromecastSessionId(String chromecastSessionId) { this.chromecastSessionId.setValue(chromecastSessionId); }
    public String getChromecastSessionId() { return chromecastSessionId.getValue(); }
    private final CachedValue<String> chromecastSessionId;

    public void setChromecastCastSessionId(String chromecastCastSessionId) { this.chromecastCastSessionId.setValue(chromecastCastSessionId); }
    public String getChromecastCastSessionId() { return chromecastCastSessionId.getValue(); }
    private final CachedValue<String> chromecastCastSessionId;

    public Boolean getChromecastActive() {
        return chromecastActive.getValue();
    }
    public void setChromecastActive(boolean active) { chromecastActive.setValue(active); }
    private final CachedValue<Boolean> chromecastActive;

    public Double getChromecastLastVolume() {
        return chromecastLastVolume.getValue();
    }
    /**
     * Takes a primitive double, which is boxed to Double to match the entry's type.
     */
    public void setChromecastLastVolume(double value) { chromecastLastVolume.setValue(value); }
    private final CachedValue<Double> chromecastLastVolume;

    public void setChromecastTrackLoading(boolean isLoading) { this.chromecastTrackLoading.setValue(isLoading); }
    public Boolean getChromecastTrackLoading() { return chromecastTrackLoading.getValue(); }
    private final CachedValue<Boolean> chromecastTrackLoading;

    public String getServerAppVersion() {
        return serverAppVersion.getValue();
    }
    public void setServerAppVersion(String value) { serverAppVersion.setValue(value); }
    private final CachedValue<String> serverAppVersion;

    public Long getLastAppVersionNotification() {
        return lastAppVersionNotification.getValue();
    }
    public void setLastAppVersionNotification(Long value) { lastAppVersionNotification.setValue(value); }
    private final CachedValue<Long> lastAppVersionNotification;

    /**
     * Reads the ignoredAppVersionNotification entry. The method name uses Ignore rather than
     * Ignored.
     */
    public String getIgnoreAppVersionNotification() {
        return ignoredAppVersionNotification.getValue();
    }
    public void setIgnoreAppVersionNotification(String value) { ignoredAppVersionNotification.setValue(value); }
    private final CachedValue<String> ignoredAppVersionNotification;

    public Boolean getHasRequestedActivityPermissionNotification() {return hasRequestedActivityPermissionNotification.getValue();}
    public void setHasRequestedActivityPermissionNotification(Boolean value) {hasRequestedActivityPermissionNotification.setValue(value);}
    private final CachedValue<Boolean> hasRequestedActivityPermissionNotification;

    public Boolean getMaintenanceMode() {
        return maintenanceMode.getValue();
    }
    public void setMaintenanceMode(Boolean bool) { maintenanceMode.setValue(bool); }
    private final CachedValue<Boolean> maintenanceMode;

    /**
     * Reads maintenanceModeMessage, so with nothing stored this returns the text Maintenance Mode.
     */
    public String getMaintenanceModeText() {
        return maintenanceModeMessage.getValue();
    }
    public void setMaintenanceModeText(String text) { maintenanceModeMessage.setValue(text); }
    private final CachedValue<String> maintenanceModeMessage;

    public Boolean getShowShuffleOnResume() {
        return showShuffleOnResume.getValue();
    }
    public void setShowShuffleOnResume(Boolean value) { showShuffleOnResume.setValue(value); }
    private final CachedValue<Boolean> showShuffleOnResume;

    /**
     * Writes exactly two entries. The session ids, connected volume and other home-audio entries
     * keep their values.
     */
    public void resetHomeAudio() {
        // Sets the mute flag back to false, its construction default.
        isMuted.setValue(false);
        // Stores "", the same value as this token's default, so getChromecastAuthToken then
        // returns "".
        chromecastAuthToken.setValue("");
    }

    public void setTriggerUpdateFromResponse(boolean value) { triggerUpdateFromResponse.setValue(value); }
    public Boolean getTriggerUpdateFromResponse() { return triggerUpdateFromResponse.getValue(); }
    private final CachedValue<Boolean> triggerUpdateFromResponse;

    public String getSubscriptionJson() {
        return subscriptionJson.getValue();
    }
    public void setSubscriptionJson(String json) { subscriptionJson.setValue(json); }
    private final CachedValue<String> subscriptionJson;

    public String getStreamingUsageReadable() {
        return streamingUsageReadable.getValue();
    }
    /**
     * Stores the readable streaming usage. It is the only writer for streamingUsageReadable, and
     * getStreamingUsageReadable() above reads the value back.
     */
    public void setStreamingUsageReadable(String value) { streamingUsageReadable.setValue(value); }
    private final CachedValue<String> streamingUsageReadable;

    public String getStreamingUsageRBytes() {
        return streamingUsageRBytes.getValue();
    }
    public void setStreamingUsageRBytes(String value) { streamingUsageRBytes.setValue(value); }
    private final CachedValue<String> streamingUsageRBytes;

    public String getShortcutLaunchData() {
        return shortcutLaunchData.getValue();
    }
    public void setShortcutLaunchData(String value) { shortcutLaunchData.setValue(value); }
    private final CachedValue<String> shortcutLaunchData;

    /**
     * Reads the hadFatalStoppage entry. The setter below takes a primitive boolean.
     */
    public Boolean getFatalStoppage() {return hadFatalStoppage.getValue();}
    public void setFatalStoppage(boolean bool) { this.hadFatalStoppage.setValue(bool);}
    private final CachedValue<Boolean> hadFatalStoppage;

    /**
     * The method shares its name with a field, which Java allows because methods and fields have
     * separate namespaces.
     */
    public Boolean isSelectingMultiple() {return isSelectingMultiple.getValue();}
    public void setSelectingMultiple(boolean bool) { this.isSelectingMultiple.setValue(bool);}
    private final CachedValue<Boolean> isSelectingMultiple;

    public void setFeedbackInput(String value) { feedbackInput.setValue(value);}
    public String getFeedbackInput() { return feedbackInput.getValue();}
    private final CachedValue<String> feedbackInput;

    /**
     * The setter takes a primitive boolean and the getter returns a Boolean. The default is true.
     */
    public void setSaveContainerSort(boolean value) { this.saveContainerSort.setValue(value);}
    public Boolean getSaveContainerSort() { return this.saveContainerSort.getValue();}
    private final CachedValue<Boolean> saveContainerSort;

    public void setShowScrollbar(boolean value) { this.showScrollbar.setValue(value);}
    public Boolean getShowScrollbar() { return this.showScrollbar.getValue();}
    private final CachedValue<Boolean> showScrollbar;

    /**
     * Mono playback defaults to false, and its setter takes a primitive boolean.
     */
    public void setPlayMono(boolean value) { this.playMono.setValue(value);}
    public Boolean getPlayMono() { return this.playMono.getValue();}
    private final CachedValue<Boolean> playMono;

    /**
     * Both additional-artist and additional-genre entries default to true, under separate keys.
     */
    public Boolean getShowAdditionalArtists() { return this.showAdditionalArtists.getValue();}
    public void setShowAdditionalArtists(boolean bool) { this.showAdditionalArtists.setValue(bool);}
    private final CachedValue<Boolean> showAdditionalArtists;

    public Boolean getShowAdditionalGenres() { return this.showAdditionalGenres.getValue();}
    public void setShowAdditionalGenres(boolean bool) { this.showAdditionalGenres.setValue(bool);}
    private final CachedValue<Boolean> showAdditionalGenres;

    public Boolean getShowTrackDownloadIcons() { return this.showTrackDownloadIcons.getValue();}
    public void setShowTrackDownloadIcons(boolean bool) { this.showTrackDownloadIcons.setValue(bool);}
    private final CachedValue<Boolean> showTrackDownloadIcons;

    public void setPromoteReview(boolean value) { this.promoteReview.setValue(value);}
    /**
     * Unboxes to a primitive boolean, with default false.
     */
    public boolean getPromoteReview() { return this.promoteReview.getValue();}
    private final CachedValue<Boolean> promoteReview;

    /**
     * Stores a Long that starts at 0L. It is written only when a caller passes a value, never by
     * any other method here.
     */
    public void setPromoteReviewLast(Long value) { this.promoteReviewLast.setValue(value);}
    public Long getPromoteReviewLast() { return this.promoteReviewLast.getValue();}
    private final CachedValue<Long> promoteReviewLast;

}
