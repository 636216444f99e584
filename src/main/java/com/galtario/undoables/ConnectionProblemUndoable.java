/*
 * Connection-problem undoable whose undo shows the listener's dozing dialog; it clears singleUndo,
 * so isSingleUndo reports false.
 */
package com.galtario.undoables;

import android.app.Activity;

import com.galtario.ActionListener;

public class ConnectionProblemUndoable extends Undoable {
	public ConnectionProblemUndoable(String message) {
		super(message);
		singleUndo = false;
	}

	@Override
	public void undo(Activity activity, ActionListener listener) {
		listener.showDozingDialog();
	}
}
