package tordevia.base;

import java.util.Vector;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledDocument;

/**
 * Base of a program's run: messages go to the messenger pane once one is set, to standard output
 * before.
 */
public abstract class BaseRun<T extends JTextPane> {
	public static int errorLimit = 99;
	public static boolean redirectToFile = false;
	public static boolean redirectToMessenger = false;

	protected T messenger = null;

	/**
	 * Start-up of a run; subclasses call it from their constructors, so it must not call title()
	 * or other overridden methods that read a subclass's fields.
	 */
	public void init() {
		// Until setMessenger is called again, messages go to standard output.
		messenger = null;
	}

	/**
	 * Empties the messenger pane unless keep is true.
	 */
	public void clear(boolean keep) {
		// With keep true, or with no pane set, nothing is cleared.
		if(!keep && messenger!=null) messenger.setText("");
	}

	public void setMessenger(T messenger) {
		this.messenger = messenger;
	}

	public void printMessage(String message) {
		printMessage(message, new SimpleAttributeSet());
	}

	public void printMessage(String message, SimpleAttributeSet style) {
		// Without a pane the style is dropped and only the text is printed.
		if(messenger==null) System.out.println(message);
		else printMessageTextPane(messenger, message+"\n", style);
	}

	/**
	 * Appends text to the end of pane with the given style.
	 */
	public void printMessageTextPane(JTextPane pane, String text, SimpleAttributeSet style) {
		try {
			StyledDocument doc = pane.getStyledDocument();
			doc.insertString(doc.getLength(), text, style);
			// The caret moves to the end, so the pane scrolls to the newest message.
			pane.setCaretPosition(doc.getLength());
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}

	public abstract void clear();

	public abstract String title();

	public abstract String version();

	public abstract String getLogFilePath();

	public abstract void load(Vector<String> lines);

	public abstract String printDeclaration(String indent);

	public abstract String name();

	public abstract String outdir();
}
