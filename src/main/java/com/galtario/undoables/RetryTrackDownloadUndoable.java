/*
 * Undo action that re-runs a download for the stored track ids by asking the current activity,
 * when it implements ActionListener, to uncache and then cache them; otherwise it only logs an
 * error.
 */
package com.galtario.undoables;

import android.app.Activity;

import com.galtario.ActionListener;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.notificationHistory.Undoable;

public class RetryTrackDownloadUndoable extends Undoable
{
    public final static String TAG = "RetryTrackDownloadUndoable";
    private Long[] trackIds;

    public RetryTrackDownloadUndoable(String message, Long[] trackIds)
    {
        super(message);
        this.trackIds = trackIds;
    }

    @Override
    public void undo(Activity context)
    {
        if (context instanceof ActionListener)
        {
            ActionListener listener = (ActionListener)context;
            // Uncaching comes first, so the last call made on these ids is cacheTracks.
            listener.uncacheTracks(trackIds);
            listener.cacheTracks(trackIds);
        } else
        {
            Application.log().addGeneral(TAG, "Unable to get context from activity", DebugLogLevel.ERROR);
        }
    }
}
