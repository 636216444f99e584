/*
 * Resolves the app's storage directories and moves cached tracks from the external cache folders
 * into the configured cache location. validateCacheMigration first repoints the stored cache
 * location from a cache folder to the matching files folder. It then rereads that location and
 * runs migrateFile on every entry of the primary and each external cache directory. migrateFile
 * moves .mp3 and .wav files and deletes other entries whose path lacks "collages".
 */
package com.galtario.iblib.downloader;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.FileUtil;

import java.io.File;

public class Downloader {
  public static final String TAG = "Downloader";

  public static File getFilesDir() {
    return Application.getContext().getFilesDir();
  }

  /**
   * Falls back to internal files storage when external storage is unavailable and the call returns
   * null.
   */
  public static File getExternalFilesDirectory() {
    File external = Application.getContext().getExternalFilesDir(null);

    if (external != null) {
      return external;
    }

    return new File(getFilesDir() + "/");
  }

  public static File[] getMountedDirectories() {
    return Application.getContext().getExternalFilesDirs(null);
  }

  /**
   * Null is invalid. Otherwise only existence is checked, so either a file or a directory counts.
   */
  public static boolean isPathValid(String path) {
    if (path == null) {
      return false;
    }
    File file = new File(path);
    return file.exists();
  }

  public static void validateCacheMigration() {
    File[] externalCacheDirs = getExternalCacheDirs();
    File primary = Application.getContext().getExternalCacheDir();

    String currentLocation = Application.preferences().getCacheLocation();

    // Cache location is the primary cache folder:
    // place music in the files directory instead
    if (
      primary != null &&
        primary.exists() &&
        primary.getAbsolutePath().equals(currentLocation)
    ) {
      Application.log().addGeneral(TAG, "Migrating to " + getExternalFilesDirectory().getAbsolutePath(), DebugLogLevel.INFO);
      Application.preferences().setCacheLocation(getExternalFilesDirectory().getAbsolutePath());
    } else if (externalCacheDirs != null) {
      for (int i = 0; i < externalCacheDirs.length; i++) {
        if (
          externalCacheDirs[i] != null &&
            externalCacheDirs[i].getAbsolutePath().equals(currentLocation)
        ) {
          // Skips the primary folder, which is handled above, and folders that no longer exist.
          // For example, a match at index 1 becomes getMountedDirectories()[1].
          if (
            externalCacheDirs[i] != null &&
              externalCacheDirs[i].exists() &&
              primary != null &&
              !externalCacheDirs[i].getAbsolutePath().equals(primary.getAbsolutePath())
          ) {
            Application.log().addGeneral(TAG, "Migrating to " + getMountedDirectories()[i].getAbsolutePath(), DebugLogLevel.INFO);
            Application.preferences().setCacheLocation(getMountedDirectories()[i].getAbsolutePath());
            break;
          }
        }
      }
    }

    Application.log().addGeneral(TAG, "Cache Cleanup", DebugLogLevel.INFO);
    // move any files to the right location
    currentLocation = Application.preferences().getCacheLocation();

    if (primary != null && primary.exists()) {
      File dest = new File(currentLocation);
      File[] files = primary.listFiles();
      if (files != null) {
        for (File file : files) {
          migrateFile(file, dest);
        }
      }
    }

    if (externalCacheDirs != null) {
      for (File externalCacheDir : externalCacheDirs) {
        if (externalCacheDir != null && externalCacheDir.exists()) {
          File dest = new File(currentLocation);
          //noinspection ConstantConditions
          if (externalCacheDir.listFiles() != null) {
            File[] files = externalCacheDir.listFiles();
            if (files != null) {
              for (File file : files) {
                migrateFile(file, dest);
              }
            }
          }
        }
      }
    }
  }

  public static void migrateFile(File file, File dest) {
    // Only regular files ending in .mp3 or .wav are moved. A move error is logged and the loop
    // continues with the next entry.
    if (file.isFile() && (file.getName().endsWith(".mp3") || file.getName().endsWith(".wav"))) {
      Application.log().addGeneral(TAG, "Moving track " + file.getName(), DebugLogLevel.INFO);
      try {
        FileUtil.moveFile(file, dest);
      } catch (Exception e) {
        Application.log().addGeneral(TAG, "Exception migrating file: " + e.getMessage(), DebugLogLevel.ERROR);
      }
    } else if (!file.getAbsolutePath().contains("collages")) {
      Application.log().addGeneral(TAG, "Deleting file: " + file.getAbsolutePath(), DebugLogLevel.INFO);

      if (!file.delete()) {
        Application.log().addGeneral(TAG, "Unable to delete file: " + file.getAbsolutePath(), DebugLogLevel.WARN);
      }
    }
  }

  private static File[] getExternalCacheDirs() {
    File[] externalCacheDirs = Application.getContext().getExternalCacheDirs();
    // An empty array becomes null, so a caller's single null check covers both cases.
    return (externalCacheDirs.length == 0) ? null : externalCacheDirs;
  }
}
