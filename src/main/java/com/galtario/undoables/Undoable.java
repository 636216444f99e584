/*
 * Base for undoable actions: holds a message and a singleUndo flag, true unless a subclass clears
 * it; subclasses implement undo against an activity and listener.
 */
package com.galtario.undoables;

import android.app.Activity;

import com.galtario.ActionListener;

public abstract class Undoable {
	protected String message;
	protected boolean singleUndo = true;

	public Undoable(String message) {
		this.message = message;
	}

	public String getMessage() {
		return this.message;
	}

	public boolean isSingleUndo() {
		return this.singleUndo;
	}

	public abstract void undo(Activity activity, ActionListener listener);
}
