/*
 * Publishes three dynamic launcher shortcuts, for search, the library and the play queue. Each
 * block asks the package manager for the app's launch intent, sets an ibshortcut URI on it that
 * names the target screen, builds a shortcut with a fixed id, labels and icon, and pushes it
 * through ShortcutManagerCompat. The blocks do not depend on one another, so a missing launch
 * intent skips that shortcut only.
 */
package com.galtario.tasks;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.util.AsyncExecutor;

public class SetupDynamicShortcuts extends AsyncExecutor {

    @Override
    public void doInBackground() {
        super.doInBackground();

        final PackageManager packageManager = Application.getContext().getPackageManager();
        final String packageName = Application.getContext().getPackageName();

        // This is null when the package has no launchable activity, and then the search shortcut
        // is not created.
        Intent mainActivityIntent = packageManager.getLaunchIntentForPackage(packageName);
        if (mainActivityIntent != null) {
            // All three shortcuts open the same launch activity, so this data URI is what tells
            // them apart.
            mainActivityIntent.setData(Uri.parse("ibshortcut://search"));

            // The id launch_search is fixed, so pushing it again on a later run updates the
            // existing shortcut instead of adding a second one.
            ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(Application.getContext(), "launch_search")
                    .setShortLabel("Search")
                    .setLongLabel("Search Library")
                    .setIcon(IconCompat.createWithResource(Application.getContext(), R.drawable.i_search_shortcut))
                    .setIntent(mainActivityIntent)
                    .build();
            ShortcutManagerCompat.pushDynamicShortcut(Application.getContext(), shortcut);
        }

        // A fresh intent is fetched rather than reusing the one already given to the search
        // shortcut, so each shortcut holds its own Intent object with its own data URI.
        mainActivityIntent = packageManager.getLaunchIntentForPackage(packageName);
        if (mainActivityIntent != null) {
            mainActivityIntent.setData(Uri.parse("ibshortcut://library"));

            ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(Application.getContext(), "launch_library")
                    .setShortLabel("Library")
                    .setLongLabel("View Library")
                    .setIcon(IconCompat.createWithResource(Application.getContext(), R.drawable.i_tab_library_shortcut))
                    .setIntent(mainActivityIntent)
                    .build();
            ShortcutManagerCompat.pushDynamicShortcut(Application.getContext(), shortcut);
        }

        mainActivityIntent = packageManager.getLaunchIntentForPackage(packageName);
        if (mainActivityIntent != null) {
            mainActivityIntent.setData(Uri.parse("ibshortcut://play_queue"));

            ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(Application.getContext(), "launch_play_queue")
                    .setShortLabel("Play Queue")
                    .setLongLabel("View Play Queue")
                    .setIcon(IconCompat.createWithResource(Application.getContext(), R.drawable.i_play_queue_shortcut))
                    .setIntent(mainActivityIntent)
                    .build();
            ShortcutManagerCompat.pushDynamicShortcut(Application.getContext(), shortcut);
        }
    }
}
