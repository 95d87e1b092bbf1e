/*
 * Switching an operation off binds its action-map keys to one shared do-nothing action, and
 * switching it back on removes those entries so lookup falls through to the parent map that
 * Swing's text UI installs. Copy, paste and cut each cover two keys: the TransferHandler action
 * name and the DefaultEditorKit name.
 */
package tordevia.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JTextPane;
import javax.swing.TransferHandler;
import javax.swing.text.DefaultEditorKit;

/**
 * A text pane whose copy, paste, cut and delete can each be switched off; a switched-off
 * operation does nothing from the keyboard or a menu.
 */
public class CustomTextPane extends JTextPane {
	private static final long serialVersionUID = 1L;
	/**
	 * It has no state, so one instance can stand in for every disabled key.
	 */
	private static final Action NOTHING = new AbstractAction() {
		private static final long serialVersionUID = 1L;
		public void actionPerformed(ActionEvent e) {
		}
	};

	public void setCopyEnabled(boolean b) {
		enableActions(b, TransferHandler.getCopyAction().getValue(Action.NAME), DefaultEditorKit.copyAction);
	}

	public void setPasteEnabled(boolean b) {
		enableActions(b, TransferHandler.getPasteAction().getValue(Action.NAME), DefaultEditorKit.pasteAction);
	}

	public void setCutEnabled(boolean b) {
		enableActions(b, TransferHandler.getCutAction().getValue(Action.NAME), DefaultEditorKit.cutAction);
	}

	public void setDeleteEnabled(boolean b) {
		enableActions(b, DefaultEditorKit.deletePrevCharAction, DefaultEditorKit.deleteNextCharAction,
				DefaultEditorKit.deletePrevWordAction, DefaultEditorKit.deleteNextWordAction);
	}

	private void enableActions(boolean b, Object... keys) {
		for(Object key:keys) {
			// Enabling a key that was never disabled changes nothing, because there is no local
			// entry to remove.
			if(b) getActionMap().remove(key);
			else getActionMap().put(key, NOTHING);
		}
	}
}
