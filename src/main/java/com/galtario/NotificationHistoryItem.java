/*
 * Holds one entry of the notification history: a title, creation time, highlight flag, viewed flag
 * and an optional undo action. Undoing runs the stored action and discards it when it allows only
 * a single undo, so canUndo then reports false.
 */
package com.galtario;

import android.app.Activity;
import android.util.Log;

import com.galtario.undoables.Undoable;

import java.util.Date;

/**
 * This class is used to track each notification item in the notification history.
 */
public class NotificationHistoryItem {
    /**
     * Captured once in the constructor; getDate builds a new Date from it on each call.
     */
    private final Long timestamp;
    private final String title;
    /**
     * Transient, so it is skipped by serialization; a deserialized item has a null undoable and
     * canUndo returns false.
     */
    private transient Undoable undoable;
    private final boolean highlighted;
    private boolean wasViewed = false;


    public NotificationHistoryItem( String title, Undoable undoable, boolean highlighted ) {
        super();
        this.title = title;
        this.undoable = undoable;
        timestamp = System.currentTimeMillis();
        this.highlighted = highlighted;
    }

    public String getTitle() {
        return title;
    }

    public Date getDate() {
        return new Date( timestamp );
    }

    public boolean canUndo(){
        return undoable != null;
    }

    public Undoable getUndoable() {
        return undoable;
    }

    public void setUndoable( Undoable possibleUndoable ) {
        undoable= possibleUndoable;
    }

    public boolean isHighlighted(){
        return highlighted;
    }

    public boolean wasViewed(){
        return wasViewed;
    }

    public void setViewed( boolean viewed){
        wasViewed = viewed;
    }

    /**
     * The undoable can use a UI if the user wants to see what is going to be undone.
     */
    public void undo( Activity activity, ActionListener listener ) {
        if( undoable != null ) {
            undoable.undo( activity, listener );
            // Single-use actions are dropped after running; other actions stay and can be undone
            // again.
            if( undoable.isSingleUndo() ){
                undoable = null;
            }
        }else{
            // Undoing with nothing stored only logs a warning; it does not throw.
            Log.w("UNDO", "Attempt to undo null undoable" );
        }
    }
}
