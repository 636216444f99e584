/*
 * Gathers a one-shot snapshot of playback, network, cast, display and account settings for debug
 * logging. Every value is read when the object is built, through field initializers and two
 * constructors, so later setting changes do not show up in an existing instance. The nested groups
 * are created first, in declaration order, then the top-level fields, and then the constructor
 * body fills the two option maps. Boxed types let a field stay null when its source was not
 * available at capture time.
 */
package com.galtario.iblib.debug;

import android.os.SystemClock;

import com.galtario.iblib.Application;
import com.galtario.iblib.NetworkConnectivity;
import com.galtario.iblib.SleepTimer;
import com.galtario.iblib.sharedPreferences.DefaultViewSort;
import com.galtario.iblib.sonos.Sonos;
import com.galtario.iblib.types.FSPOptions;
import com.galtario.iblib.types.LibraryPages;
import com.galtario.iblib.types.TrackSubtitleType;
import com.galtario.iblib.util.SystemUtil;

import java.util.HashMap;

public class DebugLogState {
  /**
   * Streaming and download settings, plus the connectivity flags read from NetworkConnectivity at
   * the moment of construction.
   */
  public static class Network {
    public Boolean cacheWifi = Application.preferences().getDownloadStreamingWifi();
    public Boolean cacheCell = Application.preferences().getDownloadStreamingCell();
    public Integer rateWifi = Application.preferences().getKBPSStreamingWifi();
    public Integer rateCell = Application.preferences().getKBPSStreamingCell();
    public Integer rateDLs = Application.preferences().getKBPS();
    public Integer rateOther = Application.preferences().getOtherKBPS();
    /**
     * Wifi wins when both flags are set: HAS_WIFI true and HAS_CELL true gives "WIFI", and both
     * false gives "NONE".
     */
    public String connectivity = NetworkConnectivity.HAS_WIFI ? "WIFI" : NetworkConnectivity.HAS_CELL ? "CELL" : "NONE";
    public Boolean connected = NetworkConnectivity.IS_CONNECTED;
    public String restrictSystem = NetworkConnectivity.DATA_RESTRICTION;
    public Boolean restrictData = Application.preferences().getRestrictData();
  }

  /**
   * Cast session details taken from stored preferences, including the session id and the auth
   * token.
   */
  public static class Chromecast {
    public String castId = Application.preferences().getChromecastSessionId();
    public String auth = Application.preferences().getChromecastAuthToken();
    public Boolean active = Application.preferences().getChromecastActive();
    public Boolean volumeControl = Application.preferences().getCCVolumeControl();
  }

  /**
   * Player settings. Unlike the other groups, this one fills its fields in a constructor so the
   * live player can be checked for null first.
   */
  public static class Playback {
    public Boolean muted;
    public Boolean shuffle;
    public Boolean shuffleReset;
    public Boolean crossfade;
    public Integer crossfadeTime;
    public Integer repeat;
    public Boolean gapless;
    public Boolean replayGain;
    public Boolean EQ;
    public String sampleRate;
    public Boolean trimSilence;
    public Boolean isMono;
    public Boolean forceSles;
    public Boolean skipLowRated;

    public Playback() {
      // With no player loaded, muted is left null rather than false.
      if (Application.player() != null) {
        this.muted = Application.player().isMuted();
      }

      this.shuffle = Application.preferences().getPlayerShuffle();
      this.shuffleReset = Application.preferences().getPlayerResetShuffle();

      this.crossfade = Application.preferences().getPlayerCrossfade();
      this.crossfadeTime = Application.preferences().getPlayerCrossfadeTime();

      this.repeat = Application.preferences().getPlayerRepeat();
      this.gapless = Application.preferences().getGapless();

      this.replayGain = Application.preferences().getReplayGain();
      this.EQ = Application.preferences().getEQEnabled();

      // Combines the stored rate with the live player's rate. For example, a stored 44100 and no
      // player gives "setting: 44100 player: <not loaded>".
      sampleRate = "setting: " + Application.preferences().getSampleRate() + " player: " + ((Application.player() != null) ? Application.player().getSampleRate() : "<not loaded>");
      this.trimSilence = Application.preferences().getTrimGapless();
      this.isMono = Application.preferences().getPlayMono();
      this.forceSles = Application.preferences().getForceSLES();
      this.skipLowRated = Application.preferences().getSkipLowRatedTracks();
    }
  }

  public static class Preferences {
    public Boolean tile = Application.preferences().getTileMode();
    public Boolean showDownloadOnly = Application.preferences().getDownloadOnly();
    public Boolean showNonDownloadOnly = Application.preferences().getNonDownloadedOnly();

    public Boolean playQueue = Application.preferences().getPlayQueueEnabled();
    public Boolean askOnAdd = Application.preferences().getAskOnAdd();

    public Long sleepTimer = SleepTimer.getTimeRemainingMS();

    public Boolean smartPause = Application.preferences().getSmartPause();
    public Boolean smartPausePrompt = Application.preferences().getSmartPausePrompt();

    public Boolean mediaControls = Application.preferences().getUseMediaControls();
    public Boolean mediaStore = Application.preferences().getUseMediaStore();

    public Boolean collapseAlbums = Application.preferences().getCollapseAlbums();

    public int nightMode = Application.preferences().getNightMode();
    public int theme = Application.preferences().getTheme();

    public Boolean searchAllFields = Application.preferences().getSearchAllFields();
    public Boolean ignorePrefix = Application.preferences().getIgnorePrefix();
    public Boolean useRadio = Application.preferences().getUseRadio();
    public Boolean saveSort = Application.preferences().getSaveContainerSort();

    public Boolean addArtists = Application.preferences().getShowAdditionalArtists();
    public Boolean addGenre = Application.preferences().getShowAdditionalGenres();
    /**
     * Derived from the selected track subtitle types rather than from a dedicated preference.
     */
    public Boolean showTrackArtwork = TrackSubtitleType.hasTypeSelected(TrackSubtitleType.ARTWORK);

    public Boolean carMode = Application.preferences().getCarMode();
    public Boolean oneQueue = Application.preferences().getOneQueue();

    public String cache = Application.preferences().getCacheLocation();
    public Integer cacheSize = Application.preferences().getCacheSize();

    public Boolean ratingsHide = Application.preferences().getHideRatings();
    public Boolean ratingsPlayerHide = Application.preferences().getHideRatingsPlayer();
    public Boolean ratingsSwap = Application.preferences().getSwapRatings();

    public Boolean artistArtwork = Application.preferences().getShowArtistArtwork();
    public Boolean downloadIcons = Application.preferences().getShowTrackDownloadIcons() ;
  }

  /**
   * These are built in this order before the constructor body runs, so each group reads settings
   * at the same moment as the top-level fields below.
   */
  public Network network = new Network();
  public Chromecast chromecast = new Chromecast();
  public Playback playback = new Playback();
  public Preferences preferences = new Preferences();

  public String search;

  public Long libraryUpdated = Application.preferences().getLibraryLastUpdated();
  public Boolean batteryOptimizeIgnored = SystemUtil.isIgnoringBatteryOptimizations();
  public String deviceId = Application.preferences().getDeviceSessionId();
  public String sessionId = Application.preferences().getConnectedSessionId();
  public String token = Application.preferences().getUserToken();
  public Boolean premium = Application.preferences().getUserIsPremium();
  /**
   * Converts milliseconds since boot to whole seconds, so 90500 ms becomes 90.
   */
  public Long deviceUptime = SystemClock.elapsedRealtime() / 1000;
  public Boolean bluetooth = SystemUtil.isBluetoothActive();
  public Boolean sonos = Sonos.isActive();
  /**
   * True only when the stored access token is non-empty. The token itself is not kept in the
   * snapshot.
   */
  public Boolean sonosLinked = !Application.preferences().getSonosAccessToken().isEmpty();
  public String viewSort = DefaultViewSort.getDebugString();
  /**
   * Filled by the constructor from FSPOptions and LibraryPages, and null until then.
   */
  public HashMap<String, Boolean> fspOptions;
  public HashMap<String, String> libraryPages;

  /**
   * Each options object must be loaded before debug() summarizes it, so each one is created,
   * loaded and then summarized.
   */
  public DebugLogState() {
    FSPOptions fsp = new FSPOptions();
    fsp.load();
    fspOptions = fsp.debug();

    LibraryPages pages = new LibraryPages();
    pages.load();
    libraryPages = pages.debug();
  }
}
