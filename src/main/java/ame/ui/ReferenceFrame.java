/*
 * Opens a read-only HTML window listing the publication and NSR keynumber of each of the three
 * mass tables and of its NUBASE table; the AME keynumbers are the ones AMETable.getKeyno returns.
 */
package ame.ui;

import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

/**
 * Window listing the AME and NUBASE publications of the three tables; it shows itself.
 */
public class ReferenceFrame extends JFrame {
	private static final long serialVersionUID = 1L;

	public ReferenceFrame() {
		setTitle("References");
		JTextPane pane = new JTextPane();
		pane.setContentType("text/html");
		pane.setEditable(false);
		// The blank lines pair each AME table with its NUBASE table, newest first.
		pane.setText("<HTML>"
				+ "<b>AME2020</b> (2021WA16): M. Wang, W.J. Huang, F.G. Kondev, G. Audi, S. Naimi, Chin Phys C 45, 030003 (2021)<br>"
				+ "<b>NUBASE2020</b> (2021KO07): F.G. Kondev, M. Wang, W.J. Huang, S. Naimi, G. Audi, Chin Phys C 45, 030001 (2021)<br><br>"
				+ "<b>AME2016</b> (2017WA10): M.Wang, G.Audi, F.G.Kondev, W.J.Huang, S.Naimi, X.Xu, Chin Phys C 41, 030003 (2017)<br>"
				+ "<b>NUBASE2016</b> (2017AU03): G.Audi, F.G.Kondev, M.Wang, W.J.Huang, S.Naimi, Chin Phys C 41, 030001 (2017)<br><br>"
				+ "<b>AME2012</b> (2012WA38): M.Wang, G.Audi, A.H.Wapstra, F.G.Kondev, M.MacCormick, X.Xu, B.Pfeiffer, Chin Phys C 36, 1603 (2012)<br>"
				+ "<b>NUBASE2012</b> (2012AU07): G.Audi, F.G.Kondev, M.Wang, B.Pfeiffer, X.Sun, J.Blachot, M.MacCormick, Chin Phys C 36, 1157 (2012)"
				+ "</HTML>");
		getContentPane().add(new JScrollPane(pane));
		// The size is fixed here, not given by the caller as in InstructionFrame.
		setSize(new Dimension(600, 300));
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setVisible(true);
	}
}
