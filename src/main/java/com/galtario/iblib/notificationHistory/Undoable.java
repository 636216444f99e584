/*
 * Base for an action that reverses a notified change. singleUndo starts true, so the action is
 * discarded after one undo.
 */
package com.galtario.iblib.notificationHistory;

import android.app.Activity;

public abstract class Undoable
{
  protected String message = "";
  protected boolean singleUndo = true;

  public Undoable(String message)
  {
    this.message = message;
  }

  public String getMessage()
  {
    return message;
  }



  public boolean isSingleUndo()
  {
    return singleUndo;
  }

  public abstract void undo(Activity activity);
}
