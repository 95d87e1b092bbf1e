/*
 * Shows one nuclide as a small Swing cell: a bordered box with mass number, atomic number and
 * element symbol, a Q-value label above it, a field for a new mass excess below it, and a "ref"
 * label that opens a popup for an NSR keynumber. The mass-excess text is parsed into an SDS2XDX
 * and put in the shared static AMEControl.nuclideNewMassMap under the upper-case NUCID; clearing
 * the field removes that entry. Both Enter and focus loss parse the field, and flags stop the same
 * input from being handled twice. Invalid input is reported through AMERun.printMessage and a
 * message dialog.
 */
package ame.ui;

import ame.base.AMEControl;
import ame.base.AMERun;

import tordevia.ensdf.SDS2XDX;
import tordevia.ensdf.XDX2SDS;
import tordevia.nds.ensdf.EnsdfUtil;
import tordevia.nds.util.Str;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;

public class NuclidePanel  extends JPanel {

	  private static final long serialVersionUID = 1L;
	  private JLabel qvLabel;
	  private JPanel displayPanel;
	  private JLabel elementLabel;
	  private JLabel ALabel;
	  private JLabel ZLabel;
	  private JLabel newMassLabel;
	  protected JTextField  newMassTextField;
	  protected JTextField  keynoTextField;
	 
	  /**
	   *  NUCID: upper-case nuclide ID, e.g., 23MN
	   *  nucid: same ID with the last letter in lower case, e.g., 23Mn
	   */
	  
	  protected String NUCID = "";
	  /**
	   * Derived once in the constructor from NUCID and used in the user messages of
	   * newMassTextFieldResponse.
	   */
	  protected String nucid = "";
	  /**
	   * NSR keynumber typed in the popup, trimmed and stored on each focus loss of keynoTextField,
	   * whether or not it passes validation; empty is allowed.
	   */
	  protected String ref = "";
	  /**
	   * When true, the cell is drawn in orange and the AME tooltip value gets a trailing "#".
	   */
	  protected boolean isSystMass = false;
	  
	  /**
	   * Sink for the "***" error and warning lines; it is used without a null check, so it must be
	   * set whenever input can be rejected.
	   */
	  private AMERun run = null;
	  private JLabel refLabel;
	  /**
	   * AME value shown in the tooltip of displayPanel; when null, no tooltip is set.
	   */
	  private SDS2XDX ameMass = null;
	  private Color nucColor = new Color(0, 0, 0);
	  /**
	   * True while the current input was parsed by Enter; read by the focus-lost handler.
	   */
	  private boolean hasActionResponse = false;
	  /**
	   * True while the current input was parsed by focus loss; read by the action listener.
	   */
	  private boolean hasFocusLostResponse = false;
	  /**
	   * Field text at the time Enter parsed it, so a later focus loss can tell whether it was
	   * edited afterwards.
	   */
	  private String actionResponseText = "";
	  /**
	   * Kept so the next popup can remove it before adding a new one to the same reused keyno
	   * field.
	   */
	  private FocusAdapter keynoFocusListener = null;
	  
	  /**
	   * AS and ZS are the mass and atomic number texts, eleName the element symbol, and
	   * qvLabelText the Q-value text, which may end in a "NEW" or "(NEW)" marker.
	   */
	  public NuclidePanel( String AS, String ZS, String eleName, 
			  String qvLabelText, 
			  SDS2XDX ameMass, 
			  boolean isSystMass,
			  AMERun run ) {
			 
	    setPreferredSize(new Dimension(152, 125));
	    setOpaque(true);
	    this.run = run;
	    this.ameMass = ameMass;
	    this.isSystMass = isSystMass;
	    
	    if(isSystMass) {
	    	nucColor = new Color(255, 140, 0);
	    }
	   
	    // Example: AS "23" and eleName "Mn" give NUCID "23MN", the key used in
	    // AMEControl.nuclideNewMassMap.
	    NUCID =  AS.trim() + eleName.trim();
	    NUCID = NUCID.toUpperCase();
	    nucid = NUCID;
	 
	    // reformat the nucid
	    if( nucid.length() > 2) {
	     // Lower-case the last letter only for two-letter symbols: "23MN" becomes "23Mn", while
	     // "12C" is left alone because its second-to-last character is a digit, and "1H" is too
	     // short to qualify.
	     if(Str.isLetter(nucid.charAt(nucid.length()-2))) {
	    	 
	    	 nucid = nucid.substring(0, nucid.length()-1) + 
	    			 nucid.toLowerCase().charAt(nucid.length()-1);	    		    
	    	
	     }
	    }
		
	   qvLabel = new JLabel();  
	   if( qvLabelText.toUpperCase().contains("NEW")){
		    // The marker is matched case-insensitively; "(NEW)" is removed before "NEW" so the
		    // brackets go too.
		    String s = qvLabelText.toUpperCase().replace("(NEW)", "").replace("NEW", "");
		    // Keeps as many leading characters as remain after removing the marker, which drops a
		    // trailing marker: "Q=123 (new)" gives "Q=123" in red.
		    qvLabelText = qvLabelText.substring(0, s.length()).trim();
		    qvLabel.setForeground(new Color(255, 0, 0));	    	
			} else {
				 qvLabel.setForeground(new Color(0, 0, 255));
			}
	   
	   qvLabel.setText(qvLabelText);
	   qvLabel.setFont(new Font("SansSerif", Font.PLAIN, 11));

	    displayPanel = new JPanel();
	    
	    // The border, the A and Z labels and the symbol all use nucColor, so the systematic-mass
	    // orange shows on the whole box.
	    displayPanel.setBorder(new LineBorder(nucColor, 2));
	    
	    if(ameMass != null) {	    
		    String s= ameMass.s();
				        
		    String ds =ameMass.ds();	
		    if(ds.length() > 0) {
		    	// Example: s "-34567" and ds "24" give "-34567(24)", and "-34567(24)#" for a
		    	// systematic mass.
		    	s = s + "(" + ds + ")";
		    }
		    	
		    if(isSystMass) {
		    	s = s + "#";
		    }
		    // No tooltip is set when AME gives no value text.
		    if(s.length() > 0 ) {
		    	displayPanel.setToolTipText("mass excess(" + NUCID + ")" + " in AME: " + s);
		    }
	    }
	   
	    newMassLabel = new JLabel("<HTML>New<br> M.E.</HTML>");
	    newMassLabel.setFont(new Font("SansSerif", Font.PLAIN, 10));
	    
	    newMassTextField = new JTextField();
	    newMassTextField.setToolTipText("Example, -34567(24), ENSDF-style uncertainty. If empty, mass excess from AME2021 will be used.");
	    newMassTextField.setColumns(10);	    
	    newMassTextField.addFocusListener(new FocusAdapter() {
	      @Override
	      public void focusGained(FocusEvent e) {
	    	newMassTextField.setForeground(Color.BLACK);
	     	newMassTextField.selectAll();
	     	hasFocusLostResponse = false;
	     	hasActionResponse = false;
	      }

	      @Override
	      public void focusLost(FocusEvent e) {
	        // skip if the input was already handled by the action listener
	        hasFocusLostResponse = false;
	        // Enter fires the action listener and the later focus loss fires this one. The two
	        // flags let only the first of them parse the input, so a value is never handled or
	        // reported twice, unless the text was edited after Enter. focusGained clears both, so
	        // each editing session starts fresh.
	        if( !hasActionResponse || !newMassTextField.getText().equals(actionResponseText)) {
	        	hasFocusLostResponse = true;
	        	newMassTextFieldResponse();
	        }
	      }
	    });
	    
	    newMassTextField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {	       		
				hasActionResponse = false;	
				// Skip when focus loss already parsed the input in this editing session; a second
				// Enter with no focus change parses again.
				if( !hasFocusLostResponse) {
		        	hasActionResponse = true;
		        	actionResponseText = newMassTextField.getText();
		        	newMassTextFieldResponse();
		        }					
			}
		});
	    
	    
	    refLabel = new JLabel("ref");
	    keynoTextField = new JTextField();
	    keynoTextField.setColumns(6);
	    // ref is still empty here, so the keyno field always starts blank.
	    keynoTextField.setText(ref);
	    // The keyno field is shown only in the popup opened by clicking the "ref" label.
	    refLabel.addMouseListener(new MouseAdapter() {
	        @Override
	        public void mouseClicked(MouseEvent e) {
	      
	        	refLabelMouseClicked(e);
	           
	        }
	    });
	    
	    refLabel.setForeground(new Color(0, 0, 0));
	    
	    // Outer layout: the Q-value label on top, the boxed nuclide display under it, then a row
	    // with the "New M.E." label, the entry field and the "ref" label.
	    GroupLayout groupLayout = new GroupLayout(this);
	    groupLayout.setHorizontalGroup(
	        groupLayout.createParallelGroup(Alignment.LEADING)
	            .addGroup(groupLayout
	                .createSequentialGroup()
	                .addGroup(
	                    groupLayout
	                        .createParallelGroup(Alignment.LEADING)
	                        .addGroup(
	                            groupLayout
	                                .createSequentialGroup()
	                                .addContainerGap(17, Short.MAX_VALUE)
	                                 .addComponent(qvLabel, GroupLayout.PREFERRED_SIZE, 130, GroupLayout.PREFERRED_SIZE)	                
	                                )
	                        .addGroup(
	                            groupLayout
	                                .createSequentialGroup()
	                                .addGroup(
	                                    groupLayout
	                                        .createParallelGroup(Alignment.LEADING, false)
	                                        .addGroup(
	                                            groupLayout
	                                                .createSequentialGroup()
	                                                .addContainerGap()
	                                                .addComponent(newMassLabel,  GroupLayout.PREFERRED_SIZE, 27, GroupLayout.PREFERRED_SIZE)
	                                                .addGap(3)
	                                                .addComponent(newMassTextField, 0, 90, Short.MAX_VALUE)
	                                                )
	                                       
	                                        .addGroup(
	                                            groupLayout
	                                                .createSequentialGroup()
	                                                .addGap(31)
	                                                .addComponent(displayPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
	                                .addGap(1)
	                                        
	                                .addComponent(refLabel, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE)))
	                                        .addContainerGap()
	                                        ));

	   
	    groupLayout.setVerticalGroup(
	        groupLayout
	            .createParallelGroup(Alignment.LEADING)
	            .addGroup(groupLayout.createSequentialGroup()
	                .addGap(1)
	                .addComponent(qvLabel, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
	                .addPreferredGap(ComponentPlacement.RELATED)
	                .addComponent(displayPanel, GroupLayout.PREFERRED_SIZE, 63, GroupLayout.PREFERRED_SIZE)
	               
	                .addGroup(
	                    groupLayout
	                        .createParallelGroup(Alignment.LEADING)
	                        .addGroup(groupLayout.createSequentialGroup().addGap(1).addComponent(newMassLabel, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE))
	                        .addGroup(
	                            groupLayout
	                                .createSequentialGroup()
	                                .addGap(4)
	                                .addGroup(
	                                    groupLayout
	                                        .createParallelGroup(Alignment.BASELINE)
	                                        .addComponent(newMassTextField, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE)
	                                       
	                                        .addComponent(refLabel, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE))))
	                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

	    
	    elementLabel = new JLabel(eleName);
	    elementLabel.setFont(new Font("SansSerif", Font.BOLD, 26));
	    elementLabel.setForeground(nucColor);
	    
	    ALabel = new JLabel(AS);
	    ALabel.setFont(new Font("SansSerif", Font.BOLD, 14));
	    ALabel.setHorizontalAlignment(SwingConstants.RIGHT);
	    ALabel.setForeground(nucColor);	    
	   
	    
	    ZLabel = new JLabel(ZS);
	    ZLabel.setHorizontalAlignment(SwingConstants.RIGHT);
	    ZLabel.setFont(new Font("SansSerif", Font.BOLD, 14));
	    ZLabel.setForeground(nucColor);
	    
	    // Inner layout: A stacked above Z on the left, the large element symbol to their right.
	    GroupLayout gl_displayPanel = new GroupLayout(displayPanel);
	    gl_displayPanel.setHorizontalGroup(
	        gl_displayPanel.createParallelGroup(Alignment.TRAILING)
	            .addGroup(gl_displayPanel.createSequentialGroup()
	                .addGap(2)
	                .addGroup(gl_displayPanel.createParallelGroup(Alignment.LEADING, false)
	                    .addComponent(ALabel, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE)
	                    .addComponent(ZLabel, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE))
	                .addGap(2)
	                .addComponent(elementLabel, GroupLayout.PREFERRED_SIZE, 49, GroupLayout.PREFERRED_SIZE)
	                .addGap(1))
	        );
	    gl_displayPanel.setVerticalGroup(
	        gl_displayPanel.createParallelGroup(Alignment.LEADING)
	            .addGroup(gl_displayPanel.createSequentialGroup()
	                .addGap(3)
	                .addGroup(gl_displayPanel.createParallelGroup(Alignment.LEADING)
	                    .addComponent(elementLabel, GroupLayout.DEFAULT_SIZE, 55, Short.MAX_VALUE)
	                    .addGroup(gl_displayPanel.createSequentialGroup()
	                        .addComponent(ALabel)
	                        .addPreferredGap(ComponentPlacement.RELATED, 15, Short.MAX_VALUE)
	                        .addComponent(ZLabel, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)))
	                .addGap(3))
	        );
	    displayPanel.setLayout(gl_displayPanel);
	    setLayout(groupLayout);
	    setVisible(true);
	    
	    
	  }

	  /**
	   * Builds a new popup on each click that holds the shared keynoTextField, so text typed
	   * earlier stays in the field between popups.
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
	      // The constructor already creates the field; this only guards against it having been
	      // cleared.
	      if (keynoTextField == null) {
	    	 keynoTextField = new JTextField();	        
	         keynoTextField.setColumns(6);
	         keynoTextField.setText(ref);
	      }

	   
	      // One listener at a time: the one of an earlier popup is replaced.
	      keynoTextField.removeFocusListener(keynoFocusListener);
	      // Checks the keynumber only when the field loses focus, not on every keystroke.
	      keynoFocusListener = new FocusAdapter() {
	        @Override
	        public void focusGained(FocusEvent e) {
	  	    	keynoTextField.setForeground(Color.BLACK);
	  	    	keynoTextField.selectAll();	  	    	 			  
	        }

	        @Override
	        public void focusLost(FocusEvent e) {
	        	
	        	ref = keynoTextField.getText();
	        	ref = ref.trim();
	        	
	        	// An empty ref is accepted silently; a non-empty one that EnsdfUtil.isKeynumber
	        	// rejects is printed and shown in a dialog, but ref keeps the rejected text.
	        	if( !ref.isEmpty() && !EnsdfUtil.isKeynumber(ref)) {
	        		
	        		String msg = "Error: invalid input of NSR keynumber <"
	        		              + ref + "> for new mass of "
	        		              + NUCID;
	        		run.printMessage("***" + msg);
	        		JOptionPane.showMessageDialog(null, msg);
	        	
	        	}
	        
	        }
	        
	        
	      };
	      keynoTextField.addFocusListener(keynoFocusListener);

	      keynoPanel.add(keynoTextField, BorderLayout.CENTER);
	      
	     
	      popupMenu.add(keynoPanel);

	      // Opens at the click point, in the coordinates of the clicked label.
	      popupMenu.show(e.getComponent(), e.getX(), e.getY());

	    } catch (Exception e1) {
	    }
	  }

	
	  
	  /**
	   * Parses the new mass-excess text and returns "" on success or on a cleared field, otherwise
	   * the warning or error text; the listeners ignore the result.
	   */
	  protected String newMassTextFieldResponse(){    
	    
		try{			
			String msg = "";
			String s = newMassTextField.getText();
		    
		    if( s == null) return "";
		    
		    s = s.trim();
		    
		    // An emptied field withdraws any earlier new mass, so AME is used again for this
		    // nuclide.
		    if( s.isEmpty()) {
		    	if(AMEControl.nuclideNewMassMap.containsKey(NUCID)) {
		    	   AMEControl.nuclideNewMassMap.remove(NUCID);		    	   
		    	}
	    	    return msg;
		    }
		    
		    // Built in advance so every path that falls through to the end without a good input
		    // reports the same error.
		    msg = "Error: invalid input <" + s + "> for mass-excess value of " +
		           nucid + ". " + "\n      Example: -34567(12) with ENSDF-style uncertainty!";
		    				
			// Splits on runs of "(": "-34567(24)" gives "-34567" and "24)", a plain "-34567" gives
			// one part, and "1(2(3" gives three parts and is rejected.
			String temp[] = s.split("[(]+");
			
			String ds = "";
			boolean isGoodInput = false;
			// A bare number is accepted with an empty uncertainty.
			if( temp.length == 1 && Str.isNumeric(s)) {
				
				isGoodInput = true;
			}
			else if( temp.length ==2 && Str.isNumeric(temp[0].trim())) {
				
				s = temp[0].trim();
				ds = temp[1].trim();				
				
				// The closing bracket is optional: "-34567(24" gives the same ds as "-34567(24)".
				if( ds.endsWith(")")) {					
					ds = ds.substring(0, ds.length()-1).trim();
				}
				
				// Example: "-34567()" is numeric with an empty uncertainty; this path warns and
				// returns the warning text at once.
				if(ds.length() == 0) {	
					
					isGoodInput = true;
					
					String msg1 = "Warning: input uncertainty is missing for "
                                   + "mass-excess value of " + nucid;
					run.printMessage("***" + msg1);
	        		JOptionPane.showMessageDialog(this, msg1);
	        		
	        		return msg1;
				}
				else if( Str.isNumeric(ds)) {
					
					isGoodInput = true;
					
					// decimal uncertainty: convert to ENSDF-style value and uncertainty
					if( ds.contains(".")) {
						// Example: "-34567(2.4)" gives x = -34567 and dx = 2.4; XDX2SDS then
						// produces the ENSDF-style value and uncertainty strings.
						double x = Double.parseDouble(s);
						double dx = Double.parseDouble(ds);
						// The uncertainty limit passed to XDX2SDS is 99, or 999 when the decimal
						// uncertainty is above 99.
						int errorLimit = 99;
						if( dx > 99) errorLimit = 999;
						XDX2SDS xs = new XDX2SDS(x, dx, errorLimit);
						s = xs.s();
						ds = xs.ds();						
					}					
				}				
			}
			
			// The map entry replaces any earlier new mass for the same NUCID.
			if(isGoodInput) {				
				SDS2XDX sx = new SDS2XDX(s, ds);
				AMEControl.nuclideNewMassMap.put(NUCID, sx);
				return msg;
			}
			
		    run.printMessage("***" + msg);
			JOptionPane.showMessageDialog(this, msg);
		    return msg;
			
		} 
		   catch (NumberFormatException e) {
			   // A value that passes Str.isNumeric but fails Double.parseDouble ends here with no
			   // message and no change to the map.
			   return "";
			}
	}
   
   /**
    * Replaces the Q-value text after construction, showing red when it contains "NEW" and blue
    * otherwise.
    */
   public void updateQvValues(String qvLabelText){
	  
	   try {	
		   
		   String s = qvLabelText.toUpperCase();
		   int n1 = s.indexOf("(NEW)");
		   int len = 5;
		   if(  n1 <0) {
			   n1 = s.indexOf("NEW"); 
			   len = 3;
		   }
		    		   		  
		   if(!s.contains("NEW")) {
		    	qvLabel.setForeground(new Color(0, 0, 255));
		   }
		   else {
			   qvLabel.setForeground(new Color(255, 0, 0));			   
		   }
		    	    
		   // Unlike the constructor, the text is shown as given, marker included.
		   qvLabel.setText(qvLabelText);
		   // Refreshes the look of the panel after the label changes.
		   updateUI();	    	    
		   
	   } catch (Exception e) {
		   
	   }	
	   
   }
   
 
}
