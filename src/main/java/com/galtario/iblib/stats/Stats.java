package com.galtario.iblib.stats;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.reflect.TypeToken;
import com.galtario.iblib.ActivityDetectionReceiver;
import com.galtario.iblib.Application;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.chain.ChainException;
import com.galtario.iblib.chain.StatusChain;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.homeAudio.HomeAudio;
import com.galtario.iblib.types.MediaCommandType;
import com.galtario.iblib.util.AsyncExecutor;
import com.galtario.iblib.util.DataFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Statistics for the library
 *
 */
public class Stats extends DataFile
{
    public static final String TAG = "Stats";
    /** List of stored plays by day */
    private List<StatsItem> plays = new ArrayList<>();

    /** Status chain for updating the stats remotely */
    StatusChain statusChain = null;
    AsyncExecutor updatePlaysTask = null;

    private volatile boolean updatingStats = false;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Stats constructor
     */
    public Stats()
    {
        super("stats.ibdb");
        this.localBroadcastManager = LocalBroadcastManager.getInstance(Application.getContext());
    }

    /**
     * Adds a stats item to local storage
     *
     * @param event the event type FAIL, SKIP, PLAY
     * @param trackId id of the track
     * @param time when the event fired
     * @param failMessage failure message, if failed
     * @param code the activity being done when the event fired
     */
    public void setData(final StatsEvent event, final Long trackId, final Long time, final String failMessage, final Integer code)
    {
        // Each event gets its own thread, so callers return at once. The whole list is saved, and
        // an upload is tried, after every event.
        new Thread(() ->
        {
            synchronized (Stats.this)
            {
            boolean logged = false;

            // getDayNow gives "yyyy-MM-dd HH:mm:ss" in UTC, and the part before the space is the
            // date. Events therefore group by UTC calendar day, not by local day.
            String today = getDayNow(time).split(" ")[0];

            //Iterate days
            for ( StatsItem i : plays )
            {
                String checkDay = i.getDay().split(" ")[0];

                // Every stored entry with the same date gets the event, not just the first one.
                if ( checkDay.equals(today) )
                {
                    logged = true;

                    //We're an existing event for this day, but is there a matching entry for the event?
                    if ( i.getDetail().containsKey( trackId.toString()) )
                    {
                        //Ahh a contains it
                        List<StatsItemDetail> items = i.getDetail().get(trackId.toString());

                        if (items != null)
                        {
                            // Each event appends its own detail entry, so one track can collect
                            // several mixed PLAY, SKIP and FAIL entries in a day.
                            items.add(new StatsItemDetail(event.toString().toLowerCase(), failMessage, code));
                        }
                    }
                    else
                    {
                        //Doesn't contain
                        List<StatsItemDetail> days = new ArrayList<>();
                        days.add(new StatsItemDetail(event.toString().toLowerCase(), failMessage, code));
                        i.getDetail().put(trackId.toString(), days);
                    }

                    //Increment the main play count
                    if ( event.equals(StatsEvent.PLAY) )
                    {
                        // Only PLAY events change the count, and a track's first play of the day
                        // starts at 1.
                        Integer prevCount = i.getPlays().get(trackId.toString());

                        if ( prevCount != null )
                        {
                            prevCount++;
                        }
                        else
                        {
                            prevCount = 1;
                        }

                        // prevCount++ makes a new boxed Integer, so the put is what stores the new
                        // count.
                        i.getPlays().put(trackId.toString(), prevCount);
                    }
                }
            }

            // No stored entry has today's date, so a new day entry is added.
            if (!logged)
            {
                //Must be a fresh day
                HashMap<String, List<StatsItemDetail>> detail = new HashMap<>();

                List<StatsItemDetail> sid = new ArrayList<>();
                sid.add(new StatsItemDetail(event.toString().toLowerCase(), failMessage, code));

                detail.put(trackId.toString(), sid); //Create the first detail entry

                if ( event.equals(StatsEvent.PLAY) )
                {
                    //Increment the plays count
                    HashMap<String, Integer> playCount = new HashMap<>();
                    playCount.put(trackId.toString(), 1);
                    // The stored day keeps the full timestamp. Matching above uses only the date
                    // part.
                    plays.add(new StatsItem(getDayNow(time), playCount, detail));
                }
                else
                {
                    //Not a play, so don't increment
                    plays.add(new StatsItem(getDayNow(time), detail));
                }
            }

            save();
            }

            sendStatsUpdate();
        }).start();
    }

    /**
     * Log a fail event for later analysis
     *
     * @param trackId the track id of the failed track
     * @param message the reason for the failure
     */
    public void addFail(final Long trackId, final String message)
    {
        Application.log().addGeneral(TAG, "Adding fail " + trackId + " " + message, DebugLogLevel.INFO);
        setData(StatsEvent.FAIL, trackId, System.currentTimeMillis(), message, ActivityDetectionReceiver.getActivityStateForStats());
    }

    /**
     * Log a skip event for later analysis
     *
     * @param trackId id of the skipped track
     */
    public void addSkip(final Long trackId)
    {
        // Skips are recorded only while HomeAudio.isConnectedToSelf() is true. Plays and fails are
        // always recorded.
        if (HomeAudio.isConnectedToSelf())
        {
            Application.log().addGeneral(TAG,
                    "Adding skip " + trackId, DebugLogLevel.INFO);

            setData(StatsEvent.SKIP, trackId, System.currentTimeMillis(), null,
                    ActivityDetectionReceiver.getActivityStateForStats());
        }
    }

    /**
     * Log a play event for later analysis
     *
     * @param trackId track id of the played track
     */
    public void addPlay(final Long trackId)
    {
        Application.log().addGeneral(TAG, "Adding play " + trackId, DebugLogLevel.INFO);
        setData(StatsEvent.PLAY, trackId, System.currentTimeMillis(), null,
                ActivityDetectionReceiver.getActivityStateForStats());
    }

    /**
     * Format the given time as a UTC timestamp
     *
     * @param time the time in milliseconds
     * @return The timestamp
     */
    public String getDayNow(final Long time)
    {
        // A new SimpleDateFormat is made on each call because the class is not thread safe and
        // setData runs on separate threads. The output is in UTC whatever the device zone is.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(time);
    }

    /**
     * Returns the live list, not a copy, so changes made by callers are saved and uploaded.
     */
    public List<StatsItem> getPlays()
    {
        return plays;
    }

    /**
     * Clear the local storage
     *
     * @return true if successful
     */
    @Override
    public synchronized boolean clear()
    {
        plays.clear();
        return super.clear();
    }

    @Override
    public File save()
    {
        return save(getPath());
    }

    @Override
    public File save(final String filePath)
    {
        // FileWriter opens in append mode, so the JSON goes after anything the base save left in
        // the file.
        File file = super.save(filePath);

        if (file == null)
        {
            return null;
        }

        try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file, true)))
        {

            // A null list is replaced with an empty one so the file holds an empty JSON array
            // rather than null.
            if (plays == null)
            {
                plays = new ArrayList<>();
            }

            Application.log().addGeneral(TAG, "Stats saved " + plays.size() + " days to "
                    + file.getName(), DebugLogLevel.INFO);

            Application.api().getGson().toJson(plays, bufferedWriter);
            bufferedWriter.flush();
        }
        catch (Exception e)
        {
            Application.log().addGeneral(TAG, "Error saving Stats data: " + e.getMessage(),
                    DebugLogLevel.ERROR);

            return null;
        }

        return file;
    }

    @Override
    public File load(final String filePath)
    {
        File file = super.load(filePath);

        if (file == null)
        {
            return createNew();
        }

        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file)))
        {
            // Only the first line is read, so the whole list must be written on one line.
            String line = bufferedReader.readLine(); //Read the first line

            Type listType = new TypeToken<ArrayList<StatsItem>>() {}.getType();
            // An empty file makes readLine return null, and Gson then returns null, which is
            // replaced by an empty list below.
            plays = Application.api().getGson().fromJson(line, listType);

            if (plays == null)
            {
                plays = new ArrayList<>();
            }

            Application.log().addGeneral(TAG, "Stats loaded " + plays.size() + " days",
                    DebugLogLevel.INFO);

        }
        catch (Exception e)
        {
            Application.log().addGeneral(TAG, "Error loading Stats data: " + e.getMessage(),
                    DebugLogLevel.ERROR);

            // Any read or parse error drops the stored stats and starts a new empty file.
            return createNew();
        }

        return file;
    }

    @Override
    public File createNew()
    {
        Application.log().addGeneral(TAG, "Creating new", DebugLogLevel.INFO);
        plays = new ArrayList<>();
        // May return null if writing fails.
        return save();
    }

    public synchronized void sendStatsUpdate()
    {
        //Now attempt to send stats in background
        if (!Application.stats().getPlays().isEmpty() && !updatingStats)
        {
            // The flag stops a second upload from starting while one is in progress. Both
            // callbacks reset it.
            updatingStats = true;

            statusChain = new StatusChain(new StatusChain.StatusChainListener()
            {
                @Override
                public void onReceivedStatus(SimpleResponse status)
                {
                    Application.log().addNetwork(TAG, "Stats updated", DebugLogLevel.INFO);
                    Application.log().addGeneral(TAG, "MediaCommandType.STATS_UPDATED", DebugLogLevel.INFO);

                    //Notify listeners that the stats were sent
                    Intent serviceIntent = new Intent("com.galtario.iblib.media.command");
                    // Receivers read this extra to tell a stats update from other media commands.
                    serviceIntent.putExtra("com.galtario.iblib.media.command.type", MediaCommandType.STATS_UPDATED);
                    localBroadcastManager.sendBroadcast(serviceIntent);

                    updatingStats = false;
                    updatePlaysTask = null;
                }

                @Override
                public void onException(ChainException e)
                {
                    Application.log().addNetwork(TAG, "Unable to send stats", DebugLogLevel.ERROR);
                    // The data stays stored on failure, and the next event's sendStatsUpdate tries
                    // again.
                    updatingStats = false;
                    updatePlaysTask = null;
                }
            });

            statusChain.get(Application.stats().getPlays());
        }
    }
}
