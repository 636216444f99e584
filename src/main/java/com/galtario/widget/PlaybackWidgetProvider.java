/*
 * Drives a home-screen playback widget from the app's player, database, queue and preferences.
 * Update broadcasts and onUpdate go to updateViews (or to resetWidget when the broadcast carries a
 * true "reset" extra), and resize events go to updateConfiguration. updateViews builds one
 * RemoteViews holding the title, artist, play/pause, next/previous and thumb-rating controls,
 * pushes it to every widget, then loads artwork through Glide and pushes the views again when each
 * bitmap arrives. Static fields keep the last drawn track id, play state, reset flag and thumb
 * state across calls, so a non-forced update is skipped when nothing changed. Within
 * updateThumbState, updateThumbImage runs before the click intents are built because it sets the
 * thumb state those intents read.
 */
package com.galtario.widget;

import static androidx.core.content.res.ResourcesCompat.getColor;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media.session.MediaButtonReceiver;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.ndk.SongParcelable;
import com.galtario.iblib.ratings.RatingsUtil;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.FSPOptions;
import com.galtario.iblib.types.ImageSizeType;
import com.galtario.services.MusicMediaAction;
import com.galtario.services.MusicMediaService;

public class PlaybackWidgetProvider extends AppWidgetProvider {
    /**
     * Same string as the framework's update action, so system-scheduled updates and the app's own
     * update broadcasts both reach the update branch in onReceive.
     */
    public static final String WIDGET_UPDATE_BROADCAST = "android.appwidget.action.APPWIDGET_UPDATE";

    /**
     * Extra key that updateViews puts on the launch intent, always with the value false.
     */
    public static String EXTRA_FROM_WIDGET = "iBWidget";

    public final static String TAG = "PlaybackWidgetProvider";

    /**
     * Starts true so the first non-forced updateViews always redraws. resetWidget sets it back to
     * true, and only updateViews clears it, once the database is loaded and a song is current.
     */
    private static boolean isReset = true ;
    /**
     * Play state from the last drawn update. It is compared with the player's state to decide
     * whether a non-forced update can be skipped.
     */
    private static boolean lastPlaying;
    /**
     * Track id from the last drawn update. It is null when no song was current or the database was
     * not yet loaded.
     */
    private static Long lastTrackId;
    /**
     * Three-state rating of the current track: true is thumbs up, false is thumbs down, null is
     * unrated. updateThumbImage writes it and updateThumbState reads it, so each thumb button can
     * clear a rating that is already set.
     */
    private static Boolean isThumbsUp;

    public PlaybackWidgetProvider() {
        super();
    }

    // called every time user resizes widget
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // Only the resized widget is recomputed. updateConfiguration uses a partial update, so the
        // track text and artwork already shown stay in place.
        updateConfiguration(context, appWidgetManager, new int[] {appWidgetId});
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // needsUpdate is true here, so the change detection in updateViews is bypassed and the
        // widget is always redrawn.
        updateViews(context, appWidgetManager, appWidgetIds, true);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Application.log().addGeneral(TAG, "onDeleted", DebugLogLevel.INFO);
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        Application.log().addGeneral(TAG, "onDisabled", DebugLogLevel.INFO);
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        Application.log().addGeneral(TAG, "onEnabled", DebugLogLevel.INFO);
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches the standard widget broadcasts; for the update action
        // carrying widget ids it already calls onUpdate. The branch below rebuilds all of this
        // provider's widgets from their ids, so one such broadcast can redraw them twice.
        super.onReceive(context, intent);

        // The action can be null for an explicit intent, so it is checked before equals is called.
        if (intent.getAction() != null && intent.getAction().equals(WIDGET_UPDATE_BROADCAST)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            if (appWidgetManager != null) {
                // Resolves every instance of this provider the user has placed, since the
                // broadcast itself may carry no ids.
                ComponentName thisWidget = new ComponentName(context, PlaybackWidgetProvider.class.getName());

                // The "reset" extra defaults to false, so a plain update broadcast takes the
                // normal redraw path.
                if (intent.getBooleanExtra("reset", false)) {
                    resetWidget(context, appWidgetManager, appWidgetManager.getAppWidgetIds(thisWidget));
                } else {
                    updateViews(context, appWidgetManager, appWidgetManager.getAppWidgetIds(thisWidget), true);
                }
            }
        }
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    /**
     * Puts every widget into the idle look: launcher icon as artwork, no text, and a disabled
     * overlay that opens the app. The flag isReset is then set so the next updateViews always
     * redraws.
     */
    public static void resetWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // With no ids the method returns before logging, building views or touching isReset.
        if (appWidgetIds.length == 0) {
            return;
        }

        Application.log().addGeneral(TAG, "reset widget views count: " + appWidgetIds.length, DebugLogLevel.DEBUG);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent. From
        // Android 12 (S), a PendingIntent must declare mutability, hence FLAG_MUTABLE there.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }

        // Clearing the package leaves the launcher's explicit component as the target. Request
        // code 0 matches the launch PendingIntent built in updateViews and updateConfiguration, so
        // all three share one PendingIntent and the latest extras win.
        Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (i != null) {
            i.setPackage(null);
        }
        PendingIntent launchIntent = PendingIntent.getActivity(context, 0, i, flags);

        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.playback_widget_layout);

        // setViewsDisabled below makes this overlay visible again. RemoteViews applies actions in
        // the order they were added, so the reset layout ends with the overlay shown and
        // next/previous gone.
        updateViews.setViewVisibility(R.id.playback_widget_disabled_view, View.GONE);

        updateViews.setOnClickPendingIntent(R.id.playback_widget_small_artwork_layout, launchIntent);
        setViewsDisabled(updateViews, launchIntent);

        // Every id receives the same views: the title, dash and subtitle hidden and the launcher
        // foreground as artwork.
        for (int widgetId : appWidgetIds) {
            updateViews.setViewVisibility(R.id.playback_widget_title, View.GONE);
            updateViews.setViewVisibility(R.id.playback_widget_dash, View.GONE);
            updateViews.setViewVisibility(R.id.playback_widget_subtitle, View.GONE);
            updateViews.setImageViewResource(R.id.playback_widget_small_artwork, R.mipmap.ic_launcher_foreground);

            // A failure for one widget is logged, and the loop goes on to the rest.
            try {
                appWidgetManager.updateAppWidget(widgetId, updateViews);
            } catch (Exception e) {
                Application.log().addGeneral(TAG, "Unable to reset widget " + e.getMessage(), DebugLogLevel.ERROR);
            }

        }
        // Forces the next non-forced updateViews to redraw even if the track and play state match
        // the values last drawn.
        isReset = true;

    }

    /**
     * Builds the full playback views and pushes them to all given ids. With needsUpdate false, it
     * returns early unless the track id, the play state or the reset flag changed since the last
     * drawn update.
     */
    public static void updateViews(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, boolean needsUpdate) {

        if (appWidgetIds.length == 0) {
            return;
        }

        // Defaults used when there is no player: the app name as title and no artist.
        String trackName = "iBroadcast";
        String artistName = "";
        boolean isPlaying = false;
        Long currentTrackId = null;

        // There are three cases. With no player, the defaults stay. With a current song, its state
        // and metadata are read. With a player but no song, "No song loaded" is shown.
        if (Application.player() == null) {
            // Do nothing
        } else if (Application.player().getCurrentSong() != null) {
            SongParcelable nowPlayingSong = Application.player().getCurrentSong();
            isPlaying = Application.player().isPlaying();

            // Until the database is loaded, only placeholder text is shown. currentTrackId stays
            // null and isReset keeps its value, so a reset widget keeps redrawing.
            if (!Application.db().getLoaded()) {
                trackName = "Loading song information";
            } else {
                // We have what appears to be a valid song id.
                trackName = JsonLookup.getTrackTitle(nowPlayingSong.getTrackId());
                artistName = JsonLookup.getArtistName(nowPlayingSong.getTrackId());
                currentTrackId = nowPlayingSong.getTrackId();
                isReset = false;
            }
        } else {
            trackName = "No song loaded";
        }

        // Change detection: if lastTrackId is 42 and the current id is 42, the track alone causes
        // no redraw. If lastPlaying was true and the player now reports false, the method redraws.
        // Long is compared with equals, not ==, so boxed ids with equal values match.
        if (!needsUpdate) {
            if (currentTrackId != null) {
                if (!currentTrackId.equals(lastTrackId)) {
                    needsUpdate = true;
                }
            } else {
                if (lastTrackId != null) {
                    needsUpdate = true;
                }
            }

            if (lastPlaying != isPlaying) {
                needsUpdate = true;
            }

            if (isReset) {
                needsUpdate = true;
            }
        }

        if (!needsUpdate) {
            return;
        }

        // State is remembered only when a redraw happens, so a skipped call never moves the
        // baseline.
        lastPlaying = isPlaying;
        lastTrackId = currentTrackId;

        // The shuffle action asks MusicMediaService to open the library and shuffle. It is used
        // only when nothing is playing and the queue is empty.
        Intent shuffleIntent = new Intent(context, MusicMediaService.class);
        shuffleIntent.putExtra("com.iBroadcast.MUSIC_MEDIA_ACTION", MusicMediaAction.OPEN_AND_SHUFFLE);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        // All three service PendingIntents in this class target the same component with no action.
        // Extras do not count toward PendingIntent identity, so only the request codes 7543, 5309
        // and 867 keep them from replacing each other.
        PendingIntent shuffleLibrary = PendingIntent.getForegroundService(context, 7543, shuffleIntent, flags);

        Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (i != null) {
            i.setPackage(null);
            i.putExtra(EXTRA_FROM_WIDGET, false);
        }

        int flags2 = PendingIntent.FLAG_UPDATE_CURRENT;;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags2 |= PendingIntent.FLAG_MUTABLE;
        }

        // Request code 0 is shared with resetWidget and updateConfiguration. With
        // FLAG_UPDATE_CURRENT, the false EXTRA_FROM_WIDGET added here replaces the extras of that
        // shared PendingIntent.
        PendingIntent launchIntent = PendingIntent.getActivity(context, 0, i, flags2);

        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.playback_widget_layout);

        updateViews.setViewVisibility(R.id.playback_widget_disabled_view, View.GONE);

        // Attach an on-click listener to the icon
        updateViews.setOnClickPendingIntent(R.id.playback_widget_small_artwork_layout, launchIntent);
        // Tapping anywhere on the widget background also opens the app, not just the artwork.
        updateViews.setOnClickPendingIntent(R.id.playback_widget_view, launchIntent);

        String userEmail = Application.preferences().getUserEmail();
        // The text, artwork and control sections are made visible only when a user email is
        // stored. Otherwise their visibility is left to the layout and to later steps.
        if (!userEmail.isEmpty()) {
            updateViews.setViewVisibility(R.id.playback_widget_title, View.VISIBLE);
            updateViews.setViewVisibility(R.id.playback_widget_dash, View.VISIBLE);
            updateViews.setViewVisibility(R.id.playback_widget_subtitle, View.VISIBLE);
            updateViews.setViewVisibility(R.id.playback_widget_controls_view, View.VISIBLE);
            updateViews.setViewVisibility(R.id.playback_widget_small_artwork_layout, View.VISIBLE);
            updateViews.setViewVisibility(R.id.playback_widget_controls_layout, View.VISIBLE);
        }

        updateViews.setTextViewText(R.id.playback_widget_title, trackName);
        updateViews.setTextViewText(R.id.playback_widget_subtitle, artistName);
        updateViews.setTextViewText(R.id.playback_widget_dash, " - ");

        if (BroadcastApplication.player() != null) {
            // While playing, only pause is shown, and it sends a media-button pause. When stopped
            // with songs queued, play sends a media-button play. When stopped with an empty queue,
            // play starts the library shuffle instead.
            if (BroadcastApplication.player().getPlayState()) {
                PendingIntent pendingIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PAUSE);
                updateViews.setOnClickPendingIntent(R.id.playback_widget_control_pause, pendingIntent);

                updateViews.setViewVisibility(R.id.playback_widget_control_play, View.GONE);
                updateViews.setViewVisibility(R.id.playback_widget_control_pause, View.VISIBLE);
            } else if (Application.queue().getCount() > 0) {
                PendingIntent pendingIntent;

                pendingIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY);
                updateViews.setOnClickPendingIntent(R.id.playback_widget_control_play, pendingIntent);

                updateViews.setViewVisibility(R.id.playback_widget_control_pause, View.GONE);
                updateViews.setViewVisibility(R.id.playback_widget_control_play, View.VISIBLE);
            } else {
                updateViews.setOnClickPendingIntent(R.id.playback_widget_control_play, shuffleLibrary);

                updateViews.setViewVisibility(R.id.playback_widget_control_pause, View.GONE);
                updateViews.setViewVisibility(R.id.playback_widget_control_play, View.VISIBLE);
            }
        }

        // With no queue, or a queue whose total count is 0, next and previous also send play
        // instead of skip commands.
        if (Application.queue() == null || Application.queue().getTotalCount() == 0) {
            PendingIntent pendingIntent;
            pendingIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY);
            updateViews.setOnClickPendingIntent(R.id.playback_widget_control_next, pendingIntent);

            pendingIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY);
            updateViews.setOnClickPendingIntent(R.id.playback_widget_control_previous, pendingIntent);
        } else {
            PendingIntent pendingIntent;
            pendingIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
            updateViews.setOnClickPendingIntent(R.id.playback_widget_control_next, pendingIntent);

            pendingIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
            updateViews.setOnClickPendingIntent(R.id.playback_widget_control_previous, pendingIntent);
        }

        // Thumbs are set before setViewsEnabled. That call hides next/previous and shows the
        // disabled overlay again when no song is current.
        updateThumbState(context, updateViews);
        setViewsEnabled(updateViews, launchIntent);

        // Instruct the widget manager to update the widget
        for (int widgetId : appWidgetIds) {
            // are we ready yet?
            if (Application.player() != null && Application.db() != null && Application.db().getLoaded() && !MusicMediaService.IsStopping()) {
                // When the app is ready and a song is current, this loop only starts the Glide
                // request. The updateAppWidget call after the loop pushes the views first without
                // new artwork, and each callback later pushes the same shared views again, with
                // the bitmap, for its own widgetId.
                if (Application.player() != null && Application.player().getCurrentSong() != null) {
                    try {
                        // CustomTarget receives the bitmap without a view. DiskCacheStrategy.DATA
                        // caches the downloaded source data, so a repeat load of the same URL can
                        // skip the network.
                        Glide
                                .with(context)
                                .asBitmap()
                                .load(getArtworkUrl())
                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                .into(new CustomTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                        // A bitmap within ImageSizeType.LARGE in both dimensions
                                        // is used as is. A larger one is scaled down first, which
                                        // keeps the bitmap parceled to the widget host small.
                                        if (resource.getWidth() <= ImageSizeType.LARGE.getSize() && resource.getHeight() <= ImageSizeType.LARGE.getSize()) {
                                            updateViews.setImageViewBitmap(R.id.playback_widget_small_artwork, resource);
                                        } else {
                                            Application.log().addGeneral(TAG, "Bitmap is too large for widget, resizing", DebugLogLevel.WARN);
                                            Bitmap image;

                                            try {
                                                // The bitmap is scaled to exactly 300x300 whatever
                                                // its aspect ratio, so a 1200x800 image comes out
                                                // stretched to a square. Filtering is on for
                                                // smoother scaling.
                                                image = Bitmap.createScaledBitmap(resource,300, 300, true);
                                            } catch (Exception e) {
                                                Application.log().addGeneral(TAG, "Unable to scale over-sized image: " + e.getMessage(), DebugLogLevel.ERROR);
                                                // If scaling throws, the bundled 300-pixel
                                                // placeholder is shown instead.
                                                image = BitmapFactory.decodeResource(context.getResources(), R.mipmap.placeholder_300);
                                            }
                                            updateViews.setImageViewBitmap(R.id.playback_widget_small_artwork, image);
                                        }

                                        // Instruct the widget manager to update the widget
                                        appWidgetManager.updateAppWidget(widgetId, updateViews);

                                    }

                                    // No view holds the bitmap, so there is nothing to release
                                    // when the load is cleared.
                                    @Override
                                    public void onLoadCleared(@Nullable Drawable placeholder) {
                                        // Nothing
                                    }

                                    @Override
                                    public void onLoadStarted(@Nullable Drawable placeholder) {
                                        super.onLoadStarted(placeholder);
                                    }
                                });
                    } catch (Exception e) {
                        // Only exceptions thrown while starting the request are caught here.
                        // Errors during the load arrive later through the target.
                        Application.log().addGeneral(TAG, "Unable to load image " + e.getMessage(), DebugLogLevel.ERROR);
                    }
                } else {
                    // The app is ready but no song is current, so the text is hidden and the
                    // launcher icon is shown as artwork.
                    updateViews.setViewVisibility(R.id.playback_widget_title, View.GONE);
                    updateViews.setViewVisibility(R.id.playback_widget_dash, View.GONE);
                    updateViews.setViewVisibility(R.id.playback_widget_subtitle, View.GONE);
                    updateViews.setImageViewResource(R.id.playback_widget_small_artwork, R.mipmap.ic_launcher_foreground);
                }
            } else {
                updateViews.setViewVisibility(R.id.playback_widget_title, View.GONE);
                updateViews.setViewVisibility(R.id.playback_widget_dash, View.GONE);
                updateViews.setViewVisibility(R.id.playback_widget_subtitle, View.GONE);
                updateViews.setImageViewResource(R.id.playback_widget_small_artwork, R.mipmap.ic_launcher_foreground);
            }

            // Background and tint depend only on preferences and theme, so each widget gets
            // identical styling actions.
            setStyle(context, updateViews);

        }
        // Pushes the same views to all ids in one call. Artwork comes later from the Glide
        // callbacks.
        appWidgetManager.updateAppWidget(appWidgetIds, updateViews);
    }

    /**
     * The background follows the transparent-widget preference. All text and every control icon
     * are tinted with the headline color, resolved against the context's theme.
     */
    private static void setStyle(Context context, RemoteViews updateViews) {
        if (Application.preferences().getTransparentWidget()) {
            updateViews.setInt(R.id.playback_widget_view, "setBackgroundResource", R.drawable.background_rounded_widget_semi_transparent);
        } else {
            updateViews.setInt(R.id.playback_widget_view, "setBackgroundResource", R.drawable.background_rounded_widget);
        }

        updateViews.setTextColor(R.id.playback_widget_title, getColor(context.getResources(), R.color.headline, context.getTheme()));
        updateViews.setTextColor(R.id.playback_widget_dash, getColor(context.getResources(), R.color.headline, context.getTheme()));
        updateViews.setTextColor(R.id.playback_widget_subtitle, getColor(context.getResources(), R.color.headline, context.getTheme()));

        updateViews.setInt(R.id.playback_widget_control_thumbs_left, "setColorFilter", getColor(context.getResources(), R.color.headline, context.getTheme()));
        updateViews.setInt(R.id.playback_widget_control_previous, "setColorFilter", getColor(context.getResources(), R.color.headline, context.getTheme()));
        updateViews.setInt(R.id.playback_widget_control_play, "setColorFilter", getColor(context.getResources(), R.color.headline, context.getTheme()));
        updateViews.setInt(R.id.playback_widget_control_pause, "setColorFilter", getColor(context.getResources(), R.color.headline, context.getTheme()));
        updateViews.setInt(R.id.playback_widget_control_next, "setColorFilter", getColor(context.getResources(), R.color.headline, context.getTheme()));
        updateViews.setInt(R.id.playback_widget_control_thumbs_right, "setColorFilter", getColor(context.getResources(), R.color.headline, context.getTheme()));

    }

    /**
     * Shows the overlay that opens the app when tapped, and removes next/previous along with their
     * spacers. Callers that want the overlay hidden must hide it before calling this.
     */
    private static void setViewsDisabled(RemoteViews updateViews, PendingIntent launchIntent) {
        updateViews.setViewVisibility(R.id.playback_widget_disabled_view, View.VISIBLE);
        updateViews.setOnClickPendingIntent(R.id.playback_widget_disabled_view, launchIntent);

        updateViews.setViewVisibility(R.id.playback_widget_control_next, View.GONE);
        updateViews.setViewVisibility(R.id.playback_widget_control_next_space, View.GONE);
        updateViews.setViewVisibility(R.id.playback_widget_control_previous, View.GONE);
        updateViews.setViewVisibility(R.id.playback_widget_control_previous_space, View.GONE);
    }

    /**
     * With no player or no current song, this falls back to the disabled state. Otherwise it shows
     * next/previous and their spacers but leaves the overlay alone; both callers hide the overlay
     * earlier.
     */
    private static void setViewsEnabled(RemoteViews updateViews, PendingIntent launchIntent) {
        if (Application.player() == null || Application.player().getCurrentSong() == null) {
            setViewsDisabled(updateViews, launchIntent);
        } else {
            updateViews.setViewVisibility(R.id.playback_widget_control_next, View.VISIBLE);
            updateViews.setViewVisibility(R.id.playback_widget_control_next_space, View.VISIBLE);
            updateViews.setViewVisibility(R.id.playback_widget_control_previous, View.VISIBLE);
            updateViews.setViewVisibility(R.id.playback_widget_control_previous_space, View.VISIBLE);
        }
    }

    /**
     * Hides both thumbs when there is no song or either hide-ratings preference is on. Otherwise
     * it draws the icons for the stored rating and binds each thumb to a RATE_TRACK service call.
     */
    private static void updateThumbState(Context context, RemoteViews updateViews) {
        SongParcelable nowPlayingSong = null;

        if (Application.player() != null) {
            nowPlayingSong = Application.player().getCurrentSong();
        }

        // If we have no song or we have disabled hte ratings
        // then make the thumbs icons invisible.
        if (nowPlayingSong == null || Application.preferences().getHideRatings() || Application.preferences().getHideRatingsPlayer()) {
            updateViews.setViewVisibility(R.id.playback_widget_control_thumbs_right, View.GONE);
            updateViews.setViewVisibility(R.id.playback_widget_control_thumbs_left, View.GONE);
        } else {
            // The star rating is mapped through RatingsUtil into up, down or unrated.
            // updateThumbImage then stores that state in isThumbsUp before the intents below read
            // it.
            Long rating = JsonLookup.getStarRating(nowPlayingSong.getTrackId(), ContainerType.TRACK);

            if (RatingsUtil.isThumbsUp(rating)) {
                updateThumbImage(updateViews, true);
            } else if (RatingsUtil.isThumbsDown(rating)) {
                updateThumbImage(updateViews, false);
            } else {
                updateThumbImage(updateViews, null);
            }

            Intent thumbDownIntent = new Intent(context, MusicMediaService.class);
            thumbDownIntent.putExtra("com.iBroadcast.MUSIC_MEDIA_ACTION", MusicMediaAction.RATE_TRACK);
            // The thumb-down button toggles. If the track is already thumbs down (isThumbsUp
            // false), it sends "none" to clear the rating; otherwise it sends "down". Unrated
            // (null) also sends "down".
            if (isThumbsUp != null && !isThumbsUp) {
                thumbDownIntent.putExtra("com.iBroadcast.thumb.none", true);
            } else {
                thumbDownIntent.putExtra("com.iBroadcast.thumb.down", true);

            }

            int flags1 = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags1 |= PendingIntent.FLAG_MUTABLE;
            }

            PendingIntent thumbDownPendingIntent = PendingIntent.getForegroundService(context, 5309, thumbDownIntent, flags1);

            Intent thumbUpIntent = new Intent(context, MusicMediaService.class);
            thumbUpIntent.putExtra("com.iBroadcast.MUSIC_MEDIA_ACTION", MusicMediaAction.RATE_TRACK);
            // The thumb-up button mirrors this: it clears when isThumbsUp is true, and otherwise
            // sends "up". For a thumbs-up track, down sends "down" and up sends "none".
            if (isThumbsUp != null && isThumbsUp) {
                thumbUpIntent.putExtra("com.iBroadcast.thumb.none", true);
            } else {
                thumbUpIntent.putExtra("com.iBroadcast.thumb.up", true);
            }

            int flags2 = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags2 |= PendingIntent.FLAG_MUTABLE;
            }
            PendingIntent thumbUpPendingIntent = PendingIntent.getForegroundService(context, 867, thumbUpIntent, flags2);


            FSPOptions fspOptions = new FSPOptions();
            fspOptions.load();

            // With swapped ratings, thumb-down is on the right and thumb-up on the left; by
            // default, down is left and up is right. This matches where updateThumbImage draws
            // each icon.
            if (Application.preferences().getSwapRatings()) {
                updateViews.setViewVisibility(R.id.playback_widget_control_thumbs_right, View.VISIBLE);
                updateViews.setViewVisibility(R.id.playback_widget_control_thumbs_left, View.VISIBLE);

                updateViews.setOnClickPendingIntent(R.id.playback_widget_control_thumbs_right, thumbDownPendingIntent);
                updateViews.setOnClickPendingIntent(R.id.playback_widget_control_thumbs_left, thumbUpPendingIntent);
            } else {
                updateViews.setViewVisibility(R.id.playback_widget_control_thumbs_left, View.VISIBLE);
                updateViews.setViewVisibility(R.id.playback_widget_control_thumbs_right, View.VISIBLE);

                updateViews.setOnClickPendingIntent(R.id.playback_widget_control_thumbs_left, thumbDownPendingIntent);
                updateViews.setOnClickPendingIntent(R.id.playback_widget_control_thumbs_right, thumbUpPendingIntent);
            }

        }
    }
    /**
     * The parameter shadows the static field, hence the qualified name when storing it. The filled
     * icon marks the current rating, and both outlines are shown when it is null.
     */
    private static void updateThumbImage(RemoteViews updateViews, Boolean isThumbsUp) {
        FSPOptions fspOptions = new FSPOptions();
        fspOptions.load();

        PlaybackWidgetProvider.isThumbsUp = isThumbsUp;

        // Icon sides follow the same swap preference as the click bindings in updateThumbState, so
        // each icon sits on the button that sends its rating.
        if (Application.preferences().getSwapRatings()) {
            if (PlaybackWidgetProvider.isThumbsUp == null) {
                updateViews.setImageViewResource(R.id.playback_widget_control_thumbs_left, R.drawable.ic_remote_icon_thumb_up);
                updateViews.setImageViewResource(R.id.playback_widget_control_thumbs_right, R.drawable.ic_remote_icon_thumb_down);
            } else if (PlaybackWidgetProvider.isThumbsUp) {
                updateViews.setImageViewResource(R.id.playback_widget_control_thumbs_left, R.drawable.ic_remote_icon_thumb_up_fill);
                updateViews.setImageViewResource(R.id.playback_widget_control_thumbs_right, R.drawable.ic_remote_icon_thumb_down);
            } else {
                updateViews.setImageViewResource(R.id.playback_widget_control_thumbs_left, R.drawable.ic_remote_icon_thumb_up);
                updateViews.setImageViewResource(R.id.playback_widget_control_thumbs_right, R.drawable.ic_remote_icon_thumb_down_fill);
            }
        } else {
            if (PlaybackWidgetProvider.isThumbsUp == null) {
                updateViews.setImageViewResource(R.id.playback_widget_control_thumbs_right, R.drawable.ic_remote_icon_thumb_up);
                updateViews.setImageViewResource(R.id.playback_widget_control_thumbs_left, R.drawable.ic_remote_icon_thumb_down);
            } else if (PlaybackWidgetProvider.isThumbsUp) {
                updateViews.setImageViewResource(R.id.playback_widget_control_thumbs_right, R.drawable.ic_remote_icon_thumb_up_fill);
                updateViews.setImageViewResource(R.id.playback_widget_control_thumbs_left, R.drawable.ic_remote_icon_thumb_down);
            } else {
                updateViews.setImageViewResource(R.id.playback_widget_control_thumbs_right, R.drawable.ic_remote_icon_thumb_up);
                updateViews.setImageViewResource(R.id.playback_widget_control_thumbs_left, R.drawable.ic_remote_icon_thumb_down_fill);
            }
        }
    }

    /**
     * Maps a dp size to a count from 1 to 4: below 110 gives 1, 110 to 179 gives 2, 180 to 249
     * gives 3, and 250 or more gives 4. For example, 200 gives 3. Zero or negative input gives 1.
     */
    public static int calculateMinCount(int minDps) {
        if (minDps < 110) {
            return 1;
        } else if (minDps < 180) {
            return 2;
        } else if (minDps < 250) {
            return 3;
        }
        else
        {
            return 4;
        }
    }

    /**
     * Recomputes only visibility for each widget's current size and merges it in with a partial
     * update. Text, artwork and click intents set by updateViews stay as they are.
     */
    public static void updateConfiguration(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (appWidgetIds.length == 0) {
            return;
        }

        Application.log().addGeneral(TAG, "updateConfiguration count: " + appWidgetIds.length, DebugLogLevel.DEBUG);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }

        Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (i != null) {
            i.setPackage(null);
        }
        PendingIntent launchIntent = PendingIntent.getActivity(context, 0, i, flags);

        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.playback_widget_layout);

        updateViews.setViewVisibility(R.id.playback_widget_disabled_view, View.GONE);

        updateViews.setOnClickPendingIntent(R.id.playback_widget_small_artwork_layout, launchIntent);
        // Sets next/previous for the current-song case. For a ready app, the size rules in the
        // loop then override those views, because later actions win.
        setViewsEnabled(updateViews, launchIntent);

        // Instruct the widget manager to update the widget
        for (int widgetId : appWidgetIds) {
            // The same RemoteViews is reused across iterations, so a later widget's partial update
            // replays every earlier widget's actions before its own. Its own actions come last and
            // decide the result.
            if (Application.player() == null || Application.db() == null || !Application.db().getLoaded() || MusicMediaService.IsStopping() ) {
                // We are not setup, so just clear everything out.
                updateViews.setViewVisibility(R.id.playback_widget_title, View.GONE);
                updateViews.setViewVisibility(R.id.playback_widget_dash, View.GONE);
                updateViews.setViewVisibility(R.id.playback_widget_subtitle, View.GONE);
                updateViews.setImageViewResource(R.id.playback_widget_small_artwork, R.mipmap.ic_launcher_foreground);

            } else {
                updateViews.setViewVisibility(R.id.playback_widget_title, View.VISIBLE);
                updateViews.setViewVisibility(R.id.playback_widget_dash, View.VISIBLE);
                updateViews.setViewVisibility(R.id.playback_widget_subtitle, View.VISIBLE);
                updateViews.setViewVisibility(R.id.playback_widget_controls_view, View.VISIBLE);
                updateViews.setViewVisibility(R.id.playback_widget_small_artwork_layout, View.VISIBLE);
                updateViews.setViewVisibility(R.id.playback_widget_controls_layout, View.VISIBLE);

                // OPTION_APPWIDGET_MIN_WIDTH and OPTION_APPWIDGET_MIN_HEIGHT are in dp. getInt
                // returns 0 for a missing key, which calculateMinCount maps to 1.
                Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);

                int dps_width_min = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                int dps_height_min = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

                // Width is turned into rowCountMin and height into columnCountMax. For example,
                // width 150 and height 100 give 2 and 1.
                int rowCountMin = calculateMinCount(dps_width_min);
                int columnCountMax = calculateMinCount(dps_height_min);

                // Exactly that 2 by 1 case hides next/previous and their spacers. Every other size
                // shows them.
                if (rowCountMin == 2 && columnCountMax == 1) {
                    updateViews.setViewVisibility(R.id.playback_widget_control_next, View.GONE);
                    updateViews.setViewVisibility(R.id.playback_widget_control_next_space, View.GONE);
                    updateViews.setViewVisibility(R.id.playback_widget_control_previous, View.GONE);
                    updateViews.setViewVisibility(R.id.playback_widget_control_previous_space, View.GONE);
                } else {
                    updateViews.setViewVisibility(R.id.playback_widget_control_next, View.VISIBLE);
                    updateViews.setViewVisibility(R.id.playback_widget_control_next_space, View.VISIBLE);
                    updateViews.setViewVisibility(R.id.playback_widget_control_previous, View.VISIBLE);
                    updateViews.setViewVisibility(R.id.playback_widget_control_previous_space, View.VISIBLE);
                }

                // Thumbs and their spacers appear only at count 4, that is, a minimum width of 250
                // dp or more. Width 200 gives 3 and hides them.
                if (rowCountMin > 3) {
                    updateViews.setViewVisibility(R.id.playback_widget_control_thumbs_right, View.VISIBLE);
                    updateViews.setViewVisibility(R.id.playback_widget_control_thumbs_up_space, View.VISIBLE);
                    updateViews.setViewVisibility(R.id.playback_widget_control_thumbs_left, View.VISIBLE);
                    updateViews.setViewVisibility(R.id.playback_widget_control_thumbs_down_space, View.VISIBLE);
                } else {
                    updateViews.setViewVisibility(R.id.playback_widget_control_thumbs_right, View.GONE);
                    updateViews.setViewVisibility(R.id.playback_widget_control_thumbs_up_space, View.GONE);
                    updateViews.setViewVisibility(R.id.playback_widget_control_thumbs_left, View.GONE);
                    updateViews.setViewVisibility(R.id.playback_widget_control_thumbs_down_space, View.GONE);
                }

                // Any minimum height of 110 dp or more gives a count above 1. That hides the
                // artwork and text, leaving the controls.
                if (columnCountMax > 1) {
                    updateViews.setViewVisibility(R.id.playback_widget_small_artwork_layout, View.GONE);
                    updateViews.setViewVisibility(R.id.playback_widget_title, View.GONE);
                    updateViews.setViewVisibility(R.id.playback_widget_dash, View.GONE);
                    updateViews.setViewVisibility(R.id.playback_widget_subtitle, View.GONE);
                } else {
                    updateViews.setViewVisibility(R.id.playback_widget_small_artwork_layout, View.VISIBLE);
                    updateViews.setViewVisibility(R.id.playback_widget_title, View.VISIBLE);
                    updateViews.setViewVisibility(R.id.playback_widget_dash, View.VISIBLE);
                    updateViews.setViewVisibility(R.id.playback_widget_subtitle, View.VISIBLE);
                }
            }

            // Instruct the widget manager to update the widget
            appWidgetManager.partiallyUpdateAppWidget(widgetId, updateViews);
        }
    }


    /**
     * Builds the artwork URL from the API's artwork endpoint, the current track's artwork id and
     * the LARGE size suffix. It returns null when there is no player or no current song.
     */
    public static String getArtworkUrl() {
        if (Application.player() != null) {
            SongParcelable song = Application.player().getCurrentSong();

            if (song != null) {
                String artworkId = JsonLookup.getArtworkId(song.getTrackId());
                return Application.api().getEndpointManager().getEndpoints().getArtwork() + artworkId + ImageSizeType.LARGE.getSuffix();
            }
        }

        return null;
    }

}
