/*
 * Keeps a capped in-memory list of log entries and mirrors each entry as one tab-separated line in
 * a file under the preferences' cache location. Once that file reaches the size limit, it is
 * rotated into a single backup. Every add goes to logcat, is flattened to one line, trimmed into
 * the list, announced to the optional DataListener and appended to the file. The constructor
 * reloads recent entries from the tail of the current file and, when that yields too little, from
 * the backup, so the list survives restarts. The files can also be returned whole as text or as
 * shareable content URIs, and device details and analytics events support diagnostics.
 */
package com.galtario.iblib.debug;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galtario.iblib.Application;
import com.galtario.iblib.BatteryUsage;
import com.galtario.iblib.NetworkConnectivity;
import com.galtario.iblib.downloader.Downloader;
import com.galtario.iblib.util.SystemUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class DebugLog {

    /**
     * Tag given to the entries this class writes about its own file handling and error reports.
     */
    public final static String TAG = "DebugLog";
    /**
     * Prefixed to every logcat tag passed to add, so a tag "NET" appears in logcat as "iB: NET".
     */
    public final static String APP_TAG = "iB: ";

    /**
     * Name of the current log file inside the cache location; it is appended to until it reaches
     * MAX_BYTES_PER_FILE.
     */
    public final static String FILENAME = "iBroadcast.applog";
    /**
     * Receives the current file on rotation; only one generation is kept, because each rotation
     * deletes the old backup first.
     */
    public final static String FILENAME_BAK = "iBroadcast.bak";
    /**
     * Sticky flag: once creating the directory or file fails, createFile returns false without
     * retrying for the life of this instance, and addToFile then writes nothing whenever the
     * current file is missing.
     */
    public boolean hasCreateError = false;
    /**
     * Shared by formatting and parsing; it is switched to UTC in the constructor, so timestamps
     * written and later read back agree whatever the device time zone.
     */
    public final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    public final static String DEVICE_INFO_DELIMITER = " | ";
    /**
     * Rotation threshold checked after each append; at 1,000,000 bytes or more the current file
     * becomes the backup.
     */
    public final static long MAX_BYTES_PER_FILE = 1000000;
    /**
     * Byte budget for the startup reload, shared between the current file and the backup.
     */
    public final static long MAX_BYTES_TO_LOAD = 10000;
    /**
     * Cap on the in-memory list, enforced by add only while the log view is not showing.
     */
    public final static int MAX_ITEMS_DISPLAYED_IN_LOG = 200;

    /**
     * Stored display preference only; within this class nothing reads it besides isWrapText.
     */
    private boolean wrapText = false;

    /**
     * Only one listener is kept: a new one replaces the previous one, and null stops
     * notifications.
     */
    public void setTableListener(DataListener dataListener) {
        this.dataListener = dataListener;
    }

    private DataListener dataListener;
    /**
     * readFile assigns a freshly built list here, so a reference taken from getItems before that
     * points to a different list.
     */
    public List<DebugLogItem> items;

    public List<DebugLogItem> getItems() {
        return items;
    }

    public DebugLogItem get(final int i) {
        return this.items.get(i);
    }

    /**
     * Result of reading a file tail: the parsed entries plus the byte count of the lines they came
     * from, which readFile uses to spend the remaining load budget.
     */
    public static class DebugLogFileFragment {

        private final List<DebugLogItem> items;
        /**
         * Sum of the parsed lines' byte lengths without line terminators or any skipped partial
         * line, so it can be below the bytes actually consumed.
         */
        private final long size;

        public List<DebugLogItem> getItems() { return items; }
        public long getSize() { return size; }

        public DebugLogFileFragment(final List<DebugLogItem> items, final long size) {
            this.items = items;
            this.size = size;
        }
    }

    /**
     * Returns content URIs for whichever of the current and backup files exist, current first. The
     * list is empty when the cache location is unset or neither file exists. FileProvider needs
     * the authority to match a provider declared in the app manifest, and the files must lie under
     * a path it exposes.
     */
    public ArrayList<Uri> toUri(final Context context) {
        final ArrayList<Uri> uris = new ArrayList<>();
        String cacheLocation = Application.preferences().getCacheLocation();
        if (cacheLocation == null) {
            return uris;
        }
        File logMain = new File(cacheLocation + File.separator + FILENAME);
        if (logMain.exists()) {
            uris.add(FileProvider.getUriForFile(context, "com.galtario.fileprovider", logMain));
        }
        File logBak = new File(cacheLocation + File.separator + FILENAME_BAK);
        if (logBak.exists()) {
            uris.add(FileProvider.getUriForFile(context, "com.galtario.fileprovider", logBak));
        }
        return uris;
    }

    public int size() {
        return this.items.size();
    }

    /**
     * Sets the shared formatter to UTC before readFile parses stored timestamps. No listener can
     * be registered yet, so the notifications readFile sends reach nobody.
     */
    public DebugLog() {
        this.items = new ArrayList<>();
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        readFile();
    }

    /**
     * Empties memory, deletes both files and recreates an empty current file. If an earlier
     * creation failed, hasCreateError keeps createFile from trying again.
     */
    public void clear() {
        this.items.clear();
        clearFile();
        createFile();
        notifyChangeListener();
    }

    /**
     * Drops only the in-memory entries; the files are untouched, so a new instance would reload
     * them.
     */
    public void clearMemory() {
        items.clear();
        notifyChangeListener();
    }

    /**
     * Strips every character outside letters, marks, numbers, punctuation, separators, format and
     * surrogate code points and '='. Tabs and line breaks are not in these classes; they become a
     * space before the strip, so each entry stays one line.
     */
    String regex = "[^\\p{L}\\p{M}\\p{N}\\p{P}\\p{Z}\\p{Cf}\\p{Cs}=]";
    /**
     * Compiled once per instance and reused by every add.
     */
    Pattern pattern = Pattern.compile(regex);

    /**
     * Logcat receives the raw text, prefixed with the type and a " | " delimiter, while the stored
     * entry gets the sanitised single-line form. DEBUG, INFO and WARN all go to Log.w, and ERROR
     * goes to Log.e.
     */
    public void add(String tag, Object data, DebugLogItemType type, DebugLogLevel debugLogLevel) {
        String message = type + DEVICE_INFO_DELIMITER + (data == null ? "<null> " : data.toString());
        switch (debugLogLevel) {
            case DEBUG:
                Log.w(APP_TAG + tag, message);
                break;
            case INFO:
                Log.w(APP_TAG + tag, message);
                break;
            case WARN:
                Log.w(APP_TAG + tag, message);
                break;
            case ERROR:
                Log.e(APP_TAG + tag, message);
                break;
        }

        add(new DebugLogItem(data, type, debugLogLevel, tag));
    }

    /**
     * While true, add skips trimming, so the list can grow past MAX_ITEMS_DISPLAYED_IN_LOG. The
     * next add made with it false trims the list back down.
     */
    private boolean debugLogShowing = false;

    private void add(DebugLogItem item) {
        try {
            // getData turns null into "<null>", so the conversion to String works for null data.
            // If sanitising throws anyway, the entry keeps its original data.
            item.setData(pattern.matcher(item.getData().toString().replaceAll("[\\t\\r\\n]+", " ")).replaceAll(""));
        } catch (Exception e) {
            Application.log().silentFail(e);
        }

        // Removes entries from the front until 199 remain, making room for the new one. With 203
        // entries, i runs from 203 down to 200, giving four removals and leaving 199; the add then
        // brings the list to 200.
        if (!debugLogShowing && this.items.size() >= MAX_ITEMS_DISPLAYED_IN_LOG) {
            int j = items.size();
            for (int i = j; i >= MAX_ITEMS_DISPLAYED_IN_LOG; i--) {
                try {
                    this.items.remove(0);
                } catch (Exception e) {
                    Log.e("DEBUG", "Unable to remove item");
                }
            }
        }
        try {
            this.items.add(item);
        } catch (Exception e) {
            reportDebugLogEvent("Unable to add item");
        }
        // The listener is notified before the file write, so it sees the entry even when writing
        // fails.
        notifyChangeListener();
        addToFile(item);
    }

    /**
     * One formatted line per in-memory entry, in list order, each followed by a newline.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < this.items.size(); i++) {
            sb.append(formatDebugLogItem(this.items.get(i)));
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Builds four formatted ERROR lines that are not stored anywhere: the error message, the Gson
     * JSON of a new DebugLogState, the device info and a closing note.
     */
    public String getDebugLogErrorInformation(String errorMessage) {
        DebugLogItem item = new DebugLogItem("Error loading log file for reading: " + errorMessage, DebugLogItemType.GENERAL, DebugLogLevel.ERROR, TAG);
        String errorMessageLog = formatDebugLogItem(item) + "\n";

        DebugLogState debugLogState = new DebugLogState();
        item = new DebugLogItem(Application.api().getGson().toJsonTree(debugLogState).toString(), DebugLogItemType.GENERAL, DebugLogLevel.ERROR, TAG);
        errorMessageLog += formatDebugLogItem(item) + "\n";

        item = new DebugLogItem(getDeviceInfo(), DebugLogItemType.DEVICE, DebugLogLevel.ERROR, TAG);
        errorMessageLog += formatDebugLogItem(item) + "\n";

        item = new DebugLogItem("Outputting available log from memory", DebugLogItemType.GENERAL, DebugLogLevel.ERROR, TAG);
        errorMessageLog += formatDebugLogItem(item) + "\n";

        return errorMessageLog;
    }

    /**
     * Returns the backup bytes followed by the current bytes, decoded with the platform default
     * charset. A missing current file makes FileInputStream throw; that is reported as an
     * analytics event and turned into the error information text. An empty current file yields
     * "Log file unavailable" even when a backup exists.
     */
    public String logFileToString() {
        String cacheLocation = Application.preferences().getCacheLocation();
        if (cacheLocation == null) {
            return getDebugLogErrorInformation("Cache location is null");
        }
        File logFile = new File(cacheLocation + File.separator + FILENAME);
        // Buffer sized to the file length at this moment; only the count actually read into it is
        // used below.
        byte[] dataLog = new byte[(int) logFile.length()];
        try {
            int logSize;
            try (FileInputStream inputStream = new FileInputStream(logFile)) {
                logSize = inputStream.read(dataLog);
            }
            if (logSize > 0) {
                File logBackupFile = new File(cacheLocation + File.separator + FILENAME_BAK);
                if (logBackupFile.exists()) {
                    byte[] returndataLog = new byte[(int) logBackupFile.length()];
                    int backupSize;
                    try (FileInputStream backupStream = new FileInputStream(logBackupFile)) {
                        backupSize = backupStream.read(returndataLog);
                    }
                    // Sized from the counts actually read, so a short read copies no unread zero
                    // bytes.
                    byte[] data = new byte[backupSize + logSize];
                    //copy both arrays into one destination array
                    System.arraycopy(returndataLog, 0, data, 0, backupSize);
                    System.arraycopy(dataLog, 0, data, backupSize, logSize);
                    return new String(data);
                } else {
                    return new String(dataLog);
                }
            }
        } catch (Exception e) {
            reportDebugLogEvent("[logFileToString]" + e.getMessage());
            return getDebugLogErrorInformation(e.getMessage());
        }
        return "Log file unavailable";
    }

    public void setDebugShowing(boolean debugShowing) {
        this.debugLogShowing = debugShowing;
    }

    /**
     * Returns true once an empty current file exists. createNewFile fails when the file is already
     * there, so the file is then deleted and recreated, which means calling this on an existing
     * log truncates it. mkdir creates only the last directory level, so a missing parent also
     * counts as a failure.
     */
    private boolean createFile() {
        if (this.hasCreateError) {
            return false;
        }

        String cacheLocation = Application.preferences().getCacheLocation();
        if (cacheLocation == null) {
            return false;
        }

        File file = new File(cacheLocation + File.separator + FILENAME);
        try {
            File dir = new File(cacheLocation);
            if (!dir.exists()) {
                boolean success = dir.mkdir();
                if (!success) {
                    hasCreateError = true;
                    return false;
                }
            }
            boolean success = file.createNewFile();
            if (!success) {
                success = file.delete();
                if (success) {
                    success = file.createNewFile();
                    if (!success) {
                        hasCreateError = true;
                        return false;
                    }
                } else {
                    hasCreateError = true;
                    return false;
                }
            }
            // Opening and closing an appending writer confirms the new file can be written; an
            // IOException here or from createNewFile also sets hasCreateError.
            BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file, true));
            bufferedWriter.flush();
            bufferedWriter.close();
            return true;
        } catch (IOException e) {
            reportDebugLogEvent("[createFile]" + e.getMessage());
            hasCreateError = true;
            return false;
        }
    }

    /**
     * Layout is date, type label, "[tag] data" and level label separated by tabs.
     * getItemsFromEndOfFile splits on these tabs, so the data must contain none, which add ensures
     * before storing.
     */
    private String formatDebugLogItem(final DebugLogItem item) {
        return DebugLog.dateFormat.format(item.getDate()) + "\t" +
                item.getTypeLabel() + "\t" +
                "[" + item.getTag() + "] " + item.getData() + "\t" +
                item.getLevelLabel();
    }

    /**
     * Appends one line, then rotates once the file has reached MAX_BYTES_PER_FILE: the old backup
     * is deleted, the current file is renamed to it and a fresh current file is created. A write
     * failure is ignored, and the size check still runs.
     */
    private void addToFile(DebugLogItem item) {
        String cacheLocation = Application.preferences().getCacheLocation();
        if (cacheLocation == null) {
            return;
        }
        File file = new File(cacheLocation + File.separator + FILENAME);
        // createFile runs only when the file is missing, because on an existing file it would
        // truncate it.
        if (!file.exists() && !createFile()) {
            return;
        }

        try (final BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file, true))) {
            bufferedWriter.write(formatDebugLogItem(item));
            bufferedWriter.newLine();
            bufferedWriter.flush();
        } catch (IOException e) {
        }

        if (file.length() >= MAX_BYTES_PER_FILE) {
            final File logFileBackup = new File(cacheLocation + File.separator + FILENAME_BAK);
            if (logFileBackup.exists()) {
                boolean success = logFileBackup.delete();
                if (!success) {
                    Application.log().addGeneral(TAG, "Unable to delete log history", DebugLogLevel.ERROR);
                }
            }
            boolean success = file.renameTo(logFileBackup);
            if (!success) {
                Application.log().addGeneral(TAG, "Unable to rename log history", DebugLogLevel.ERROR);
            }
            createFile();
        }
    }

    /**
     * Reloads up to MAX_BYTES_TO_LOAD bytes of lines. For example, if the current file's tail
     * yields lines totalling 6,000 bytes, up to 4,000 more bytes are read from the end of the
     * backup and placed before them. When the current file supplies the full 10,000, the backup is
     * not read.
     */
    private void readFile() {

        String cacheLocation = Application.preferences().getCacheLocation();
        if (cacheLocation == null) {
            return;
        }
        File logFile = new File(cacheLocation + File.separator + FILENAME);
        long textSize = 0;
        if (logFile.exists()) {
            DebugLogFileFragment text = getItemsFromEndOfFile(logFile, MAX_BYTES_TO_LOAD);
            // Replaces the list built by the constructor; when the current file is absent, that
            // empty list stays.
            items = text.getItems();
            notifyChangeListener();
            textSize = text.getSize();
        }

        if (textSize < MAX_BYTES_TO_LOAD) {
            logFile = new File(cacheLocation + File.separator + FILENAME_BAK);
            if (logFile.exists()) {
                DebugLogFileFragment text2 = getItemsFromEndOfFile(logFile, MAX_BYTES_TO_LOAD - textSize);
                // older backup entries come first, followed by the current log entries
                List<DebugLogItem> combined = text2.getItems();
                combined.addAll(items);
                items = combined;
                notifyChangeListener();
            }
        }
    }

    /**
     * Parses up to byteCount bytes taken from the file's end; a file of 25,000 bytes with a budget
     * of 10,000 is read from offset 15,000. readLine turns each byte into one char, so non-ASCII
     * text is not decoded as UTF-8. Any exception ends the loop, and the entries parsed so far are
     * returned.
     */
    private DebugLogFileFragment getItemsFromEndOfFile(final File file, final long byteCount) {
        final List<DebugLogItem> items = new ArrayList<>();
        long size = 0;
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r")) {
            long ptr = 0;
            if (randomAccessFile.length() > byteCount) {
                ptr = randomAccessFile.length() - byteCount;
            }
            // When reading starts mid-file, bytes up to the next newline are skipped so a cut line
            // is not parsed. The ptr > 0 test keeps the first line when reading starts at offset
            // 0.
            randomAccessFile.seek(ptr); //seek to last `byteCount` symbols
            // skip the partial first line
            while (ptr > 0 && ptr < randomAccessFile.length() && randomAccessFile.read() != '\n') {
                ++ptr;
            }

            String line;
            while ((line = randomAccessFile.readLine()) != null) {
                String[] values = line.split("\t");
                Date date = DebugLog.dateFormat.parse(values[0]);
                DebugLogItemType type = DebugLogItemType.getIdFromLabel(values[1]);
                // This field holds "[tag] data" as written, so the original tag stays inside the
                // content while the rebuilt entry's tag becomes "[n/a]".
                String logContent = values[2];
                DebugLogLevel debugLogLevel = DebugLogLevel.INFO;
                // Lines without a fourth field default to INFO.
                if (values.length > 3) {
                    debugLogLevel = DebugLogLevel.getIdFromLabel(values[3]);
                }
                items.add(new DebugLogItem(date, logContent, type, debugLogLevel, "[n/a]"));
                // Counts the bytes of the line text only, not its terminator.
                size += line.getBytes().length;
            }
        } catch (Exception e) {
        }
        return new DebugLogFileFragment(items, size);
    }

    /**
     * Deletes both log files; failures are recorded as ERROR entries rather than thrown.
     */
    private void clearFile() {
        String cacheLocation = Application.preferences().getCacheLocation();
        if (cacheLocation == null) {
            return;
        }
        File file = new File(cacheLocation + File.separator + FILENAME);
        if (file.exists()) {
            boolean success = file.delete();
            if (!success) {
                Application.log().addGeneral(TAG, "Unable to delete debug log", DebugLogLevel.ERROR);
            }
        }

        final File logFileBackup = new File(cacheLocation + File.separator + FILENAME_BAK);
        if (logFileBackup.exists()) {
            boolean success = logFileBackup.delete();
            if (!success) {
                Application.log().addGeneral(TAG, "Unable to delete debug log history", DebugLogLevel.ERROR);
            }
        }
    }

    /**
     * Joins fields with " | ": network name and IP, Android release and SDK level, app version
     * name and code, the Wi-Fi flag, free storage and RAM, user id, display size and density, font
     * scale, display scale and battery state. Failed version, storage or display-scale lookups
     * leave a fallback value instead of breaking the string.
     */
    public String getDeviceInfo() {
        String tab = " | ";

        String deviceInfo = NetworkConnectivity.DISPLAY_NAME + "(" + NetworkConnectivity.IP + ")";
        deviceInfo += tab + "Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";

        String versionName = "";
        int versionCode = 0;
        try {
            PackageInfo pInfo = Application.getContext().getPackageManager().getPackageInfo(Application.getContext().getPackageName(), 0);
            versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;
        } catch (Exception e) {
            Application.log().silentFail(e);
        }

        deviceInfo += tab + versionName + " (" + versionCode + ")";

        deviceInfo += tab + NetworkConnectivity.HAS_WIFI;

        //storage space
        try {
            StatFs stat = new StatFs(Downloader.getExternalFilesDirectory().getAbsolutePath());
            // Free space is available blocks times block size, computed in long so large volumes
            // do not overflow int.
            long bytesAvailable = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
            deviceInfo += tab + "storage: " + readableFileSize(bytesAvailable) + " free";
        } catch (Exception e) {
            deviceInfo += tab + "storage: N/A";
        }

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) Application.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // If the service is unavailable, availMem stays 0 and prints as "0".
        if (activityManager != null) {
            activityManager.getMemoryInfo(mi);
        }
        deviceInfo += tab + "ram: " + readableFileSize(mi.availMem) + " free";

        deviceInfo += tab + "cpu: n/a";

        deviceInfo += tab + "userid: " + Application.preferences().getUserId();

        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        deviceInfo += tab + "display: " + metrics.widthPixels + "x" + metrics.heightPixels + " (" + metrics.densityDpi + ")";

        deviceInfo += tab + "font scale: " + Resources.getSystem().getConfiguration().fontScale;

        float densityScale = 0;
        try {
            // Ratio of the current configuration density to the device's stable density; for
            // example, 480 / 420 gives about 1.14.
            densityScale = (float) Resources.getSystem().getConfiguration().densityDpi / DisplayMetrics.DENSITY_DEVICE_STABLE;
            deviceInfo += tab + "display scale: " + densityScale;
        } catch (Exception e) {
            deviceInfo += tab + "display scale: N/A";
        }

        deviceInfo += tab + BatteryUsage.getDebug();

        return deviceInfo;
    }

    /**
     * Picks the unit from the base-1024 logarithm. For example, 1,572,864 gives a logarithm of
     * about 2.06, so group 2; dividing by 1,048,576 gives 1.5, printed as "1.5 MB". Zero or
     * negative sizes print "0".
     */
    private String readableFileSize(final long size) {
        if (size <= 0) return "0";
        final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
        int digitGroup = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroup)) + " " + units[digitGroup];
    }

    public boolean isWrapText() {
        return this.wrapText;
    }

    public void setWrapText(final boolean wrapText) {
        this.wrapText = wrapText;
    }

    // region notify

    private void notifyChangeListener() {
        // Runs the listener synchronously on the thread that changed the log.
        if (dataListener != null) {
            dataListener.onChanged();
        }
    }

    // endregion

    // region user event wrappers

    public void addGeneral(String tag, String message, DebugLogLevel debugLogLevel) {
        add(tag, message, DebugLogItemType.GENERAL, debugLogLevel);
    }

    public void addNetwork(String tag, String message, DebugLogLevel debugLogLevel) {
        add(tag, message, DebugLogItemType.NETWORK, debugLogLevel);
    }

    public void addDevice(String tag, String message, DebugLogLevel debugLogLevel) {
        add(tag, message, DebugLogItemType.DEVICE, debugLogLevel);
    }

    public void addUI(String tag, String message, DebugLogLevel debugLogLevel) {
        add(tag, message, DebugLogItemType.UI, debugLogLevel);
    }

    /**
     * Entries are dropped entirely, not queued, until the database reports that it has loaded.
     */
    public void addDB(String tag, String message, DebugLogLevel debugLogLevel) {
        if (!Application.db().getLoaded()) {
            return;
        }
        add(tag, message, DebugLogItemType.DB, debugLogLevel);
    }

    public void addPlayer(String tag, String message, DebugLogLevel debugLogLevel) {
        add(tag, message, DebugLogItemType.PLAYER, debugLogLevel);
    }

    public void addPQ(String tag, String message, DebugLogLevel debugLogLevel) {
        add(tag, message, DebugLogItemType.PQ, debugLogLevel);
    }

    public void addPayment(String tag, String message, DebugLogLevel debugLogLevel) {
        add(tag, message, DebugLogItemType.PAYMENT, debugLogLevel);
    }

    /**
     * Logs the Gson JSON tree of a new DebugLogState as an INFO entry tagged SETTINGS.
     */
    public void addPreferences() {
        DebugLogState debugLogState = new DebugLogState();
        addGeneral("SETTINGS", Application.api().getGson().toJsonTree(debugLogState).toString(), DebugLogLevel.INFO);
    }

    public void addReleaseType(final String releaseType) {
        addGeneral("RELEASE", releaseType, DebugLogLevel.INFO);
    }

    public void addIssueHistory() {
        try {
            // Logs at most the first 11 history items; an exception stops the loop and is passed
            // to silentFail.
            for (int i = 0; i < Math.min(Application.issueHistory().getCount(), 11); i++) {
                IssueHistoryItem item = Application.issueHistory().get(i);
                addGeneral("GENERAL", "Potential Issue: " + DebugLog.dateFormat.format(item.getTimestamp()) + " " + item.getTitle(), DebugLogLevel.INFO);
            }
        } catch (Exception e) {
            Application.log().silentFail(e);
        }
    }

    // endregion

    // region report

    public static final String DEBUG_LOG_ERROR_EVENT = "debug_log_error";
    public static final String DEBUG_LOG_ERROR_EVENT_MESSAGE_ATTRIBUTE = "debug_log_error_message";

    /**
     * Sends an analytics event carrying the user id and, when non-null, the message. It is skipped
     * on devices flagged by SystemUtil, and any exception goes to silentFail instead of escaping.
     */
    public void reportDebugLogEvent(String message) {
        if(SystemUtil.isAmazonDevice()) {
            return;
        }
        
        try {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(Application.getContext());
            mFirebaseAnalytics.setUserId(String.valueOf(Application.preferences().getUserId()));
            Bundle params = new Bundle();
            if (message != null) {
                params.putString(DEBUG_LOG_ERROR_EVENT_MESSAGE_ATTRIBUTE, message);
            }
            mFirebaseAnalytics.logEvent(DEBUG_LOG_ERROR_EVENT, params);
        } catch (Exception e) {
            Application.log().silentFail(e);
        }
    }

    /**
     * On devices flagged by SystemUtil nothing is logged at all. Otherwise the message is added as
     * an ERROR entry prefixed "EXCEPTION: ", and the exception is handed to silentFail.
     */
    public void reportException(final String tag, final DebugLogItemType type, final Exception exception) {
        if(SystemUtil.isAmazonDevice()) {
            return;
        }
        add(tag, "EXCEPTION: " + exception.getMessage(), type, DebugLogLevel.ERROR);
        Application.log().silentFail(exception);
    }

    // endregion

    // region silentFail

    public void silentFail(Exception e) {
        // Prints only for users marked as testers; for everyone else the exception is discarded.
        if (Application.preferences().getUserIsTester()) {
            Log.e("DebugLog", "silentFail Error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // endregion

    // region listener

    public interface DataListener {
        /**
         * Invoked after each add, clear and clearMemory, and during readFile's reloads.
         */
        void onChanged();
    }

    // endregion
}
