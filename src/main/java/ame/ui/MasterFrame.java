/*
 * Builds a Swing window for looking up nuclide data in one of three atomic mass tables and
 * printing it into a read-only styled text pane. The constructor creates an AMERun, builds the
 * widgets, loads the 2020 table and gives the run the text pane as its messenger. After that, the
 * Get button, Enter in the input field, the rounding checkbox and the table radio buttons all lead
 * into displayData. displayData parses the typed query, asks the current AMETable for entries and
 * prints the result through run. The fields ameTable and rounded are the shared state every lookup
 * reads. Right-click menus on the header and input panels offer Q-line building, ENSDF file
 * updating and a Q-value updater window.
 */
package ame.ui;

import ame.base.AMEEntry;
import ame.base.AMERun;
import ame.base.AMETable;
import ame.base.Setup;

import tordevia.ensdf.Nucleus;
import tordevia.ensdf.SDS2XDX;
import tordevia.nds.util.Str;
import tordevia.ui.CustomTextPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

public class MasterFrame extends JFrame {

	private static final long serialVersionUID = 1L;
	
	private JPanel main_panel;
	private JPanel auxPanel;
	private JPanel inputPanel;
	
	private JButton getDataButton;
	
	private JRadioButton ame2016RadioButton;
	private JRadioButton ame2012RadioButton;
	
	private ButtonGroup bg;
	
	private JPopupMenu framePopupMenu;

	private JLabel nuclideLabel;

	private JTextField nuclideTextField;

	private JCheckBox roundedCheckBox;

	private JSplitPane splitPane;

	private JPanel topPanel;
	private JRadioButton ame2020RadioButton;
	private JLabel quemarkLabel;

	/**
	 * Also used as the minimum size. After a single-nuclide lookup the frame is shrunk back to
	 * this width, while a list lookup may widen it.
	 */
	private int defaultWidth = 430;
	private int defaultHeight = 795;
	
	/**
	 * Last trimmed query that reached displayData. Because it starts empty and empty queries
	 * return early, the first real query always clears the unknown-nuclide map.
	 */
	private String prevInput = "";
	
	/**
	 * The order matters: run must exist before initComponents, which reads run.version() for the
	 * title tooltip, and TextPane must exist before its document gets styles and is handed to run.
	 * Any exception is only printed, so the frame can be left partly set up.
	 */
	public MasterFrame() {
		try {
			run = new AMERun();
			initComponents(); //Initialize the Graphical User Interface
			nuclideTextField.requestFocus();
			// Matches the rounded checkbox, which starts selected.
			rounded = true;
			
			// Loads the table whose radio button is preselected. That button was selected before
			// its listener was attached, so no lookup runs during construction.
			ameTable = run.loadAME2020();
			addStylesToDocument(TextPane.getStyledDocument());
			// From here on, the run.clear and run.printMessage calls in this class write through
			// run rather than touching TextPane directly.
			run.setMessenger(TextPane);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private JScrollPane scrollPane;
	private CustomTextPane TextPane;

	private JPanel OutputPanel;
	
	/**
	 * Lays out the title panel at NORTH and a vertical split pane at CENTER. The top of the split
	 * holds the table-choice row and the input row, and the bottom holds the scrolling output
	 * pane.
	 */
	private void initComponents() {
		Container cp = this.getContentPane();
		cp.setLayout(new BorderLayout());
		
		int width = defaultWidth;
		int height = defaultHeight;
		
		//panel heights
		int topPanelH = 55;
		int auxPanelH = 30;
		int inputPanelH = 40;
		int titleBarH = 30;
		
		setSize(width, height);
		setMinimumSize(new Dimension(width, height));
		setMaximumSize(new Dimension(2000, height));
		
		// With the defaults this is 795 - 30 - 55 - 30 - 40 = 640 pixels for the output scroll
		// pane.
		int outputPanelH = height - titleBarH - topPanelH - auxPanelH - inputPanelH;

		// TopPanel
		topPanel = new JPanel();
		topPanel.setPreferredSize(new Dimension(width, topPanelH));
		// Shown on both title labels. It needs run to be non-null, which the constructor ensures.
		String tooltipText = "**AME+NUBASE retrieval "+run.version()+"**";

		titleColor = new Color(65, 105, 225); // royal blue
		topPanel.setLayout(new BorderLayout(0, 0));
		titleLabel = new JLabel("Atomic Mass Table");
		// frameMouseClicked reacts only to the right button, so a left click on the title does
		// nothing.
		titleLabel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				frameMouseClicked(e);
			}
		});
		titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
		titleLabel.setToolTipText(tooltipText);
		titleLabel.setForeground(titleColor);
		titleLabel.setFont(new Font("Arial", Font.BOLD, 25));
		topPanel.add(titleLabel, BorderLayout.CENTER);
		cp.add(topPanel, BorderLayout.NORTH);
		
		subtitleLabel = new JLabel("+NUBASE");
		subtitleLabel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				frameMouseClicked(e);
			}
		});
		subtitleLabel.setHorizontalAlignment(SwingConstants.CENTER);
		subtitleLabel.setToolTipText(tooltipText);
		subtitleLabel.setForeground(titleColor);
		subtitleLabel.setFont(new Font("Arial", Font.BOLD, 18));
		topPanel.add(subtitleLabel, BorderLayout.SOUTH);
		
		main_panel = new JPanel();
		main_panel.setLayout(new BorderLayout());

		//first auxiliary panel
		auxPanel = new JPanel();
		auxPanel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				frameMouseClicked(e);
			}
		});
		auxPanel.setPreferredSize(new Dimension(width, auxPanelH));

		//table selection buttons
		ame2016RadioButton = new JRadioButton("AME2016");
		ame2016RadioButton
				.setToolTipText("<HTML><span style=\"color:blue\"><b>AME2016</b></span> (2017WA10): M.Wang, G.Audi, F.G.Kondev, W.J.Huang, S.Naimi, X.Xu,  Chin Phys C 41, 030003 (2017)<br><span style=\"color:blue\"><b>NUBASE2016</b></span> (2017AU03): G.Audi, F.G.Kondev, M.Wang, W.J.Huang, S.Naimi, Chin Phys C 41, 030001 (2017)</HTML>");
		ame2016RadioButton.setEnabled(true);

		ame2012RadioButton = new JRadioButton("AME2012");
		ame2012RadioButton
				.setToolTipText("<HTML><span style=\"color:blue\"><b>AME2012</b></span> (2012WA38): M.Wang, G.Audi, A.H.Wapstra, F.G.Kondev, M.MacCormick, X.Xu, B.Pfeiffer, Chin Phys C 36, 1603 (2012)<br><span style=\"color:blue\"><b>NUBASE2012</b></span> (2012AU07): G.Audi, F.G.Kondev, M.Wang, B.Pfeiffer, X.Sun, J.Blachot, M.MacCormick, Chin Phys C 36, 1157 (2012)</HTML>");
		ame2012RadioButton.setEnabled(true);

		ame2020RadioButton = new JRadioButton("AME2020");
		ame2020RadioButton
				.setToolTipText("<HTML><span style=\"color:blue\"><b>AME2020</b></span> (2021WA16): M. Wang, W.J. Huang, F.G. Kondev, G. Audi, S. Naimi, Chin Phys C 45, 030003 (2021)"
						+ "<br><span style=\"color:blue\"><b>NUBASE2020</b></span> (2021KO07): F.G. Kondev, M. Wang, W.J. Huang, S. Naimi, G. Audi, Chin Phys C 45, 030001 (2021)</HTML>");
		ame2020RadioButton.setEnabled(true);
		ame2020RadioButton.setSelected(true);

		// The group keeps exactly one table selected. Each listener checks isSelected because
		// switching also sends an event to the button being deselected; without the check every
		// switch would run two lookups.
		bg = new ButtonGroup();
		bg.add(ame2020RadioButton);
		ame2020RadioButton.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				if (((JRadioButton)evt.getSource()).isSelected() == true) {
					// Tables load lazily: a table is read only on first selection or if it came
					// back empty, then it becomes both ameTable and run's active table before the
					// current input is shown again. With an empty input field, switching tables
					// shows the "Empty nuclide input!" dialog.
					if (run.AME2020() == null || run.AME2020().isEmpty())
						run.loadAME2020();
					ameTable = run.AME2020();
					run.setAME(ameTable);
					displayData();
				}
			}
		});
		bg.add(ame2016RadioButton);
		ame2016RadioButton.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				if (((JRadioButton)evt.getSource()).isSelected() == true) {
					if (run.AME2016() == null || run.AME2016().isEmpty())
						run.loadAME2016();
					ameTable = run.AME2016();
					run.setAME(ameTable);
					displayData();
				}
			}
		});
		bg.add(ame2012RadioButton);
		ame2012RadioButton.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				if (((JRadioButton)evt.getSource()).isSelected() == true) {
					if (run.AME2012() == null || run.AME2012().isEmpty())
						run.loadAME2012();
					ameTable = run.AME2012();
					run.setAME(ameTable);
					displayData();
				}
			}
		});
		main_panel.add(auxPanel, BorderLayout.NORTH);
		
		//references link
		JLabel lblNewLabel = new JLabel("<HTML><u>References</u></HTML>");
		lblNewLabel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				showReferenceFrame(e);
			}
		});
		
		auxPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
		
		lblNewLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
		lblNewLabel.setForeground(Color.BLUE);
		auxPanel.add(lblNewLabel);
		auxPanel.add(ame2020RadioButton);
		auxPanel.add(ame2016RadioButton);
		auxPanel.add(ame2012RadioButton);
		
		//second panel for input nuclide
		inputPanel = new JPanel();
		inputPanel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				frameMouseClicked(e);
			}
		});
		inputPanel.setPreferredSize(new Dimension(width, inputPanelH));

		nuclideLabel = new JLabel("Nuclide");
		nuclideLabel.setFont(new Font("Arial", Font.BOLD, 20));
		
		nuclideTextField = new JTextField(){
			
			//stretch horizontally, keep the preferred height
			public Dimension getMaximumSize() {
				return new Dimension(Integer.MAX_VALUE, this.getPreferredSize().height);
			}
			
		};
		
		// Pressing Enter in the field runs the same lookup as a left click on Get.
		nuclideTextField.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				displayData();
			}
		});

		quemarkLabel = new JLabel("?");
		quemarkLabel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				showInstructionFrame(e);
			}
		});
		quemarkLabel.setForeground(Color.BLUE);
		quemarkLabel.setFont(new Font("Arial", Font.BOLD, 18));
		
		nuclideTextField.setPreferredSize(new Dimension(160, 30));
		nuclideTextField.setFont(new Font("Arial", Font.PLAIN, 16));

		main_panel.add(inputPanel, BorderLayout.CENTER);

		getDataButton = new JButton("Get");
		//get data for the nuclide
		getDataButton.addMouseListener(new MouseAdapter() {
			
			public void mouseClicked(MouseEvent evt) {
				
				
					// The modifiers must equal the mask exactly, so a click made while holding a
					// key such as Shift matches neither branch and does nothing.
					if (evt.getModifiers() == InputEvent.BUTTON1_MASK) {
						displayData();
					} else if (evt.getModifiers() == InputEvent.BUTTON3_MASK) {
						
						//make context menu
						JPopupMenu popupMenu = new JPopupMenu();
						popupMenu.setBorder(BorderFactory.createEtchedBorder(
								EtchedBorder.RAISED, SystemColor.windowText,
								UIManager
										.getColor("ArrowButton.background")));
						popupMenu.setForeground(SystemColor.windowText);
						popupMenu.setBackground(UIManager
								.getColor("ArrowButton.background"));
					
						// Menu Item: make Q line
						JMenuItem makeQLineAndCopy = new JMenuItem(
								"make Q-Line and copy");
						makeQLineAndCopy
								.setToolTipText("Make an ENSDF Q-Line and copy into system clipboard");
						makeQLineAndCopy
								.addActionListener(new java.awt.event.ActionListener() {
									public void actionPerformed(
											java.awt.event.ActionEvent evt) {
										try {
											makeQLineAndCopyActionPerformed(evt);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
						popupMenu.add(makeQLineAndCopy);

						// show context menu
						popupMenu.show(evt.getComponent(), evt.getX(), evt.getY());
					}
				
			}
		});

		roundedCheckBox = new JCheckBox("rounded");
		roundedCheckBox.setSelected(true);
		roundedCheckBox
				.setToolTipText("<HTML>Round values to match those in the AME publication.<br>Please check publication for possible different rounding where indicated.</HTML>");
		// Changing the rounding choice redraws the current query at once, so the shown values
		// always match the checkbox.
		roundedCheckBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				JCheckBox checkBox = (JCheckBox)evt.getSource();
				if (checkBox.isSelected()) {
					rounded = true;
				} else {
					rounded = false;
				}
				displayData();
			}
		});

		// Horizontally only the text field can grow (maximum Short.MAX_VALUE), between fixed
		// 27-pixel outer margins. Vertically each component sits in its own parallel branch with
		// its own top gap (8, 9, 5, 6, 11), which lines them up by hand.
		GroupLayout gl_inputPanel = new GroupLayout(inputPanel);
		gl_inputPanel.setHorizontalGroup(
			gl_inputPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_inputPanel.createSequentialGroup()
					.addGap(27)
					.addComponent(nuclideLabel)
					.addGap(5)
					.addComponent(quemarkLabel)
					.addGap(5)
					.addComponent(nuclideTextField, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addGap(5)
					.addComponent(getDataButton)
					.addGap(5)
					.addComponent(roundedCheckBox)
					.addGap(27))
		);
		gl_inputPanel.setVerticalGroup(
			gl_inputPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_inputPanel.createSequentialGroup()
					.addGap(8)
					.addComponent(nuclideLabel))
				.addGroup(gl_inputPanel.createSequentialGroup()
					.addGap(9)
					.addComponent(quemarkLabel))
				.addGroup(gl_inputPanel.createSequentialGroup()
					.addGap(5)
					.addComponent(nuclideTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(gl_inputPanel.createSequentialGroup()
					.addGap(6)
					.addComponent(getDataButton))
				.addGroup(gl_inputPanel.createSequentialGroup()
					.addGap(11)
					.addComponent(roundedCheckBox))
		);
		
		inputPanel.setLayout(gl_inputPanel);
		
		//third panel for printout
		OutputPanel = new JPanel();
		final String textPanelToolTip = "<HTML># mark indicates calculated value and no experimental value available.<br>If rounded, values match those in the AME publication.<br>Please check publication for possible different rounding where indicated.</HTML>";
		// Swing calls contains for hit testing as the mouse moves, so the tooltip is switched on
		// and off here. Example: on a 400x600 pane the tooltip shows only for x < 40 or x > 360,
		// or y < 60 or y > 540.
		TextPane = new CustomTextPane() {
			//show the tooltip only near the borders of the pane
			public boolean contains(int x, int y) {
				float W = getWidth();
				float H = getHeight();

				if (x < 0.1 * W || x > 0.9 * W || y < 0.1 * H || y > 0.9 * H) {
					setToolTipText(textPanelToolTip);
				} else {
					setToolTipText(null);
				}

				return super.contains(x, y);
			}
		};
		// The output is read-only: only copy is enabled, so users can take values out but not
		// change the printout.
		TextPane.setEditable(false);
		TextPane.setMargin(new Insets(5, 5, 5, 5));
		TextPane.setCopyEnabled(true);
		TextPane.setPasteEnabled(false);
		TextPane.setCutEnabled(false);
		TextPane.setDeleteEnabled(false);
		scrollPane = new JScrollPane();
		scrollPane.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED,
				null, null));
		scrollPane.setPreferredSize(new Dimension(width, outputPanelH));
		scrollPane.setVerticalScrollBarPolicy(
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.add(TextPane);
		scrollPane.setViewportView(TextPane);
		OutputPanel.setBorder(BorderFactory.createEmptyBorder());
		OutputPanel.setLayout(new BorderLayout(0, 0));
		OutputPanel.add(scrollPane);
		scrollPane.setVisible(true);
		
		splitPane = new JSplitPane();
		
		splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		// The top part gets a fixed 72 pixels, and a zero-size divider leaves nothing for the user
		// to drag.
		splitPane.setDividerLocation(72);
		splitPane.setDividerSize(0);
		splitPane.setTopComponent(main_panel);
		splitPane.setBottomComponent(OutputPanel);
		
		cp.add(splitPane, BorderLayout.CENTER);
		
		// Closing this window ends the application. The updater window below is only disposed on
		// close.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		
		pack();
		
		this.setVisible(true);
		setLocation(10, 10);
		
	}
	
	//mass table data
	AMERun run;
	AMETable ameTable;
	boolean rounded = true;
	private JLabel titleLabel;

	private Color titleColor;
	
	private JLabel subtitleLabel;

	/**
	 * Opens the reference window just to the right of this frame, 2 pixels from its right edge and
	 * level with its top.
	 */
	protected void showReferenceFrame(MouseEvent e) {
		int width = 600;
		int height = defaultHeight;
		ReferenceFrame rFrame = new ReferenceFrame();
		rFrame.setLocation(this.getLocationOnScreen().x + this.getWidth() + 2,
				this.getLocationOnScreen().y);
	
	}

	/**
	 * Opens a 600-pixel-wide help window, as tall as this frame's default, placed just right of
	 * this frame.
	 */
	protected void showInstructionFrame(MouseEvent e) {
		int width = 600;
		int height = defaultHeight;
		InstructionFrame iFrame = new InstructionFrame(width, height);
		iFrame.setLocation(this.getLocationOnScreen().x + this.getWidth() + 2,
				this.getLocationOnScreen().y);
	}

	/**
	 * Both no-argument entry points print the full entry. Only displayData(false) selects the
	 * shorter printAMEEntry form.
	 */
	protected void displayAllData() {
		displayData(true);
	}
	protected void displayData() {
		displayData(true);
	}
	/**
	 * There are two paths. If the raw input is a key ameTable.getEntry knows, one nuclide block is
	 * printed and the default width is restored. Otherwise the input is read as a query:
	 * comma-separated terms before the first colon and options after it. Each term is a nuclide, a
	 * mass number, "A=", "Z=", "N=" or an element. It may also be a formula for
	 * calculateQFromMass. The matches are filtered by parity and printed as a list, and the frame
	 * may be widened.
	 */
	protected void displayData(boolean isPrintAll) {
		String NUCID = nuclideTextField.getText().trim();
		if ((NUCID.isEmpty())) {
			JOptionPane.showMessageDialog(this, "Empty nuclide input!");
			focusNuclideTextField();

			return;
		}
		
		//clear unknown nuclides
		if (!NUCID.equals(prevInput)) {
			prevInput = NUCID;
			run.AMEUnknownNuclideMap().clear();
		}
		
		//style for printout
		SimpleAttributeSet boldStyle = new SimpleAttributeSet();
		StyleConstants.setForeground(boldStyle, titleColor);
		StyleConstants.setBold(boldStyle, true);
		StyleConstants.setFontSize(boldStyle, 18);
		
		SimpleAttributeSet keyWordStyle = new SimpleAttributeSet();
		StyleConstants.setFontFamily(keyWordStyle, "Monospaced");
		StyleConstants.setFontSize(keyWordStyle, 14);

		// which AME table?
		String AMEOption = "AME2020";
		if (ame2012RadioButton.isSelected()) {
			AMEOption = "AME+NUBASE2012";
		} else if (ame2016RadioButton.isSelected()) {
			AMEOption = "AME+NUBASE2016";
		} else if (ame2020RadioButton.isSelected()) {
			AMEOption = "AME+NUBASE2020";
		}
		
		//get AMEEntry for a particular nuclide
		AMEEntry entry = ameTable.getEntry(NUCID);

		// no entry
		if (entry == null) {

			boolean isWrongInput = false;
			int A=-1, Z=-1, N=-1;

			int j;

			Vector<AMEEntry> entries;
			boolean isPrintByZ;
			boolean isFormula;
			int nTypes;

			// An upper-cased copy is used for query parsing. The direct lookup above and the
			// formula attempt below use the original case.
			String s = NUCID.toUpperCase();
			
			boolean allEvenOddA, allEvenOddZ, allEvenOddN;
			allEvenOddA = allEvenOddZ = allEvenOddN = true;
			boolean evenA, evenZ, evenN, oddA, oddZ, oddN;
			evenA = evenZ = evenN = oddA = oddZ = oddN = false;
			
			String [] temp;
			// One or more colons act as one separator. For example, "Z=50:EVENA:JPI" gives
			// ["Z=50", "EVENA", "JPI"]. Empty option names are skipped in the loop.
			temp = s.split("[:]+");
			
			Vector<String> dataNames = new Vector<String>();
			String name;
			
			if (temp.length > 1) {
				//datasets
				s = temp[0];
				String s1 = temp[1].trim().toUpperCase();
				
				//what about NUBASE, Nubase, NUbase ...
				if (temp.length == 2 && (s1.equals("NB") || s1.startsWith("NU"))) {
					
					//use all Nubase datanames
					dataNames.addAll(run.copyOfNubaseDataNamesV());

				} else { //other datanames
					
					for (j=1; j<temp.length; j++) {
						name = temp[j].trim();
						
						if (name.isEmpty()) continue;
						
						name = name.toUpperCase();
						
						
						// Short aliases are mapped to the names the run expects: E becomes ES, and
						// J or JP becomes JPI.
						if (name.equals("E")) {
							name = "ES";
						} 
						else if (name.equals("J") || name.equals("JP")) {
							name = "JPI";
						}
						
						// Parity options set flags instead of adding data names. Only the last
						// letter is checked, so a bare "EVEN" ends in N and sets evenN. "ODD" ends
						// in D and is kept as a data name.
						if (name.startsWith("EVEN")) {
							if (name.endsWith("A")) {
								evenA = true;
							}
							else if (name.endsWith("Z")) {
								evenZ = true;
							}
							else if (name.endsWith("N")) {
								evenN = true;
							}
							else {
								if (!dataNames.contains(name)) {
									dataNames.add(name);
								}
							}
						}
						else if (name.startsWith("ODD")) {
							if (name.endsWith("A")) {
								oddA = true;
							}
							else if (name.endsWith("Z")) {
								oddZ = true;
							}
							else if (name.endsWith("N")) {
								oddN = true;
							}
							else {
								if (!dataNames.contains(name)) {
									dataNames.add(name);
								}
							}
						}
						else if (!dataNames.contains(name)) {
							dataNames.add(name);
						}
					}//end for
					
					// A parity filter applies only when exactly one side was asked for. Asking for
					// both EVENA and ODDA, or for neither, gives true here, and nothing is
					// filtered on A.
					allEvenOddA = (evenA == oddA);
					allEvenOddZ = (evenZ == oddZ);
					allEvenOddN = (evenN == oddN);
					
				}//end the other datanames


			}
			
			//try to build total msg
			String msg = "";

			//try the part before ':' as a nuclide
			entry = ameTable.getEntry(s);
			entries = new Vector<AMEEntry>();
			
			isPrintByZ = false;
			isFormula = false;
			nTypes = 0;
			
			// The part before the colon is not a single nuclide, so each comma-separated term is
			// resolved on its own and the matches are collected in tempV.
			if (entry == null) {
				
				temp = s.split("[,]+");
				int n;
				ArrayList<Integer> allAs = new ArrayList<Integer>();
				ArrayList<Integer> allZs = new ArrayList<Integer>();
				ArrayList<Integer> allNs = new ArrayList<Integer>();
				
				String s1;
				
				Vector<AMEEntry> tempV = new Vector<AMEEntry>();
				
				for (j=0; j<temp.length; j++) {
					s1 = temp[j].trim();
					
					entry = ameTable.getEntry(s1);
					if (entry != null) {
						tempV.add(entry);
					}
					else {
					
						// A, Z and N keep their values from earlier terms. In "100,Z=50", the
						// first term adds A=100. The second term still sees A=100, but 100 is
						// already in allAs, so the Z branch adds Z=50. A repeated term such as
						// "100,100" reaches the last branch and marks the input as wrong.
						if (Str.isInteger(s1)) {
							A = Integer.parseInt(s1);
						}
						else if (s1.startsWith("A=")) {
							s1 = s1.substring(2).trim();
							if (Str.isInteger(s1)) {
								A = Integer.parseInt(s1);
							}
						}
						else if (s1.startsWith("Z=")) {
							s1 = s1.substring(2).trim();
							if (Str.isInteger(s1)) {
								Z = Integer.parseInt(s1);
							}
						}
						else if (s1.startsWith("N=")) {
							s1 = s1.substring(2).trim();
							if (Str.isInteger(s1)) {
								N = Integer.parseInt(s1);
							}
						}
						else if (s1.length() > 0 && Character.isLetter(s1.charAt(0))) {
							// An element symbol selects all entries with its proton number.
							Z = AMETable.findZ(s1);
						}
						
						if (A>0 && !allAs.contains(A)) {
							allAs.add(A);
							tempV.addAll(ameTable.getEntriesByA(A));
							nTypes++;
							// isPrintByZ reflects only the most recent group. Together with nTypes
							// == 1 it picks the single-element printout below.
							isPrintByZ = false;
						}
						else if (Z>=0 && !allZs.contains(Z)) {
							allZs.add(Z);
							tempV.addAll(ameTable.getEntriesByZ(Z));
							nTypes++;
							isPrintByZ = true;
						}
						else if (N>=0 && !allNs.contains(N)) {
							allNs.add(N);
							tempV.addAll(ameTable.getEntriesByN(N));
							nTypes++;
							isPrintByZ = false;
						}
						else if (A<=0 || Z<0 || N<0 || (Z==0 && N==0)) {
							isWrongInput = true;
							//find the unknown nuclide based on NUCID
							run.checkIfNuclideExists(s1, ameTable);
						}
					}
				}
				
				//filter tempV for evenOdd settings
				if (tempV.size() > 0) {
					AMEEntry ae;
					int A1, Z1, N1;
					
					// The loop goes backward so removals do not shift entries that are still to be
					// visited.
					for (n = tempV.size()-1; n>=0; n--) {
						ae = tempV.get(n);
						A1 = ae.A();
						Z1 = ae.Z();
						N1 = ae.N();
						
						// Example: with only EVENA requested, entries with odd A are dropped. With
						// only ODDA, evenA is false, so the else branch drops entries with even A.
						// Z and N are handled the same way.
						if (!allEvenOddA) {
							if (evenA) {
								if (A1 % 2 != 0) {
									tempV.remove(ae);
									continue;
								}
							}
							else {
								if (A1 % 2 == 0) {
									tempV.remove(ae);
									continue;
								}
							}
						}
						if (!allEvenOddZ) {
							if (evenZ) {
								if (Z1 % 2 != 0) {
									tempV.remove(ae);
									continue;
								}
							}
							else {
								if (Z1 % 2 == 0) {
									tempV.remove(ae);
									continue;
								}
							}
						}
						if (!allEvenOddN) {
							if (evenN) {
								if (N1 % 2 != 0) {
									tempV.remove(ae);
									continue;
								}
							}
							else {
								if (N1 % 2 == 0) {
									tempV.remove(ae);
									continue;
								}
							}
						}
					}
				}
				
				entries.addAll(tempV);
				
				// A single term that failed is tried as a mass formula on the full input. A result
				// of length 1 or less is ignored and the input stays wrong.
				if (temp.length == 1 && isWrongInput) {

					SDS2XDX[] sxA = run.calculateQFromMass(NUCID);

					if (sxA != null && sxA.length > 1) {
						
						isWrongInput = false;
						isFormula = true;
						
						double x = 0;
						double dx = 0;
						String vs = "";
						String us = "";
						String ms, dms;
						ms = dms = "";
						
						// Index 0 is the Q value. Each odd index holds a mass that is kept for the
						// next even index, which prints that mass and a mass excess under its own
						// ID. For length 5: k=0 prints Q, k=1 stores a mass, k=2 prints it with
						// sxA[2], k=3 stores, k=4 prints. A null ends the loop early.
						for (int k=0; k<sxA.length; k++) {
							SDS2XDX sx = sxA[k];
							if (sx == null) {
								break;
							}
							
							x = sx.x();
							dx = sx.dx();
							// out[0] and out[1] are passed on as the value and its uncertainty,
							// both for printing and for the stored mass pair.
							String[] out = AMETable.formatToSDS(x, dx, sx.ds(), 3);
							vs = out[0];
							us = out[1];

							if (k % 2 == 1) {
								//mass
								ms = vs;
								dms = us;
								continue;
							}
							
							if (k == 0) {
								//Q value
								msg += sxA[0].ID() + "=" + run.printAMEEntry(vs, us, rounded) + " [keV]\n\n";
							}
							else {
								
								msg += "Mass("+sxA[k].ID()+")="+ run.printAMEEntry(ms, dms, rounded) + " [micro-u]\n";
								msg += "M.E.("+sxA[k].ID()+")=" + run.printAMEEntry(vs, us, rounded) + " [keV]\n\n";
							}
						}
					}
				}
			}
			else {
				entries.add(entry);
			}
			
			// Queries for one element get a default mass number note when findDefaultA reports
			// one. If this throws (for example, entries is empty), msg is left unchanged, and an
			// empty msg later counts as wrong input.
			if (isPrintByZ && nTypes == 1) {
				
				try {
					String En = entries.get(0).En();
					int defaultA = AMETable.findDefaultA(En);
					
					s = run.printNuclides(entries, dataNames, rounded);
					
					if (defaultA > 0) {
						//prepend the message
						s = "*** default mass number="+defaultA+" for "+En+" ***\n\n" + s;
					}
					msg = s;
						
				} catch (Exception e) {}
				
			}
			else if (!isFormula) {			
				msg = run.printNuclides(entries, dataNames, rounded);
			}
			
			if (msg.length() > 0) {
				
				
				// Output is replaced, not appended: a header naming the table and the rounding,
				// then the message in the 14-point monospaced style.
				try {
					run.clear(); //clear AMETextPane in AMERun
					if (rounded) {
						run.printMessage(AMEOption+" --- rounded", boldStyle);
					}
					else {
						run.printMessage(AMEOption, boldStyle);
					}
					run.printMessage(msg, keyWordStyle);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				isWrongInput = true;
			}
			
			
			if (isWrongInput) {
				//Wrong nuclide input: display a warning dialog:
				Vector<String> unknownNuclidesV = run.AMEUnknownNuclideMap().get(ameTable);
				// Names collected for this table by checkIfNuclideExists are joined with commas,
				// and the trailing comma is cut. For example, ["X1", "X2"] gives "X1,X2,", then
				// "X1,X2". If no names were collected, the raw input is quoted instead.
				if (unknownNuclidesV != null && unknownNuclidesV.size() > 0) {
					String nuclides = "";
					for (int k=0; k<unknownNuclidesV.size(); k++) {
						nuclides += unknownNuclidesV.get(k) + ",";
					}
					int n = nuclides.length()-1;
					nuclides = nuclides.substring(0, n);
					JOptionPane.showMessageDialog(this, nuclides+" not in "+ameTable.getName());
				}
				else {
					JOptionPane.showMessageDialog(this,
							"Wrong nuclide input: " + NUCID);
				}
				
			}
			
			//get max length
			int maxWidth = run.getMaxLineLength()+5;

			String line = Str.repeat("-", maxWidth);
			Graphics g = getGraphics();
			FontMetrics metrics = g.getFontMetrics(
					new Font("Monospaced", Font.PLAIN, 14));
			maxWidth = metrics.stringWidth(line);
			g.dispose();
			if (maxWidth > 0) {
				this.setSize(maxWidth, this.getHeight());
			}
			
			focusNuclideTextField();
			
			return;
		} // end entry == null
		
		String msg;
		msg = "";
		String element = entry.element();
		//fix the element font
		int n = element.length();
		if (n > 1) {
			element = element.substring(0, n-1) + element.toLowerCase().charAt(n-1);
		}
		msg = entry.A() + element + entry.Z() + " (" + AMEOption + ")";
		if (rounded) {
			msg += " --- rounded";
		}
		
		try {
			run.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}

		run.printMessage(msg, boldStyle);
		// Fixed 57-dash rule under the nuclide header.
		run.printMessage(Str.repeat("-", 57));
		
		String data = "";
		if (isPrintAll) {
			data = run.printAMEEntryAll(entry, rounded);
		}
		else {
			data = run.printAMEEntry(entry, rounded);
		}
		
		run.printMessage(data, keyWordStyle);
		
		//restore default width
		if (this.getWidth() > defaultWidth) {
			this.setSize(defaultWidth, this.getHeight());
		}
		focusNuclideTextField();
	}

	/**
	 * Selecting all text lets the next typed query replace the old one directly.
	 */
	protected void focusNuclideTextField() {
		nuclideTextField.requestFocus();
		nuclideTextField.selectAll();
	}

	/**
	 * Adds the named styles regular, italic, bold, small and large to the pane's document. All but
	 * regular are built on regular.
	 */
	protected void addStylesToDocument(StyledDocument doc) {
		//Initialize some styles.
		Style def = StyleContext.getDefaultStyleContext().
		getStyle(StyleContext.DEFAULT_STYLE);

		Style regular = doc.addStyle("regular", def);
		// regular resolves through def, so setting the font family here, after regular was added,
		// still reaches regular and the styles built on it. def is the default context's shared
		// default style, not a copy.
		StyleConstants.setFontFamily(def, "SansSerif");

		Style s = doc.addStyle("italic", regular);
		StyleConstants.setItalic(s, true);

		s = doc.addStyle("bold", regular);
		StyleConstants.setBold(s, true);

		s = doc.addStyle("small", regular);
		StyleConstants.setFontSize(s, 10);

		s = doc.addStyle("large", regular);
		StyleConstants.setFontSize(s, 16);
	}

	/**
	 * Asks for an ENSDF file and writes a copy with Q values updated from the current table next
	 * to it. The chosen directory is saved as both input and output directory for later runs. Any
	 * failure shows an error dialog naming the file.
	 */
	private void loadAndUpdateENSDF() throws FileNotFoundException {
		File dataFile = null;
		try {
			JFileChooser fc;
			try{
				fc = new JFileChooser(".");  
			}
			catch (Exception ex){
				// If building a plain chooser throws, a chooser with a RestrictedFileSystemView is
				// built instead.
				fc = new JFileChooser(".", new RestrictedFileSystemView());
			}
			if (Setup.filedir != null) fc.setCurrentDirectory(new File(Setup.filedir));

			int ret = fc.showOpenDialog(this);
			if (ret==JFileChooser.APPROVE_OPTION) {
				Setup.filedir  = fc.getCurrentDirectory().toString();
				Setup.outdir =  Setup.filedir;
				Setup.save();
				dataFile = fc.getSelectedFile();
				String filePath = dataFile.getAbsolutePath();

					run.clear();
					run.printMessage("Loading file: " + filePath);
					run.printMessage("Done loading\n");

					String prefix =Str.fileNamePrefix(filePath);
					// "_updatedQ" goes right after the prefix, and the rest of the path is kept.
					// With prefix "/d/a" for "/d/a.ens", the output is "/d/a_updatedQ.ens".
					String newFilePath= prefix+"_updatedQ"+filePath.substring(prefix.length());

					//update Q values
					run.updateQValues(dataFile, newFilePath);
					run.printMessage("Datasets with updated Q-values are saved into:\n  " + newFilePath);
			}
		} 
		catch (Exception e) {
			JOptionPane.showMessageDialog(this, "Error when loading file! Please check the input file:" + dataFile.getName());
			e.printStackTrace();

		}
	}


	private void frameMouseClicked(MouseEvent e) {

		// Only right clicks open a menu. The menu is rebuilt each time, so its tooltip always
		// names the table selected at that moment.
		if (e.getButton() == MouseEvent.BUTTON3) {

			//right mouse
			framePopupMenu = new javax.swing.JPopupMenu();
			framePopupMenu.setBorder(javax.swing.BorderFactory.createEtchedBorder(javax.swing.border.EtchedBorder.RAISED,
					java.awt.SystemColor.windowText, javax.swing.UIManager.getColor("ArrowButton.background")));
			framePopupMenu.setForeground(java.awt.SystemColor.windowText);
			framePopupMenu.setBackground(javax.swing.UIManager.getColor("ArrowButton.background"));
			
			//menu item for updating an ENSDF file
			javax.swing.JMenuItem updateENSDFItem = new javax.swing.JMenuItem("update ENSDF file");
			updateENSDFItem.setToolTipText("Update all Q-values in Q records and comments with " + ameTable.getName());
			updateENSDFItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {

					try {
						loadAndUpdateENSDF();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}

				}
			});
			framePopupMenu.add(updateENSDFItem);
			
			//menu for qrecord
			javax.swing.JMenuItem makeQLineAndCopy = new javax.swing.JMenuItem("make Q-Line and copy");
			makeQLineAndCopy.setToolTipText("Make an ENSDF Q-Line and copy into system clipboard");
			makeQLineAndCopy.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					try {
						makeQLineAndCopyActionPerformed(evt);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
			framePopupMenu.add(makeQLineAndCopy);
			
			//menu for opening qupdater
			javax.swing.JMenuItem QValueUpdaterItem = new javax.swing.JMenuItem("open Q-Value updater");
			QValueUpdaterItem.setToolTipText("open an Q-value updater to update Q values based on new masses");
			QValueUpdaterItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					try {
						openQValueUpdaterActionPerformed(evt);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
			framePopupMenu.add(QValueUpdaterItem);
			
			framePopupMenu.show(e.getComponent(), e.getX(), e.getY());
		}
	}

	/**
	 * Opens the Q-value updater with the typed input only when Nucleus.isNucleus accepts it;
	 * otherwise it opens with an empty string. The window sits just right of this frame and is
	 * disposed on close, so the application keeps running.
	 */
	protected void openQValueUpdaterActionPerformed(ActionEvent evt) {
		String NUCID = nuclideTextField.getText().trim();
		if (!Nucleus.isNucleus(NUCID)) {
			NUCID = "";
		}
		QValueUpdaterFrame frame = new QValueUpdaterFrame(NUCID);
		frame.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		frame.setLocation(this.getLocationOnScreen().x + this.getWidth() + 2, this.getLocationOnScreen().y);
		frame.setVisible(true);
		frame.setResizable(false);
	}

	/**
	 * Builds Q-record lines for the typed nuclide, echoes them to standard output and puts them on
	 * the clipboard. Every line ends with a newline. An exception is reported in a dialog.
	 */
	private void makeQLineAndCopyActionPerformed(ActionEvent evt) {

		try {

				// The input is upper-cased before makeQLines. An empty input returns early without
				// touching the clipboard.
				String NUCID = nuclideTextField.getText().trim().toUpperCase();
				if ((NUCID.isEmpty())) {
					JOptionPane.showMessageDialog(this, "Empty nuclide input!");
					focusNuclideTextField();

					return;
				}
				
				//get Q-lines
				Vector<String> QLines;
				// Any exception from here on, including from makeQLines, ends in the error dialog
				// below, and the clipboard is left as it was.
				QLines = run.makeQLines(NUCID);
				
				String name = ameTable.getName();
				
				run.printMessage("\nMake Q-record lines from " + name +" for " + NUCID + " and copy into system clipboard.\n");
				
				String text = "";
				String line = "";
				for (int i=0; i<QLines.size(); i++) {
					line = QLines.get(i);
					text += line+"\n";
					System.out.println(line);
				}
				//put QLine into system clipboard
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(	new StringSelection(text) , null);

		} 
		catch (Exception e) {
			JOptionPane.showMessageDialog(this, "Error: cannot make Q-record lines for " + nuclideTextField.getText().trim());
		}

	}

}
