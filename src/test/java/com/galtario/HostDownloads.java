package com.galtario;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Robolectric's DownloadManager, whose query cursor answers as the system's does: getInt for every
 * column (Robolectric's answers it for the status alone, the sizes and ids through getLong), and the
 * local URI as Uri.fromFile gives it (Robolectric's gives the destination as the request named it).
 */
public final class HostDownloads extends DownloadManager {

    private HostDownloads() {
        super(RuntimeEnvironment.getApplication());
    }

    /** Makes it the app's DOWNLOAD_SERVICE. */
    public static void install() {
        shadowOf(RuntimeEnvironment.getApplication()).setSystemService(Context.DOWNLOAD_SERVICE, new HostDownloads());
    }

    /**
     * Finishes a queued download as the system does: the file the server serves at the request's URL is
     * written to its destination, and the completion is sent with the permission the app's receiver asks
     * of its sender.
     */
    public static void finish(long id) throws IOException {
        DownloadManager.Request request = shadowOf((DownloadManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
        File file = new File(shadowOf(request).getDestination().getPath());
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        shadowOf(request).setBytesSoFar(file.length());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.SEND_DOWNLOAD_COMPLETED_INTENTS");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    @Override
    public Cursor query(Query query) {
        return new CursorWrapper(super.query(query)) {
            @Override
            public int getInt(int column) {
                int value = super.getInt(column);
                return value != 0 ? value : (int) getLong(column);
            }

            @Override
            public String getString(int column) {
                String value = super.getString(column);
                return column == getColumnIndex(COLUMN_LOCAL_URI) ? Uri.fromFile(new File(Uri.parse(value).getPath())).toString() : value;
            }
        };
    }
}
