/*
 * Holds one history entry: its title, its creation time in epoch milliseconds, whether it is a
 * highlighted alert, and whether it has been viewed. The undoable field is transient, so Gson
 * neither writes nor reads it. Items loaded from storage therefore cannot be undone until
 * setUndoable supplies an action. undo runs the action and then drops it if it is single-use,
 * after which canUndo returns false.
 */
package com.galtario.iblib.notificationHistory;

import android.app.Activity;
import android.util.Log;

import java.util.Date;

public class NotificationHistoryItem
{

  private final String title;
  private transient Undoable undoable;
  private final Long timestamp;
  // Highlighted items are alerts
  private final boolean highlighted;
  // Whether the user has viewed this alert
  private boolean wasViewed = false;

  public NotificationHistoryItem(String title, Undoable undoable, boolean highlighted)
  {
    this.title = title;
    this.undoable = undoable;
    this.timestamp = System.currentTimeMillis();
    this.highlighted = highlighted;
  }

  public String getTitle()
  {
    return title;
  }

  public Date getDate()
  {
    return new Date(timestamp);
  }

  public boolean canUndo()
  {
    return undoable != null;
  }

  public Undoable getUndoable()
  {
    return undoable;
  }

  public void setUndoable(Undoable undoable){
    this.undoable = undoable;
  }

  public boolean isHighlighted()
  {
    return highlighted;
  }

  public boolean wasViewed()
  {
    return wasViewed;
  }

  public void setViewed(boolean wasViewed)
  {
    this.wasViewed = wasViewed;
  }

  public void undo(Activity activity)
  {
    if (undoable != null)
    {
      undoable.undo(activity);
      if (undoable.isSingleUndo())
      {
        undoable = null;
      }
    }
    else
    {
      Log.w("UNDO", "Attempt to undo null undoable");
    }


  }

}
