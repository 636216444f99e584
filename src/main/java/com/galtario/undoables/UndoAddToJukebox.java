/*
 * Undo action that takes the stored song ids back out of the jukebox through the current
 * activity's ActionListener, logging an error instead when the activity does not implement that
 * interface.
 */
package com.galtario.undoables;

import android.app.Activity;

import com.galtario.ActionListener;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.notificationHistory.Undoable;

public class UndoAddToJukebox extends Undoable
{
    public static String TAG = "UndoAddToJukebox";
    private Long[] songIds;

    public UndoAddToJukebox(String message, Long[] songIds)
    {
        super(message);
        this.songIds = songIds;
    }

    @Override
    public void undo(Activity context)
    {
        // A null context also fails instanceof and reaches the log branch.
        if (context instanceof ActionListener)
        {
            ActionListener listener = (ActionListener)context;
            listener.removeFromJukebox(songIds, true, null, null);
        } else
        {
            Application.log().addGeneral(TAG, "Unable to get context from activity", DebugLogLevel.ERROR);
        }
    }
}
