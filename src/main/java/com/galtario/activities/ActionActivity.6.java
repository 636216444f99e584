package com.galtario.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.material.tabs.TabLayout;
import com.galtario.ActionListener;
import com.galtario.AnswersManager;
import com.galtario.BroadcastApplication;
import com.galtario.OnKeyboardVisibilityListener;
import com.galtario.R;
import com.galtario.SnackbarManager;
import com.galtario.controls.StarRatingSelector;
import com.galtario.fragments.AddMusicInfoFragment;
import com.galtario.fragments.AppendToPlaylistDialogFragment;
import com.galtario.fragments.ConfirmationDialogFragment;
import com.galtario.fragments.EditArtFragment;
import com.galtario.fragments.FeedbackFragment;
import com.galtario.fragments.FullscreenPlayerFragment;
import com.galtario.fragments.GoPremiumDialogFragment;
import com.galtario.fragments.LeanbackPlayerFragment;
import com.galtario.fragments.LinkSonosFragment;
import com.galtario.fragments.MoreOptionsFragment;
import com.galtario.fragments.PlaySimilarTracksDialogFragment;
import com.galtario.fragments.SubscribeDisplayFragment;
import com.galtario.fragments.TextInputDialog;
import com.galtario.fragments.WebDisplayFragment;
import com.galtario.iblib.Application;
import com.galtario.iblib.api.response.CreatePlaylistResponse;
import com.galtario.iblib.api.task.CreatePlaylistFolderTask;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.util.LongUtil;
import com.galtario.iblib.util.SystemUtil;
import com.galtario.types.OptionType;

/**
 * Base activity that carries out UI actions requested through ActionListener: it shows dialogs,
 * pushes full-screen fragments into R.id.root_content and hands links to other apps. Most fragment
 * pushes are gated on isActivityResumed.
 */
public class ActionActivity extends SnackbarActivity implements ActionListener, OnKeyboardVisibilityListener, TabLayout.OnTabSelectedListener {

    /**
     * While false, requests that check this flag are dropped without any message or queueing: web
     * pages, the Sonos link, premium, now playing, library update and re-authentication.
     */
    protected boolean isActivityResumed = false;

    /**
     * Asks for a folder name and creates the folder through CreatePlaylistFolderTask, passing
     * childPlaylistId along with it.
     */
    @Override
    public void showCreateNewPlaylistFolderDialog(final Long childPlaylistId) {
        Application.log().addGeneral("ActionActivity", "showCreateNewPlaylistFolderDialog", DebugLogLevel.INFO);
        final TextInputDialog dialog = TextInputDialog.newInstance("Create Playlist Folder",
                "Create", "Cancel", "");

        dialog.setListener(new TextInputDialog.TextInputListener() {
            @Override
            public void onOk(String text) {
                Application.log().addUI("ActionActivity", "Create folder playlist", DebugLogLevel.INFO);
                final CreatePlaylistFolderTask createPlaylistFolderTask = new CreatePlaylistFolderTask(text, childPlaylistId,
                        new CreatePlaylistFolderTask.CreatePlaylistFolderListener() {
                            @Override
                            public void onCreated(CreatePlaylistResponse response) {
                                // On success the server's message is shown and data is refreshed.
                                // Failures show the server message when there is one.
                                if (response != null && response.isSuccess()) {
                                    SnackbarManager.show(response.getMessage(), null, false);
                                    refreshData(false);
                                }
                                else if (response != null && response.getMessage() != null) {
                                    SnackbarManager.show(response.getMessage(), null, false);
                                    BroadcastApplication.log().addGeneral("ActionActivity", "ERROR: " + response.getMessage(), DebugLogLevel.ERROR);
                                } else {
                                    SnackbarManager.show(R.string.ib_error_unable_to_connect_json, null, false);
                                    BroadcastApplication.log().addGeneral("ActionActivity", "ERROR: Unable to connect to server", DebugLogLevel.ERROR);
                                }
                            }

                            @Override
                            public void onFailed(CreatePlaylistResponse response) {
                                if (response != null && response.getMessage() != null) {
                                    SnackbarManager.show(response.getMessage(), null, false);
                                    BroadcastApplication.log().addGeneral("ActionActivity", "ERROR: " + response.getMessage(), DebugLogLevel.ERROR);
                                } else {
                                    SnackbarManager.show(R.string.ib_error_unable_to_connect_json, null, false);
                                    BroadcastApplication.log().addGeneral("ActionActivity", "ERROR: Unable to connect to server", DebugLogLevel.ERROR);
                                }
                            }
                        });
                createPlaylistFolderTask.execute();
            }

            @Override
            public void onCancel() {
                Application.log().addUI("ActionActivity", "Cancel create folder playlist", DebugLogLevel.INFO);
                hideSoftKeyboard(null);
            }
        });

        dialog.show(getSupportFragmentManager(), TextInputDialog.class.getSimpleName());

        // The keyboard is raised right after the dialog is shown. Cancel lowers it again.
        showSoftKeyboard(null);
    }

    @Override
    public void showPlaySimilarTracksDialog(Long trackId) {
        Application.log().addGeneral("ActionActivity", "showPlaySimilarTracksDialog " + trackId, DebugLogLevel.INFO);
        PlaySimilarTracksDialogFragment.newInstance(trackId)
                .show(getSupportFragmentManager(), PlaySimilarTracksDialogFragment.class.getSimpleName());
    }

    @Override
    public void showAddToPlaylistDialog(ContainerData containerData) {
        Application.log().addGeneral("ActionActivity", "showAddToPlaylistDialog " + containerData.toString(), DebugLogLevel.INFO);
        AppendToPlaylistDialogFragment.newInstance(containerData)
                .show(getSupportFragmentManager(), AppendToPlaylistDialogFragment.class.getSimpleName());
    }

    @Override
    public void showRenamePlaylistDialog(ContainerData containerData) {
        Application.log().addGeneral("ActionActivity", "showRenamePlaylistDialog " + containerData.toString(), DebugLogLevel.INFO);
        final TextInputDialog dialog = TextInputDialog.newInstance("Rename Playlist",
                "Rename", "Cancel",
                JsonLookup.getPlaylistName(containerData.getContainerId().toString()));
        dialog.setListener(new TextInputDialog.TextInputListener() {
            @Override
            public void onOk(String text) {
                Application.log().addUI("ActionActivity", "Save Rename Playlist", DebugLogLevel.INFO);
                updatePlaylist(containerData.getContainerId(), null, text);
            }

            @Override
            public void onCancel() {
                Application.log().addUI("ActionActivity", "Cancel Rename Playlist", DebugLogLevel.INFO);
                hideSoftKeyboard(null);
            }
        });
        dialog.show(getSupportFragmentManager(), TextInputDialog.class.getSimpleName());

        showSoftKeyboard(null);
    }

    @Override
    public void showCacheOptionsDialog(final ContainerData containerData) {
        // Button roles are crossed. The positive button cancels the download, and the negative
        // button opens the active downloads list.
        final ConfirmationDialogFragment fragment = ConfirmationDialogFragment.newInstance("Download Options",
                "This item is pending download. Would you like to cancel it?",
                "Cancel\nDownload", "Show Active\nDownloads");
        fragment.setListener(new ConfirmationDialogFragment.ConfirmationListener() {
            @Override
            public void onOk() {
                Application.log().addUI("ActionActivity", "Cancel download " + containerData.toString(), DebugLogLevel.INFO);
                // getTracks returns Object[]; LongUtil.toList converts it so cancelDownload
                // receives Long ids.
                Object[] tracks = JsonQuery.getTracks(containerData, null, true, true, false);
                cancelDownload(LongUtil.toList(tracks).toArray(new Long[0]), false);
            }

            @Override
            public void onCancel() {
                Application.log().addUI("ActionActivity", "Show active downloads", DebugLogLevel.INFO);
                AnswersManager.logEvent("show_active_download", "context", null);
                showActiveDownloads();
            }

            @Override
            public void onDismiss() {
                Application.log().addUI("ActionActivity", "Download Options dialog dismissed", DebugLogLevel.INFO);
            }
        });

        fragment.show(getSupportFragmentManager(), ConfirmationDialogFragment.class.getSimpleName());
    }

    @Override
    public void showDownloadedOptionsDialog(final ContainerData containerData) {
        // Only the positive button removes the cached tracks. Cancel and dismiss only log.
        final ConfirmationDialogFragment fragment = ConfirmationDialogFragment.newInstance("Remove Downloads",
                "Remove these tracks from the device.",
                "Remove Download", "Cancel");
        fragment.setListener(new ConfirmationDialogFragment.ConfirmationListener() {
            @Override
            public void onOk() {
                Application.log().addUI("ActionActivity", "Remove downloaded " + containerData.toString(), DebugLogLevel.INFO);
                uncacheContainer(containerData);
            }

            @Override
            public void onCancel() {
                Application.log().addUI("ActionActivity", "Cancel", DebugLogLevel.INFO);

            }

            @Override
            public void onDismiss() {
                Application.log().addUI("ActionActivity", "Remove Downloads dialog dismissed", DebugLogLevel.INFO);
            }
        });

        fragment.show(getSupportFragmentManager(), ConfirmationDialogFragment.class.getSimpleName());
    }

    @Override
    public void reAuthenticateSession() {
        BroadcastApplication.log().addGeneral("ActionActivity", "Unable to authenticate session", DebugLogLevel.INFO);
        if (isActivityResumed) {
            // OAuth sessions and TV devices log out at once with the expired-session message
            // instead of showing a dialog.
            if (OAuth.hasOAuth() || SystemUtil.isTVDevice()) {
                logout(getResources().getString(R.string.ib_expired_session));
            } else {

                // Builds and shows the dialog on the main thread, even when a session failure is
                // reported from another thread.
                runOnUiThread(() -> {
                    Bundle bundle = new Bundle();
                    bundle.putString("BUNDLE_HEADER", getResources().getString(R.string.ib_expired_session_title));
                    bundle.putString("BUNDLE_MESSAGE", getResources().getString(R.string.ib_expired_session));
                    bundle.putString("BUNDLE_OK_TEXT", getResources().getString(R.string.ib_expired_session_button));
                    bundle.putBoolean("BUNDLE_HIDE_CANCEL", true);
                    // This dialog is configured through a Bundle so the cancel button can be
                    // hidden.
                    final ConfirmationDialogFragment fragment = ConfirmationDialogFragment.newInstance(bundle);
                    // OK, cancel and dismiss all lead to logout, so this dialog only informs the
                    // user. BUNDLE_HIDE_CANCEL leaves a single button.
                    fragment.setListener(new ConfirmationDialogFragment.ConfirmationListener() {
                        @Override
                        public void onOk() {
                            logout(null);
                        }

                        @Override
                        public void onCancel() {
                            logout(null);
                        }

                        @Override
                        public void onDismiss() {
                            logout(null);
                        }
                    });
                    fragment.show(getSupportFragmentManager(), ConfirmationDialogFragment.class.getSimpleName());
                });
            }
        }
    }

    @Override
    public void showWebPage(String url, String title, Boolean hideHeader) {
        int viewId = findViewById(R.id.root_content).getId();

        if (isActivityResumed) {
            final WebDisplayFragment fragment = WebDisplayFragment.newInstance(url, title, false, hideHeader);
            // Closing the page navigates back, which pops this back-stack entry.
            fragment.setListener(this::navigateBack);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            // The four animations are enter, exit, pop-enter and pop-exit. The same pair is used
            // when pushing and when popping back.
            transaction.setCustomAnimations(R.anim.settings_in, R.anim.settings_out, R.anim.settings_in, R.anim.settings_out);
            transaction.replace(viewId, fragment)
                    .addToBackStack(WebDisplayFragment.class.getSimpleName())
                    .commit();

            // Runs the commit synchronously, so the fragment is attached before this method
            // returns.
            fm.executePendingTransactions();
        }
    }

    @Override
    public void showWebBrowser(String url) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        CustomTabsIntent customTabsIntent = builder.build();
        Intent intent;

        // If launching the custom tab throws, the fallback offers a chooser. It reuses the
        // custom-tab intent with the URL set as its data.
        try {
            customTabsIntent.launchUrl(this, Uri.parse(url));
        } catch (Exception e) {
            Application.log().addGeneral("ActionActivity", "Unable to launch website, offering chooser: " + e.getMessage(), DebugLogLevel.WARN);

            intent = customTabsIntent.intent;
            intent.setData(Uri.parse(url));

            startActivity(Intent.createChooser(intent, "Open with..."));
        }
    }

    @Override
    public void showSonosLink(LinkSonosFragment.LinkSonosListener link) {

        int viewId = findViewById(R.id.root_content).getId();

        if (isActivityResumed) {
            final LinkSonosFragment fragment = LinkSonosFragment.newInstance();
            fragment.setListener(link);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.setCustomAnimations(R.anim.settings_in, R.anim.settings_out, R.anim.settings_in, R.anim.settings_out);
            transaction.replace(viewId, fragment)
                    .addToBackStack(LinkSonosFragment.class.getSimpleName())
                    .commit();

           fm.executePendingTransactions();
        }
    }

    @Override
    public void showFeedbackDialog() {
        // A feedback screen that is already showing is not opened again.
        if (!isFragmentShowing(FeedbackFragment.class)) {
            showSettingsFragment(new FeedbackFragment(), FeedbackFragment.class.getSimpleName());
        }
    }

    @Override
    public void showAddRandomTracksDialog() {
        // show the more options dialog
        OptionType[] options = new OptionType[]{
                OptionType.ADD_RANDOM_TRACKS,
                OptionType.ADD_RANDOM_ALL_TRACKS,
                OptionType.ADD_RANDOM_ALBUM,
                OptionType.ADD_RANDOM_ALBUM_ARTIST,
                OptionType.ADD_RANDOM_TRACK_ARTIST,
                OptionType.ADD_RANDOM_PLAYLIST,
                OptionType.ADD_RANDOM_GENRE,
                OptionType.ADD_RANDOM_DATE_UPLOADED,
                OptionType.ADD_RANDOM_TAG
        };

        // The random-track options are built against the play-queue container and appear in the
        // order of the array above.
        MoreOptionsFragment.newInstance(ContainerData.createPlayQueueContainer(), options)
                .show(getSupportFragmentManager(), MoreOptionsFragment.class.getSimpleName());
    }

    @Override
    public void showGoPremiumDialog() {
        // Only one premium prompt at a time, matched by tag. Accepting it opens the premium
        // website.
        if (getFragmentManager().findFragmentByTag(GoPremiumDialogFragment.class.getSimpleName()) == null) {
            GoPremiumDialogFragment fragment = new GoPremiumDialogFragment();
            fragment.setListener(this::showPremiumWebsite);
            fragment.show(getSupportFragmentManager(), GoPremiumDialogFragment.class.getSimpleName());
        }
    }

    @Override
    public void showPremiumWebsite() {
        int viewId = findViewById(R.id.root_content).getId();

        if (isActivityResumed) {
            SubscribeDisplayFragment fragment = new SubscribeDisplayFragment();
            fragment.setListener(this::navigateBack);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.setCustomAnimations(R.anim.settings_in, R.anim.settings_out, R.anim.settings_in, R.anim.settings_out);
            transaction.replace(viewId, fragment)
                    .addToBackStack(SubscribeDisplayFragment.class.getSimpleName())
                    .commit();

           fm.executePendingTransactions();
        }
    }


    @Override
    public void showAddMusicInfo() {
        Application.log().addGeneral("ActionActivity", "show AddMusicInfoFragment dialog", DebugLogLevel.INFO);
        AnswersManager.logEvent("add_music", "library", null);

        // The add-music screen is not opened a second time while it is showing.
        if (!isFragmentShowing(AddMusicInfoFragment.class)) {
            showSettingsFragment(new AddMusicInfoFragment(), AddMusicInfoFragment.class.getSimpleName());
        }
    }

    @Override
    public void showMediaSyncLite() {
        // The launch intent is null when the package is not installed, and then the store listing
        // is opened instead.
        Intent intent = getPackageManager().getLaunchIntentForPackage("com.galtario.mediasynclite");
        if (intent == null) {
            try {
                // The market: scheme needs a store app to handle it. Without one,
                // ActivityNotFoundException falls through to the https store page.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.galtario.mediasynclite")));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.galtario.mediasynclite")));
            }
        } else {
            startActivity(intent);
        }
    }

    @Override
    public void showUpdateLibraryDialog(final long lastUpdated) {
        // Only one confirmation dialog is allowed at a time, matched by its tag. A second request
        // is logged and dropped.
        if (isShowingDialog(ConfirmationDialogFragment.class.getSimpleName())) {
            BroadcastApplication.log().addGeneral("ActionActivity", "a confirmation dialog is already showing", DebugLogLevel.WARN);
        } else if (isActivityResumed) {
            final ConfirmationDialogFragment fragment = ConfirmationDialogFragment.newInstance("Library Update",
                    "Your library has been changed, would you like to update it?",
                    "Yes, Update", "No");

            fragment.setListener(new ConfirmationDialogFragment.ConfirmationListener() {
                @Override
                public void onOk() {  // update!
                    BroadcastApplication.log().addUI("ActionActivity", "Manual library update confirm OK", DebugLogLevel.INFO);
                    manualLibraryRefresh();
                    refreshHome(false);
                }

                @Override
                public void onCancel() {
                    BroadcastApplication.log().addUI("ActionActivity", "Manual library update confirm cancelled", DebugLogLevel.INFO);
                    // Declining or dismissing still stores lastUpdated as the library's
                    // last-updated time. The OK path runs a refresh and does not store it here.
                    Application.preferences().setLibraryLastUpdated(lastUpdated);
                }

                @Override
                public void onDismiss() {
                    BroadcastApplication.log().addUI("ActionActivity", "Manual library update confirm dismissed", DebugLogLevel.INFO);
                    Application.preferences().setLibraryLastUpdated(lastUpdated);
                }
            });

            fragment.show(getSupportFragmentManager(), ConfirmationDialogFragment.class.getSimpleName());
        }
    }

    @Override
    public boolean isShowingDialog(String fragmentTag) {
        // The match is by tag only, against the manager returned by getFragmentManager.
        return getFragmentManager().findFragmentByTag(fragmentTag) != null;
    }

    @Override
    public void showEditArt(ContainerData containerData) {
        int viewId = findViewById(R.id.root_content).getId();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down, R.anim.slide_in_up, R.anim.slide_out_down);
        // Uses add rather than replace, so the current content stays in place underneath the
        // editor.
        transaction.add(viewId, EditArtFragment.newInstance(containerData))
                .addToBackStack(EditArtFragment.class.getSimpleName())
                .commit();

        fm.executePendingTransactions();
    }

    @Override
    public void showEditRating(ContainerData containerData, boolean allowClear) {
        int viewId = findViewById(R.id.root_content).getId();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
        // Also uses add, so the rating selector overlays the current screen. It is popped off the
        // back stack with the same fade animations.
        transaction.add(viewId, StarRatingSelector.newInstance(containerData, allowClear))
                .addToBackStack(StarRatingSelector.class.getSimpleName())
                .commit();

        fm.executePendingTransactions();
    }

    @Override
    public void notifyEditRatingMotion(MotionEvent event) {
        // StarRatingSelector is only ever added through a back-stacked transaction, so an empty
        // back stack means there is nothing to forward to.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                // Uses exact class equality, so a subclass of StarRatingSelector would not receive
                // the event.
                if (fragment.getClass().equals(StarRatingSelector.class)) {
                    // Forwards the motion on the main thread. Every matching fragment gets the
                    // same event.
                    runOnUiThread(() -> {
                        ((StarRatingSelector)fragment).notifyMotion(event);
                    });
                }
            }
        }
    }

    @Override
    public void showNowPlaying() {
        // Skips the push when the fullscreen player is already showing, so it is never stacked
        // twice.
        if (isActivityResumed && !isFragmentShowing(FullscreenPlayerFragment.class)) {
            int viewId = findViewById(R.id.root_content).getId();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();

            transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down, R.anim.slide_in_up, R.anim.slide_out_down);
            transaction.replace(viewId, new FullscreenPlayerFragment())
                    .addToBackStack(FullscreenPlayerFragment.class.getSimpleName())
                    .commit();

            fm.executePendingTransactions();
        }
    }

    @Override
    public void showLeanbackPlayer() {
        // Unlike the other pushes, this one has no resume check and no custom animations.
        int viewId = findViewById(R.id.root_content).getId();
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction()
                .replace(viewId, new LeanbackPlayerFragment())
                .addToBackStack(LeanbackPlayerFragment.class.getSimpleName())
                .commit();

        fm.executePendingTransactions();
    }
}
