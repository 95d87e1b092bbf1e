/*
 * Builds the ENSDF Q record and its comment records for one nuclide from an AME mass-table entry,
 * letting evaluator-supplied values in a map of QValueWrap objects replace individual AME Q
 * values. The constructor stores the table, the run and a copy of the map, then calls makeQLines,
 * which rebuilds everything. makeQLines writes Q-, SN, SP and QA into fixed columns of one
 * 80-column line. It then appends cQ comments for values derived from new masses, systematic
 * uncertainties and the secondary values S2N, S2P, QEC, QEP and QBN, plus continuation records for
 * over-wide values and notes on rounding. The print helpers feed the shared string accumulators
 * CQForSysDQ, CQForQInComment, QInCont and checkS, which makeQLines clears first, so helpers only
 * give correct output inside one makeQLines pass.
 */
package ame.base;

import tordevia.ensdf.Nucleus;
import tordevia.ensdf.SDS2XDX;
import tordevia.ensdf.XDX2SDS;
import tordevia.nds.ensdf.EnsdfUtil;
import tordevia.nds.util.Str;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Vector;

public class QLineMaker {// make Q lines for given input nuclide

	private AMETable ameTable = null;
	private Vector<String> linesV = new Vector<String>();// lines for Q record
	private String recordLine = "";// Q record line
	private String CQForSysDQ = "";// comment for Q record due to the systematic
									// dQ unc
	private String CQForQInComment = "";// comment for Q record due to the Q
										// inserted as comment
	private String QInCont = "";// comment for Q record due to the Q inserted as
								// continuation
	private String checkS = "";// for manual check of rounding uncertainty to 2
								// or 3 sig digits

	private AMERun run = null;
	/**
	 * Keyed by Q-value name ("QB", "SN", "S2N", ...); an entry whose isNewQV() is true replaces
	 * the AME value of that name and makes its masses appear in a cQ comment.
	 */
	private LinkedHashMap<String, QValueWrap> qvNameQValueWrapMap
		= new LinkedHashMap<String, QValueWrap>();
	/**
	 * Maps Q-value keys to the ENSDF label text used in comments; "QB", "QB-" and "QBM" share one
	 * beta-minus label. Names missing here are skipped when new values are listed in the second
	 * comment block.
	 */
	private static LinkedHashMap<String, String> qvNameDict
		= new LinkedHashMap<String, String>();

	static {
		qvNameDict.put("QB", "Q(|b{+-})");
		qvNameDict.put("QB-", "Q(|b{+-})");
		qvNameDict.put("QBM", "Q(|b{+-})");
		qvNameDict.put("QB+", "Q(|b{++})");
		qvNameDict.put("QEC", "Q(|e)");
		qvNameDict.put("SN", "S(n)");
		qvNameDict.put("SP", "S(p)");
		qvNameDict.put("QA", "Q(|a)");
		qvNameDict.put("S2N", "S(2n)");
		qvNameDict.put("S2P", "S(2p)");
		qvNameDict.put("QEP", "Q(|ep)");
		qvNameDict.put("QBN", "Q(|b{+-}n)");
		qvNameDict.put("Q2B", "Q(2|b{+-})");
	}

	/**
	 * If ameTable or run is null the constructor returns before makeQLines, leaving linesV empty.
	 * putAll copies the entries into this instance's own map, so adding or removing keys in the
	 * caller's map later has no effect here, although the QValueWrap objects themselves are
	 * shared.
	 */
	public QLineMaker(AMETable ameTable, String NUCID, AMERun run,
			LinkedHashMap<String, QValueWrap> qvNameQValueWrapMap) throws Exception {// constructor
		this.ameTable = ameTable;
		if (this.ameTable == null) {
			return;
		}

		this.run = run;
		if (this.run == null) {
			return;
		}

		this.qvNameQValueWrapMap.clear();
		if (qvNameQValueWrapMap != null) {
			this.qvNameQValueWrapMap.putAll(qvNameQValueWrapMap);
		}
		
		makeQLines(NUCID);
	}

	/**
	 * With a null override map every Q value is taken from the AME table.
	 */
	public QLineMaker(AMETable ameTable, String NUCID, AMERun run) throws Exception {// constructor
		this(ameTable,NUCID,run,null);
	}

	public String recordLine() {// get recordLine
		return recordLine;
	}

	/**
	 * Returns the live vector, not a copy; a later makeQLines call clears and refills the same
	 * object.
	 */
	public Vector<String> linesV() {// get linesV
		return linesV;
	}

	/**
	 * Treats the entry as AME-formatted text, so no XDX2SDS re-rounding is done.
	 */
	private String printEntryInQLine(String label, String entryS, int sPos,
			int sLen, String entryDS, int dsPos, int dsLen, String QLine) {
		return printEntryInQLine(label,entryS,sPos,sLen,entryDS,dsPos,dsLen,QLine,true);
	}
	
	/**
	 * print Q-value entry in the QLine for output
	 */
	private String printEntryInQLine(String label, String entryS, int sPos,
			int sLen, String entryDS, int dsPos, int dsLen, String QLine, boolean isAMEEntry) {// print QLine for output

		// Replaces the value field (sPos, sLen) and the uncertainty field (dsPos, dsLen) of QLine
		// and returns the new line. Indexes are 0-based, so sPos 9 with length 10 covers ENSDF
		// columns 10 to 19. Side effects go to QInCont, CQForSysDQ and checkS.
		String s = "";
		String ds = "";

		// Per the uses below, out[0] is the value, out[1] the uncertainty (or "SY"), out[2] an
		// absolute uncertainty used in the SY case and out[3] a rounding note.
		String[] out = run.parseAMEEntryForENSDF(entryS, entryDS);
		s = out[0];
		ds = out[1];

		// Evaluator values arrive as String.valueOf(double), so they are re-rounded with XDX2SDS
		// against AMEControl.errorLimit; any parse or formatting failure silently keeps the
		// strings from parseAMEEntryForENSDF.
		if (!isAMEEntry&&Str.isNumeric(ds)) {
			try {
				double x=Double.parseDouble(entryS);
				double dx=Double.parseDouble(entryDS);
				XDX2SDS xs=new XDX2SDS(x,dx,AMEControl.errorLimit);
				s=xs.s();
				ds=xs.ds();
			}
			catch(Exception e) {
				
			}
		}
		
		// A non-numeric or empty value leaves the line untouched and records neither a systematic
		// nor a rounding note.
		if (!Str.isNumeric(s)) {
			return QLine;
		}
		
		// A value wider than its field, such as an 11-character Q- in the 10-column field, blanks
		// both fields and goes into a continuation record instead. The long labels are shortened
		// to Q-, SN, SP or QA, and each piece ends with "$", which is trimmed once at the end of
		// makeQLines.
		if (s.length() > sLen) {
			QLine = Str.replace(QLine, sPos, sLen, "");
			QLine = Str.replace(QLine, dsPos, dsLen, "");
			try {
				String tempLabel = label.replace("Q(|b{+-})", "Q-")
						.replace("S(n)", "SN").replace("S(p)", "SP")
						.replace("Q(|a)", "QA");
				QInCont += EnsdfUtil.printValueAsContinuation(tempLabel, s, ds,
						"") + "$";
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// Prepending a space keeps a blank between this field and a non-blank character just
			// before it; it only happens when the value is shorter than the field, so the width is
			// not exceeded.
			if (QLine.charAt(sPos - 1) != ' ' && s.length() < sLen) {// if 40Mg
																		// Sn is
																		// less
																		// than
																		// 10,
																		// then
																		// add
																		// one
																		// space.
				s = " " + s;
			}
			
			QLine = Str.replace(QLine, sPos, sLen, s);
			QLine = Str.replace(QLine, dsPos, dsLen, ds);
		}
		// For systematic ("SY") uncertainties the absolute value is kept for a "|D<label>="
		// comment, which makeQLines later tags with "(syst,keyno)".
		if (out[1].equals("SY") && !out[2].isEmpty()) {// systematic dQ
			CQForSysDQ += ", |D"+label+"=" + out[2];
		}
		
		// A non-empty rounding note is collected into the "Check rounding for" comment made at the
		// end of makeQLines.
		if(!out[3].isEmpty()) {
			checkS+=", "+label+":"+out[3];
		}

		return QLine;
	}

	/**
	 * print the QValue entry as comment and add it to the Q comment
	 */
	private String printAndInsertAMEEntryIntoQComment(String label,
			String entryS, String entryDS) {
		// Formats one AME entry as "label=value unc", appends it to CQForQInComment and returns
		// the same text, or "" if the value is not numeric. The error limit is widened when the
		// uncertainty's integer part exceeds it and the limit is not forced. For example, an
		// uncertainty of 123 against a limit of, say, 25 gives p=3 and a limit of 1000, so the
		// uncertainty is kept rather than rounded down.
		String syst = "";

		String[] out = null;
		int unc = 0;
		// A non-numeric uncertainty leaves unc at 0, so the configured limit is used unchanged.
		if (Str.isNumeric(entryDS)) {
			unc = (int) Float.parseFloat(entryDS);
		}

		int errorLimit = AMEControl.errorLimit;
		if (unc > errorLimit && !AMEControl.forceErrorLimit) {
			int p = String.valueOf(unc).length();
			errorLimit = (int) Math.pow(10.0, p);
		}

		out = run.parseAMEEntryForENSDF(entryS, entryDS, errorLimit);

		String s = out[0];
		String ds = out[1];

		// Systematic entries show the absolute uncertainty and get a " (syst)" tag, which
		// makeQLines strips again when every secondary uncertainty is systematic.
		if (out[1].equals("SY") && !out[2].isEmpty()) {// take the absolute
														// uncertainty as ds for
														// the entry for Q
														// comment
			ds = out[2];
			syst = " (syst)";
		}
		String temp = "";
		if (Str.isNumeric(s)) {
			try {
				temp = EnsdfUtil.printValueAsComment(label, s, ds) + syst;
				CQForQInComment += ", " + temp;
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Rounding notes are recorded only for numeric values, matching the guard above.
			if(!out[3].isEmpty()) {
				checkS+=", "+label+":"+out[3];
			}
		}

		return temp;
	}

	/**
	 * print the QValue entry as comment
	 */
	private String printAMEEntryForQComment(String label,
			String entryS, String entryDS) {
		// Same formatting and error-limit widening as printAndInsertAMEEntryIntoQComment, but it
		// only returns the text: no accumulator, not even checkS, is touched.
		String syst = "";

		String[] out = null;
		int unc = 0;
		if (Str.isNumeric(entryDS)) {
			unc = (int) Float.parseFloat(entryDS);
		}

		int errorLimit = AMEControl.errorLimit;
		if (unc > errorLimit && !AMEControl.forceErrorLimit) {
			int p = String.valueOf(unc).length();
			errorLimit = (int) Math.pow(10.0, p);
		}

		out = run.parseAMEEntryForENSDF(entryS, entryDS, errorLimit);

		String s = out[0];
		String ds = out[1];

		if (out[1].equals("SY") && !out[2].isEmpty()) {// take the absolute
														// uncertainty as ds for
														// the entry for Q
														// comment
			ds = out[2];
			syst = " (syst)";
		}
		String temp = "";
		if (Str.isNumeric(s)) {
			try {
				temp = EnsdfUtil.printValueAsComment(label, s, ds) + syst;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return temp;
	}
	
	/**
	 * make lines for Q record
	 */
	public Vector<String> makeQLines(String NUCID) throws Exception {

		// Every accumulator is reset, so calling makeQLines again for another NUCID does not carry
		// over text from the previous call.
		linesV.clear();
		recordLine = "";
		CQForSysDQ = "";
		CQForQInComment = "";
		QInCont = "";
		checkS = "";
		AMEEntry entry = null;

		entry = ameTable.getEntry(NUCID);
		// checkUncertainty returns the entry whose uncertainties are later used for all fields and
		// comments.
		entry = ameTable.checkUncertainty(entry);// update the uncertainties
													// with the error limit
		String keyno = ameTable.getKeyno();
		
		// prepare keyno text for inserting into cQ
		String s = "";
		String mode = "";
		
		String formattedAMEKeyno=keyno;
		// An 8-character keyno gets its sixth character lowercased for comment text, for example
		// "1234AB56" becomes "1234Ab56"; other lengths are used as given.
		if(keyno.length()==8) {
			formattedAMEKeyno = keyno.toUpperCase().substring(0,5)+
					   keyno.toLowerCase().charAt(5)+
					   keyno.toUpperCase().substring(6);
		}
		
		// Set only when a field was filled from AME data (not from an override), and it decides
		// whether the keyno goes into the QREF columns.
		boolean hasAnyAMEQV = false;
		
		// prepare lines for output
		Vector<QValueWrap> newQValueWrapsV=new Vector<QValueWrap>();
		
		// Padding to 80 columns first ensures every later fixed-column replacement falls inside
		// the line.
		String line=Str.makeENSDFLinePrefix(NUCID, "Q");
		line=Str.fixLineLength(line, 80);		
		boolean isAMEEntry=true;
		
		// Parsed here only to test whether the nuclide's own Q- value is usable.
		String[] out = run.parseAMEEntryForENSDF(entry.qb_s(), entry.dqb_s());
		s = out[0];
		mode = entry.qb_mode();
		
		QValueWrap qw = this.qvNameQValueWrapMap.get("QB");
		isAMEEntry=true;	
		String entryS=entry.qb_s();
		String entryDS=entry.dqb_s();
		// An override for QB always wins. Otherwise, when the own Q- value is empty or its mode
		// contains "B+", the (A,Z+1) neighbour's value is used if that neighbour's mode contains
		// "B+", with its sign flipped: "1234.5" becomes "-1234.5" and "-567" becomes "567". If
		// there is no such neighbour, the field stays blank.
		if (s.isEmpty() || mode.contains("B+")||(qw != null && qw.isNewQV())) {// if Q- value of the current nuclide is not valid, then check the Q+ value of the (A,Z+1) nuclide 
				if (qw!=null&&qw.isNewQV()) {
					entryS=String.valueOf(qw.qv().x());
					entryDS=String.valueOf(qw.qv().dx());
					
					newQValueWrapsV.add(qw);
					
					isAMEEntry=false;
				}
				else {
					int[] AZ = AMETable.parseAZ(NUCID);
					int A = AZ[0];
					int Z = AZ[1];
	
					AMEEntry tempEntry = ameTable.getEntry(A, Z + 1);
					tempEntry = ameTable.checkUncertainty(tempEntry);
	
					if (tempEntry != null && tempEntry.qb_mode().contains("B+")) {
						
						entryS=tempEntry.qb_s();
						entryDS=tempEntry.dqb_s();
						
						out = run.parseAMEEntryForENSDF(tempEntry.qb_s(),
								tempEntry.dqb_s());
						s = out[0];
						
						// The sign is flipped only when the neighbour's value parses; otherwise
						// the raw strings go to printEntryInQLine, which leaves the field blank.
						if(!s.isEmpty()) {
							if(entryS.startsWith("-")) {
								entryS=entryS.substring(1).trim();
							}
							else {
								entryS="-"+entryS;
							}
						}
					} else {
						entryS="";
						entryDS="";
					}
					if (entryS.length() > 0) {
						hasAnyAMEQV = true;
					}
				}
		} 
		else {// has Q- value of this nuclide from AME
			entryS=entry.qb_s();
			entryDS=entry.dqb_s();
			if(entryS.length()>0) {
				hasAnyAMEQV = true;
			}
		}
		

		// Q- goes to index 9 (width 10) with its uncertainty at index 19 (width 2).
		line = printEntryInQLine("Q(|b{+-})", entryS, 9, 10,entryDS, 19, 2, line, isAMEEntry);
		
		// SN, SP and QA follow one pattern: an override replaces the AME strings and clears
		// isAMEEntry, otherwise a non-empty AME value sets hasAnyAMEQV.
		qw = this.qvNameQValueWrapMap.get("SN");
		entryS=entry.sn_s();
		entryDS=entry.dsn_s();
		isAMEEntry=true;
		if (qw != null&&qw.isNewQV()) {
			entryS=String.valueOf(qw.qv().x());
			entryDS=String.valueOf(qw.qv().dx());
			
			newQValueWrapsV.add(qw);
			
			isAMEEntry=false;
		}	
		else {
			if (entryS.length() > 0) {
				hasAnyAMEQV = true;
			}			
		}
		line = printEntryInQLine("S(n)", entryS, 21, 8,entryDS, 29, 2, line, isAMEEntry);
		
		qw = this.qvNameQValueWrapMap.get("SP");
		entryS=entry.sp_s();
		entryDS=entry.dsp_s();
		isAMEEntry=true;
		if (qw != null&&qw.isNewQV()) {
			entryS=String.valueOf(qw.qv().x());
			entryDS=String.valueOf(qw.qv().dx());
			
			newQValueWrapsV.add(qw);
			
			isAMEEntry=false;
		}	
		else {
			if (entryS.length() > 0) {
				hasAnyAMEQV = true;
			}			
		}
		line = printEntryInQLine("S(p)", entryS, 31, 8, entryDS, 39, 2, line, isAMEEntry);
		
		qw = this.qvNameQValueWrapMap.get("QA");
		entryS=entry.qa_s();
		entryDS=entry.dqa_s();
		isAMEEntry=true;
		if (qw != null&&qw.isNewQV()) {
			entryS=String.valueOf(qw.qv().x());
			entryDS=String.valueOf(qw.qv().dx());
			
			newQValueWrapsV.add(qw);
			
			isAMEEntry=false;
		}	
		else {
			if (entryS.length() > 0) {
				hasAnyAMEQV = true;
			}			
		}
		// The QA uncertainty field is 6 wide (index 49), unlike the 2-wide fields used for the
		// other entries.
		line = printEntryInQLine("Q(|a)", entryS, 41, 8, entryDS, 49, 6, line, isAMEEntry);

		// The keyno fills the QREF area, index 55 for 25 columns, only if at least one AME value
		// was placed.
		if (hasAnyAMEQV) {
			line = Str.replace(line, 55, 25, keyno.toUpperCase());
		}

		linesV.add(line);		
		
		// Insertion-ordered maps keep the comment text in the order the Q values were processed;
		// the inner map is keyed by uppercase NUCID.
		LinkedHashMap<String,LinkedHashMap<String,SDS2XDX>> mapOfRefToNUCIDNewMassMap
			= new LinkedHashMap<String,LinkedHashMap<String,SDS2XDX>>();// all refs are in upper case
		LinkedHashMap<String,SDS2XDX> NUCIDOtherMassMap=new LinkedHashMap<String,SDS2XDX>();
		Vector<String> qvNamesV=new Vector<String>();
		
		String newMassText="";
		String otherMassText="";
		String ameQValueText="";
		
		int countOfNewMasses=0;
		// for inserting new mass to comment
		if(newQValueWrapsV.size()>0) {
			String comHeader="";
			String comBody="";
			for(QValueWrap qvWrap:newQValueWrapsV) {
				String qvName=qvWrap.qvName();
				
				String headName="";
				if(qvName.equals("QB")) {
					headName="Q-";
				}
				else if(qvName.equals("SN")) {
					headName="SN";
				}
				else if(qvName.equals("SP")) {
					headName="SP";
				}
				else if(qvName.equals("QA")) {
					headName="QA";
				}
				else {
					continue;
				}
				
				// Each Q value carries two masses; both positions are handled alike, with ref,
				// NUCID and isNew flag taken from the same index.
				SDS2XDX[] masses={qvWrap.massP(),qvWrap.massD()};
				boolean[] isNewMasses={qvWrap.isNewPMass(),qvWrap.isNewDMass()};
				String[] NUCIDs={qvWrap.pNuc().nameENSDF().trim().toUpperCase(),qvWrap.dNuc().nameENSDF().trim().toUpperCase()};
				String[] refs={qvWrap.massP().ref(),qvWrap.massD().ref()};
				
				for(int i=0;i<2;i++) {
					SDS2XDX tempMass=masses[i];
					String tempNUCID=NUCIDs[i];
					String ref=refs[i].toUpperCase();

					// New masses are grouped by uppercase reference, with a blank reference
					// grouped under "XXXXABXX". Each NUCID appears once per reference, while an
					// AME mass appears once overall.
					if(isNewMasses[i]) {
						if(ref.isEmpty()) {//for empty ref, just put it to the XXXXABXX.
							ref="XXXXABXX";
						}
						
						LinkedHashMap<String,SDS2XDX> NUCIDNewMassMap
							=mapOfRefToNUCIDNewMassMap.get(ref);

						if(NUCIDNewMassMap==null) {
							NUCIDNewMassMap=new LinkedHashMap<String,SDS2XDX>();
							mapOfRefToNUCIDNewMassMap.put(ref, NUCIDNewMassMap);
						}
						
						if(!NUCIDNewMassMap.containsKey(tempNUCID)) {//do not process the duplicated ref+NUCID
							NUCIDNewMassMap.put(tempNUCID, tempMass);
							countOfNewMasses++;
						}							
					}
					else {// for AME's mass, put it in the otherMassMap
						if(!NUCIDOtherMassMap.containsKey(tempNUCID)) {//do not process the duplicated NUCID
							NUCIDOtherMassMap.put(tempNUCID, tempMass);							
						}
					}					
				}
				
				qvNamesV.add(qvName);
				
				comHeader+=headName+",";
			}
			if(comHeader.endsWith(",")) {
				comHeader=comHeader.substring(0,comHeader.length()-1);
			}
		
			newMassText="";
			otherMassText="";
			int refCount=0;
			int nRefs=mapOfRefToNUCIDNewMassMap.size();
			// Each reference becomes "m1, m2, and m3 measured by Ref", with the reference's sixth
			// character lowercased. The reference must be at least six characters long, or
			// substring throws.
			for(String ref:mapOfRefToNUCIDNewMassMap.keySet()) {
				String tempS=ref.toUpperCase();
				LinkedHashMap<String,SDS2XDX> NUCIDNewMassMap
					=mapOfRefToNUCIDNewMassMap.get(ref);		
				
				ref=tempS.substring(0,5)+ref.toLowerCase().charAt(5)+tempS.substring(6);
				
				int count=0;
				s="";
				for(String tempNUCID:NUCIDNewMassMap.keySet()) {
					SDS2XDX mass=NUCIDNewMassMap.get(tempNUCID);
					
					tempS=printNewMassForQComment(tempNUCID,mass);
					
					// Joining example: one item gives "a"; two give ", a" + " and b", which
					// becomes "a and b" after the leading comma is stripped; three give "a, b, and
					// c".
					if(count==NUCIDNewMassMap.size()-1) {
						if(count>1) {
							s+=", and "+tempS;
						}
						else if(count==1) {
							s+=" and "+tempS;
						}
						else {
							s+=tempS;
						}
					}
					else {
						s+=", "+tempS;
					}
					
					count++;
				}
				if(s.startsWith(",")) {
					s=s.substring(1).trim();
				}
				if(s.length()>0) {
					s+=" measured by "+ref;
					
					// The last reference is prefixed ", and"; with a single reference this leaves
					// "and ...", which the strip of "and" below removes, while two references give
					// "s1, and s2".
					if(refCount==nRefs-1) {
						newMassText+=", and "+s;
					}
					else {
						newMassText+=", "+s;
					}
				}
				
				refCount++;
			}
			if(newMassText.startsWith(",")) {
				newMassText=newMassText.substring(1).trim();
			}
			if(newMassText.startsWith("and")) {
				newMassText=newMassText.substring(3).trim();
			}
			
			int count=0;
			s="";
			// AME masses use the same joining rule and end with "from" plus the formatted keyno.
			for(String tempNUCID:NUCIDOtherMassMap.keySet()) {
				String tempS=printAMEMassForQComment(tempNUCID);

				if(count==NUCIDOtherMassMap.size()-1) {
					if(count>1) {
						s+=", and "+tempS;
					}
					else if(count==1) {
						s+=" and "+tempS;
					}
					else {
						s+=tempS;
					}
				}
				else {
					s+=", "+tempS;
				}

				count++;
			}
			if(s.startsWith(",")) {
				s=s.substring(1).trim();
			}
			if(s.length()>0) {
				s+=" from "+formattedAMEKeyno;
				
				otherMassText=s;
			}			
			
			s="";
			boolean allSyst=true;
			// For each overridden name the AME value is printed too, so the comment shows both the
			// evaluator's and AME's numbers.
			for(String qvName:qvNamesV) {
				String tempS=printAMEQValueWithNameForQComment(entry,qvName);
				if(!tempS.contains("syst")) {
					allSyst=false;
				}
				s+=", "+tempS;
			}
			if(s.startsWith(",")) {
				s=s.substring(1).trim();
			}
			if(s.length()>0) {
				ameQValueText="Values from "+formattedAMEKeyno+": "+s;			
			}				
	
			// The body reads "Deduced by the evaluator using mass excesses of <new>; <AME masses>.
			// Values from <keyno>: <AME values>". The "$" separates the header from the body for
			// makeENSDFLines.
			comBody="Deduced by the evaluator using mass excesses of ";
			comBody+=newMassText;
			
			if(otherMassText.length()>0) {
				comBody+="; "+otherMassText+". ";			
			}
			else {
				comBody+=". ";
			}
			
			if(ameQValueText.length()>0){
				comBody+=ameQValueText;		
			} 		
			
			linesV.addAll(Str.makeENSDFLines(NUCID, "cQ", comHeader+"$"+comBody));
		}
		

		// The suffix is added before trimming, so the leading ", " from printEntryInQLine is still
		// removed below.
		if (!CQForSysDQ.isEmpty()) {
			CQForSysDQ+=" (syst,"+keyno+")";
		}

		CQForSysDQ = CQForSysDQ.trim();
		if (CQForSysDQ.startsWith(",")) {
			CQForSysDQ = CQForSysDQ.substring(1).trim();
		}
		
		if (!CQForSysDQ.isEmpty()) {// add comment when there is sys. dD to Q
			linesV.addAll(Str.makeENSDFLines(NUCID, "cQ", "$"+CQForSysDQ));
		}
		
		// Becomes true if any secondary value has a non-empty uncertainty without "#", which marks
		// systematic AME values. Override values count as well, since their entryDS is checked
		// too, and the flag picks the suffix of the secondary-value comment.
		boolean hasNonSystUnc=false;
		
		String ds = "";

		//prepare comments for AME other Q values
		newQValueWrapsV.clear();
		mapOfRefToNUCIDNewMassMap.clear();
		NUCIDOtherMassMap.clear();
		qvNamesV.clear();

		// An override is queued for the second comment block; otherwise the AME value is written
		// into CQForQInComment.
		qw = this.qvNameQValueWrapMap.get("S2N");
		entryS=entry.s2n_s();
		entryDS=entry.ds2n_s();
		if (qw != null&&qw.isNewQV()) {
			entryS=String.valueOf(qw.qv().x());
			entryDS=String.valueOf(qw.qv().dx());
			
			newQValueWrapsV.add(qw);
		}	
		else {
			printAndInsertAMEEntryIntoQComment("S(2n)", entry.s2n_s(),entry.ds2n_s());
		}

		ds = entryDS;
		if (ds.length() > 0 && !ds.contains("#")) {
			hasNonSystUnc = true;
		}

		qw = this.qvNameQValueWrapMap.get("S2P");
		entryS=entry.s2p_s();
		entryDS=entry.ds2p_s();
		if (qw != null&&qw.isNewQV()) {
			entryS=String.valueOf(qw.qv().x());
			entryDS=String.valueOf(qw.qv().dx());
			
			newQValueWrapsV.add(qw);
		}	
		else {
			printAndInsertAMEEntryIntoQComment("S(2p)", entryS, entryDS);
		}

		ds = entryDS;
		if (ds.length() > 0 && !ds.contains("#")) {
			hasNonSystUnc = true;
		}

		qw = this.qvNameQValueWrapMap.get("QEC");
		entryS=entry.qec_s();
		entryDS=entry.dqec_s();
		if (qw != null&&qw.isNewQV()) {
			entryS=String.valueOf(qw.qv().x());
			entryDS=String.valueOf(qw.qv().dx());
			
			newQValueWrapsV.add(qw);
		}	
		else {
			// For QEC, QEP and QBN only positive AME values are commented; zero, negative or
			// unparsable values are left out.
			out = run.parseAMEEntryForENSDF(entryS,entryDS);
			s=out[0];
			if(EnsdfUtil.s2f(s)>0) {// only output positive value
				printAndInsertAMEEntryIntoQComment("Q(|e)", entryS, entryDS);	
			}				
		}

		ds = entryDS;
		if (ds.length() > 0 && !ds.contains("#")) {
			hasNonSystUnc = true;
		}
		
		qw = this.qvNameQValueWrapMap.get("QEP");
		entryS=entry.qep_s();
		entryDS=entry.dqep_s();
		if (qw != null&&qw.isNewQV()) {
			entryS=String.valueOf(qw.qv().x());
			entryDS=String.valueOf(qw.qv().dx());
			
			newQValueWrapsV.add(qw);
		}	
		else {
			out = run.parseAMEEntryForENSDF(entryS,entryDS);
			s=out[0];
			if(EnsdfUtil.s2f(s)>0) {// only output positive value
				printAndInsertAMEEntryIntoQComment("Q(|ep)", entryS, entryDS);	
			}					
		}
		
		ds = entryDS;
		if (ds.length() > 0 && !ds.contains("#")) {
			hasNonSystUnc = true;
		}
		
		qw = this.qvNameQValueWrapMap.get("QBN");
		entryS=entry.qbn_s();
		entryDS=entry.dqbn_s();
		if (qw != null&&qw.isNewQV()) {
			entryS=String.valueOf(qw.qv().x());
			entryDS=String.valueOf(qw.qv().dx());
			
			newQValueWrapsV.add(qw);
		}	
		else {
			out = run.parseAMEEntryForENSDF(entryS,entryDS);
			s=out[0];
			if(EnsdfUtil.s2f(s)>0) {// only output positive value
				printAndInsertAMEEntryIntoQComment("Q(|b{+-}n)", entryS, entryDS);	
			}					
		}
		
		ds = entryDS;
		if (ds.length() > 0 && !ds.contains("#")) {
			hasNonSystUnc = true;
		}

		// output comment for inserted Q
		if (!QInCont.isEmpty()) {
			// The trailing "$" separator from the last continuation piece is dropped before the
			// record lines are built.
			if (QInCont.endsWith("$")) {
				QInCont = QInCont.substring(0, QInCont.length() - 1);
			}

			linesV.addAll(Str.makeENSDFLines(NUCID, "2 Q", QInCont));
		}
		
		// for defined new AME QValues referred to new masses
		String newQValueText="";
		newMassText="";
		otherMassText="";
		ameQValueText="";			
		// The second block lists the new secondary values as "name=value unc, from mass excesses
		// of ...", followed by the same mass and AME-value text as the first block.
		if(newQValueWrapsV.size()>0) {
			String comBody="";
			for(QValueWrap qvWrap:newQValueWrapsV) {
				String qvName=qvWrap.qvName();
				String translatedName = qvNameDict.get(qvName);
				if (translatedName==null) {
					continue;
				}
				SDS2XDX[] masses={qvWrap.massP(),qvWrap.massD()};
				boolean[] isNewMasses={qvWrap.isNewPMass(),qvWrap.isNewDMass()};
				String[] NUCIDs={qvWrap.pNuc().nameENSDF().trim().toUpperCase(),qvWrap.dNuc().nameENSDF().trim().toUpperCase()};
				String[] refs={qvWrap.massP().ref(),qvWrap.massD().ref()};
				
				for(int i=0;i<2;i++) {
					SDS2XDX tempMass=masses[i];
					String tempNUCID=NUCIDs[i];
					String ref=refs[i].toUpperCase();				
					
					if(isNewMasses[i]) {
						if(ref.isEmpty()) {//for empty ref, just put it to the XXXXABXX.
							ref="XXXXABXX";
						}
						
						LinkedHashMap<String,SDS2XDX> NUCIDNewMassMap
							=mapOfRefToNUCIDNewMassMap.get(ref);

						if(NUCIDNewMassMap==null) {
							NUCIDNewMassMap=new LinkedHashMap<String,SDS2XDX>();
							mapOfRefToNUCIDNewMassMap.put(ref, NUCIDNewMassMap);
						}
						
						if(!NUCIDNewMassMap.containsKey(tempNUCID)) {//do not process the duplicated ref+NUCID
							NUCIDNewMassMap.put(tempNUCID, tempMass);
							countOfNewMasses++;
						}							
					}
					else {// for AME's mass, put it in the otherMassMap
						if(!NUCIDOtherMassMap.containsKey(tempNUCID)) {//do not process the duplicated NUCID
							NUCIDOtherMassMap.put(tempNUCID, tempMass);							
						}
					}	
				}
				
				String tempS=printNewQValueWithNameForQComment(qvName,qvWrap.qv());			
				
				if(tempS.length()>0) {
					newQValueText+=", "+tempS;
				}
				qvNamesV.add(qvName);
			}
			
			if(newQValueText.startsWith(",")) {
				newQValueText=newQValueText.substring(1).trim();
			}				
			
			int refCount=0;
			int nRefs=mapOfRefToNUCIDNewMassMap.size();
			for(String ref:mapOfRefToNUCIDNewMassMap.keySet()) {
				String tempS=ref.toUpperCase();
				LinkedHashMap<String,SDS2XDX> NUCIDNewMassMap
					=mapOfRefToNUCIDNewMassMap.get(ref);		
				
				ref=tempS.substring(0,5)+ref.toLowerCase().charAt(5)+tempS.substring(6);
				
				int count=0;
				s="";
				for(String tempNUCID:NUCIDNewMassMap.keySet()) {
					SDS2XDX mass=NUCIDNewMassMap.get(tempNUCID);
					
					tempS=printNewMassForQComment(tempNUCID,mass);
					
					if(count==NUCIDNewMassMap.size()-1) {
						if(count>1) {
							s+=", and "+tempS;
						}
						else if(count==1) {
							s+=" and "+tempS;
						}
						else {
							s+=tempS;
						}
					}
					else {
						s+=", "+tempS;
					}
					
					count++;
				}
				if(s.startsWith(",")) {
					s=s.substring(1).trim();
				}
				if(s.length()>0) {
					s+=" measured by "+ref;
					
					// Unlike the first block, a single reference here gets only ", ", so no "and"
					// has to be stripped afterwards.
					if(refCount==nRefs-1) {
						if(refCount>0) {
							newMassText+=", and "+s;
						}
						else {
							newMassText+=", "+s;
						}
					}
					else {
						newMassText+=", "+s;
					}
				}
				
				refCount++;
			}
			if(newMassText.startsWith(",")) {
				newMassText=newMassText.substring(1).trim();
			}		
			
			int count=0;
			s="";
			for(String tempNUCID:NUCIDOtherMassMap.keySet()) {
				String tempS=printAMEMassForQComment(tempNUCID);

				if(count==NUCIDOtherMassMap.size()-1) {
					if(count>1) {
						s+=", and "+tempS;
					}
					else if(count==1) {
						s+=" and "+tempS;
					}
					else {
						s+=tempS;
					}
				}
				else {
					s+=", "+tempS;
				}

				count++;
			}
			if(s.startsWith(",")) {
				s=s.substring(1).trim();
			}
			if(s.length()>0) {
				s+=" from "+formattedAMEKeyno;
				
				otherMassText=s;
			}			
			
			s="";
			boolean allSyst=true;
			for(String qvName:qvNamesV) {
				String tempS=printAMEQValueWithNameForQComment(entry,qvName);
				if(!tempS.contains("syst")) {
					allSyst=false;
				}
				s+=", "+tempS;
			}
			if(s.startsWith(",")) {
				s=s.substring(1).trim();
			}
			if(s.length()>0) {
				ameQValueText="Values from "+formattedAMEKeyno+": "+s;			
			}		
	
			// Nothing is written when no new value could be formatted, even if masses were
			// collected.
			if(newQValueText.length()>0) {
				comBody=newQValueText;
				comBody+=", from mass excesses of ";
				comBody+=newMassText;
				
				if(otherMassText.length()>0) {
					comBody+="; "+otherMassText+". ";			
				}
				else {
					comBody+=". ";
				}
				
				if(ameQValueText.length()>0){
					comBody+=ameQValueText;		
				} 
				
				linesV.addAll(Str.makeENSDFLines(NUCID, "cQ", "$"+comBody));
			}
		}
		
		// output comment from Q-value printed as comment
		if (!CQForQInComment.isEmpty()) {
			// When every secondary uncertainty is systematic, the individual " (syst)" tags are
			// removed and replaced by one "(syst,keyno)" suffix; otherwise only the keyno is
			// appended.
			if (hasNonSystUnc) {
				CQForQInComment += " (" + keyno + ")";
			} else {
				CQForQInComment = CQForQInComment.replace(" (syst)", "");
				CQForQInComment += " (syst," + keyno + ")";
			}			
		}
		CQForQInComment = CQForQInComment.trim();
		if (CQForQInComment.startsWith(",")) {
			CQForQInComment = CQForQInComment.substring(1).trim();
		}
		if (!CQForQInComment.isEmpty()) {
			linesV.addAll(Str.makeENSDFLines(NUCID, "cQ", "$"+CQForQInComment));
		}
		
		// Rounding notes from all helpers are combined into one final cQ comment.
		checkS=checkS.trim();
		if (checkS.startsWith(",")) {
			checkS = checkS.substring(1).trim();
		}
		
		if (!checkS.isEmpty()) {// add comment check rounding uncertainty to 2 (or 3) sig. digit
			linesV.addAll(Str.makeENSDFLines(NUCID, "cQ", "$Check rounding for "+checkS));
		}

		return linesV;
	}
	
	
	/**
	 * Gives "value {Iunc} for {+A}El" for an evaluator mass after ENSDF comment reformatting. Any
	 * exception, such as an unrecognized NUCID, gives "", which the callers still join into the
	 * list.
	 */
	private String printNewMassForQComment(String NUCID,SDS2XDX mass) {
		try {
			NUCID=Nucleus.nameNorm(NUCID);
			mass=EnsdfUtil.reformatSDSForENSDFComment(mass);			
			
			String[] out=Nucleus.A_En(NUCID);
			String AS=out[0];
			String En=out[1];
			String s=mass.s();
			if(mass.ds().length()>0) {
				s+=" {I"+mass.ds()+"}";
			}
			s+=" for {+"+AS+"}"+En;
			
			return s;
		}
		catch(Exception e) {
			
		}
		return "";
	}	
	
	/**
	 * Reads the "ME" and "DME" strings from run.getAME()'s table instead of the value held in the
	 * wrap; a "#" in either marks the mass as systematic, so " (syst)" is added if the formatting
	 * did not already add it.
	 */
	private String printAMEMassForQComment(String NUCID) {
		try {			
			String[] out=Nucleus.A_En(NUCID);
			String AS=out[0];
			String En=out[1];		
			
			AMEEntry entry=run.getAME().getEntry(NUCID);
			
			String s=entry.get("ME");
			String ds=entry.get("DME");
			boolean isSyst=(s.contains("#")||ds.contains("#"));
			
			s=printAMEEntryForQComment("", s, ds);
			
			if(s.length()>0) {
				if(isSyst&&!s.contains("syst")) {
					s+=" (syst)";
				}
					
				s+=" for {+"+AS+"}"+En;
			}
			
			return s;
		}
		catch(Exception e) {
			
		}
		return "";
	}		
	
	private String printAMEMassForQComment0(String NUCID,SDS2XDX mass) {
		try {
			NUCID=Nucleus.nameNorm(NUCID);
			mass=EnsdfUtil.reformatSDSForENSDFComment(mass);			
			
			String[] out=Nucleus.A_En(NUCID);
			String AS=out[0];
			String En=out[1];
			String s=mass.s();
			if(mass.ds().length()>0) {
				s+=" {I"+mass.ds()+"}";
			}
			s+=" for {+"+AS+"}"+En;
			
			return s;
		}
		catch(Exception e) {
			
		}
		return "";
	}	
	
	/**
	 * Callers pass only names found in qvNameDict; the result looks like "Q(|a)=value {Iunc}", or
	 * "" on any exception.
	 */
	private String printNewQValueWithNameForQComment(String qvName,SDS2XDX sx) {
		try {
			String name=qvNameDict.get(qvName);
			
			sx=EnsdfUtil.reformatSDSForENSDFComment(sx);
			String s=sx.s();
			String ds=sx.ds();
			if(ds.length()>0) {
				s+=" {I"+ds+"}";
			}
			s=name+"="+s;
				
			return s;
		}
		catch(Exception e) {
			
		}
		return "";
	}	
	
	/**
	 * Takes the AME value for the same key via getSDS and formats it with
	 * printAMEEntryForQComment; a "#" in the raw strings forces a " (syst)" tag.
	 */
	private String printAMEQValueWithNameForQComment(AMEEntry ameEntry,String qvName) {
		try {
			String name=qvNameDict.get(qvName);
			
			String[] out=ameEntry.getSDS(qvName);
			String s=out[0];
			String ds=out[1];
			boolean isSyst=(s.contains("#")||ds.contains("#"));
			
			s=printAMEEntryForQComment(name, s, ds);
			
			if(isSyst&&!s.contains("syst")) {
				s+=" (syst)";
			}
			return s;
		}
		catch(Exception e) {
			
		}
		return "";
	}		
}
