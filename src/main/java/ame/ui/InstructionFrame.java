/*
 * Builds a read-only help window describing what the main window's nuclide field accepts: single
 * nuclides, whole A, Z or N chains, comma lists, column picks after colons, computed columns,
 * parity filters and Q values typed as mass differences. The caller picks the size, and the
 * constructor does all the work.
 */
package ame.ui;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

/**
 * Window explaining what the nuclide field of the main window accepts; it shows itself.
 */
public class InstructionFrame extends JFrame {
	private static final long serialVersionUID = 1L;

	public InstructionFrame(int width, int height) {
		setTitle("Instructions");
		JTextPane pane = new JTextPane();
		// The content type must be HTML before setText runs, or the tags would show as plain text.
		pane.setContentType("text/html");
		// Read-only, so the help text cannot be changed by typing into it.
		pane.setEditable(false);
		pane.setText("<HTML><b>Type in the Nuclide field and press Enter or Get</b> (case does not matter):<ul>"
				+ "<li><b>65As</b>: AME and NUBASE ground-state data of one nuclide, with the Q values of its neighbours"
				+ " (1NN is the neutron)</li>"
				+ "<li><b>65</b> or <b>A=65</b>, <b>Z=33</b> or <b>As</b>, <b>N=32</b>: all nuclides of a mass number,"
				+ " element or neutron number; an element alone also gives its default mass number</li>"
				+ "<li>comma lists: <b>65As,66Se,A=64,Z=30</b></li>"
				+ "<li><b>:</b> picks the columns, e.g. <b>A=65:QA:SN</b>. Names: QBM QEC SN SP QA S2N S2P QEP QBN Q2B"
				+ " MASS ME BE Q4B QDA QPA QNA ORIG, and from NUBASE T ES JPI DM (<b>:E</b> for ES, <b>:J</b> for JPI,"
				+ " <b>:NB</b> for all NUBASE columns with the isomers)</li>"
				+ "<li><b>:calc</b> adds the computed columns Q(b-xn) QB2N..QB5N, Q(ecxp) QE2P..QE5P and the pairing gaps"
				+ " DP1..DP4, DN1..DN4 from ME, S or BE (e.g. DN2-S, DP4-BE)</li>"
				+ "<li><b>:EVENZ</b>, <b>:ODDA</b>, <b>:EVENN</b> ...: keep only even or odd A, Z or N</li>"
				+ "<li>Q values from masses: <b>65As-65Ge</b>, <b>2*n+63As-65As</b> (k* multiplies; n p d t a are the"
				+ " particles), <b>65As=-46800(50)-64Ge-p</b> (=value(unc) replaces a mass excess in keV),"
				+ " <b>1.008</b> (a mass in u)</li></ul>"
				+ "<b>rounded</b> rounds as in the AME publication; \"#\" marks values from systematics.<br>"
				+ "Right click on Get or on the window for the ENSDF Q record, the update of an ENSDF file and the"
				+ " Q-value updater.</HTML>");
		// The scroll pane keeps all of the text reachable when the caller gives a window smaller
		// than the text.
		getContentPane().add(new JScrollPane(pane));
		setSize(width, height);
		// Closing releases only this frame; the main window and the run go on.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setVisible(true);
	}
}
