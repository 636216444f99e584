/*
 * Declares one callback contract that callers use to request app actions through a single abstract
 * type. The actions cover playback, downloads and caching, casting, Sonos, account, library,
 * ratings, tagging, playlists, the jukebox queue and settings. The interface holds no state and
 * imposes no call order. Every member is abstract and returns nothing, except cacheContainer,
 * checkStoragePermissions, onHandleChainException and isShowingDialog, which each return a
 * boolean.
 */
package com.galtario;

import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;

import com.android.billingclient.api.ProductDetails;
import com.galtario.controls.FragmentHeader;
import com.galtario.fragments.BaseFragment;
import com.galtario.fragments.LinkSonosFragment;
import com.galtario.iblib.api.model.Session;
import com.galtario.iblib.chain.ChainException;
import com.galtario.iblib.messaging.Message;
import com.galtario.iblib.notificationHistory.NotificationHistoryItem;
import com.galtario.iblib.notificationHistory.Undoable;
import com.galtario.iblib.queue.QueueAddMode;
import com.galtario.iblib.queue.QueueType;
import com.galtario.iblib.queue.RepeatState;
import com.galtario.iblib.smartPause.Bookmark;
import com.galtario.iblib.trackUserData.TrackUserDataItem;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.types.OptionType;

import java.util.List;

/**
 * Implementers must supply all of these methods, since none has a default body. Adding a method
 * here breaks every implementing class until it provides one.
 */
public interface ActionListener {

    // Service Actions

    void updateMediaService();

    void setGapless();

    void updateKeepAwake();

    void showKeepAwakeSelection();

    void useMediaControls(boolean restore);

    /**
     * Track ids come as a Long array, so elements may be null at the type level. Implementations
     * that unbox them must handle that case.
     */
    void cacheTracks(Long[] ids);

    void uncacheTracks(Long[] ids);

    /**
     * Unlike its uncacheContainer counterpart, this returns a boolean, so callers can branch on
     * the outcome of a cache request.
     */
    boolean cacheContainer(ContainerData container);

    void uncacheContainer(ContainerData container);

    /**
     * The confirm flag lets one method serve both prompted and unprompted cancellation of the same
     * Long id array.
     */
    void cancelDownload(Long[] ids, boolean confirm);

    void doClearMediaStoreCache();

    boolean checkStoragePermissions();

    void stopDownloads(boolean cancel);

    /**
     * playlistId is a primitive long and can never be null, while trackIds is a List<Long> whose
     * contents may be empty or contain nulls.
     */
    void appendPlaylist(long playlistId, List<Long> trackIds, boolean ignoreLimit);

    /**
     * duration is an Integer and may be null even when enabled is true. Implementations must not
     * unbox it blindly.
     */
    void setCrossfade(boolean enabled, Integer duration);

    void setNightMode(int state);

    void pause();

    void play();

    void setShowTrackDownloadIcons(boolean showIcon);

    void setShowDownloadedOnly(boolean showDownloaded);

    void setShowNonDownloadedOnly(boolean showNonDownloaded);

    void showActiveDownloads();

    void setIgnorePrefix(boolean ignorePrefix);

    void navigateToQueue();

    void showTrackNumbers(boolean showTrackNumbers);

    void showTrackNumbersAsFloat(boolean showTrackNumbers);

    void showDownloadCacheSettings();

    void showSDCardSelect();

    void setReplayGain(boolean enabled);

    void showAudioQualityOptions();

    void setTrimGapless(boolean enabled);

    void multiSelectAction(ContainerData container, OptionType optionType);

    void multiSelectAll();

    void showUserTrackData(TrackUserDataItem trackUserData);

    void smartPause();

    /**
     * previousTrackId is a boxed Long and history is an untyped Object array, so element types are
     * not checked at compile time.
     */
    void showSmartPauseDialog(ContainerData container, Long previousTrackId, Bookmark bookmark, Object[] history);

    void showMediaSyncLite();

    void onLibraryRefreshed(boolean showNotification, int tracks);

    /**
     * This shorter overload takes only the options and the container.
     */
    void showMoreOptions(OptionType[] options, ContainerData container);

    /**
     * The second overload adds a nullable Integer wasTrackId and a source string. The final
     * modifiers on its parameters are not part of the signature and do not bind implementers.
     */
    void showMoreOptions(final OptionType[] options, final ContainerData container, Integer wasTrackId, String source);

    // Cast Actions

    void triggerChromecastScan();

    void connectChromecast(Session session);

    void disconnectChromecast();

    /**
     * amount is a Double and may be null. The primitive increment flag distinguishes a relative
     * step from an absolute value.
     */
    void changeChromecastVolume(Double amount, boolean increment);

    // Sonos

    void connectSonos(Session session);

    void disconnectSonos();

    /**
     * port is a boxed Long, unlike the primitive ids elsewhere, so a missing port is
     * representable.
     */
    void linkSonos(String displayName, String hostname, Long port);

    // Home Audio Lab

    void connectHomeAudio(String displayName, Long id);

    // Account

    void logout(String reason);

    void showManageAccount(ProductDetails productDetails, boolean monthlyPlan);

    void showChangeEmail();

    void showChangePassword();

    void reAuthenticateSession();

    /**
     * Takes a whole Session rather than an id, matching connectChromecast and connectSonos.
     */
    void revokeToken(Session session);

    void requestDeleteAccount();

    void showGoPremiumDialog();

    void showPremiumWebsite();

    void showSubscriptionPlans(List<ProductDetails> products);

    void refreshData(boolean byUser);

    void refreshHome(boolean scrollToTop);

    void refreshLibrary(boolean scroll);

    void manualLibraryRefresh();

    void restoreTracks(ContainerData container);

    void trashContainer(ContainerData container);

    void emptyTrash();

    /**
     * The parameter name ibWebView is only a name; any View is accepted.
     */
    void hideSoftKeyboard(View ibWebView);

    void showSoftKeyboard(View view);

    void showSettings();

    void showAppUpdateNotification();

    /**
     * trackId is a primitive long here, whereas repairTrack and playSimilarTracks take a boxed
     * Long.
     */
    void showTrackDetails(long trackId, boolean showRatings);

    /**
     * threshold is an Integer and may be null.
     */
    void setRecordPlayThreshold(Integer threshold);

    void setSkipLowRatedTracks(boolean skipLowRatedTracks);

    void alphabetizePlaylists();

    /**
     * Receives the complete desired order as a list of playlist ids.
     */
    void reorderPlaylists(List<Long> orderedIds);

    void libraryPagesChanged();

    // Library

    void showSortView(ContainerData settings);

    void collapseAlbums(boolean collapse);

    void showAddMusicInfo();

    void showLibraryOptions();

    void updateLoadingProgress(boolean showLoading);

    void showEditPages();

    void showClearOtherBitRates();

    void setOtherDeviceBitrate(String bitrate);

    void updateViewSort(ContainerData settings);

    void showTrackSubtitleSelection();

    void showDisplayTracksSelection();

    void sendMessage(Message message);

    void readMessage(long msgId);

    // Progress View Methods

    void showProgressDialog(int type, DialogInterface.OnCancelListener cancelListener);

    /**
     * Takes no arguments and pairs with showProgressDialog, which receives a type code and a
     * cancel listener.
     */
    void hideProgressDialog();

    // Computed Artwork

    void showEditArt(ContainerData container);

    void showArtistArtwork(boolean showSeparateArtistArtwork);

    // Ratings

    void showRatingOptions();

    void showEditRating(ContainerData container, boolean wasItemTapped);

    void setAlbumRatingType(int ratingType);

    void setTrackRatingType(int ratingType);

    /**
     * rating is a boxed Long, so null can be passed.
     */
    void setRating(ContainerData container, Long rating);

    void sendRatings();

    void swapRatings(boolean swap);

    void hideRatings(boolean hideRow);

    void hideRatingsPlayer(boolean hideRow);

    /**
     * Forwards raw Android MotionEvent objects, so the implementation receives touch events one at
     * a time.
     */
    void notifyEditRatingMotion(MotionEvent event);

    void showMotionPermissionDialog();

    // Tagging

    void showEditTags(ContainerData container);

    /**
     * All three arguments are untyped Object arrays. Any relationship between their lengths or
     * element types is not enforced by this signature.
     */
    void tagTracks(Object[] tags, Object[] trackIds, Object[] tracks);

    void showDozeTips();

    void showDozingDialog();

    void showUsageTips();

    void hideEmptyPlaylists(boolean hideEmptyPlaylists);

    void setPlayQueueReordering(boolean enablePlayQueueReordering);

    void setOneQueue(boolean oneQueue);

    void setPlaybackMode(boolean enable);

    void showSimpleDialog(String title, String body);

    void showAchievements();

    void showSettingsFragment(BaseFragment fragment, String tag);

    // Smart Pause

    void setSmartPause(boolean enableSmartPause);

    /**
     * The name setAutoNagivateFps is spelled as declared, and implementers must match it exactly.
     */
    void setAutoNagivateFps(boolean autoNagivateFps);

    void showFSPOptions();

    void clearFatalStoppage();

    void updateCacheUI();

    void clearCache();

    void clearImageCache();

    /**
     * skipAheadDuration is an Integer and may be null.
     */
    void setSkipAheadDuration(Integer skipAheadDuration);

    void setTile(boolean tile);

    void setDisableMarquee(boolean disableMarquee);

    void setTransparentWidget(boolean transparentWidget);

    void setDevMode(boolean switchedBack);

    void showDownloadedOptionsDialog(ContainerData container);

    void showCacheOptionsDialog(ContainerData container);

    void setShowAdditionalArtists(boolean showAdditionalArtists);

    void setShowAdditionalGenres(boolean showAdditionalGenre);

    void showClearDebugLogDialog();

    void showSendDebugLogDialog(boolean includeLog);

    void showEQ();

    void enableEQ(boolean enable);

    void setSmartPausePrompt(boolean enableSmartPausePrompt);

    void showFeedbackDialog();

    void setRestrictData(boolean restrictData);

    /**
     * progress is a primitive int, and force is a separate flag passed alongside it.
     */
    void changeVolume(int progress, boolean force);

    /**
     * Both volume callbacks take the same int volumeStep. The two are separate methods, so an
     * implementation can treat hardware changes differently.
     */
    void onVolumeHardwareChanged(int volumeStep);

    void onVolumeChanged(int volumeStep);

    void showPlaybackSettings();

    void showPlayQueueSettings();

    void showDisplayOptions();

    void showShortcuts();

    void showApps();

    void requestNotificationPermissions();

    /**
     * showFromStart is a primitive long, so it cannot be null.
     */
    void showUpdateLibraryDialog(long showFromStart);

    void showSonosLink(LinkSonosFragment.LinkSonosListener listener);

    void navigateBackAction();

    void showMyDevicesSelector();

    void showMyDevices();

    void showLeanbackPlayer();

    void showIssueHistory();

    void showWebBrowser(String title);

    void showDebugDialog();

    void openContainer(ContainerData trackContainer, ContainerType type);

    void repairTrack(Long trackId, Integer position, String source);

    /**
     * useClientBrowser is a Boolean wrapper and admits null as a third state besides true and
     * false.
     */
    void showWebPage(String raiseFeedback, String term, Boolean useClientBrowser);

    void enablePlaylistReorder(ContainerData container);

    /**
     * Takes six arguments. The parameter is named Id with a capital letter, and both Id and the
     * Long array may be null.
     */
    void createNewPlaylist(String source, boolean addSelectedTracks, String newPlaylistName, Long Id, Long[] playlistTrackIds, String newPlaylistDescription);

    void playContainer(ContainerData container);

    //Volume

    void setMute(boolean mute);

    void setMuteVisibility(boolean isPlayQueue);

    void exportTrack(ContainerData containerData);

    /**
     * Returns a boolean to the caller after receiving a ChainException, letting the caller branch
     * on the result.
     */
    boolean onHandleChainException(ChainException exception);

    void updateMultiSelect();

    void updateNotifyDataChanged(boolean restoreScroll);

    void updateShortcuts();

    void updateMenuValues();

    void refreshContainerView(ContainerData container);

    void setHideLockscreenArtwork(boolean hide);

    void showChooseNewPlaylist();

    /**
     * Every argument except source is boxed, including the QueueAddMode enum reference, so each
     * may be null.
     */
    void playSimilarTracks(Long trackId, Integer position, String source, Boolean showRecommendedTracks, QueueAddMode queueAddMode);

    void showLogout();

    void headerAction(FragmentHeader.HeaderActionType action);

    void setRadio(boolean enable);

    void showCreateNewPlaylistFolderDialog(Long toId);

    /**
     * Takes two boxed Long ids, wasId and toId.
     */
    void removePlaylistFromFolder(Long wasId, Long toId);

    void createTag();

    void deleteTag(ContainerData tag);

    void archiveTag(ContainerData tag, boolean archive);

    void showRenamePlaylistDialog(ContainerData container);

    void pinPlaylistToHome(ContainerData container);

    void deletePlaylist(long playlistId);

    void removeFromPlaylist(long playlistId, List<Long> trackIds);

    /**
     * Pairs a message with an Undoable and a timed flag; undo later receives a
     * NotificationHistoryItem.
     */
    void addHistory(String message, Undoable undoable, boolean timed);

    void undo(NotificationHistoryItem item);

    void showNotificationHistory();

    /**
     * Returns a boolean for a string key. The parameter is named editRating but accepts any
     * String.
     */
    boolean isShowingDialog(String editRating);

    void updatePlaylist(long id, List<Long> trackIds, String name);

    void requestReviewFlow();

    void showPlaylistOrdering();

    void addRandomContainer(ContainerType type);

    /**
     * orderedTracks is a List<Object>, so element types are not checked at compile time.
     */
    void reorderPlaylistTracks(ContainerData container, List<Object> orderedTracks);

    void showSleepTimer();

    void showNowPlaying();

    /**
     * This variant takes an ignoreLimit flag, whereas addToJukeboxContext takes fromContext in the
     * same position.
     */
    void addToJukebox(ContainerData container, boolean ignoreLimit, boolean autoPlay, boolean appendQueue);

    void addToJukeboxContext(ContainerData container, boolean fromContext, boolean autoPlay, boolean appendQueue);

    /**
     * Combines a Long id array with an overflow flag, a nullable Integer position and a QueueType.
     */
    void removeFromJukebox(Long[] ids, boolean overflow, Integer position, QueueType queueType);

    /**
     * Takes two Object arrays of old and new ids. Their lengths are not constrained by the
     * signature.
     */
    void reorderJukebox(Object[] trackIds, Object[] newIds);

    void showAddRandomTracksDialog();

    /**
     * Three independent booleans yield eight possible combinations an implementation must accept.
     */
    void clearJukebox(boolean keepCurrent, boolean keepPlayed, boolean promptUser);

    void showSharingOptionsDialog(ContainerData container);

    void showAddToPlaylistDialog(ContainerData container);

    void showCreateNewPlaylistDialog(List<Long> trackIds);

    void showPlaySimilarTracksDialog(Long trackID);

    void setCustomTheme(int themeId);

    /**
     * rate is a primitive double, so it cannot be null, unlike setPosition's Double.
     */
    void setPlaybackRate(double rate, boolean showDueToHeadphoneDisconnectPlayer);

    void setBlurEffect(boolean enable);

    void setMono(boolean stereoToMono);

    void showEQPresetsDialog();

    void showPlaybackRateDialog();

    void setRepeat(RepeatState repeatState, boolean showNotification);

    void setResetShuffle(boolean resetShuffle);

    /**
     * Takes two colour ints and a total count, all primitives.
     */
    void setMultiSelectAllState(int toolbarColor, int multiSelectIconColor, int totalCount);

    void fastRewind();

    void previous();

    void shufflePlay(ContainerData container);

    /**
     * newPosition is a boxed Double and may be null.
     */
    void setPosition(Double newPosition);

    void next();

    void fastForward();

    void setShuffle(boolean shuffle);

    /**
     * Both id and position are boxed, so either may be null.
     */
    void playSong(Long id, Integer position);

}
