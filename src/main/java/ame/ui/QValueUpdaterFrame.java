/*
 * Builds a Swing window that shows, for one input nuclide, a Q value for each of nine Q-value
 * names above the nuclide that name leads to, and recomputes those values from mass excesses the
 * user types in. Enter in the nuclide field or the calculate button runs displayDiagram. It reads
 * stored values through run and ameTable, merges in new masses from the static
 * AMEControl.nuclideNewMassMap, and writes formula strings with findQvFormula for
 * run.calculateQFromMass to evaluate. Each result is kept as a QValueWrap in qvNameQValueWrapMap,
 * printed to the result pane, and later passed to QLineMaker to build ENSDF Q lines that are
 * copied to the clipboard. printOtherUpdatesQVByNewMass adds the Q values of other nuclides that
 * the new masses change, and the rounding limit used when formatting new values is the static
 * AMEControl.errorLimit, set from a right-click popup.
 */
package ame.ui;

import ame.base.AMEControl;
import ame.base.AMEEntry;
import ame.base.AMERun;
import ame.base.AMETable;
import ame.base.QLineMaker;
import ame.base.QValueWrap;

import tordevia.ensdf.Nucleus;
import tordevia.ensdf.SDS2XDX;
import tordevia.ensdf.XDX2SDS;
import tordevia.nds.ensdf.EnsdfUtil;
import tordevia.nds.latex.Translator;
import tordevia.nds.util.Str;
import tordevia.ui.CustomTextPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

/**
 * One window holds the chart. Most of its state is in instance fields, but the new masses and the
 * rounding limit are static members of AMEControl. Any other code reading AMEControl therefore
 * sees them, and they survive from one displayDiagram call to the next until the input nuclide's
 * A() or Z() changes.
 */
public class QValueUpdaterFrame extends JFrame {
    private static final long serialVersionUID = 1L;
    String currAMEName = "AME2020"; 
    /**
     * Set in the constructor to an anonymous AMERun whose title() reaches run.version() through
     * this field, so title() can only be called once the assignment has finished, as the
     * constructor does.
     */
    AMERun run = null;
    AMETable ameTable;
    
    boolean rounded = true;    
    /**
     * When true, displayDiagram seeds three fixed new masses and makeQCommentMouseClicked fills
     * matching text fields. The fill-in reads nucidDisplayPanelMap entries for 64AS and 61GA,
     * which only exist after displayDiagram has shown a parent whose channels lead to those
     * nuclides.
     */
    boolean test = false;
    
    private int defaultWidth = 430;
    private int defaultHeight = 795;
    
    /**
     * These strings are the keys of qvNameContainerPanelMap and sortedQVNames, and the names
     * passed to Nucleus.getDaughterNucleus, Nucleus.htmlQvName, run.translateName and
     * run.getValue. Any value computed for a name starting with S has its sign flipped in
     * displayDiagram and findNewQV.
     */
    private final String qbnName = "QBN";
    private final String qbName = "QB";
    private final String s2nName = "S2N";
    private final String snName = "SN";
    private final String spName = "SP";
    private final String qecName = "QEC";
    private final String qaName = "QA";
    private final String s2pName = "S2P";
    private final String qepName = "QEP";
    
    //keys: Q-value names (QBN, QB, S2N, SN, SP, QEC, QA, S2P, QEP)
    private LinkedHashMap<String, JPanel> qvNameContainerPanelMap = new LinkedHashMap<>(); 
    /**
     * Maps each daughter NUCID, upper case, to the NuclidePanel that shows it. displayDiagram
     * fills it, and both check methods walk it to collect the typed masses and keynumbers. It is
     * cleared only when the input nuclide's A() or Z() changes.
     */
    private LinkedHashMap<String, NuclidePanel> nucidDisplayPanelMap = new LinkedHashMap<>();
    /**
     * Q-value name to the QValueWrap built on the last redraw of the input nuclide. sortQVNameMap
     * reorders it in place, displayDiagram prints it, and QLineMaker receives the same map object.
     */
    private LinkedHashMap<String, QValueWrap> qvNameQValueWrapMap = new LinkedHashMap<>();
    /**
     * inputNuc holds the nuclide last parsed from the input field and is set back to null after
     * invalid input. prevNuc is compared with it to decide whether panels, new masses and stored Q
     * values must be reset.
     */
    private Nucleus inputNuc = null;
    private Nucleus prevNuc = null;
    /**
     * Trimmed text of mainMassRefTextField, stored by the field's focus listener. It is used to
     * refill the field if refLabelMouseClicked has to create it again.
     */
    private String mainMassRef = "";
    private boolean hasActionResponse = false;
    private boolean hasFocusLostResponse = false;
    private String actionResponseText = "";
    /**
     * Kept so that refLabelMouseClicked can remove the listener it added for an earlier popup
     * before adding a new one.
     */
    private FocusAdapter mainMassRefFocusListener = null;
    
    /**
     * This is the print order applied by sortQVNameMap. It differs from the insertion order of
     * qvNameContainerPanelMap, which follows the grid cells.
     */
    private ArrayList<String> sortedQVNames = new ArrayList<String>(Arrays.asList(qbName, snName, spName, qaName, s2nName, s2pName, qbnName, qecName, qepName));

    /**
     * The constructor sets these attributes to Monospaced 12 point. Result text is printed with
     * them so the String.format column widths line up.
     */
    SimpleAttributeSet textStyle = new SimpleAttributeSet();
    
    private ButtonGroup limitButtonGroup;
    private JRadioButton limit99RadioButton;
    private JRadioButton otherLimitRadioButton;
    private JTextField uncLimitTextField;
    private JRadioButton limit35RadioButton;
    private CustomTextPane messageTextPane;
    private CustomTextPane resultTextPane;
    private JPanel topPanel;
    private JPanel mainPanel;
    private JPanel sidePanel;
    private JLabel titleLabel;
    private JScrollPane messageScrollPane;
    private JScrollPane resultScrollPane;
    /**
     * panel_1 to panel_16 are the sixteen cells of the 4x4 mainPanel grid. Nine of them are
     * registered in qvNameContainerPanelMap and receive NuclidePanels, panel_7 holds the input
     * controls, and panel_4 holds the note label.
     */
    private JPanel panel_4;
    private JPanel panel_7;
    private JPanel panel_6;
    private JPanel panel_5;
    private JPanel panel_8;
    private JPanel panel_9;
    private JPanel panel_10;
    private JPanel panel_11;
    private JPanel panel_12;
    private JPanel panel_13;
    private JPanel panel_14;
    private JPanel panel_15;
    private JPanel panel_16;
    private JPanel panel_1;
    private JPanel panel_2;
    private JPanel panel_3;
    private JLabel mainNuclideMassLabel;
    private JTextField mainNuclideMassTextField;
    private JTextField inputNuclideTextField;
    private JLabel mainNuclideLabel;
    private JButton calculateButton;
    private JLabel mainMassRefLabel;
    private JTextField mainMassRefTextField;
    private JButton makeCommentButton;
    private JLabel noteLabel;

    /**
     * The order of steps matters. run must exist before its title is read, and initComponents must
     * create the panes before addStylesToDocument and setMessenger use them. ameTable must be
     * loaded before displayDiagram, which calls isSystAMEMass. Any exception is printed and leaves
     * the frame partly built.
     */
    public QValueUpdaterFrame(String initialNUCID) {
        try {
            run = new AMERun() {
                @Override
                public String title() {
                    return "** Q Values updater version "+QValueUpdaterFrame.this.run.version();
                }
            };
            setTitle(run.title());
            
            initComponents();
            inputNuclideTextField.requestFocus();

            // The map is static, so it can still hold entries from an earlier frame in the same
            // JVM; clearing it here makes each frame start with no new masses.
            AMEControl.nuclideNewMassMap.clear();
            rounded = true;
            
            ameTable = run.loadAME2020();
            
            addStylesToDocument(messageTextPane.getStyledDocument());
            run.setMessenger(messageTextPane);
            
            StyleConstants.setFontFamily(textStyle, "Monospaced");
            StyleConstants.setFontSize(textStyle, 12);

            // A null or blank argument, which is what main passes, falls back to 65As so that the
            // chart is already filled when the window opens.
            if(initialNUCID==null || initialNUCID.trim().isEmpty()) initialNUCID="65As";
            inputNuclideTextField.setText(initialNUCID);
            inputNuclideTextField.selectAll();
            inputNuclideTextField.requestFocus();

            // false stops displayDiagram from printing its "No input new mass" line on this first
            // draw, when nothing has been typed yet.
            displayDiagram(false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Checks format only and stores nothing. It accepts a bare number, or a number followed by '('
     * and an optional numeric uncertainty, with or without the closing ')'. Example: '-34567(12)'
     * splits on '(' into '-34567' and '12)', the ')' is removed, and both parts pass
     * Str.isNumeric. '-34567()' also passes because an empty uncertainty is allowed.
     * '-34567(1)(2)' fails because the split gives three parts.
     */
    protected boolean isGoodMassValue(String s) {
        try {
            if(s==null || s.trim().isEmpty()) return false;
            s = s.trim();
            String[] temp = s.split("[(]+");
            String ds="";
            boolean isGoodInput= false;
            
            if(temp.length==1 && Str.isNumeric(s)) {
                isGoodInput= true;
            } else if(temp.length==2 && Str.isNumeric(temp[0].trim() )){
                s = temp[0].trim();
                ds = temp[1].trim();
                if(ds.endsWith(")")) {
                    ds = ds.substring(0, ds.length()-1).trim();
                }
                if(ds.length()==0 || Str.isNumeric(ds)) {
                    isGoodInput= true;
                }
            }
            
            return isGoodInput;
            
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Validates the NSR keynumbers typed next to new masses and copies each valid one, through
     * setRef, into the SDS2XDX held for that nuclide in AMEControl.nuclideNewMassMap. Only masses
     * already present in that map can receive a reference. It returns true only when at least one
     * reference was typed, every typed reference has a mass beside it and passes
     * EnsdfUtil.isKeynumber, and no good mass lacks a reference. With inputNuc null it returns
     * false at once.
     */
    protected boolean checkNewMassRefTextFields() {
        boolean isGoodInputs= true;
        boolean hasInput= false;
        try {
            String msg = "";
            boolean isGoodInputMass = false;
            if(inputNuc==null) return false;
            // Upper-cased so that it matches the keys under which mainNuclideMassTextFieldResponse
            // and displayDiagram store and look up new masses.
            String NUCID = inputNuc.nameENSDF().trim().toUpperCase();
            String s = mainNuclideMassTextField.getText();
            if(s!=null && !s.trim().isEmpty()) {
                s= s.trim();
                isGoodInputMass = isGoodMassValue(s);
            } else s="";
            String massS =s;
            
            //check main NUCID first:
            s = mainMassRefTextField.getText();
            if(s!=null && !s.trim().isEmpty()){
                s=s.trim();
                hasInput=true;
                // A reference typed with no mass beside it is an error, even if the keynumber
                // itself is well formed.
                if(massS.isEmpty()) {
                    msg = "Error: reference is given with no input new mass of "+NUCID+".";
                    run.printMessage("***"+msg);
                    isGoodInputs=false;
                } else {
                    isGoodInputs = EnsdfUtil.isKeynumber(s);
                    if(!isGoodInputs) {
                        run.printMessage("***Error: invalid input of NSR keynumber <"+s+"> for input new mass of "+NUCID+".");
                    } else {
                        SDS2XDX mass = AMEControl.nuclideNewMassMap.get(NUCID);
                        if(mass!=null) mass.setRef(s);
                    }
                }
            } else {
                if(isGoodInputMass && massS.length()>0) {
                    run.printMessage("***Warning: empty reference for main input new mass of "+NUCID+".");
                    isGoodInputs= false;
                }
            }
            
            for(String dNUCID: nucidDisplayPanelMap.keySet()) {
                NuclidePanel np = nucidDisplayPanelMap.get(dNUCID);
                String massText= np.newMassTextField.getText().trim();
                boolean isGoodDM =false;
                if(!massText.isEmpty()) isGoodDM = isGoodMassValue(massText);
                String refText= np.keynoTextField.getText().trim();
                boolean isGoodRef =false;
                if(!refText.isEmpty()) {
                    hasInput=true;
                    isGoodRef = EnsdfUtil.isKeynumber(refText);
                    // isGoodInputs is ANDed across panels, so one bad panel makes the whole check
                    // fail. The loop still visits and reports every panel.
                    isGoodInputs=isGoodInputs && isGoodRef;
                    
                    if(massText.isEmpty()) {
                        msg = "Error: reference is given with no input new mass of "+dNUCID+".";
                        run.printMessage("***"+msg);
                        isGoodInputs=false;
                    }
                    
                    if(!isGoodRef) {
                        msg = "Error: invalid input of NSR keynumber <"+refText+"> for input new mass of "+dNUCID+".";
                        run.printMessage("***"+msg);
                        isGoodInputs=false;
                    } else {
                        SDS2XDX mass = AMEControl.nuclideNewMassMap.get(dNUCID);
                        if(mass!=null)  mass.setRef(refText);
                    }
                    
                } else {
                    if(isGoodDM) {
                        msg = "Warning: empty reference for input new mass of "+dNUCID+".";
                        run.printMessage("***"+msg);
                        isGoodInputs=false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            run.printMessage("***Error: something wrong with one or more input masses. Please check.");
            return false;
        }
        // Without this, a form with nothing typed would pass. With it, an empty form returns
        // false, and makeQCommentMouseClicked then decides what to do by whether the new-mass map
        // is empty.
        isGoodInputs = isGoodInputs && hasInput;
        return isGoodInputs;
    }
    
    /**
     * Checks only the format of the main mass field and of each daughter panel's mass field,
     * printing one message per bad value, and stores nothing. It returns true when at least one
     * mass is typed and every typed mass passes isGoodMassValue, so an empty form gives false.
     * displayDiagram uses the result only to decide whether to print its "not updated" note.
     */
    protected boolean checkNewMassTextFields() {
        boolean isGoodInputs= true;
        boolean hasInput= false;
        try {
            String msg = "";
            String nucid ="";
            String extraMsg = "";
            
            //main input nuc mass
            isGoodInputs= true;
            
            String s = mainNuclideMassTextField.getText();
            if(inputNuc==null) {
                msg = "Error: invalid input <" + s + "> for mass-excess value. \nExample: -34567(12) with ENSDF-style uncertainty!";
            } else {
                nucid = inputNuc.nameENSDF().trim();
                extraMsg = " of "+nucid;
            }
            msg = "Error: invalid input <" + s + "> for mass-excess value" +extraMsg+". \nExample: -34567(12) with ENSDF-style uncertainty!";
            if(s!=null && !s.trim().isEmpty()) {
                s= s.trim();

                // The main field's result is the starting value of isGoodInputs; each daughter
                // result is ANDed onto it in the loop below.
                isGoodInputs = isGoodMassValue(s);
                hasInput=true;
                
                if(!isGoodInputs) {
                    run.printMessage("***"+msg);
                }
            }
            
            for(String dNUCID: nucidDisplayPanelMap.keySet()) {
                NuclidePanel np = nucidDisplayPanelMap.get(dNUCID);
                String massText= np.newMassTextField.getText().trim();
                if(!massText.isEmpty()) {
                    boolean isGoodDM = isGoodMassValue(massText);
                    hasInput=true;
                    isGoodInputs=isGoodInputs && isGoodDM;
                    if(!isGoodDM) {
                        msg = "Error: invalid input for mass-excess value of "+dNUCID+".";
                        run.printMessage("***"+msg);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            run.printMessage("***Error: something wrong with one or more input masses. Please check.");
            return false;
        }
        isGoodInputs = isGoodInputs && hasInput;
        return isGoodInputs;
    }
    
    /**
     * Used by user actions, so the "No input new mass" note is shown when no valid mass is typed.
     */
    protected void displayDiagram() {
        displayDiagram(true);
    }
    
    /**
     * Redraws the grid and the result pane for the nuclide in the input field. It checks the
     * nuclide and resets shared state when A() or Z() changed. Then, for each Q-value name, it
     * finds the daughter, chooses a recomputed or stored Q value, refreshes that grid cell and
     * records a QValueWrap. Finally it prints the sorted Q values, the new masses, and the other Q
     * values affected through printOtherUpdatesQVByNewMass.
     */
    protected void displayDiagram(boolean showErrorMsg) {
        try {
            run.clear();
            run.printMessage("***Orange color nucleus indicates mass in AME is from systematics");
            run.printMessage("*** # mark on Q value indicates it is from systematics");
            run.printMessage("***Red color Q value is new from new input mass(es)");
            run.printMessage("");

            String msg="";
            // Upper case, because this string is the key used in AMEControl.nuclideNewMassMap and
            // in nucidDisplayPanelMap.
            String NUCID = inputNuclideTextField.getText().trim().toUpperCase();
            if(NUCID.isEmpty()) {
                msg = "Error: Empty nuclide input! Please type a nuclide name, e.g, 65Mn";
                run.printMessage("***"+msg);
                JOptionPane.showMessageDialog(this, msg);
                focusNuclideTextField();
                return;
            }
            // inputNuc is replaced before it is checked and set to null when the check fails, so a
            // later mass or reference handler sees null rather than the previous nuclide.
            this.inputNuc = new Nucleus(NUCID);
            if(inputNuc==null || inputNuc.A()<=0 || inputNuc.Z()<=0) {
                msg = "Error: Invalid nuclide input! Please type a correct nuclide name, e.g, 65Mn";
                run.printMessage("***"+msg);
                JOptionPane.showMessageDialog(this, msg);
                focusNuclideTextField();
                this.inputNuc = null;
                return;
            } else {
                noteLabel.setText("<HTML><center>"+"Q-value above each nuclide is for corresponding channel of <sup>"+(""+inputNuc.A())+"</sup>"+inputNuc.En()+" parent"+"</center></HTML>" );
            }
            
            // A change of A() or Z() drops the old daughter panels, all new masses and all stored
            // Q values, since they belong to another parent. Redrawing the same nuclide keeps the
            // masses already typed.
            if(prevNuc==null || inputNuc.A()!=prevNuc.A() || inputNuc.Z()!=prevNuc.Z()) {
                this.nucidDisplayPanelMap.clear();
                AMEControl.nuclideNewMassMap.clear();
                this.qvNameQValueWrapMap.clear();
            }
            prevNuc = inputNuc;
            
            //test data
            if(this.test) {
                AMEControl.nuclideNewMassMap.put("65AS", new SDS2XDX("-46806","42"));
                AMEControl.nuclideNewMassMap.put("64AS",new SDS2XDX("-39710","110)"));
                AMEControl.nuclideNewMassMap.put("61GA",new SDS2XDX("-47168","21)"));
            }
            
            // The result only controls the message below; the chart is redrawn either way, using
            // whatever is already in the new-mass map.
            boolean isGoodNewMassInputs= checkNewMassTextFields();
            if(!isGoodNewMassInputs) {
                if(showErrorMsg) {
                    run.printMessage("***No input new mass and Q values are not updated. Values from AME are displayed (in blue color)");
                }
            }

            // PMass starts as the stored mass of the parent and is replaced by the new mass when
            // one exists. isSystMass0 is looked up only when there is no new mass, so in this
            // method a new parent mass is never flagged as from systematics.
            boolean isNewPMass= false;
            boolean isNewDMass= false;
            SDS2XDX newMass0= null;
            SDS2XDX ameMass0 = getAMEMassExcess(NUCID);
            SDS2XDX PMass = ameMass0;
            boolean isSystMass0= false;
            
            if(AMEControl.nuclideNewMassMap.containsKey(NUCID)) {
                newMass0 = AMEControl.nuclideNewMassMap.get(NUCID);
                if(newMass0!=null) {
                    PMass = newMass0;
                    isNewPMass= true;
                }
            } else {
                isSystMass0 =isSystAMEMass(NUCID);
            }
            
            if(ameMass0!=null) {
                String s = ameMass0.s();
                String ds=ameMass0.ds();
                if(ds.length()>0){
                }
               // Example: s '-34567' and ds '24' give the tooltip text '-34567(24)', with '#'
               // appended when the stored parent mass is from systematics.
               s += "("+ds+")";
               if(isSystMass0) s += "#";
               
               if(s.length()>0) inputNuclideTextField.setToolTipText("mass excess("+NUCID+") in AME: "+s);
            }
            
            // Walks the names in the insertion order of qvNameContainerPanelMap, which is the
            // grid-cell order, not the print order.
            for(String qvName: qvNameContainerPanelMap.keySet()) {
                isNewDMass= false;
                //get data
                Nucleus dNuc = inputNuc.getDaughterNucleus(qvName);
                String htmlName = Nucleus.htmlQvName(qvName);
                String AS = dNuc.A()+"";
                String ZS = dNuc.Z()+"";
                String eleName = dNuc.En();
                String dNUCID = dNuc.nameENSDF().trim().toUpperCase();
                boolean isSystAMEDMass =isSystAMEMass(dNUCID);

                SDS2XDX newMass= AMEControl.nuclideNewMassMap.get(dNUCID);

                //update new data
                SDS2XDX ameMass =getAMEMassExcess(dNUCID);
                SDS2XDX DMass= ameMass;
                
                if(newMass!=null) {
                    DMass= newMass;
                    isNewDMass= true;
                }
                
                SDS2XDX qv=null;

                // A new Q value is computed when both masses are new, or when one is new and the
                // other's stored mass is not from systematics. Example: a new parent mass and a
                // daughter with no new mass whose stored mass is from systematics gives false, so
                // the stored Q value is kept.
                boolean isNewQV= false;
                if((newMass0!=null && newMass!=null) ) {
                    isNewQV =true;
                } else if((newMass0!=null &&!isSystAMEDMass) || (newMass!=null &&!isSystMass0)) {
                    isNewQV =true;
                } 
                
                if(isNewQV) {
                    // Only the first element that run.calculateQFromMass returns is used. For
                    // names starting with S, the result has its sign flipped by multiply(-1.0, 0).
                    String eqS = findQvFormula(inputNuc, newMass0, dNuc, newMass);
                    SDS2XDX[] results = run.calculateQFromMass(eqS);  
                    
                    if(results!=null && results.length>0) {
                        qv=results[0];
                        isNewQV=true;
                        if(qvName.startsWith("S")) qv= qv.multiply(-1.0, 0);
                    } else {
                        qv= getAMEValue(NUCID, qvName);
                        isNewQV=false;
                    }
                } else {
                    qv= getAMEValue(NUCID, qvName);
                }
                
                String qvLabelText="";
                if(qv!=null) {
                    String s="", ds="";

                    if(isNewQV) {
                        s=qv.s();
                        ds=qv.ds();
                        // A new value whose ds() is numeric and longer than two characters is
                        // rounded again by XDX2SDS using AMEControl.errorLimit. For example, ds
                        // '123' is rewritten, while ds '42' is shown as it is. ' new' is then
                        // appended.
                        if(ds.length()>2 && Str.isNumeric(ds)) {
                            XDX2SDS temp = new XDX2SDS(qv.x(), qv.dx(), AMEControl.errorLimit);
                            s=temp.s();
                            ds=temp.ds();
                        }

                        if(!ds.isEmpty()) s +="("+ds+")";
                        s +=" new";

                    } else {
                        // Stored values are shown from the raw strings of run.getAME()'s entry,
                        // formatted by checkAndprintAMEEntryENSDFFormat, not from qv.
                        String[] out = run.getAME().getEntry(NUCID).getSDS(qvName);
                        s = out[0];
                        ds=out[1];

                        s = run.checkAndprintAMEEntryENSDFFormat(s, ds);
                    }
                    
                    //store data in qvNameQValueWrapMap for Q-record line generation
                    QValueWrap qw=null;
                    if(qvNameQValueWrapMap.containsKey(qvName)) {
                         qw = new QValueWrap(qvName, qv, 
                                NUCID, dNUCID, PMass, isNewPMass, isSystMass0, DMass, isNewDMass, isSystAMEDMass);
                         qvNameQValueWrapMap.put(qvName, qw);
                    } else {
                        qw = new QValueWrap(qvName, qv, 
                                NUCID, dNUCID, PMass, isNewPMass, isSystMass0, DMass, isNewDMass, isSystAMEDMass);
                        qvNameQValueWrapMap.put(qvName, qw);
                    }
                    
                    qvLabelText = "<HTML>"+htmlName+"="+s+"</HTML>";
                }

                JPanel containerPanel = qvNameContainerPanelMap.get(qvName);
                
                NuclidePanel nucPanel=null;
                
                // Cells only ever receive NuclidePanels, which are added a few lines below, so the
                // first child can be cast. If it already shows this daughter, the same panel
                // object is kept with whatever its fields hold, and only its Q-value text changes.
                if(containerPanel.getComponentCount()>0) {
                    nucPanel = (NuclidePanel)containerPanel.getComponent(0);
                } 
                
                if(nucPanel!=null && nucPanel.NUCID.equals(dNUCID)) {
                    nucPanel.updateQvValues(qvLabelText);
                } else {
                    // For a different daughter, a fresh panel replaces the cell's content, so
                    // anything typed into the old panel is no longer shown or read.
                    nucPanel = new NuclidePanel(AS, ZS, eleName, qvLabelText, ameMass, isSystAMEDMass, run);
                    nucPanel.setVisible(true);
                    containerPanel.removeAll();
                    containerPanel.add(nucPanel);
                }
                
                // Registers the panel under the daughter NUCID so that both check methods can find
                // its mass and keynumber fields.
                if(nucPanel!=null) nucidDisplayPanelMap.put(dNUCID, nucPanel);
            }

            // Applies sortedQVNames order to the field itself before printing and before
            // QLineMaker can read it.
            sortQVNameMap(qvNameQValueWrapMap);
            String resultLines="";
            String newValueLines = "";
            String ameValueLines ="";
            //print the QValues for the parent
            for(String qvName: qvNameQValueWrapMap.keySet()) {
                QValueWrap qw = qvNameQValueWrapMap.get(qvName);
                try {
                    SDS2XDX qv = qw.qv();
                    String name = run.translateName(qvName);
                    name = name.replace("[keV]", "");
                    
                    // Each line is the translated name right-aligned in six columns, '= ', and the
                    // value. An unsigned value gets a leading space so that signs line up. For a
                    // translated name 'QB' and value '1234(5)', this gives '    QB=  1234(5)'. New
                    // and stored values go into separate blocks, and a wrap that throws while
                    // being printed is left out.
                    String s =printSDS(qv, qw.isNewQV(), qw.isSystQV())    ;  

                    if(!s.startsWith("+") && !s.startsWith("-"))  {
                        s = " "+s;
                    }
                    s = String.format("%6s= %s", name, s);

                    if(s.length()>0) {
                         if(qw.isNewQV()) {
                             newValueLines += s+"\n";
                         } else {
                             ameValueLines += s+"\n";
                         }
                    }
                    
                } catch (Exception e) {
                }
            }
            
            if(newValueLines.length() >0) {
                newValueLines ="**New values from new mass(es):\n"+newValueLines;
                resultLines = newValueLines+"\n";
            }
            if(ameValueLines.length()>0) {
                ameValueLines="**Existing values from AME:\n"+ameValueLines;
                resultLines += ameValueLines+"\n";
            }
            // The result pane is cleared and the header added only when there is at least one
            // line; otherwise the earlier result text stays.
            if(resultLines.length()>0) {
                resultLines ="<< Q values of " +inputNuc.a()+inputNuc.En()+" >>\n" + resultLines;
                resultTextPane.setText("");
                run.printMessageTextPane(resultTextPane, resultLines, textStyle);
            }
            
            if(AMEControl.nuclideNewMassMap.size()>0) {
                boolean isContText = false;
                if(resultLines.length()>0) {
                    isContText=true;
                }
                isContText=false;
                
                resultLines="";
                for(String id: AMEControl.nuclideNewMassMap.keySet()) {
                    String name= Nucleus.nameNorm(id);
                    SDS2XDX mass = AMEControl.nuclideNewMassMap.get(id);
                    String s =printSDS(mass, true, false) ;  
                    
                    if(!s.startsWith("+") && !s.startsWith("-"))  {
                        s = " "+s;
                    }
                    
                    // %-11s pads 'M.E.(name)' to eleven columns, left-aligned, so the '=' signs
                    // line up when names are short enough.
                    resultLines +=String.format("%-11s= %s", "M.E.("+name+")", s)+"\n";
                }
                      
                if(resultLines.length()>0) {
                    if(isContText) resultLines = "\n<< New mass values>>\n"+resultLines;
                    else resultLines = "<< New mass values>>\n"+resultLines;
                    
                    run.printMessageTextPane(resultTextPane, resultLines, textStyle);
                }
            }
            
            // Appends the section on other nuclides' Q values; the text it returns is not used
            // here.
            printOtherUpdatesQVByNewMass();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reorders the given map in place: names from sortedQVNames come first in that list's order,
     * then any other keys in their earlier order. Example: keys QBN, QB, SN become QB, SN, QBN.
     * Because the map object itself is changed, every holder of the field's reference, including
     * QLineMaker later on, sees the new order. Any exception leaves the map as far as it had got.
     */
    private void sortQVNameMap(LinkedHashMap<String, QValueWrap> qvNameQValueWrapMap) {
        try {
            LinkedHashMap<String, QValueWrap> tempMap = new LinkedHashMap<>();
            for(String qvName : sortedQVNames) {
                if(qvNameQValueWrapMap.containsKey(qvName)) {
                    tempMap.put(qvName, qvNameQValueWrapMap.get(qvName));
                    qvNameQValueWrapMap.remove(qvName);
                }
            }
            tempMap.putAll(qvNameQValueWrapMap);
            qvNameQValueWrapMap.clear();
            qvNameQValueWrapMap.putAll(tempMap);
        } catch (Exception e) {
        }
    }

    /**
     * For each nuclide with a new mass, finds Q values of nuclides other than the input one that
     * change. With the nuclide as parent it uses getQVNameDaughterMap, except for the input
     * nuclide; with it as daughter it uses getQVNameParentMap, minus entries whose parent is the
     * input nuclide. Results where both masses are new go into one map keyed 'name:parentNUCID';
     * those with one new mass are grouped under the nuclide that has it. It prints both groups
     * under a header and returns the text, or an empty string when there are no new masses or no
     * input nuclide.
     */
    private String printOtherUpdatesQVByNewMass() {
        try {
            if(AMEControl.nuclideNewMassMap.size()>0 && inputNuc!=null) {
                LinkedHashMap<String, Nucleus> mapOfQVNameDaughter = null;
                LinkedHashMap<String, Nucleus> mapOfQVNameParent =  null;
                LinkedHashMap<String, QValueWrap> tempLabelQVMap=null;
                String name ="";
                String resultS ="";
                String vs ="";
                
                LinkedHashMap<String, QValueWrap> labelQVBothNewMassesMap = new LinkedHashMap<>();
                LinkedHashMap<String, LinkedHashMap<String, QValueWrap>> mapOfNUCIDToLabelQVOneNewMassMap = new LinkedHashMap<>();
                
                int size = AMEControl.nuclideNewMassMap.size();
                int count =0;
                for(String NUCID: AMEControl.nuclideNewMassMap.keySet()) {
                    SDS2XDX newMass = AMEControl.nuclideNewMassMap.get(NUCID);
                    Nucleus nuc = new Nucleus(NUCID);
                    mapOfQVNameDaughter= null;
                    mapOfQVNameParent =  nuc.getQVNameParentMap();
                    if(!inputNuc.nameENSDF().trim().equalsIgnoreCase(NUCID)) {
                        //daughter Q-values only for nuclides other than the input nuclide
                        mapOfQVNameDaughter= nuc.getQVNameDaughterMap();
                    }
                    
                    if(mapOfQVNameParent!=null) {
                        LinkedHashMap<String, Nucleus> tempQVMap = new LinkedHashMap<String, Nucleus>();
                        tempQVMap.putAll(mapOfQVNameParent);
                        
                        //elminate Q-value of input nuclide in parent Q-value map for simplicity
                        for(String qvName: mapOfQVNameParent.keySet()) {
                            if(mapOfQVNameParent.get(qvName).nameENSDF().trim().equalsIgnoreCase(inputNuc.nameENSDF().trim())) {
                                tempQVMap.remove(qvName);
                            }
                        }
                        mapOfQVNameParent.clear();
                        mapOfQVNameParent.putAll(tempQVMap);
                    }

                    if(mapOfQVNameDaughter!=null && mapOfQVNameDaughter.size()>0) {
                        LinkedHashMap<String, Nucleus> tempQVNameNucleusMap = new LinkedHashMap<String, Nucleus>();
                        tempQVNameNucleusMap.putAll(mapOfQVNameDaughter);
                        for(String qvName: mapOfQVNameDaughter.keySet() ) {
                            Nucleus dNuc = mapOfQVNameDaughter.get(qvName);
                            SDS2XDX DMass = getAMEMassExcess(dNuc.nameENSDF().trim().toUpperCase());
                            SDS2XDX PMass = newMass;
                            String pNUCID= NUCID;
                            String dNUCID = dNuc.nameENSDF().trim().toUpperCase();
                            
                            boolean isNewPMass=true;

                            boolean isNewDMass=AMEControl.nuclideNewMassMap.containsKey(dNUCID);
                            if(isNewDMass) DMass=AMEControl.nuclideNewMassMap.get(dNUCID);
                            
                            //true if the AME mass is from systematics
                            boolean isSystAMEPMass=false;
                            boolean isSystAMEDMass=isSystAMEMass(dNuc.nameENSDF().trim());
                            // Skips a pair when the daughter has no new mass and its stored mass
                            // is from systematics, the same rule that displayDiagram uses to keep
                            // a stored value.
                            if(isNewDMass==false && isSystAMEDMass==true) continue;

                            //---------------------------------------------------------
                            //calculate qvName and newqv
                            LinkedHashMap<String, QValueWrap> labelQVWithOneNewMassMap = mapOfNUCIDToLabelQVOneNewMassMap.get(NUCID);
                            // The label joins the Q-value name and the parent NUCID, for example
                            // 'SN:64AS'. A Q value reached from its parent here, and later from
                            // its daughter in the parent-side loop, therefore has the same label
                            // and is computed once.
                            String label = qvName+":"+pNUCID;
                            if((labelQVWithOneNewMassMap!=null && labelQVWithOneNewMassMap.containsKey(label)) 
                                    || labelQVBothNewMassesMap.containsKey(label)) continue;

                            SDS2XDX qv =findNewQV(qvName, pNUCID, PMass, dNUCID, DMass);
                            if(qv ==null) continue;
                            
                            //store to a temp label qw Map
                            QValueWrap qw = new QValueWrap(qvName, qv, 
                                    pNUCID, dNUCID, PMass, isNewPMass, isSystAMEPMass, DMass, isNewDMass, isSystAMEDMass);
                            // A pair where both masses are new is a shared result and goes into
                            // the common map. Otherwise the wrap is filed under the nuclide being
                            // walked, creating that nuclide's map on first use.
                            if(isNewDMass) {
                                labelQVBothNewMassesMap.put(label, qw);
                                tempQVNameNucleusMap.remove(qvName);
                            } else {
                                if(labelQVWithOneNewMassMap==null) {
                                    labelQVWithOneNewMassMap= new  LinkedHashMap<String, QValueWrap>();
                                    mapOfNUCIDToLabelQVOneNewMassMap.put(NUCID, labelQVWithOneNewMassMap);
                                }
                                labelQVWithOneNewMassMap.put(label, qw);
                            }
                        }
                    }

                    if(mapOfQVNameParent!=null && mapOfQVNameParent.size()>0) {
                        LinkedHashMap<String, Nucleus> tempQVNameNucleusMap = new LinkedHashMap<String, Nucleus>();
                        tempQVNameNucleusMap.putAll(mapOfQVNameParent);
                        for(String qvName: mapOfQVNameParent.keySet() ) {
                            Nucleus pNuc = mapOfQVNameParent.get(qvName);
                            SDS2XDX PMass = getAMEMassExcess(pNuc.nameENSDF().trim().toUpperCase());
                            SDS2XDX DMass = newMass;
                            String dNUCID= NUCID;
                            String pNUCID = pNuc.nameENSDF().trim().toUpperCase();

                            boolean isNewPMass= AMEControl.nuclideNewMassMap.containsKey(pNUCID);
                            if(isNewPMass) PMass=AMEControl.nuclideNewMassMap.get(pNUCID);
                            boolean isNewDMass=true;

                            //true if the AME mass is from systematics
                            boolean isSystAMEPMass= isSystAMEMass(pNuc.nameENSDF().trim());
                            boolean isSystAMEDMass= false;

                            // Mirror of the daughter-side rule: a parent with no new mass whose
                            // stored mass is from systematics is skipped.
                            if(isNewPMass==false && isSystAMEPMass==true) continue;

                                //---------------------------------------------------------
                            //calculate qvName and newqv
                            LinkedHashMap<String, QValueWrap> labelQVWithOneNewMassMap = mapOfNUCIDToLabelQVOneNewMassMap.get(NUCID);
                            String label = qvName+":"+pNUCID;
                            if((labelQVWithOneNewMassMap!=null && labelQVWithOneNewMassMap.containsKey(label) && isNewPMass ) 
                                    || labelQVBothNewMassesMap.containsKey(label)) continue;

                            SDS2XDX qv =findNewQV(qvName, pNUCID, PMass, dNUCID, DMass);
                            if(qv ==null) continue;

                            //store to a temp label qw Map
                            QValueWrap qw = new QValueWrap(qvName, qv, pNUCID, dNUCID, PMass, isNewPMass, isSystAMEPMass, DMass, isNewDMass, isSystAMEDMass);

                            // When the parent's mass is also new, the pair goes into the shared
                            // map under the same 'name:parentNUCID' label, so the daughter-side
                            // loop of that parent skips it.
                            if(isNewPMass) {
                                labelQVBothNewMassesMap.put(label, qw);
                                tempQVNameNucleusMap.remove(qvName);
                            } else {
                                if(labelQVWithOneNewMassMap==null) {
                                    labelQVWithOneNewMassMap= new  LinkedHashMap<String, QValueWrap>();
                                    mapOfNUCIDToLabelQVOneNewMassMap.put(NUCID, labelQVWithOneNewMassMap);
                                }
                                labelQVWithOneNewMassMap.put(label, qw);
                            }
                        }
                    }
                }
                
                //now convert labelQVBothNewMassesMap to txt
                String s="";
                name="";
                String header="" ;
                header +="---------------------------\n";
                header +="Other Q values to update:\n";
                header +="---------------------------\n";
                if(labelQVBothNewMassesMap.size()>0) {
                    // Each shared entry prints a line naming both nuclides, followed by the value
                    // line. %14s right-aligns 'name(parent)=' in fourteen columns after a
                    // three-space indent.
                    for(String label: labelQVBothNewMassesMap.keySet()) {
                        QValueWrap qw = labelQVBothNewMassesMap.get(label);
                        name = qw.qvName();
                        name = run.translateName(name).replace("[keV]", "").trim();
                        s +="**For new masses of "+qw.pNuc().nameNorm()+", "+qw.dNuc().nameNorm()+"\n";

                        vs =printSDS(qw.qv(), true, false);

                        if(!vs.startsWith("+") && !vs.startsWith("-"))  {
                            vs = " "+vs;
                        }
                        s +="   "+String.format("%14s",name+"("+qw.pNuc().nameNorm()+")=")+vs+"\n";
                    }

                    if(s.length()>0) resultS +=s+"\n";
                }

                //labelQVOneNewMassMap
                s="";
                // One block per nuclide with a new mass: a heading line, then one value line per
                // wrap, in the order the wraps were added.
                for(String tempNUCID: mapOfNUCIDToLabelQVOneNewMassMap.keySet()) {
                    tempLabelQVMap= mapOfNUCIDToLabelQVOneNewMassMap.get(tempNUCID);
                    s="";
                    if(tempLabelQVMap.size()>0) {
                        s +="**For new mass of "+Nucleus.nameNorm(tempNUCID)+"\n";
                        for(QValueWrap qw: tempLabelQVMap.values()) {
                            name = qw.qvName();
                            name = run.translateName(name).replace("[keV]", "").trim();

                            vs =printSDS(qw.qv(), true, false) ;

                            if(!vs.startsWith("+") && !vs.startsWith("-"))  {
                                vs = " "+vs;
                            }
                            s +="   "+String.format("%14s",name+"("+qw.pNuc().nameNorm()+")=")+vs+"\n";
                        }

                        if(s.length()>0) resultS +=s+"\n";
                    }
                }
                
                // The header is added and the text printed only when at least one block exists.
                if(resultS.length()>0) {
                   resultS = header +resultS; 
                   run.printMessageTextPane(resultTextPane, resultS, textStyle);
                }
                return resultS;
            }
            
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
    
    /**
     * New values go to printNewSDS. For stored values with a numeric ds(), the text is rebuilt
     * from x() and dx(), '#' is appended to each part when isSyst and not already present, and
     * run.checkAndprintAMEEntryENSDFFormat formats the pair. With a non-numeric ds(), the text is
     * s(ds), or s alone when ds is empty. Any exception, including a null sx on this path, gives
     * an empty string.
     */
    private String printSDS(SDS2XDX sx, boolean isNew, boolean isSyst) {
        try {
            if(isNew) return printNewSDS(sx);
            
            String s= sx.s();
            String ds= sx.ds();
            
            if(Str.isNumeric(ds)) {
                s = sx.x()+"";
                ds = sx.dx()+"";
                
                if(isSyst) {
                    if(!s.contains("#") && s.length()>0) s +="#";
                    if(!ds.contains("#") && ds.length()>0) ds +="#";
                }
                s = run.checkAndprintAMEEntryENSDFFormat(s, ds);
            } else {
                if(ds.length()>0) s+="("+ds+")";
            }
            
            return s;
        } catch (Exception e) {
            return "";
        }
    }
    
    /**
     * EnsdfUtil.reformatSDSForENSDFComment rounds the value first. The result is written as s(ds),
     * or as s alone when ds is empty, and any exception gives an empty string.
     */
    private String printNewSDS(SDS2XDX sx) {
        try {
            //sx is new double value:
            sx = EnsdfUtil.reformatSDSForENSDFComment(sx);
            String s= sx.s();
            String ds= sx.ds();
            if(!ds.isEmpty()) s+="("+ds+")";
            return s;
            
        } catch (Exception e) {
            return "";
        }
    }
    
    private String printNewSDS1(SDS2XDX sx, int errorLimit) {
        try {
            //sx is new double value:
            double dx = sx.dx();
            String s= sx.s();
            String ds= sx.ds();
            
            boolean reset=false;
            if(Str.isNumeric(ds)) {
                if(ds.length()<=2) {
                    dx = Double.parseDouble(ds);
                    if(dx>errorLimit) reset=true;
                } else {
                    if(dx> errorLimit) {
                        if(dx<999) errorLimit = (int)dx+1; 
                        else errorLimit=999; 
                        reset=true;
                    }
                }

                if(reset) {
                    XDX2SDS xs = new XDX2SDS(sx.x(), sx.dx(), errorLimit);
                    s=xs.s(); ds=xs.ds();
                }
            }
                 
            if(!ds.isEmpty()) s+="("+ds+")";
            return s;
            
        } catch (Exception e) {
            return "";
        }
    }
    
    /**
     * Parses both NUCIDs and returns null when either has z() below zero or a() of zero or less,
     * or when anything throws. Otherwise it passes both nuclei to the Nucleus overload.
     */
    private SDS2XDX findNewQV(String qvName, String pNUCID, SDS2XDX newPMass, String dNUCID, SDS2XDX newDMass) {
        try {
            Nucleus pNuc = new Nucleus(pNUCID);
            Nucleus dNuc = new Nucleus(dNUCID);
            if(pNuc.z()<0 || pNuc.a()<=0 || dNuc.z()<0 || dNuc.a()<=0) return null;
            
            return findNewQV(qvName, pNuc, newPMass, dNuc, newDMass);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * At least one side must carry a new mass; with neither it returns null. It builds a formula,
     * evaluates it with run.calculateQFromMass and takes the first result, flipping the sign for
     * names starting with S. It also returns null when there is no result or when anything throws.
     */
    private  SDS2XDX findNewQV(String qvName, Nucleus pNuc, SDS2XDX newPMass, Nucleus dNuc, SDS2XDX newDMass) {
        try {
            //make qv formula:
            if(newPMass==null && newDMass==null) return null;
            
            String eqS = findQvFormula(pNuc, newPMass, dNuc, newDMass);
            SDS2XDX[] results = run.calculateQFromMass(eqS);  
            SDS2XDX qv=null;
            if(results!=null && results.length>0) {
                qv=results[0];
                if(qvName.startsWith("S")) qv= qv.multiply(-1.0, 0);
            } 

            return qv;
            
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Builds the text formula passed to run.calculateQFromMass. The formula is the parent NUCID,
     * then '=' and its new mass if given, then '-' and the daughter NUCID, then '=' and its new
     * mass if given, then one term for the particles removed. Example: parent 65AS and daughter
     * 64AS give dA 1 and dZ 0, so the term is '-n'; with no new masses the formula is
     * '65AS-64AS-n', and a new parent mass adds '=' and that mass after '65AS'.
     */
    private String findQvFormula(Nucleus pNuc, SDS2XDX newPMass, Nucleus dNuc, SDS2XDX newDMass) {
        try {
            String eqS="";
            String ns="";
            String ps ="";
            String as="";
            
            int dA = pNuc.a()-dNuc.a();
            int dZ = pNuc.z()-dNuc.z();
            String pNUCID = pNuc.nameENSDF().trim();
            String dNUCID = dNuc.nameENSDF().trim();
            // A daughter heavier than the parent gives an empty formula, and so does an
            // unsupported dZ for dA 1, 2 or 4. dA 0 adds no particle term.
            if(dA<0) return "";
            
            boolean isGood=true;
            if(dA==0) {
            } else if(dA==1) {
                if(dZ==-1 || dZ==0) ns="-n";
                else if(dZ==1 || dZ==2) ps="-p";
                else isGood=false;
            } else if(dA==2) {  
                if(dZ==0) ns="-2*n";
                else if(dZ==2) ps="-2*p";
                else isGood=false;
            } else if(dA==4) {
                if(dZ==2) as="-4He";
                else isGood=false;
            }
            
            if(!isGood) return "";
               
            //formula:
            eqS += pNUCID;
            if(newPMass!=null) {
                String s = newPMass.s();
                String ds = newPMass.ds();
                // A numeric uncertainty is replaced by dx() as text, rounded by
                // Str.roundToNDigitsAfterDot to three digits after the dot. A non-numeric ds() is
                // kept as typed, and an empty one leaves the bare value.
                if(Str.isNumeric(ds)) {
                    ds = newPMass.dx()+"";
                    ds=Str.roundToNDigitsAfterDot(ds, 3);
                }                   
                
                eqS+="=";
                if(!ds.isEmpty()) eqS+=s+"("+ds+")";
                 else eqS+=s;
            } 
            eqS +="-"+dNUCID; 
            if(newDMass!=null) {
                String s = newDMass.s();
                String ds = newDMass.ds();
                if(Str.isNumeric(ds)) {
                    ds = newDMass.dx()+"";
                    ds=Str.roundToNDigitsAfterDot(ds, 3);
                }                   
                
                eqS+="=";
                if(!ds.isEmpty()) eqS+=s+"("+ds+")";
                else eqS+=s;
            }
            
            if(!ns.isEmpty()) eqS += ns;
            if(!ps.isEmpty()) eqS += ps;
            if(!as.isEmpty()) eqS += as;
      
            return eqS;
            
        } catch (Exception e) {
            return "";
        }
    }
    
    private SDS2XDX getAMEMassExcess(String NUCID) {
        return getAMEValue(NUCID, "ME");
    }
    
    /**
     * Trims and upper-cases the name before run.getValue. Any exception returns null, which
     * callers treat as having no stored value.
     */
    private SDS2XDX getAMEValue(String NUCID, String qvName) {
        try {
            String s=qvName.toUpperCase().trim();
            return run.getValue(NUCID, s);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True when AMEEntry.isCalculated accepts either the me_s() or the dme_s() string of the
     * entry. Any exception, including the one raised when ameTable has no entry for the NUCID,
     * gives false, so an unknown nuclide counts as not from systematics.
     */
    private boolean isSystAMEMass(String NUCID) {
        try {
            AMEEntry ae = ameTable.getEntry(NUCID); 
            String s = ae.me_s();
            String ds=ae.dme_s();
            
            if(ae.isCalculated(s) || ae.isCalculated(ds)) return true;
            return false;
            
        } catch (Exception e) {
            return false;
        }
    }
    
    protected void focusNuclideTextField() {
        inputNuclideTextField.requestFocus();
        inputNuclideTextField.selectAll();
    }

    /**
     * Builds the layout: a title bar and, below it, the 4x4 grid of cells above the message pane,
     * with a side column holding the two buttons over the result pane. It also wires every
     * listener. At the end it fills qvNameContainerPanelMap, whose insertion order fixes which
     * cell shows which Q-value name and the order in which displayDiagram visits them.
     */
    private void initComponents() {
        topPanel = new JPanel();
        topPanel.setPreferredSize(new Dimension(600, 30));
        
        titleLabel = new JLabel("Q-Value Updater Chart");
        titleLabel.setFont(new Font("SansSerif", Font.BOLD, 16));
        titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        
        GroupLayout gl_topPanel = new GroupLayout(topPanel);
        gl_topPanel.setHorizontalGroup(gl_topPanel.createParallelGroup(Alignment.LEADING)
        	.addGroup(gl_topPanel.createSequentialGroup()
        		.addGap(209)
        		.addComponent(titleLabel, GroupLayout.PREFERRED_SIZE, 191, GroupLayout.PREFERRED_SIZE)
        		.addContainerGap(208, Short.MAX_VALUE))
        );
        gl_topPanel.setVerticalGroup(gl_topPanel.createParallelGroup(Alignment.LEADING)
        	.addGroup(gl_topPanel.createSequentialGroup()
        		.addGap(8)
        		.addComponent(titleLabel)
        		.addContainerGap(7, Short.MAX_VALUE))
        );
        topPanel.setLayout(gl_topPanel);
        
        sidePanel = new JPanel();
        
        mainPanel = new JPanel();
        mainPanel.setBorder(new LineBorder(new Color(0, 0, 0)));
        
        String textPanelToolTip ="<HTML>"+"# mark indicates calculated value and no experimental value available."+"</HTML>";

        this.messageTextPane = new CustomTextPane(){
            private static final long serialVersionUID = 1L;
            
            // The tooltip is set only when the point lies in the outer tenth band on any side. For
            // example, on a pane 600 wide and 200 high, x below 60 or above 540, or y below 20 or
            // above 180, shows it, and the centre clears it.
            @Override
            public boolean contains(int x, int y) {
                float W = this.getWidth();
                float H = this.getHeight();
                if( x<0.1*W|| x>0.9*W || y<0.1*H || y>0.9*H) {
                    setToolTipText(textPanelToolTip);  
                } else {
                    setToolTipText(null);  
                }
                return super.contains(x, y);
            }
        };
        this.messageTextPane.setEditable(false);
        this.messageTextPane.setMargin(new Insets(5, 5, 5, 5));
        
        this.messageTextPane.setCopyEnabled(true);
        this.messageTextPane.setPasteEnabled(false);
        this.messageTextPane.setCutEnabled(false);
        this.messageTextPane.setDeleteEnabled(false);
        
        this.messageScrollPane = new JScrollPane();
        this.messageScrollPane.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED, null, null));
        this.messageScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        this.messageScrollPane.add(this.messageTextPane);
        this.messageScrollPane.setViewportView(this.messageTextPane);
        this.messageScrollPane.setVisible(true);
        GroupLayout groupLayout = new GroupLayout(getContentPane());
        groupLayout.setHorizontalGroup(
        	groupLayout.createParallelGroup(Alignment.LEADING)
        		.addGroup(groupLayout.createSequentialGroup()
        			.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
        				.addGroup(groupLayout.createSequentialGroup()
        					.addGap(1)
        					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
        						.addComponent(topPanel, GroupLayout.PREFERRED_SIZE, 608, GroupLayout.PREFERRED_SIZE)
        						.addGroup(groupLayout.createSequentialGroup()
        							.addGap(1)
        							.addComponent(mainPanel, GroupLayout.PREFERRED_SIZE, 608, GroupLayout.PREFERRED_SIZE))))
        				.addComponent(messageScrollPane, GroupLayout.PREFERRED_SIZE, 610, GroupLayout.PREFERRED_SIZE))
        			.addGap(1)
        			.addComponent(sidePanel, GroupLayout.PREFERRED_SIZE, 278, Short.MAX_VALUE)
        			.addContainerGap())
        );
        groupLayout.setVerticalGroup(
        	groupLayout.createParallelGroup(Alignment.LEADING)
        		.addGroup(groupLayout.createSequentialGroup()
        			.addGap(1)
        			.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
        				.addGroup(groupLayout.createSequentialGroup()
        					.addComponent(sidePanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        					.addGap(1))
        				.addGroup(groupLayout.createSequentialGroup()
        					.addComponent(topPanel, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE)
        					.addGap(1)
        					.addComponent(mainPanel, GroupLayout.PREFERRED_SIZE, 507, GroupLayout.PREFERRED_SIZE)
        					.addGap(7)
        					.addComponent(messageScrollPane, GroupLayout.DEFAULT_SIZE, 133, Short.MAX_VALUE))))
        );
        // GridLayout fills cells row by row in the order they are added, so panel_1 to panel_4
        // form the top row and panel_7 is the third cell of the second row.
        mainPanel.setLayout(new GridLayout(4, 4, 0, 0));
        
        panel_1 = new JPanel();
        panel_1.setBorder(new LineBorder(new Color(0, 0, 0)));
        panel_1.setLayout(new GridLayout(1, 1, 0, 0));
        mainPanel.add(panel_1);
        
        panel_2 = new JPanel();
        panel_2.setBorder(new LineBorder(new Color(0, 0, 0)));
        mainPanel.add(panel_2);
        GroupLayout gl_panel_2 = new GroupLayout(panel_2);
        gl_panel_2.setHorizontalGroup(
        	gl_panel_2.createParallelGroup(Alignment.LEADING)
        		.addGap(0, 152, Short.MAX_VALUE)
        );
        gl_panel_2.setVerticalGroup(
        	gl_panel_2.createParallelGroup(Alignment.LEADING)
        		.addGap(0, 125, Short.MAX_VALUE)
        );
        panel_2.setLayout(new GridLayout(1, 1, 0, 0));
        
        panel_3 = new JPanel();
        panel_3.setBorder(new LineBorder(new Color(0, 0, 0)));
        mainPanel.add(panel_3);
        GroupLayout gl_panel_3 = new GroupLayout(panel_3);
        gl_panel_3.setHorizontalGroup(
        	gl_panel_3.createParallelGroup(Alignment.LEADING)
        		.addGap(0, 152, Short.MAX_VALUE)
        );
        gl_panel_3.setVerticalGroup(
        	gl_panel_3.createParallelGroup(Alignment.LEADING)
        		.addGap(0, 125, Short.MAX_VALUE)
        );
        panel_3.setLayout(new GridLayout(1, 1, 0, 0));
        
        panel_4 = new JPanel();
        panel_4.setBorder(new LineBorder(new Color(0, 0, 0)));
        mainPanel.add(panel_4);
        
        noteLabel = new JLabel();
        noteLabel.setForeground(new Color(15, 43, 255));
        noteLabel.setHorizontalAlignment(SwingConstants.CENTER);
        noteLabel.setFont(new Font("SansSerif", Font.PLAIN, 13));
        GroupLayout gl_panel_4 = new GroupLayout(panel_4);
        gl_panel_4.setHorizontalGroup(
        	gl_panel_4.createParallelGroup(Alignment.LEADING)
        		.addGroup(gl_panel_4.createSequentialGroup()
        			.addContainerGap()
        			.addComponent(noteLabel, GroupLayout.DEFAULT_SIZE, 137, Short.MAX_VALUE)
        			.addContainerGap())
        );
        gl_panel_4.setVerticalGroup(
        	gl_panel_4.createParallelGroup(Alignment.LEADING)
        		.addGroup(Alignment.TRAILING, gl_panel_4.createSequentialGroup()
        			.addContainerGap()
        			.addComponent(noteLabel, GroupLayout.DEFAULT_SIZE, 112, Short.MAX_VALUE)
        			.addContainerGap())
        );
        panel_4.setLayout(gl_panel_4);
        
        panel_5 = new JPanel();
        panel_5.setBorder(new LineBorder(new Color(0, 0, 0)));
        mainPanel.add(panel_5);
        GroupLayout gl_panel_5 = new GroupLayout(panel_5);
        gl_panel_5.setHorizontalGroup(
        	gl_panel_5.createParallelGroup(Alignment.LEADING)
        		.addGap(0, 152, Short.MAX_VALUE)
        );
        gl_panel_5.setVerticalGroup(
        	gl_panel_5.createParallelGroup(Alignment.LEADING)
        		.addGap(0, 125, Short.MAX_VALUE)
        );
        panel_5.setLayout(new GridLayout(1, 1, 0, 0));
        
        panel_6 = new JPanel();
        panel_6.setBorder(new LineBorder(new Color(0, 0, 0)));
        mainPanel.add(panel_6);
        GroupLayout gl_panel_6 = new GroupLayout(panel_6);
        gl_panel_6.setHorizontalGroup(
        	gl_panel_6.createParallelGroup(Alignment.LEADING)
        		.addGap(0, 152, Short.MAX_VALUE)
        );
        gl_panel_6.setVerticalGroup(
        	gl_panel_6.createParallelGroup(Alignment.LEADING)
        		.addGap(0, 125, Short.MAX_VALUE)
        );
        panel_6.setLayout(new GridLayout(1, 1, 0, 0));
        
        panel_7 = new JPanel();
        // The thicker red border sets the input cell apart from the nine Q-value cells around it.
        panel_7.setBorder(new LineBorder(new Color(255, 0, 0), 2));
        mainPanel.add(panel_7);
        
        mainNuclideMassLabel = new JLabel("<HTML>New<br> M.E.</HTML>");
        mainNuclideMassLabel.setFont(new Font("SansSerif", Font.PLAIN, 10));
        
        mainNuclideMassTextField = new JTextField();
        mainNuclideMassTextField.setToolTipText("Example, -34567(24), ENSDF-style uncertainty. If empty, mass excess from "+currAMEName+" will be used.");
        mainNuclideMassTextField.setColumns(10);
        mainNuclideMassTextField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                // Resetting both flags on focus lets the next Enter or focus loss, whichever comes
                // first, do the parsing.
                mainNuclideMassTextField.setForeground(Color.BLACK);
                mainNuclideMassTextField.selectAll();
                hasFocusLostResponse=false;
                hasActionResponse=false;
            }
            @Override
            public void focusLost(FocusEvent e) {
                // The Enter key fires the action listener and the later loss of focus fires
                // focusLost, so both would parse the same text. These two flags let whichever
                // event comes first do the work and make the other one return early, unless the
                // text was edited after Enter.
                hasFocusLostResponse=false;
                if(hasActionResponse && mainNuclideMassTextField.getText().equals(actionResponseText)) return;
                hasFocusLostResponse=true;
                mainNuclideMassTextFieldResponse();
            }
        });
        // Enter only stores the mass; the chart changes only after the calculate button or Enter
        // in the nuclide field.
        mainNuclideMassTextField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                hasActionResponse=false;
                if(hasFocusLostResponse) return;
                
                hasActionResponse=true;
                actionResponseText=mainNuclideMassTextField.getText();
                mainNuclideMassTextFieldResponse();
            }
        });
        
        inputNuclideTextField = new JTextField();
        inputNuclideTextField.setFont(new Font("SansSerif", Font.PLAIN, 24));
        inputNuclideTextField.setColumns(10);
        inputNuclideTextField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                inputNuclideTextField.setForeground(Color.BLACK);
                inputNuclideTextField.selectAll();
            }
            @Override
            public void focusLost(FocusEvent e) {

                // inputNuclideTextFieldResponse redraws only when the nuclide name has changed,
                // while Enter below always redraws.
                inputNuclideTextFieldResponse();
            }
        });
        inputNuclideTextField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                displayDiagram();
            }
        });
        
        mainNuclideLabel = new JLabel("Input Nuclide. e.g., 65Mn");
        mainNuclideLabel.setFont(new Font("SansSerif", Font.PLAIN, 11));
        
        mainMassRefLabel = new JLabel("ref");
        // This field is not placed in panel_7; only the 'ref' label is, and refLabelMouseClicked
        // shows the field inside a popup.
        mainMassRefTextField = new JTextField();
        mainMassRefTextField.setColumns(6);
        mainMassRefTextField.setText(mainMassRef);
        mainMassRefLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                refLabelMouseClicked(e);
            }
        });
        mainMassRefLabel.setForeground(new Color(0, 0, 0));
        GroupLayout gl_panel_7 = new GroupLayout(panel_7);
        gl_panel_7.setHorizontalGroup(
        	gl_panel_7.createParallelGroup(Alignment.LEADING)
        		.addGroup(gl_panel_7.createSequentialGroup()
        			.addContainerGap()
        			.addComponent(mainNuclideMassLabel, GroupLayout.PREFERRED_SIZE, 27, GroupLayout.PREFERRED_SIZE)
        			.addGap(3)
        			.addComponent(mainNuclideMassTextField, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
        			.addGap(1)
        			.addComponent(mainMassRefLabel, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE))
        		.addGroup(gl_panel_7.createSequentialGroup()
        			.addGap(32)
        			.addComponent(inputNuclideTextField, GroupLayout.PREFERRED_SIZE, 92, GroupLayout.PREFERRED_SIZE))
        		.addGroup(gl_panel_7.createSequentialGroup()
        			.addContainerGap()
        			.addComponent(mainNuclideLabel))
        );
        gl_panel_7.setVerticalGroup(
        	gl_panel_7.createParallelGroup(Alignment.TRAILING)
        		.addGroup(gl_panel_7.createSequentialGroup()
        			.addGap(8)
        			.addComponent(mainNuclideLabel)
        			.addPreferredGap(ComponentPlacement.UNRELATED)
        			.addComponent(inputNuclideTextField, GroupLayout.PREFERRED_SIZE, 46, GroupLayout.PREFERRED_SIZE)
        			.addGap(9)
        			.addGroup(gl_panel_7.createParallelGroup(Alignment.TRAILING)
        				.addComponent(mainNuclideMassTextField, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE)
        				.addComponent(mainNuclideMassLabel, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE))
        			.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        		.addGroup(gl_panel_7.createSequentialGroup()
        			.addContainerGap(93, Short.MAX_VALUE)
        			.addComponent(mainMassRefLabel, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE)
        			.addContainerGap())
        );
        panel_7.setLayout(gl_panel_7);
        
        panel_8 = new JPanel();
        panel_8.setBorder(new LineBorder(new Color(0, 0, 0)));
        mainPanel.add(panel_8);
        GroupLayout gl_panel_8 = new GroupLayout(panel_8);
        gl_panel_8.setHorizontalGroup(
        	gl_panel_8.createParallelGroup(Alignment.LEADING)
        		.addGap(0, 152, Short.MAX_VALUE)
        );
        gl_panel_8.setVerticalGroup(
        	gl_panel_8.createParallelGroup(Alignment.LEADING)
        		.addGap(0, 125, Short.MAX_VALUE)
        );
        panel_8.setLayout(new GridLayout(1, 1, 0, 0));
        
        panel_9 = new JPanel();
        panel_9.setBorder(new LineBorder(new Color(0, 0, 0)));
        mainPanel.add(panel_9);
        GroupLayout gl_panel_9 = new GroupLayout(panel_9);
        gl_panel_9.setHorizontalGroup(
        	gl_panel_9.createParallelGroup(Alignment.LEADING)
        		.addGap(0, 152, Short.MAX_VALUE)
        );
        gl_panel_9.setVerticalGroup(
        	gl_panel_9.createParallelGroup(Alignment.LEADING)
        		.addGap(0, 125, Short.MAX_VALUE)
        );
        panel_9.setLayout(new GridLayout(1, 1, 0, 0));
        
        panel_10 = new JPanel();
        panel_10.setBorder(new LineBorder(new Color(0, 0, 0)));
        mainPanel.add(panel_10);
        GroupLayout gl_panel_10 = new GroupLayout(panel_10);
        gl_panel_10.setHorizontalGroup(
        	gl_panel_10.createParallelGroup(Alignment.LEADING)
        		.addGap(0, 152, Short.MAX_VALUE)
        );
        gl_panel_10.setVerticalGroup(
        	gl_panel_10.createParallelGroup(Alignment.LEADING)
        		.addGap(0, 125, Short.MAX_VALUE)
        );
        panel_10.setLayout(new GridLayout(1, 1, 0, 0));
        
        panel_11 = new JPanel();
        panel_11.setBorder(new LineBorder(new Color(0, 0, 0)));
        mainPanel.add(panel_11);
        GroupLayout gl_panel_11 = new GroupLayout(panel_11);
        gl_panel_11.setHorizontalGroup(
        	gl_panel_11.createParallelGroup(Alignment.LEADING)
        		.addGap(0, 152, Short.MAX_VALUE)
        );
        gl_panel_11.setVerticalGroup(
        	gl_panel_11.createParallelGroup(Alignment.LEADING)
        		.addGap(0, 125, Short.MAX_VALUE)
        );
        panel_11.setLayout(new GridLayout(1, 1, 0, 0));
        
        panel_12 = new JPanel();
        panel_12.setBorder(new LineBorder(new Color(0, 0, 0)));
        mainPanel.add(panel_12);
        GroupLayout gl_panel_12 = new GroupLayout(panel_12);
        gl_panel_12.setHorizontalGroup(
        	gl_panel_12.createParallelGroup(Alignment.LEADING)
        		.addGap(0, 152, Short.MAX_VALUE)
        );
        gl_panel_12.setVerticalGroup(
        	gl_panel_12.createParallelGroup(Alignment.LEADING)
        		.addGap(0, 125, Short.MAX_VALUE)
        );
        panel_12.setLayout(new GridLayout(1, 1, 0, 0));
        
        panel_13 = new JPanel();
        panel_13.setBorder(new LineBorder(new Color(0, 0, 0)));
        mainPanel.add(panel_13);
        GroupLayout gl_panel_13 = new GroupLayout(panel_13);
        gl_panel_13.setHorizontalGroup(
        	gl_panel_13.createParallelGroup(Alignment.LEADING)
        		.addGap(0, 152, Short.MAX_VALUE)
        );
        gl_panel_13.setVerticalGroup(
        	gl_panel_13.createParallelGroup(Alignment.LEADING)
        		.addGap(0, 125, Short.MAX_VALUE)
        );
        panel_13.setLayout(new GridLayout(1, 1, 0, 0));
        
        panel_14 = new JPanel();
        panel_14.setBorder(new LineBorder(new Color(0, 0, 0)));
        mainPanel.add(panel_14);
        GroupLayout gl_panel_14 = new GroupLayout(panel_14);
        gl_panel_14.setHorizontalGroup(
        	gl_panel_14.createParallelGroup(Alignment.LEADING)
        		.addGap(0, 152, Short.MAX_VALUE)
        );
        gl_panel_14.setVerticalGroup(
        	gl_panel_14.createParallelGroup(Alignment.LEADING)
        		.addGap(0, 125, Short.MAX_VALUE)
        );
        panel_14.setLayout(new GridLayout(1, 1, 0, 0));
        
        panel_15 = new JPanel();
        panel_15.setBorder(new LineBorder(new Color(0, 0, 0)));
        mainPanel.add(panel_15);
        GroupLayout gl_panel_15 = new GroupLayout(panel_15);
        gl_panel_15.setHorizontalGroup(
        	gl_panel_15.createParallelGroup(Alignment.LEADING)
        		.addGap(0, 152, Short.MAX_VALUE)
        );
        gl_panel_15.setVerticalGroup(
        	gl_panel_15.createParallelGroup(Alignment.LEADING)
        		.addGap(0, 125, Short.MAX_VALUE)
        );
        panel_15.setLayout(new GridLayout(1, 1, 0, 0));
        
        panel_16 = new JPanel();
        panel_16.setBorder(new LineBorder(new Color(0, 0, 0)));
        mainPanel.add(panel_16);
        GroupLayout gl_panel_16 = new GroupLayout(panel_16);
        gl_panel_16.setHorizontalGroup(
        	gl_panel_16.createParallelGroup(Alignment.LEADING)
        		.addGap(0, 152, Short.MAX_VALUE)
        );
        gl_panel_16.setVerticalGroup(
        	gl_panel_16.createParallelGroup(Alignment.LEADING)
        		.addGap(0, 125, Short.MAX_VALUE)
        );
        panel_16.setLayout(new GridLayout(1, 1, 0, 0));
        
        String resultTextPanelToolTip ="<HTML>"+"# mark indicates calculated value and no experimental value available."+"</HTML>";
        // Same edge-band tooltip rule as the message pane.
        this.resultTextPane = new CustomTextPane(){
            private static final long serialVersionUID = 1L;
            
            @Override
            public boolean contains(int x, int y) {
                float W = this.getWidth();
                float H = this.getHeight();
                if( x<0.1*W|| x>0.9*W || y<0.1*H || y>0.9*H) {
                    setToolTipText(resultTextPanelToolTip);  
                } else {
                    setToolTipText(null);  
                }
                return super.contains(x, y);
            }
        };
        this.resultTextPane.setEditable(false);
        this.resultTextPane.setMargin(new Insets(5, 5, 5, 5));
        
        this.resultTextPane.setCopyEnabled(true);
        this.resultTextPane.setPasteEnabled(false);
        this.resultTextPane.setCutEnabled(false);
        this.resultTextPane.setDeleteEnabled(false);
        
        this.resultScrollPane = new JScrollPane();
        this.resultScrollPane.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED, null, null));
        this.resultScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        this.resultScrollPane.add(this.resultTextPane);
        this.resultScrollPane.setViewportView(this.resultTextPane);
        this.resultScrollPane.setVisible(true);
        
        calculateButton = new JButton("calculate");
        calculateButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // Both panes are emptied and repainted before the redraw, so old results are
                    // not visible while it runs.
                    clearMessenger(resultTextPane);
                    clearMessenger(messageTextPane);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                displayDiagram();
            }
        });
        
        makeCommentButton = new JButton("make Q ENSDF lines");
        makeCommentButton.addMouseListener(new MouseAdapter() {
        	@Override
        	public void mouseClicked(MouseEvent arg0) {
                // Left click builds and copies the Q lines; right click opens the
                // uncertainty-limit popup instead.
                if(arg0.getButton()==MouseEvent.BUTTON1) {
                    makeQCommentMouseClicked();
                }else if(arg0.getButton()==MouseEvent.BUTTON3){
                    openUncertaintySetting(arg0);
                }
        	}
        });
        makeCommentButton.setToolTipText("generate an ENSDF Q record line and comment lines for updated Q-Values and copy them into the system clipboard");
        makeCommentButton.setHorizontalAlignment(SwingConstants.LEFT);
        GroupLayout gl_sidePanel = new GroupLayout(sidePanel);
        gl_sidePanel.setHorizontalGroup(
        	gl_sidePanel.createParallelGroup(Alignment.TRAILING)
        		.addGroup(Alignment.LEADING, gl_sidePanel.createSequentialGroup()
        			.addContainerGap()
        			.addGroup(gl_sidePanel.createParallelGroup(Alignment.LEADING)
        				.addComponent(resultScrollPane, GroupLayout.DEFAULT_SIZE, 278, Short.MAX_VALUE)
        				.addGroup(gl_sidePanel.createSequentialGroup()
        					.addComponent(calculateButton)
        					.addGap(29)
        					.addComponent(makeCommentButton, GroupLayout.PREFERRED_SIZE, 161, GroupLayout.PREFERRED_SIZE)
        					.addContainerGap())))
        );
        gl_sidePanel.setVerticalGroup(
        	gl_sidePanel.createParallelGroup(Alignment.LEADING)
        		.addGroup(gl_sidePanel.createSequentialGroup()
        			.addGap(3)
        			.addGroup(gl_sidePanel.createParallelGroup(Alignment.BASELINE)
        				.addComponent(calculateButton)
        				.addComponent(makeCommentButton, GroupLayout.PREFERRED_SIZE, 27, GroupLayout.PREFERRED_SIZE))
        			.addPreferredGap(ComponentPlacement.RELATED)
        			.addComponent(resultScrollPane, GroupLayout.DEFAULT_SIZE, 647, Short.MAX_VALUE))
        );
        sidePanel.setLayout(gl_sidePanel);
        getContentPane().setLayout(groupLayout);
        
        //keys: Q-value names
        this.qvNameContainerPanelMap.put(qbnName, panel_1); 
        this.qvNameContainerPanelMap.put(qbName, panel_2);
        this.qvNameContainerPanelMap.put(s2nName, panel_5); 
        this.qvNameContainerPanelMap.put(snName, panel_6);
        this.qvNameContainerPanelMap.put(spName, panel_11); 
        this.qvNameContainerPanelMap.put(qecName, panel_12);
        this.qvNameContainerPanelMap.put(qaName, panel_13); 
        this.qvNameContainerPanelMap.put(s2pName, panel_15);
        this.qvNameContainerPanelMap.put(qepName, panel_16); 

        // main later overrides this with DISPOSE_ON_CLOSE.
        this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        this.pack();
    }

    /**
     * Checks the references, builds Q lines with QLineMaker from the current qvNameQValueWrapMap,
     * echoes each line to the message pane, and puts all of them, each ending in a newline, on the
     * system clipboard. It does not recompute Q values, so it relies on the last displayDiagram.
     * Bad or missing references stop it only when new masses exist; with no new masses, lines are
     * still made from the stored values.
     */
    protected void makeQCommentMouseClicked() {
        try {
            //test:
            if(test) {
                this.mainNuclideMassTextField.setText("-46806(42)");
                this.mainMassRefTextField.setText("2024AB11");
                this.nucidDisplayPanelMap.get("64AS").newMassTextField.setText("-39710(110)");
                this.nucidDisplayPanelMap.get("64AS").keynoTextField.setText("2024Ab11");
                this.nucidDisplayPanelMap.get("61GA").newMassTextField.setText("-47168(21)");
                this.nucidDisplayPanelMap.get("61GA").keynoTextField.setText("2023EF33");
                this.mainPanel.updateUI();
            }
            
            //check input:
            String NUCID = this.inputNuclideTextField.getText().trim().toUpperCase();
            if(NUCID.isEmpty()) {
                JOptionPane.showMessageDialog(this, "Empty nuclide input!");
                focusNuclideTextField();
                return;
            }
            
            // Besides validating, this call writes the valid keynumbers into the new-mass entries
            // through setRef before the lines are built.
            boolean isGoodMassRefs = checkNewMassRefTextFields();
            if(!isGoodMassRefs) {
                if(AMEControl.nuclideNewMassMap.size()>0) {
                    return;
                }
            }
            
            Vector<String> QLines = makeQLines(NUCID);
            String name = ameTable.getName();
            
            run.printMessage("\nMake Q-record lines from "+name+" for " +NUCID+" and copy into system clipboard.\n");
            String text="";
            String line ="";
            for(int i=0; i<QLines.size();i++) {
                line = QLines.get(i);
                text += line+"\n";
                run.printMessage(line);
            }
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when QLineMaker throws.
     */
    protected Vector<String> makeQLines(String NUCID) {
        try {
            QLineMaker qlineMaker = new QLineMaker(ameTable, NUCID, run, qvNameQValueWrapMap);
            return qlineMaker.linesV();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Runs when the nuclide field loses focus. It checks the text the same way displayDiagram
     * does, refreshes the mass tooltip, and redraws only when the ENSDF name differs from prevNuc.
     * Tabbing out of an unchanged field therefore keeps the chart and any typed masses. inputNuc
     * is updated even when no redraw follows.
     */
    protected void inputNuclideTextFieldResponse() {
        try {
            String NUCID = inputNuclideTextField.getText().trim();
            String msg="";
            
            if(NUCID.isEmpty()) {
                msg = "Error: Empty nuclide input! Please type a nuclide name, e.g, 65Mn";
                run.printMessage("***"+msg);
                JOptionPane.showMessageDialog(this, msg);
                focusNuclideTextField();
                return;
            }
            this.inputNuc = new Nucleus(NUCID);
            if(this.inputNuc==null || this.inputNuc.A()<=0 || this.inputNuc.Z()<=0) {
                msg = "Error: Invalid nuclide input! Please type a correct nuclide name, e.g, 65Mn";
                run.printMessage(msg);
                JOptionPane.showMessageDialog(this, msg);
                focusNuclideTextField();
                this.inputNuc = null;
                return;
            }
            
            SDS2XDX ameMass = getAMEMassExcess(NUCID);
            if(ameMass!=null) {
                String s = ameMass.s();
                String ds=ameMass.ds();
                if(ds.length()>0){
                }
                s += "("+ds+")";
                if(isSystAMEMass(NUCID)) s += "#";
                
                if(s.length()>0) inputNuclideTextField.setToolTipText("mass excess("+NUCID+") in AME: "+s);
            }
            
            if(prevNuc==null || !inputNuc.nameENSDF().equals(prevNuc.nameENSDF())) {
                displayDiagram();
            }
            
        } catch (Exception e) {
        } 
    }

    /**
     * Parses the main new-mass field and stores the result in AMEControl.nuclideNewMassMap under
     * the upper-case NUCID of inputNuc; an empty field removes that entry. It accepts the same
     * shapes as isGoodMassValue, but also warns about a missing uncertainty and rewrites
     * uncertainties that contain a decimal point through XDX2SDS. It does not redraw.
     */
    protected void mainNuclideMassTextFieldResponse() {
        String msg="";
        String nucid ="";
        String NUCID="";
        String extraMsg = "";
        if(inputNuc==null) {
            msg = "Error: invalid input for mass-excess value. \nExample: -34567(12) with ENSDF-style uncertainty!";
        } else {
            nucid = inputNuc.nameENSDF().trim();
            extraMsg = " of "+nucid;
        }
        msg = "Error: invalid input for mass-excess value" +extraMsg+". \nExample: -34567(12) with ENSDF-style uncertainty!";
        NUCID = nucid.toUpperCase();
        try {
            String s = mainNuclideMassTextField.getText();
            if(s==null) return;
            s= s.trim();
            if(s.isEmpty()){
                if(AMEControl.nuclideNewMassMap.containsKey(NUCID)) AMEControl.nuclideNewMassMap.remove(NUCID);
            } else {
                String[] temp = s.split("[(]+");
                String ds="";
                boolean isGoodInput=false;

                if(temp.length==1 && Str.isNumeric(s)) {
                    isGoodInput=true;
                } else if(temp.length==2 && Str.isNumeric(temp[0].trim() )){
                    s = temp[0].trim();
                    ds = temp[1].trim();
                    if(ds.endsWith(")")) {
                        ds = ds.substring(0, ds.length()-1).trim();
                    }
                    if(ds.length()==0){
                        isGoodInput=true;
                        msg = "Warning: input uncertainty is missing for mass-excess"+extraMsg;
                        run.printMessage("***"+msg);
                        JOptionPane.showMessageDialog(this, msg);
                    } else if(Str.isNumeric(ds)) {
                        isGoodInput=true;
                        // Example: '-34567(1.5)' has ds '1.5'. dx 1.5 is not above 99, so XDX2SDS
                        // gets the limit 99, while ds '150.5' would get 999. An uncertainty
                        // without a dot is kept as typed.
                        if(ds.contains(".")) {
                            double x = Double.parseDouble(s);
                            double dx = Double.parseDouble(ds);
                            int errorLimit= 99;
                            if(dx>99) errorLimit = 999;
                            XDX2SDS xs = new XDX2SDS(x, dx, errorLimit);
                            s=xs.s(); ds=xs.ds();
                        }
                    } 
                }

                if(isGoodInput) {
                    SDS2XDX sx = new SDS2XDX(s, ds);
                    AMEControl.nuclideNewMassMap.put(NUCID, sx);
                } else {
                    run.printMessage("***"+msg);
                    JOptionPane.showMessageDialog(this, msg);
                }
            }
        } catch (NumberFormatException e) {
        } 
    }

    /**
     * Shows a popup at the click point holding the one mainMassRefTextField, reused across popups.
     * Its focus listener stores the trimmed text in mainMassRef and shows an error when that text
     * is non-empty and not an NSR keynumber. The text is kept, so checkNewMassRefTextFields still
     * has to reject it later.
     */
    protected void refLabelMouseClicked(MouseEvent e) {
        try {
            JPopupMenu popupMenu = new JPopupMenu();
            popupMenu.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED, SystemColor.windowText, UIManager.getColor("ArrowButton.background")));
            popupMenu.setForeground(SystemColor.windowText);
            popupMenu.setBackground(UIManager.getColor("ArrowButton.background"));

            JPanel keynoPanel = new JPanel();
            keynoPanel.setLayout(new BorderLayout());
            JLabel keynoLabel = new JLabel("keyno");
            keynoPanel.add(keynoLabel, BorderLayout.WEST);

            if(mainMassRefTextField==null) {
                mainMassRefTextField = new JTextField();
                mainMassRefTextField.setColumns(6);
                mainMassRefTextField.setText(mainMassRef);
            }

            // One listener at a time: the one of an earlier popup is replaced.
            mainMassRefTextField.removeFocusListener(mainMassRefFocusListener);
            mainMassRefFocusListener = new FocusAdapter() {
                @Override
                public void focusGained(FocusEvent e) {
                    mainMassRefTextField.setForeground(Color.BLACK);
                    mainMassRefTextField.selectAll();
                }

                @Override
                public void focusLost(FocusEvent e) {
                    mainMassRef= mainMassRefTextField.getText();
                    mainMassRef= mainMassRef.trim();
                    if(!mainMassRef.isEmpty() && !EnsdfUtil.isKeynumber(mainMassRef)){
                        if(inputNuc!=null) {
                            JOptionPane.showMessageDialog(null, "Error: wrong input of NSR keynumber <"+mainMassRef+"> for input nucleus="+inputNuc.nameNorm());

                        } else {
                           JOptionPane.showMessageDialog(null, "Error: wrong input of NSR keynumber <"+mainMassRef+"> for input nucleus");
                        }
                    }
                }
            };
            mainMassRefTextField.addFocusListener(mainMassRefFocusListener);
            keynoPanel.add(mainMassRefTextField,BorderLayout.CENTER);
            popupMenu.add(keynoPanel);
            popupMenu.show(e.getComponent(), e.getX(), e.getY());
        } catch (Exception e2) {
        }
    }

    /**
     * Builds a new popup and a new ButtonGroup on each right click. The button that matches the
     * current AMEControl.errorLimit is preselected; 'other' is selected, with the limit in its
     * text field, for any other positive limit. Selecting 35 or 99 writes the static limit at
     * once. The listeners are attached before setSelected, so preselecting 35 or 99 runs its
     * listener once, which rewrites the same limit and prints the change line.
     */
    protected void openUncertaintySetting(MouseEvent arg0) {
        JPopupMenu popupMenu = new JPopupMenu();
        popupMenu.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED, SystemColor.windowText, UIManager.getColor("ArrowButton.background")));
        popupMenu.setForeground(SystemColor.windowText);
        popupMenu.setBackground(UIManager.getColor("ArrowButton.background"));
        
        JPanel uncertaintySettingPanel = new JPanel();
        
        this.limitButtonGroup = new ButtonGroup();
        
        JLabel uncertaintylimitLabel = new JLabel("Uncertainty Limit");
        uncertaintySettingPanel.add(uncertaintylimitLabel);
        
        limit35RadioButton = new JRadioButton("35");
        limit35RadioButton.setToolTipText("default ENSDF uncertainty limit");
        limit35RadioButton.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                if(((JRadioButton)e.getSource()).isSelected()) {
                    AMEControl.errorLimit=35;
                    run.printMessage("Uncertainty rounding limit changed to 35");
                }
                
            }
        });
        this.limitButtonGroup.add(limit35RadioButton);
        uncertaintySettingPanel.add(limit35RadioButton);
        limit35RadioButton.setSelected(AMEControl.errorLimit==35);
        
        this.limit99RadioButton = new JRadioButton ("99");
        this.limit99RadioButton.addItemListener(new ItemListener() {
            
            @Override
            public void itemStateChanged(ItemEvent e) {
                if(((JRadioButton)e.getSource()).isSelected()) {
                    AMEControl.errorLimit=99;
                    run.printMessage("Uncertainty rounding limit changed to 99");
                }
            }
        });
        
        this.limitButtonGroup.add(limit99RadioButton);
        uncertaintySettingPanel.add(limit99RadioButton);
        this.limit99RadioButton.setSelected(AMEControl.errorLimit==99);
        
        this.otherLimitRadioButton = new JRadioButton("other");
        
        this.otherLimitRadioButton.addItemListener(new ItemListener() {
            
            @Override
            public void itemStateChanged(ItemEvent e) {
                otherLimitItemStateChanged(e);
            }
        });
        
        this.limitButtonGroup.add(otherLimitRadioButton);
        uncertaintySettingPanel.add(otherLimitRadioButton);
        
        this.uncLimitTextField = new JTextField();
        // The field stays disabled until 'other' is selected; otherLimitItemStateChanged enables
        // it.
        this.uncLimitTextField.setEnabled(false);
        this.uncLimitTextField.setColumns(10);
        this.uncLimitTextField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent arg0) {
                uncLimitFieldKeyReleased(arg0);
            }
        });
        uncertaintySettingPanel.add(uncLimitTextField);
        
        if(AMEControl.errorLimit!=35 && AMEControl.errorLimit!=99 && AMEControl.errorLimit>0) {
            this.otherLimitRadioButton.setEnabled(true);
            // This runs otherLimitItemStateChanged, which enables the text field. The field is
            // filled only afterwards, so that call finds it empty and does not parse it.
            this.otherLimitRadioButton.setSelected(true);
            uncLimitTextField.setText(AMEControl.errorLimit+"");
        }
        
        uncertaintySettingPanel.setVisible(true);
        popupMenu.add(uncertaintySettingPanel);
        popupMenu.show(arg0.getComponent(), arg0.getX(), arg0.getY());
    }

    /**
     * On selection it enables the field and, if the field already holds text, parses it into
     * AMEControl.errorLimit; on deselection it disables the field. A non-integer shows an error
     * and leaves the limit unchanged.
     */
    private void otherLimitItemStateChanged(ItemEvent e) {
        if(((JRadioButton)e.getSource()).isSelected()) {
            this.uncLimitTextField.setEnabled(true);
            
            try {
                String text =uncLimitTextField.getText().trim();
                if(!text.isEmpty()) {
                    AMEControl.errorLimit = Integer.parseInt(text) ;
                }
            } catch (NumberFormatException e1) {
                 JOptionPane.showMessageDialog(this, "Error: wrong input for error limit! Please re-type a integer <100.") ;
            }
            
        } else {
            this.uncLimitTextField.setEnabled(false);
        }
    }
    
    /**
     * The whole field is parsed on every key release, so typing '45' sets the limit to 4 and then
     * to 45, printing a line each time. An empty or non-integer field, for example after deleting
     * the last digit, shows the error dialog and leaves the limit as it was.
     */
    private void uncLimitFieldKeyReleased(KeyEvent evt) {
        try {
            AMEControl.errorLimit = Integer.parseInt(uncLimitTextField.getText()); 
            run.printMessage( "Uncertainty rounding limit changed to "+Integer.parseInt(uncLimitTextField.getText()));
        } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(this, "Error: wrong input for error limit! Please re-type a integer <100.");
        }
    }
    
    /**
     * Registers the named styles 'regular', 'italic', 'bold', 'small' and 'large' on the given
     * document. 'regular' is based on the default style and the others on 'regular', so each can
     * be fetched by name with getStyle.
     */
    protected void addStylesToDocument(StyledDocument doc) {
        //Initialize some styles.
        Style def = StyleContext.getDefaultStyleContext().
                        getStyle(StyleContext.DEFAULT_STYLE);

        Style regular = doc.addStyle("regular", def);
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
     * Empties the pane, moves the caret to the end of the now empty document, and paints it at
     * once through update with the pane's Graphics. The cleared pane therefore shows before the
     * work that follows on the same thread.
     */
    protected void clearMessenger(CustomTextPane messenger) throws Exception {
        if(messenger!=null) {
            messenger.setText("");
            messenger.setCaretPosition(messenger.getDocument().getLength());
            
            try {
                Thread.sleep(1);
            } catch (Exception e) {
                
            }
            messenger.update(messenger.getGraphics());
        }

    }
    
    /**
     * Translator.init and the Nimbus look-and-feel share one try block, so a failure in either
     * goes to the fallback search over the installed look-and-feels.
     */
    public static void main(String[] args) {
        
        try {
            Translator.init();
            UIManager.setLookAndFeel("com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel");
        } catch (Exception e1) {
            try {
                for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                    if ("Nimbus".equals(info.getName())) {
                        UIManager.setLookAndFeel(info.getClassName());
                        break;
                    }
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                }
            } catch (Exception e) { 
            }
        }
        
        // An empty argument makes the constructor fall back to 65As.
        QValueUpdaterFrame frame = new QValueUpdaterFrame("");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setVisible(true);
        frame.setResizable(false);
    }
}
