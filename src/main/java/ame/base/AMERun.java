/*
 * Serves an atomic mass evaluation (AME) table and its NuBase data to a text-pane front end.
 * loadAME builds the current table from mass, reaction, covariance and NuBase files, and almost
 * every other method reads that one shared ameTable field. calculateQFromMass sums signed atomic
 * masses given as nuclide ids, plain numbers or overridden mass excesses, and propagates the
 * uncertainty with mass covariances; the multi-nucleon Q-values and pairing gaps are built on it
 * or on getValue and are registered by name in initDataNames. The print methods turn entries into
 * labelled text or column tables, computing registered values on demand, while updateQValues
 * rewrites Q and P records of ENSDF files. The constructor fills the name tables before calling
 * the inherited init, and calculateQFromMass, makeQLines and updateQValues load the 2020 tables
 * themselves when no table is set.
 */
package ame.base;

import tordevia.base.BaseRun;
import tordevia.ensdf.DatasetID;
import tordevia.ensdf.Nucleus;
import tordevia.ensdf.SDS2XDX;
import tordevia.ensdf.XDX2SDS;
import tordevia.nds.ensdf.EnsdfUtil;
import tordevia.nds.util.Str;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.swing.JTextPane;

public class AMERun extends BaseRun<JTextPane> {

	/**
	 * Text put in parentheses after an uncertainty that this class computed rather than read;
	 * printAMEEntry and parseAMEEntryForENSDF look for "(calc)" to build the note or to strip the
	 * tag.
	 */
	private String calcMarker = "calc";
	/**
	 * Off by default. When setUseCalcMarker turns it on, printNuclides tags computed uncertainties
	 * with the marker, and printAMEEntry(String, String, boolean) keeps the tag and drops its
	 * rounding "(check)" flags for such values.
	 */
	private boolean isUseCalcMarker = false;
	
	/**
	 * Each loadAME branch replaces one of these three with a freshly built table; ameTable is the
	 * table every lookup, print and Q calculation here reads, and setAME can point it at any
	 * table.
	 */
	private AMETable ame2012 = null;
	private AMETable ame2016 = null;
	private AMETable ame2020 = null;
	private AMETable ameTable = null;
	/**
	 * Data names whose values come from NuBase. printAMEEntry moves these, except ME, behind the
	 * AME names under a NUBASE title, and printNuclides treats any of them in a request as a
	 * reason to print isomer rows.
	 */
	private Vector<String> nubaseDataNamesV = new Vector<>();
	/**
	 * Names of values computed here rather than read from the files. Each one also gets a label in
	 * dataNameDict and a calculator in dataNameQCalcMap, and a "calc" entry in a printNuclides
	 * request adds them all.
	 */
	private Vector<String> otherDataNamesV = new Vector<>();
	/**
	 * Display labels keyed by data name. printNuclides rejects any requested name that is not a
	 * key here, so a new data name needs an entry even when its label equals the key, as with JPI.
	 */
	private LinkedHashMap<String, String> dataNameDict = new LinkedHashMap<>();
	/**
	 * Default name list for printAMEEntry(entry). It is copied before use because the list form of
	 * printAMEEntry reorders the vector it is given.
	 */
	private ArrayList<String> displayedDataNamesV = new ArrayList<>(Arrays.asList(
			"QBM", "QEC", "SN", "SP", "QA", "S2N", "S2P", "QEP", "QBN", "Q2B", "MASS"
			));
	/**
	 * Full name list printed by printAMEEntryAll, including NuBase names such as JPI, T and DM.
	 */
	private ArrayList<String> allNamesV = new ArrayList<>(Arrays.asList(
			"QBM", "QEC", "SN", "SP", "QA", "S2N", "S2P", "QEP", "QBN", "Q2B", "MASS", "ME", "BE", "Q4B",
			"QDA", "QPA", "QNA", "ORIG", "ES", "JPI", "T", "DM"
			));

	/**
	 * Nuclide ids that checkIfNuclideExists looked up and did not find, kept per table without
	 * duplicates; AMEUnknownNuclideMap hands out this same map, not a copy.
	 */
	private HashMap<AMETable, Vector<String>> ameTableUnknownNuclideMap = new HashMap<>();
	/**
	 * Set by printNuclides to the dash-rule string length plus one, which is the header width plus
	 * two; read through getMaxLineLength.
	 */
	private int maxLineLength = 0;
	/**
	 * Calculator for each computed data name; the lambdas use only the first nucid passed to getQ.
	 * printNuclides calls get on this map for any name in otherDataNamesV, which works because
	 * initDataNames registers both together.
	 */
	private HashMap<String, QCalc> dataNameQCalcMap = new HashMap<>();
	
	static {
		// Runs once at class load and copies the error limit from AMEControl into the static field
		// inherited from BaseRun.
		errorLimit = AMEControl.errorLimit;
	}

	public AMERun() {
		initDataNames();
		super.init();
	}
	
	/**
	 * Turns off both inherited output redirections, then fills dataNameDict, nubaseDataNamesV,
	 * otherDataNamesV and dataNameQCalcMap. Calling it a second time would add duplicate names to
	 * the two vectors, since only the maps overwrite their keys.
	 */
	private void initDataNames() {
		// --- initialize BaseRun ---
		// anstract class BaseRun's static initializer is executed before this initializer

		redirectToFile = false;
		redirectToMessenger = false;
		
		// --- translations for displayed data names ---
		dataNameDict.put("QB", "Q(b)[keV]");
		// QB-/QBM and QB+/QEC are alias keys sharing one label, so printNuclides accepts either
		// spelling.
		dataNameDict.put("QB-", "Q(b-)[keV]");
		dataNameDict.put("QBM", "Q(b-)[keV]");
		dataNameDict.put("QB+", "Q(ec)[keV]");
		dataNameDict.put("QEC", "Q(ec)[keV]");
		dataNameDict.put("QBMODE", "Mode");
		dataNameDict.put("SN", "S(n)[keV]");
		dataNameDict.put("SP", "S(p)[keV]");
		dataNameDict.put("QA", "Q(a)[keV]");
		dataNameDict.put("S2N", "S(2n)[keV]");
		dataNameDict.put("S2P", "S(2p)[keV]");
		dataNameDict.put("QEP", "Q(ep)[keV]");
		dataNameDict.put("QBN", "Q(b-n)[keV]");
		dataNameDict.put("Q2B", "Q(2b)[keV]");
		dataNameDict.put("MASS", "mass[micro-u]");
		dataNameDict.put("BE", "B.E./A[keV]");
		dataNameDict.put("ME", "M.E.[keV]");
		dataNameDict.put("Q4B", "Q(4b)[keV]");
		dataNameDict.put("QDA", "Q(d,a)[keV]");
		dataNameDict.put("QPA", "Q(p,a)[keV]");
		dataNameDict.put("QNA", "Q(n,a)[keV]");
		dataNameDict.put("ORIG", "Orig.");
		dataNameDict.put("T", "T1/2");
		dataNameDict.put("DM", "DecayMode");

		// --- names for NuBase data ---
		dataNameDict.put("ES", "Energy[keV]");
		dataNameDict.put("JPI", "JPI");
		dataNameDict.put("EX_ORIG", "Ex_orig[keV]");
		dataNameDict.put("ISOM_UNC", "Isom_Unc");
		dataNameDict.put("ISOM_INV", "Isom_Inv");
		dataNameDict.put("ENS_DATE", "ENSDF_Year");
		dataNameDict.put("DIS_DATE", "Discovery_Year");
		
		// --- data names taken from NuBase ---
		nubaseDataNamesV.add("T");
		nubaseDataNamesV.add("DM");
		nubaseDataNamesV.add("ES");
		nubaseDataNamesV.add("ME");
		nubaseDataNamesV.add("JPI");
		nubaseDataNamesV.add("EX_ORIG");
		nubaseDataNamesV.add("ISOM_UNC");
		nubaseDataNamesV.add("ISOM_INV");
		nubaseDataNamesV.add("ENS_DATE");
		nubaseDataNamesV.add("DIS_DATE");
		
		// --- Q(b-xn) ---
		dataNameDict.put("QB2N", "Q(b-2n)[keV]");
		otherDataNamesV.add("QB2N");
		// QBxN names compute Q(b-xn) through calculateQFromMass; for example QB2N of 37NA
		// evaluates the expression 37NA-35MG-2*n.
		dataNameQCalcMap.put("QB2N", (nucids)->{return calcQBxN0(nucids[0], 2);});

		dataNameDict.put("QB3N", "Q(b-3n)[keV]");
		otherDataNamesV.add("QB3N");
		dataNameQCalcMap.put("QB3N", (nucids)->{return calcQBxN0(nucids[0], 3);});

		dataNameDict.put("QB4N", "Q(b-4n)[keV]");
		otherDataNamesV.add("QB4N");
		dataNameQCalcMap.put("QB4N", (nucids)->{return calcQBxN0(nucids[0], 4);});

		dataNameDict.put("QB5N", "Q(b-5n)[keV]");
		otherDataNamesV.add("QB5N");
		dataNameQCalcMap.put("QB5N", (nucids)->{return calcQBxN0(nucids[0], 5);});
		
		// --- Q(e-xp) ---
		dataNameDict.put("QE2P", "Q(e2p)[keV]");
		otherDataNamesV.add("QE2P");
		// QExP names compute Q(e-xp); for example QE2P of 22AL evaluates 22AL-20NE-2*p, where p is
		// read as the 1H atomic mass.
		dataNameQCalcMap.put("QE2P", (nucids)->{return calcQExP0(nucids[0], 2);});

		dataNameDict.put("QE3P", "Q(e3p)[keV]");
		otherDataNamesV.add("QE3P");
		dataNameQCalcMap.put("QE3P", (nucids)->{return calcQExP0(nucids[0], 3);});

		dataNameDict.put("QE4P", "Q(e4p)[keV]");
		otherDataNamesV.add("QE4P");
		dataNameQCalcMap.put("QE4P", (nucids)->{return calcQExP0(nucids[0], 4);});

		dataNameDict.put("QE5P", "Q(e5p)[keV]");
		otherDataNamesV.add("QE5P");
		dataNameQCalcMap.put("QE5P", (nucids)->{return calcQExP0(nucids[0], 5);});

		// --- Proton/Neutron Pairing gap ---
		// P=proton; N=neuton; ME=mass excess; BE=binding energy; S=separation energy
		String[] types = new String[] {"P", "N"};
		String[] options = new String[] {"ME", "S", "BE"};
		// Builds 32 pairing-gap names: for each of P and N, a bare name such as DN2 that uses mass
		// excesses, plus one suffixed name per option and order, such as DN2-ME, DN2-SN or DN2-BE.
		// The S option becomes SP or SN here so the suffix names the separation energy actually
		// read.
		for(int i=0; i<types.length; i++) {
			String ts = types[i];
			for(int j=0; j<options.length; j++) {
				String ops = options[j];
				if(ops.equals("S")) {
					ops += ts;
				}
				for(int order=1; order<=4; order++) {
					String name = "D"+ts+order;
					String translated = "D"+ts.toLowerCase()+"("+order+")[keV]";
					// Only the ME option registers the bare name, so DP1 and DP1-ME compute the
					// same value.
					if(ops.equals("ME")) {
						dataNameDict.put(name, translated);
						otherDataNamesV.add(name);
						// Copied into effectively final locals so each lambda captures this
						// iteration's order and option rather than the loop variables.
						final int order0 = order;
						final String ops0 = ops;
						if(ts.equals("P")) {
							dataNameQCalcMap.put(
									name, 
									(nucids)->{return calcProtonPairingGap(nucids[0], order0, ops0);}
									);
						}
						else {
							dataNameQCalcMap.put(
									name, 
									(nucids)->{return calcNeutronPairingGap(nucids[0], order0, ops0);}
									);
						}
					}
					// Example: ts=N, ops=SN, order=3 gives the name DN3-SN and the label
					// Dn(3)[keV](SN).
					name += "-"+ops;
					translated += "("+ops+")";
					final int order0 = order;
					final String ops0 = ops;
					dataNameDict.put(name, translated);
					otherDataNamesV.add(name);
					if(ts.equals("P")) {
						dataNameQCalcMap.put(
								name, 
								(nucids)->{return calcProtonPairingGap(nucids[0], order0, ops0);}
								);
					}
					else {
						dataNameQCalcMap.put(
								name, 
								(nucids)->{return calcNeutronPairingGap(nucids[0], order0, ops0);}
								);
					}
				}
			}
		}
	}
	
	/**
	 * Computes an odd-even pairing gap from four neighbours on a chain: for type P the nuclides at
	 * Z-2, Z-1, Z and Z+1 with N fixed, for type N the isotopes A-2 to A+1. The result is factor
	 * times the sum of coeffs[k] times value k, where the coefficient row and factor depend on
	 * order, and the value is ME, SP/SN, or BE per nucleon times that nuclide's mass number.
	 * Returns null for an unknown type or order, too light a target, a missing neighbour or any
	 * exception.
	 */
	public SDS2XDX calcPairingGapEnergy(
			String nucid,	// input target nuclide
			int order,	// differential order
			String option,	// "ME"=mass excess, "S"=separation energy, "BE"=binding energy
			String type	// "P" or "N"=proton or neutron pairing gap
	) {
		try {
			// Rows are orders 1 to 4 and columns are the chain positions -2, -1, 0 and +1. For ME
			// order 1 the gap is 0.5*(-ME(A-1)+2ME(A)-ME(A+1)); column 0 is zero in every S row,
			// so S never reads the -2 neighbour.
			float[][] coeffs_ME = new float[][] {
					{0, -1, 2, -1},
					{1, -2, 1, 0},
					{0, -1, 2, -1},
					{1, -3, 3, -1},
			};
			float[][] coeffs_SE = new float[][] {
				{0, 0, -1, 1},
				{0, 1, -1, 0},
				{0, 0, -1, 1},
				{0, 1, -2, 1},
			};
			// BE values are per nucleon, so the calculator multiplies each by its nuclide's mass
			// number A-2, A-1, A or A+1 before applying these coefficients, which are the ME rows
			// with every sign flipped.
			float[][] coeffs_BE = new float[][] {
				{0, 1, -2, 1},
				{-1, 2, -1, 0},
				{0, 1, -2, 1},
				{-1, 3, -3, 1},
			};
			
			Nucleus nuc = new Nucleus(nucid);
			int A = nuc.A();
			int Z = nuc.Z();
			int N = nuc.N();
			// power holds Z for a proton gap or N for a neutron gap, and only sets the sign of the
			// order 3 and 4 factors.
			int power = 0;
			
			type = type.toUpperCase().trim();
			if(type.startsWith("P")) {
				type="P";
				power=Z;
			}
			else if(type.startsWith("N")) {
				type="N";
				power=N;
			}
			else {
				return null;
			}
			
			if(type.equals("P")) {
				// The chain reaches down to Z-2 or N-2 and to A-2, so the target needs at least
				// two of the gap's nucleon kind, at least one of the other kind, and A above 2.
				if(!(A>2 && Z>=2 && N>0)) return null;
			}
			else if(!(A>2 && N>=2 && Z>0)) return null;

			Calculator calculator = null;
			double factor0 = 0;
			// Example: order 3 for a neutron gap with N=20 gives 0.5*(-1)^21 = -0.5, while N=21
			// gives +0.5, so the sign of the odd-even difference flips between even and odd
			// targets.
			switch(order) {
			case 1: factor0=0.5; break;
			case 2: factor0=0.5; break;
			case 3: factor0=0.5*Math.pow(-1, power+1); break;
			case 4: factor0=0.25*Math.pow(-1, power+1); break;
			default: return null;
			}
			double factor = factor0;
			
			option = option.toUpperCase().trim();
			// Any option starting with S selects separation energies and is renamed SP or SN to
			// match the chain; BE is matched next, and any other text falls back to ME.
			if(option.startsWith("S")) {
				final float[] coeffs = coeffs_SE[order-1];
				option = "S"+type;
				// The S calculator skips index 0; the other two use all four values. A failure
				// inside returns null, and the method then returns null as well, either directly
				// or through the outer catch when setDS is reached.
				calculator = ((sx)->{
					try {
						SDS2XDX result1 = new SDS2XDX("0", "0");
						result1.setErrorLimit(10000);
						result1 = result1.add(sx[1].multiply(coeffs[1]), true);
						result1 = result1.add(sx[2].multiply(coeffs[2]), true);
						result1 = result1.add(sx[3].multiply(coeffs[3]), true);
						result1 = result1.multiply(factor);
						return result1;
					} catch (Exception e) {
						return null;
					}
				});
			}
			else if(option.startsWith("BE")) {
				option = "BE";
				final float[] coeffs = coeffs_BE[order-1];
				calculator = ((sx)->{
					try {
						SDS2XDX result1 = new SDS2XDX("0", "0");
						result1.setErrorLimit(10000);
						result1 = result1.add(sx[0].multiply(A-2).multiply(coeffs[0]), true);
						result1 = result1.add(sx[1].multiply(A-1).multiply(coeffs[1]), true);
						result1 = result1.add(sx[2].multiply(A).multiply(coeffs[2]), true);
						result1 = result1.add(sx[3].multiply(A+1).multiply(coeffs[3]), true);
						result1 = result1.multiply(factor);
						return result1;
					} catch (Exception e) {
						return null;
					}
				});
			}
			else {
				option = "ME";
				final float[] coeffs = coeffs_ME[order-1];
				calculator = ((sx)->{
					try {
						SDS2XDX result1 = new SDS2XDX("0", "0");
						result1.setErrorLimit(10000);
						result1 = result1.add(sx[0].multiply(coeffs[0]), true);
						result1 = result1.add(sx[1].multiply(coeffs[1]), true);
						result1 = result1.add(sx[2].multiply(coeffs[2]), true);
						result1 = result1.add(sx[3].multiply(coeffs[3]), true);
						result1 = result1.multiply(factor);
						return result1;
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
				});
			}
			
			// get required nuclides
			String nucid1 = "";
			String nucid2 = "";
			String nucid3 = "";
			// For a proton gap the neighbours change element, so each needs a symbol from
			// findElementByZ and an empty symbol stops the calculation; for a neutron gap the
			// symbol stays and only the mass number moves.
			if(type.equals("P")) {
				nucid1 = AMETable.findElementByZ(Z-2);
				if(nucid1.isEmpty()) return null;
				nucid1 = (A-2)+nucid1;
				nucid2 = AMETable.findElementByZ(Z-1);
				if(nucid2.isEmpty()) return null;
				nucid2 = (A-1)+nucid2;
				nucid3 = AMETable.findElementByZ(Z+1);
				if(nucid3.isEmpty()) return null;
				nucid3 = (A+1)+nucid3;
			}
			else {
				String EN = nuc.EN();
				nucid1 = (A-2)+EN;
				nucid2 = (A-1)+EN;
				nucid3 = (A+1)+EN;
			}

			// sxA is ordered -2, -1, target, +1 to match the coefficient columns. A missing value
			// stays null and the ID calls below then throw into the outer catch, so one absent
			// neighbour gives null, except the unused -2 neighbour for S.
			SDS2XDX[] sxA = new SDS2XDX[4];
			sxA[0] = getValue(nucid1, option);
			sxA[1] = getValue(nucid2, option);
			sxA[2] = getValue(nucid, option);
			sxA[3] = getValue(nucid3, option);

			// getValue appends # to the ID of a systematic value, so any # among the IDs actually
			// used marks the gap as SY; the -2 ID is left out for S because it does not enter the
			// sum.
			String s = sxA[1].ID()+sxA[2].ID()+sxA[3].ID();
			if(!option.startsWith("S")) {
				s = sxA[0].ID()+s;
			}
			SDS2XDX result = calculator.calc(sxA);
			if(s.contains("#")) result.setDS("SY");
			return result;
			
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Used by the registered lambdas, with the option passed as ME, SP or BE.
	 */
	private SDS2XDX calcProtonPairingGap(String nucid, int order, String option) {
		return calcPairingGapEnergy(nucid, order, option, "P");
	}
	
	private SDS2XDX calcNeutronPairingGap(String nucid, int order, String option) {
		return calcPairingGapEnergy(nucid, order, option, "N");
	}
	
	/**
	 * Returns only element 0 of calcQBxN, the Q sum; a null array from calcQBxN throws here and
	 * becomes null.
	 */
	private SDS2XDX calcQBxN0(String nucid, int x) {
		try {
			return this.calcQBxN(nucid, x)[0];
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Q(b-xn) for the parent nucid: the daughter has Z+1 and A-x and x neutrons are emitted, so Q
	 * = M(parent) - M(daughter) - x*M(n). Returns the full calculateQFromMass array, or null for x
	 * below 0, A not above x, Z of 0 or less, an unknown daughter element or any exception.
	 */
	public SDS2XDX[] calcQBxN(String nucid, int x) {
		try {
			if(x<0) return null;
			Nucleus nuc = new Nucleus(nucid);
			int A = nuc.A();
			int Z = nuc.Z();
			if(!(A>x && Z>0)) return null;
			
			String nucid1 = AMETable.findElementByZ(Z+1);
			if(nucid1.isEmpty()) return null;
			
			A -= x;
			nucid1 = A+nucid1;
			
			// Example: 37NA with x=2 builds "37NA-35MG-2*n", which calculateQFromMass splits into
			// 37NA, -35MG and -2*n.
			return this.calculateQFromMass(nucid+"-"+nucid1+"-"+x+"*n");
			
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Like calcQBxN0, returns only the Q element or null.
	 */
	private SDS2XDX calcQExP0(String nucid, int x) {
		try {
			return this.calcQExP(nucid, x)[0];
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Q(e-xp), with the same return layout and null cases as calcQBxN except that Z must exceed 1;
	 * the x protons enter as x*p, which calculateQFromMass reads as the 1H atomic mass.
	 */
	public SDS2XDX[] calcQExP(String nucid, int x) {
		try {
			if(x<0) return null;
			Nucleus nuc = new Nucleus(nucid);
			int A = nuc.A();
			int Z = nuc.Z();
			// findElementByZ below gives "" when the daughter's Z-1-x is below 0.
			if(!(A>x && Z>1)) return null;
			
			String nucid1 = AMETable.findElementByZ(Z-1-x);
			if(nucid1.isEmpty()) return null;
			
			A -= x;
			nucid1 = A+nucid1;
			
			// The daughter is Z-1-x with A-x, and the x emitted particles are protons.
			return this.calculateQFromMass(nucid+"-"+nucid1+"-"+x+"*p");
			
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Maps one-letter particle symbols to table ids: P to 1H, N to 1N, D to 2H, T to 3H and A to
	 * 4HE; any other id comes back unchanged. calculateQFromMass turns N into 1NN before calling
	 * this, so the N branch is not reached from there.
	 */
	private String checkNuclideName(String nucid) {
		if(nucid.equals("P")) {
			nucid = "1H";
		}
		else if(nucid.equals("N")) {
			nucid = "1N";
		}
		else if(nucid.equals("D")) {
			nucid = "2H";
		}
		else if(nucid.equals("T")) {
			nucid = "3H";
		}
		else if(nucid.equals("A")) {
			nucid = "4HE";
		}
		return nucid;
	}
	
	/**
	 * Uses an error limit of 99.
	 */
	public SDS2XDX getValue(String nucid, String name) {
		return getValue(nucid, name, 99);
	}

	/**
	 * Reads the value name and its uncertainty D+name from the current table's entry for nucid. A
	 * # on either string is removed and appended to the id, which is how callers such as
	 * calcPairingGapEnergy detect systematic values. The limit grows to fit the uncertainty:
	 * dx=250.4 with limit 99 gives 251. Returns null when either string is missing, and through
	 * the catch when the entry is absent or a string is not numeric.
	 */
	public SDS2XDX getValue(String nucid, String name, int errorLimit) {
		try {
			AMEEntry entry = this.ameTable.getEntry(nucid);
			int limit = errorLimit;

			name = name.toUpperCase().trim();
			String s = entry.get(name);
			String ds = entry.get("D"+name);
			if(s==null || ds==null) return null;
			
			if(s.contains("#") || ds.contains("#")) {
				s = s.replace("#", "").trim();
				ds = ds.replace("#", "").trim();
				nucid += "#";
			}
			
			double x = Double.parseDouble(s);
			double dx = Double.parseDouble(ds);
			if(dx>limit) limit = (int)dx+1;
			SDS2XDX out = new SDS2XDX(nucid);
			out.setErrorLimit(limit);
			out.setValues(x, dx);

			return out;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Splits an expression such as "37NA-35MG-2*n" into terms. Every minus becomes a split point
	 * that keeps its sign, except one right after =, so a negative input mass excess like
	 * X=-123(4) stays inside its term; + splits without adding a sign.
	 */
	public SDS2XDX[] calculateQFromMass(String expression) {
		String s = expression.replace("-", "@-");
		s = s.replace("=@", "=");
		String[] massLabels = s.split("[+@]");
		
		return calculateQFromMass(massLabels);
	}
	
	/**
	 * Returns 2n+1 values for n labels: index 0 is Q in keV with id Q, 2i+1 the mass of term i in
	 * micro-u and 2i+2 its mass excess in keV; any unparsable label or missing mass gives null. A
	 * label can be a mass in u ("12.0" or "12.0(0.1)"), a nuclide id, or an id with an overriding
	 * mass excess in keV ("12C=0(2)"), and may carry a "k*" multiplier or a leading minus.
	 */
	public SDS2XDX[] calculateQFromMass(String... massLabels) {
		SDS2XDX[] out = new SDS2XDX[2*massLabels.length+1];
		SDS2XDX result = new SDS2XDX("0", "0");
		result.setErrorLimit(10000);
		Arrays.fill(out, null);
		
		// Loads AME2020 when no table is set; the string "2020" falls through to loadAME's default
		// branch.
		if(this.ameTable == null) loadAME("2020");
		
		boolean isGood = true;
		boolean isSyst = false;
		boolean isThisSyst = false;
		
		String[] NUCIDs = new String[massLabels.length];
		double[] factors = new double[massLabels.length];
		// Placeholder signs: each term's real factor is stored at the end of its iteration, and
		// only earlier terms are read back for the covariance sum.
		factors[0] = 1;
		for(int i=1; i<factors.length; i++) factors[i] = -1;

		// Example: 1 micro-u is 0.931 keV, and a 12C mass of 12000000 micro-u is about 11177929
		// keV.
		final double amu = 0.93149410242;	// keV per micro-u

		for(int i=0; i<massLabels.length; i++) {
			String nucid = massLabels[i].toUpperCase().trim();
			float factor = 1;
			isThisSyst = false;

			// get factor
			int n = nucid.indexOf("*");
			// A multiplier before * sets the term's factor, e.g. -2*N gives factor -2 and id N,
			// and a non-numeric multiplier aborts the whole calculation. The sign left by the
			// split counts only when there is no multiplier.
			if(n>0) {
				try {
					factor = Float.parseFloat(nucid.substring(0, n).trim());
					nucid = nucid.substring(n+1).trim();
				} catch (Exception e) {
					isGood = false;
					break;
				}
			}
			else if(nucid.startsWith("-")) {
				factor = -1;
				nucid = nucid.substring(1).trim();
			}
			
			String nucid0 = nucid;
			AMEEntry entry = null;
			String s = "";
			String ds = "";
			
			// check input data
			int openPos = nucid.indexOf("(");
			int closePos = nucid.indexOf(")");
			int ne = nucid.indexOf("=");
			// A bare number is a mass in u, scaled by 1e6 to micro-u with zero uncertainty; ME is
			// set to UNKNOWN so the mass excess output falls back to 0.
			if(Str.isNumeric(nucid)) {
		    	entry = new AMEEntry(this.ameTable.getName());
		    	s = nucid;
		    	ds = "0";
		    	nucid0 = "INPUT";
		    	nucid = nucid0;
				double m = Double.parseDouble(s);
				double dm = Double.parseDouble(ds);
				entry.put("ME", "UNKNOWN");
				entry.put("DME", "");
				entry.put("MASS", String.valueOf(m*1e6));
				entry.put("DMASS", String.valueOf(dm*1e6));
			}
			else if(openPos>0 && closePos>openPos && ne<0) {
		    	entry = new AMEEntry(this.ameTable.getName());
				s = nucid.substring(0, openPos).trim();
				ds = nucid.substring(openPos+1, closePos).trim();
				if(!Str.isNumeric(s) || !Str.isNumeric(ds) && !ds.isEmpty()) { isGood = false; break; }
				if(ds.isEmpty()) ds = "0";	// empty uncertainty is regarded as 0
		    	nucid0 = "INPUT";
		    	nucid = nucid0;
				double m = Double.parseDouble(s);
				double dm = Double.parseDouble(ds);
				entry.put("ME", "UNKNOWN");
				entry.put("DME", "");
				entry.put("MASS", String.valueOf(m*1e6));
				entry.put("DMASS", String.valueOf(dm*1e6));
			}
			else {
				boolean hasInput = false;
				s = "";
				ds = "";
				// id=value or id=value(unc) replaces the table's mass excess, in keV, for this
				// term only.
				if(ne>0 && ne<nucid.length()) {
					s = nucid.substring(ne+1).trim();
					nucid = nucid.substring(0, ne).trim();
					hasInput = true;
					openPos = s.indexOf("(");
					closePos = s.indexOf(")");
					if(Str.isNumeric(s)) {
						// empty uncertainty is regarded as 0
						ds = "0";
					}
					else if(!(openPos>0 && closePos>openPos)) { isGood = false; break; }
					else {
						ds = s.substring(openPos+1, closePos).trim();
						s = s.substring(0, openPos).trim();
						if(!Str.isNumeric(s) || !Str.isNumeric(ds) && !ds.isEmpty()) { isGood = false; break; }
						if(ds.isEmpty()) ds = "0";	// empty uncertainty is regarded as 0
					}
				}
				
				// The free neutron is looked up as 1NN, so n, N and 1N all refer to it.
				if(nucid.equals("1N") || nucid.equals("N")) {
					nucid = "1NN";
				}
				
				nucid0 = nucid;
				// A one-letter id is lowercased only for the output label, so a proton term is
				// labelled p.
				if(nucid0.length()==1) nucid0=nucid0.toLowerCase();

				nucid = checkNuclideName(nucid);
				entry = this.ameTable.getEntry(nucid);
				// An id missing from the table but parseable with A above 0 gets an empty 2020
				// entry holding only its mass number, which is enough when a mass excess is
				// supplied with =.
				if(entry==null) {
					Nucleus nuc = null;
					try {
						nuc = new Nucleus(nucid);
					} catch (IOException e) {
						e.printStackTrace();
					}
					if(nuc==null || nuc.A()<=0) { isGood = false; break; }
			    	entry = new AMEEntry("2020");
			    	entry.A = nuc.A();
			    	entry.AS = nuc.A()+"";
				}
				
				// The entry is cloned so the override never reaches the table. Mass follows from
				// the excess as m = ME/amu + 1e6*A micro-u: ME=0 with A=12 gives 12000000, and
				// ME=931.494 keV adds 1000 micro-u.
				if(hasInput && s.length()>0) {
					entry = entry.clone();
					nucid0 += "(input)";
					int A = entry.A();
					entry.put("ME", s);
					entry.put("DME", ds);
					double m = Double.parseDouble(s);
					double dm = Double.parseDouble(ds);
					m = m/amu+1e6*A;
					dm = dm/amu;
					entry.put("MASS", String.valueOf(m));
					entry.put("DMASS", String.valueOf(dm));
				}
			}
			
			// Both outputs for a term share the label, which carries (input) or INPUT for
			// user-supplied values.
			out[2*i+1] = new SDS2XDX(nucid0);
			out[2*i+1].setErrorLimit(10000);
			out[2*i+2] = new SDS2XDX(nucid0);
			out[2*i+2].setErrorLimit(10000);
			
			// fill in mass excess output
			try {
				// The mass excess output is informational: a missing or non-numeric ME, as with
				// bare-mass input, leaves 0 +/- 0 instead of failing the calculation.
				s = entry.get("ME");
				ds = entry.get("DME");
				if(s.contains("#")||ds.contains("#")) {
					s = s.replace("#", "").trim();
					ds = ds.replace("#", "").trim();
				}
				
				double x = Double.parseDouble(s);
				double dx = Double.parseDouble(ds);
				out[2*i+2].setValues(x, dx);
			} catch (Exception e) {
				out[2*i+2].setValues(0,0);
			}

			// fill in mass output
			s = entry.get("MASS");
			ds = entry.get("DMASS");
			
			// A # marks a systematic mass; it flags this term's mass output and the final Q as SY.
			if(s.contains("#")||ds.contains("#")) {
				isSyst = true;
				isThisSyst = true;
				s = s.replace("#", "").trim();
				ds = ds.replace("#", "").trim();
			}

			try {
				double x = Double.parseDouble(s);
				double dx = Double.parseDouble(ds);
				out[2*i+1].setValues(x, dx);
				if(isThisSyst) out[2*i+1].setDS("SY");
				x *= amu;	// input is always in micro-unit
				dx *= amu;	// input is always in micro-unit
				// The multiplier scales the value and its absolute value scales the uncertainty,
				// so -2*n subtracts two neutron masses with twice the neutron uncertainty.
				x *= factor;
				dx *= Math.abs(factor);
				result = result.add(x,dx);
				
				// propagates the error of each term with covariances:
				// Q = x_1-x_2-...-x_n
				// Q_error^2 = sum(x_i_error^2)+sum(2*cov(x_i, x_j)) (i<j)
				// loop for last item:
				dx = result.dx();
				dx *= dx;
				// result.dx() is squared and each earlier term j adds 2*f_j*f_i*cov_ij*amu^2, with
				// the table covariance scaled by 1e-6. For Q = M(a) - M(b) the cross term is
				// -2*cov, so positively correlated masses lower the Q uncertainty.
				for(int j=0; j<i; j++) {
					double cov = ameTable.getMassCovar(nucid, NUCIDs[j])*1e-6;
					dx += 2*factors[j]*factor*cov*amu*amu;
				}
				result.setValues(result.x(), Math.sqrt(dx));
				// Stored after the covariance loop so the loop never pairs a term with itself.
				NUCIDs[i] = nucid;
				factors[i] = factor;
			} catch (Exception e) {
				isGood = false;
				break;
			}
		}
		
		// Any break above leaves isGood false, and the partly filled array is discarded.
		if(!isGood) return null;
		if(isSyst) result.setDS("SY");
		result.setID("Q");
		out[0] = result;
		return out;
	}
	
	/**
	 * Returns a new vector of the NuBase names, so callers can change it without changing this
	 * object's list.
	 */
	public Vector<String> copyOfNubaseDataNamesV() {
		Vector<String> out = new Vector<String>();
		out.addAll(this.nubaseDataNamesV);
		return out;
	}
	
	public HashMap<AMETable, Vector<String>> AMEUnknownNuclideMap() {
		return this.ameTableUnknownNuclideMap;
	}

	/**
	 * Rejects impossible pairs first: A of 0 or less, negative Z, Z above A, and A equal to Z
	 * above 1, so 1H passes while A=Z=2 is refused without being recorded. A present entry gives
	 * true; otherwise the id is added once to this table's unknown list, lowercased when one
	 * letter long or Z is 0 and uppercased otherwise, and false is returned. A parse failure
	 * prints the trace and returns false without recording.
	 */
	public boolean checkIfNuclideExists(String nucid, AMETable table) {
		try {
			int[] AZ = AMETable.parseAZ(nucid);
			int A = AZ[0];
			int Z = AZ[1];
			if(A<=0 || Z<0 || A<Z) return false;
			if(A==Z && Z>1) return false;
			if(table.getEntry(A, Z)!=null) return true;
			if(!ameTableUnknownNuclideMap.containsKey(table)) {
				ameTableUnknownNuclideMap.put(table, new Vector<String>());
			}
			Vector<String> unknownNuclidesV = ameTableUnknownNuclideMap.get(table);
			if(nucid.length()==1 || Z==0) {
				nucid = nucid.toLowerCase();
			}
			else {
				nucid = nucid.toUpperCase();
			}
			if(!unknownNuclidesV.contains(nucid)) {
				unknownNuclidesV.add(nucid);
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Builds a new table for the named evaluation, makes it the current ameTable and fills it from
	 * five files. Only AME2012 and AME2016, compared after trim and uppercase, select those files;
	 * any other name, including "2020", loads AME2020. Each file load has its own try, so a
	 * failing file prints a message while the rest still load, and the returned table may be
	 * partly filled.
	 */
	public AMETable loadAME(String name) {
		String massFilename = "";
		String snFilename = "";
		String s2nFilename = "";
		String corrFilename = "";
		String nubaseFilename = "";
		
		name = name.toUpperCase().trim();
		if(name.equals("AME2012")) {
			massFilename = "mass.mas12";
			snFilename = "rct2.mas12";
			s2nFilename = "rct1.mas12";
			corrFilename = "precise-mass16.covar";
			nubaseFilename = "nubase2012.mas12";
			ame2012 = new AMETable("AME2012");
			ameTable = ame2012;
		}
		else if(name.equals("AME2016")) {
			name = "AME2016";
			massFilename = "mass16round.txt";
			snFilename = "rct2-16.txt";
			s2nFilename = "rct1-16.txt";
			corrFilename = "precise-mass16.covar";
			nubaseFilename = "nubase2016.txt";
			ame2016 = new AMETable("AME2016");
			ameTable = ame2016;
		}
		else {
			name = "AME2020";
			massFilename = "mass.mas20";
			snFilename = "rct2.mas20";
			s2nFilename = "rct1.mas20";
			corrFilename = "precise-mass20.covar";
			nubaseFilename = "nubase_4.mas20";
			ame2020 = new AMETable("AME2020");
			ameTable = ame2020;
		}

		// load cavariance data
		try {
			ameTable.loadCovarFile(corrFilename);
		} catch (Exception e) {
			this.printMessage("Error when loading " + name + " covariance file:\n");
			this.printMessage(e.getMessage());
			e.printStackTrace();
		}
		
		// load mass file
		try {
			ameTable.loadMassFile(massFilename);
		} catch (Exception e) {
			this.printMessage("Error when loading " + name + " mass file:\n");
			this.printMessage(e.getMessage());
			e.printStackTrace();
		}

		// load N, P, A and Beta-decay Q-values
		try {
			ameTable.loadSNQValueFile(snFilename);
		} catch (Exception e) {
			this.printMessage("Error when loading " + name + " S(n)&Q-value file:\n");
			this.printMessage(e.getMessage());
			e.printStackTrace();
		}

		// load 2N, 2P Q-values
		try {
			ameTable.loadS2NQValueFile(s2nFilename);
		} catch (Exception e) {
			this.printMessage("Error when loading " + name + " S(2n)&Q-value file:\n");
			this.printMessage(e.getMessage());
			e.printStackTrace();
		}
		
		// load Nubase data
		try {
			ameTable.loadNuBaseFile(nubaseFilename);
		} catch (Exception e) {
			this.printMessage("Error when loading " + name + " NuBase file:\n");
			this.printMessage(e.getMessage());
			e.printStackTrace();
		}
		return ameTable;
	}
	
	public AMETable loadAME2012() {
		return loadAME("AME2012");
	}
	
	public AMETable loadAME2016() {
		return loadAME("AME2016");
	}
	
	public AMETable loadAME2020() {
		return loadAME("AME2020");
	}
	
	public AMETable AME2012() {
		return ame2012;
	}
	
	public AMETable AME2016() {
		return ame2016;
	}
	
	public AMETable AME2020() {
		return ame2020;
	}
	
	public AMETable getAME() {
		return ameTable;
	}
	
	public void setAME(AMETable ame) {
		ameTable = ame;
	}
	
	/**
	 * Returns the label from dataNameDict, or the key itself when none is defined.
	 */
	public String translateName(String dataKey) {
		String out = this.dataNameDict.get(dataKey);
		if(out==null) return dataKey;
		return out;
	}
	
	public String printAMEEntryAll(AMEEntry entry) {
		return printAMEEntryAll(entry, false);
	}
	
	/**
	 * Passes a fresh copy of allNamesV because printAMEEntry(entry, names, rounded) reorders the
	 * vector it receives.
	 */
	public String printAMEEntryAll(AMEEntry entry, boolean rounded) {
		Vector<String> dataNamesV = new Vector<String>();
		dataNamesV.addAll(allNamesV);
		return printAMEEntry(entry, dataNamesV, rounded);
	}
	
	public String printAMEEntry(AMEEntry entry) {
		return printAMEEntry(entry, false);
	}
	
	public String printAMEEntry(AMEEntry entry, boolean rounded) {
		Vector<String> dataNamesV = new Vector<String>();
		dataNamesV.addAll(displayedDataNamesV);
		return printAMEEntry(entry, dataNamesV, rounded);
	}
	
	public String printAMEEntry(AMEEntry entry, String name) {
		return printAMEEntry(entry, name, false);
	}
	
	public String printAMEEntry(AMEEntry entry, String name, boolean rounded) {
		Vector<String> namesV = new Vector<String>();
		namesV.add(name);
		return printAMEEntry(entry, namesV, rounded);
	}
	
	/**
	 * Prints each requested name as label = value +/- uncertainty, with a micro-u unit line after
	 * MASS, then the Z-1 and Z+1 isobars with their Q(mode) values, then the calc note if any
	 * uncertainty carries the marker. The prev line shows Q whenever its value is present, while
	 * the next line also needs a decay mode.
	 */
	public String printAMEEntry_old(AMEEntry entry, Vector<String> dataNamesV, boolean rounded) {
		String out = "";
		String valS = "";
		String uncS = "";
		String line = "";
		String note = "";

		AMEEntry newEntry = this.ameTable.checkUncertainty(entry);
		
		for(String key:dataNamesV) {
			String name = translateName(key);
			valS = newEntry.get(key).trim();
			uncS = newEntry.get("D"+key).trim();
			if(uncS.contains("("+calcMarker+")") && note.isEmpty()) {
				note = "Note: ("+calcMarker+") indicates uncertainty deduced\n";
				note += "from mass covariances; not in AME tables";
			}
			line = printAMEEntry(valS, uncS, rounded);
			if(!line.isEmpty()) {
				out += String.format("%8s = %s", name, line) + "\n";
				if(key.equalsIgnoreCase("MASS")) {
					out += String.format("%8s   %20s", "", "(micro-u)") + "\n";
				}
			}
		}
		
		String prevNUCID = "";
		String nextNUCID = "";
		AMEEntry prevEntry = null;
		AMEEntry nextEntry = null;
		try {
			int A = entry.A();
			int Z = entry.Z();
			try {
				prevNUCID = A+this.ameTable.getEntry(A, Z-1).element();
				prevEntry = this.ameTable.getEntry(A, Z-1);
			} catch (Exception e) {}
			try {
				nextNUCID = A+this.ameTable.getEntry(A, Z+1).element();
				nextEntry = this.ameTable.getEntry(A, Z+1);
			} catch (Exception e) {}
		} catch (Exception e) {}
		
		String otherLine = "";
		String qbs = "";
		String dqbs = "";
		String mode = "";
		
		if(!prevNUCID.isEmpty() || !nextNUCID.isEmpty()) {
			otherLine += "prev="+prevNUCID;
			if(prevEntry!=null) {
				qbs = prevEntry.qb_s();
				dqbs = prevEntry.dqb_s();
				mode = prevEntry.qb_mode();
				if(qbs.length()>0) {
					otherLine += "  Q("+mode+")="+printAMEEntry(qbs, dqbs, rounded);
				}
			}
			otherLine += "\n";
			otherLine += "next="+nextNUCID;
			if(nextEntry!=null) {
				qbs = nextEntry.qb_s();
				dqbs = nextEntry.dqb_s();
				mode = nextEntry.qb_mode();
				if(mode.length()>0 && qbs.length()>0) {
					otherLine += "  Q("+mode+")="+printAMEEntry(qbs, dqbs, rounded);
				}
			}
			otherLine = "\n"+otherLine+"\n";		
		}
		out += otherLine;

		if(note.length()>0) {
			out += ("\n\n"+note);
		}
			
		return out;
	}
	
	public String printAMEEntry(AMEEntry entry, Vector<String> dataNamesV) {
		return printAMEEntry(entry, dataNamesV, false);
	}
	
	/**
	 * Formats one entry as labelled lines for the given names, reading values from the table's
	 * checkUncertainty result. It adds a derived Q(b+) line under QEC, the Z-1 and Z+1 isobars
	 * with their Q(b-) and Q(ec), and notes for calc-marked uncertainties and for Q(b+).
	 * dataNamesV is reordered in place, so callers pass a copy.
	 */
	public String printAMEEntry(AMEEntry entry, Vector<String> dataNamesV, boolean rounded) {
		String out = "";
		String valS = "";
		String uncS = "";
		String line = "";
		String note = "";

		AMEEntry newEntry = this.ameTable.checkUncertainty(entry);

		// re-order nubase data names behind 
		Vector<String> ameNamesV = new Vector<String>();
		Vector<String> nubaseNamesV = new Vector<String>();
		for(String key:dataNamesV) {
			if(nubaseDataNamesV.contains(key) && !key.equalsIgnoreCase("ME")) {
				nubaseNamesV.add(key);
			}
			else {
				ameNamesV.add(key);
			}
		}
		// Example: [T, QBM, ME, JPI] becomes [QBM, ME, T, JPI]; ME stays with the AME names even
		// though it is also in the NuBase list.
		dataNamesV.clear();
		dataNamesV.addAll(ameNamesV);
		dataNamesV.addAll(nubaseNamesV);
		
		boolean hasQBNote = false;
		boolean hasNubaseTitle = false;
		
		for(String key:dataNamesV) {
			String name = translateName(key);
			valS = newEntry.get(key).trim();
			uncS = newEntry.get("D"+key).trim();
			if(uncS.contains("("+calcMarker+")") && note.isEmpty()) {
				note = "Note: ("+calcMarker+") indicates uncertainty deduced\n";
				note += "from mass covariances; not in AME tables";
			}
			
			// Half-life prints as value, unit and uncertainty, or only the uncertainty field when
			// there is no value; the unit is read from the entry passed in, not from the checked
			// copy.
			if(key.equals("T")) {
				String ts = valS;
				String dts = uncS;
				String tu = entry.get("TU");
				if(ts.isEmpty()) {
					line = dts;
				}
				else {
					line = ts+" "+tu+" "+dts;
				}
				line = line.trim();
			}
			else {
				line = printAMEEntry(valS, uncS, rounded);
			}
			if(!line.isEmpty()) {
				// The NUBASE title is written once, before the first non-empty NuBase line.
				if(!hasNubaseTitle && nubaseDataNamesV.contains(key) && !key.equalsIgnoreCase("ME")) {
					out += "------ From NUBASE for G.S. ------ \n";
					hasNubaseTitle = true;
				}
				out += String.format("%8s = %s", name, line);
				if(key.equalsIgnoreCase("MASS")) {
					out += " "+"(micro-u)";
				}
				out += "\n";
				if(key.equals("QEC")) {
					// put Q(b+) beneath the Q(EC)
					String marker = "";
					String uncS0 = uncS;
					// Q(b+) = Q(ec) - 1021.998 keV, e.g. Q(ec)=3000.5 gives 1978.502 before
					// formatValue with 3; a non-numeric Q(ec) counts as 0. A # on the value is put
					// back on both parts, and if formatting yields no uncertainty the original
					// uncertainty string is used.
					if(valS.contains("#")) {
						valS = valS.replace("#", "").trim();
						uncS = uncS.replace("#", "").trim();
						marker = "#";
					}
					float val = 0;
					float unc = 0;
					if(Str.isNumeric(valS)) {
						val = Float.parseFloat(valS)-1021.998f;
					}
					if(Str.isNumeric(uncS)) unc = Float.parseFloat(uncS);
					String[] results = this.ameTable.formatValue(val, unc, 3);
					valS = results[0];
					uncS = results[1];
					if(valS.length()>0) {
						name = "**"+"Q(b+)";
						valS += marker;
						if(uncS.length()>0) {
							uncS += marker;
						}
						else if(uncS0.length()>0) {
							uncS = uncS0;
						}
						// Rounding (check) flags are removed on this derived line.
						line = printAMEEntry(valS, uncS, rounded).replace("(check)", "");
						out += String.format("%8s = %s", name, line)+" (see note)"+"\n";
						hasQBNote = true;
					}
				}
			}
		}
		
		String prevNUCID = "";
		String nextNUCID = "";
		AMEEntry prevEntry = null;
		AMEEntry nextEntry = null;
		try {
			int A = entry.A();
			int Z = entry.Z();
			// Neighbours come from the entry's prev/next links when set, else from a table lookup
			// at Z-1 and Z+1; any failure leaves that id empty, and with both empty no neighbour
			// block is printed.
			prevEntry = newEntry.prev();
			nextEntry = newEntry.next();
			try {
				if(prevEntry==null) {
					prevEntry = this.ameTable.getEntry(A, Z-1);
				}
				prevNUCID = A+prevEntry.element();
			} catch (Exception e) {}
			try {
				if(nextEntry==null) {
					nextEntry = this.ameTable.getEntry(A, Z+1);
				}
				nextNUCID = A+nextEntry.element();
			} catch (Exception e) {}
		} catch (Exception e) {}
		
		String otherLine = "";
		String qbms = "";
		String dqbms = "";
		String qecs = "";
		String dqecs = "";
		
		if(!prevNUCID.isEmpty() || !nextNUCID.isEmpty()) {
			otherLine += String.format("prev=%-8s", prevNUCID);
			if(prevEntry!=null) {
				qbms = prevEntry.qbm_s();
				dqbms = prevEntry.dqbm_s();
				qecs = prevEntry.qec_s();
				dqecs = prevEntry.dqec_s();
				otherLine += "Q(b-)="+printAMEEntry(qbms, dqbms, rounded)+"\n";
				// %13s indents Q(ec) under Q(b-), matching the 5-character "prev=" plus the 8-wide
				// id.
				otherLine += String.format("%13s", "")+"Q(ec)="+printAMEEntry(qecs, dqecs, rounded);
			}
			otherLine += "\n";
			otherLine += String.format("next=%-8s", nextNUCID);
			if(nextEntry!=null) {
				qbms = nextEntry.qbm_s();
				dqbms = nextEntry.dqbm_s();
				qecs = nextEntry.qec_s();
				dqecs = nextEntry.dqec_s();
				otherLine += "Q(b-)="+printAMEEntry(qbms, dqbms, rounded)+"\n";
				otherLine += String.format("%13s", "")+"Q(ec)="+printAMEEntry(qecs, dqecs, rounded);
			}
			otherLine = "\n"+otherLine+"\n";
		}

		// The Q(b+) note goes after any calc note.
		if(hasQBNote) {
			String s = "";
			s += "**:here Q(b+)=Q(ec)-2*510.999 keV"+"\n";
			s += "   Q(b+)=Q(ec) defined in AME and ENSDF";
			if(note.length()>0) {
				note += "\n"+s;
			}
			else {
				note = s;
			}
		}

		out += otherLine;

		if(note.length()>0) {
			out += ("\n\n"+note);
		}
			
		return out;
	}
	
	/**
	 * Formats a value for ENSDF display as value(unc) using parseAMEEntryForENSDF with limit 99. A
	 * systematic value shows its numeric uncertainty followed by #, e.g. 1234(300)#, and any
	 * rounding flag appends (chk).
	 */
	public String checkAndprintAMEEntryENSDFFormat(String valS, String uncS) {
		String[] out = parseAMEEntryForENSDF(valS, uncS, 99);
		String s = out[0];
		String ds = out[1];
		String checkMark = "";
		if(out[3].length()>0) checkMark = " (chk)";
		String systMark = "";
		if(ds.equals("SY") && out[2].length()>0) {
			ds = out[2];
			systMark = "#";
		}
		if(ds.length()>0) ds = "("+ds+")";
		s += (ds+systMark+checkMark);
		return s;
	}
	
	/**
	 * Returns "value +/- unc", or only the present part when one is empty. Rounding happens only
	 * when rounded is set and an uncertainty exists: # and the calc marker are stripped, both
	 * strings must be numeric, AMETable.roundValues rounds them, and cases ending in 5 can get a
	 * (check) flag; # is then restored on both parts.
	 */
	public String printAMEEntry(String valS, String uncS, boolean rounded) {
		String out = "";
		if(rounded && uncS.length()>0) {
			boolean isSyst = false;
			boolean isDeduced = false;
			String checkVal = "";
			String checkUnc = "";
			if(valS.contains("#")||uncS.contains("#")) {
				isSyst = true;
				valS = valS.replace("#", "").trim();
				uncS = uncS.replace("#", "").trim();
			}
			if(uncS.contains("("+calcMarker)) {
				uncS = uncS.replace("("+calcMarker+")", "").trim();
				isDeduced = true;
			}
			if(Str.isNumeric(valS) && Str.isNumeric(uncS)) {
				int nVal = valS.length();
				int nUnc = uncS.length();
				// A decimal value of more than two characters ending in 50, such as 123.450, is
				// flagged before rounding; the uncertainty gets the same test below.
				if(valS.indexOf(".")>=0 && nVal>2) {
					if((valS.charAt(nVal-1)=='0' && valS.charAt(nVal-2)=='5')) {
						checkVal = "(check)";
					}
				}
				if(uncS.indexOf(".")>=0 && nUnc>2) {
					if((uncS.charAt(nUnc-1)=='0' && uncS.charAt(nUnc-2)=='5')) {
						checkUnc = "(check)";
					}
				}
				String[] pair = AMETable.roundValues(valS, uncS);
				String oldValS = valS;
				String oldUncS = uncS;
				valS = pair[0];
				uncS = pair[1];
				float unc = 0;
				try {
					unc = Float.parseFloat(uncS);
				} catch (Exception e) {
					unc = 0;
				}
				int oldLen = 0;
				int newLen = 0;
				// Without an earlier flag, a value ending in 5 that lost exactly one digit in
				// rounding, dots ignored, is flagged, as when 12.35 becomes 12.4. An earlier 50
				// flag is cleared when rounding shortened the string by one character or the
				// rounded uncertainty is 30 or more.
				if(checkVal.length()<=0) {
					oldLen = oldValS.replace(".", "").length();
					newLen = valS.replace(".", "").length();
					if(oldValS.endsWith("5") && oldLen==newLen+1) {
						checkVal = "(check)";
					}
				}
				else {
					if(valS.length()==nVal-1 || unc>=30) checkVal = "";
				}
				if(checkUnc.length()<=0) {
					oldLen = oldUncS.replace(".", "").length();
					newLen = uncS.replace(".", "").length();
					if(oldUncS.endsWith("5") && oldLen==newLen+1) {
						checkUnc = "(check)";
					}
				}
				else {
					if(uncS.length()==nUnc-1 || unc>=30) checkUnc = "";
				}
				if(isSyst) {
					valS += "#";
					uncS += "#";
				}
				// With the marker in use, a computed uncertainty gets no (check) flags and keeps
				// its (calc) tag.
				if(isDeduced && isUseCalcMarker) {
					checkVal = "";
					checkUnc = "";
					uncS += "("+calcMarker+")";
				}
				valS += checkVal;
				uncS += checkUnc;
			}
		}
		if(!valS.isEmpty()) {
			out += valS;	
		}
		if(!uncS.isEmpty()) {
			out += " +/- " + uncS;
		}
		return out;
	}
	
	public String[] parseAMEEntryForENSDF(String realS, String realDS) {
		return parseAMEEntryForENSDF(realS, realDS, 99);
	}
	
	/**
	 * Turns a value and uncertainty into ENSDF fields: [0] value, [1] last-digit uncertainty or
	 * SY, [2] the numeric uncertainty of an SY value, [3] VAL, UNC or VAL & UNC for rounding
	 * flags. The pair is first rounded through printAMEEntry and split on spaces; one token gives
	 * only a value, and more than two give a zero-length array.
	 */
	public String[] parseAMEEntryForENSDF(String realS, String realDS, int errorLimit) {
		String[] out = new String[4];
		out[0] = "";
		out[1] = "";
		out[2] = "";
		out[3] = "";

		String line = printAMEEntry(realS, realDS, true);
		line = line.replace("+/-", "").trim();
		String[] temp = line.split("[ ]+");
		if(temp.length==1) {
			out[0] = temp[0]
					.replace("#", "")
					.replace("(check)", "")
					.replace("*", "")
					.replace("("+calcMarker+")", "")
					.trim();
		}
		else if(temp.length==2) {
			String valS = temp[0]
					.replace("#", "")
					.replace("(check)", "")
					.replace("*", "")
					.replace("("+calcMarker+")", "")
					.trim();
			String uncS = temp[1]
					.replace("#", "")
					.replace("(check)", "")
					.replace("*", "")
					.replace("("+calcMarker+")", "")
					.trim();
			if(Str.isNumeric(valS) && Str.isNumeric(uncS)) {
				// A # on the uncertainty marks a systematic value, written as SY with the number
				// kept separately in out[2].
				if(temp[1].contains("#")) {
					out[0] = valS;
					out[1] = "SY";
					out[2] = uncS;
				}
				else {
					// XDX2SDS builds the ENSDF pair. If both strings end in 0 but the rounded
					// uncertainty does not, one trailing digit is cut from each and a dangling dot
					// removed, e.g. 12.30 with 20 becomes 12.3 with 2.
					XDX2SDS x2s = new XDX2SDS(
							Float.parseFloat(valS), 
							Float.parseFloat(uncS), 
							errorLimit
							);
					out[0] = x2s.s();
					out[1] = x2s.ds();
					out[2] = "";
					if(out[0].endsWith("0") && out[1].endsWith("0") &&
							!uncS.endsWith("0")	) {
						String s = out[0];
						String ds = out[1];
						out[0] = s.substring(0, s.length()-1);
						out[1] = ds.substring(0, ds.length()-1);
						if(out[0].endsWith(".")) {
							out[0] = out[0].substring(0, out[0].length()-1);
						}
					}
				}
				if(temp[0].contains("check")) {
					out[3] += "VAL";
				}
				if(temp[1].contains("check")) {
					if(!out[3].isEmpty()) {
						out[3] += " & ";
					}
					out[3] += "UNC";
				}
			}
			else {
				// Non-numeric pairs pass through with their markers stripped.
				out[0] = valS;
				out[1] = uncS;
			}
		}
		else {
			out = new String[0];
		}
		return out;
	}
	
	/**
	 * Prints every table entry with this mass number.
	 */
	public String printNuclidesByA(
			int A, 
			String dataName, 
			AMETable ameTable,
			boolean rounded
			) {
		Vector<AMEEntry> entries = ameTable.getEntriesByA(A);
		return printNuclides(entries, dataName, rounded);
	}
	
	public String printNuclidesByA(
			int A, 
			Vector<String> dataNames, 
			AMETable ameTable,
			boolean rounded
			) {
		Vector<AMEEntry> entries = ameTable.getEntriesByA(A);
		return printNuclides(entries, dataNames, rounded);
	}
	
	public String printNuclidesByZ(
			int Z, 
			String dataName, 
			AMETable ameTable,
			boolean rounded
			) {
		Vector<String> names = new Vector<String>();
		names.add(dataName);
		return printNuclidesByZ(Z, names, ameTable, rounded);
	}
	
	/**
	 * Prints the element's entries and, when findDefaultA gives a mass number above 0, a header
	 * naming it; an element with no entries or any other failure yields an empty string.
	 */
	public String printNuclidesByZ(
			int Z, 
			Vector<String> dataNames, 
			AMETable ameTable,
			boolean rounded
			) {
		String s = "";
		try {
			Vector<AMEEntry> entries = ameTable.getEntriesByZ(Z);
			String En = entries.get(0).En();
			int defaultA = AMETable.findDefaultA(En);
			s = printNuclides(entries, dataNames, rounded);
			if(defaultA>0) {
				s = "*** default mass number="+defaultA+" for "+En+" ***\n\n"+s;
			}
		} catch (Exception e) {}
		return s;
	}
	
	public String printNuclidesByN(
			int N, 
			String dataName, 
			AMETable ameTable,
			boolean rounded
			) {
		Vector<String> names = new Vector<String>();
		names.add(dataName);
		return printNuclidesByN(N, names, ameTable, rounded);
	}
	
	/**
	 * Any failure yields an empty string.
	 */
	public String printNuclidesByN(
			int N, 
			Vector<String> dataNames, 
			AMETable ameTable,
			boolean rounded
			) {
		String s = "";
		try {
			Vector<AMEEntry> entries = ameTable.getEntriesByN(N);
			return printNuclides(entries, dataNames, rounded);
		} catch (Exception e) {
			return s;
		}
	}
	
	/**
	 * Single-name table: each row holds a row number, the entry's AS, En and ZS strings and, for
	 * QB, the decay mode before the value; a name the first entry lacks gets a warning header, and
	 * an empty entry list gives an empty string.
	 */
	private String printNuclides_old(Vector<AMEEntry> entries, String dataName, boolean rounded) {
		String s = "";
		String line = "";
		String titleLine = "";
		try {
			AMEEntry entry = entries.get(0);
			if(entry.getDataNames().contains(dataName)) {
				titleLine = String.format("##  %9s  %-20s", "Nuclide", "   "+translateName(dataName).trim());
				titleLine += "\n"+Str.repeat("-", 40)+"\n";
			}
			else {
				if(!dataName.isEmpty()) {
					titleLine = "*** wrong record name="+dataName+" ***\n\n";
				}
				titleLine += String.format("##  %9s", "Nuclide");
				titleLine += "\n"+Str.repeat("-", 40)+"\n";
			}
		} catch (Exception e) {
			return "";
		}
		
		String modeName = "";
		if(dataName.equals("QB")) modeName = "QBMODE";
		for(int i=0; i<entries.size(); i++) {
			AMEEntry entry = entries.get(i);
			String AS = entry.AS();
			String ZS = entry.ZS();
			String En = entry.En();
			String result = entry.get(modeName)+" "+
					printAMEEntry(
							entry.get(dataName),
							entry.get("D"+dataName),
							rounded
							);
			line = String.format("%2d: %4s%2s%-3s: %-20s", i+1, AS, En, ZS, result);
			line = Str.rtrim(line) + "@";
			line = line.replace(":@", "");
			line = line.replace("@", "");
			s += line+"\n";
		}
		if(s.length()>0) {
			s = titleLine+s;
		}
		return s;
	}
	
	/**
	 * Column width: the recorded width, at least 6, plus 3 spaces, so 4 gives 9 and 12 gives 15.
	 * With no recorded width, map.get returns null, unboxing throws, and the defaults apply: 10
	 * for ES names, 16 for T names, 18 for J names, else the label length plus 1 with a minimum of
	 * 20.
	 */
	private int dataLen(String name, HashMap<String, Integer> map) {
		int len = 0;
		try {
			len = map.get(name);
			if(len<6) len = 6;
		} catch (Exception e) {	// no data length recorded
			if(name.startsWith("ES")) return 10;
			else if(name.startsWith("T")) return 16;
			else if(name.startsWith("J")) return 18;
			else {
				name = translateName(name);
				if(name.length()>=20) return name.length()+1;
				else return 20;
			}
		}
		return len+3;
	}
	
	public String printNuclide(AMEEntry entry, String dataName, boolean rounded) {
		Vector<String> names = new Vector<>();
		names.add(dataName);
		return printNuclide(entry, names, rounded);
	}
	
	/**
	 * Prints one entry as a one-row table.
	 */
	public String printNuclide(AMEEntry entry, Vector<String> dataNames, boolean rounded) {
		Vector<AMEEntry> entries = new Vector<>();
		entries.add(entry);
		return printNuclides(entries, dataNames, rounded);
	}
	
	public String printNuclides(
			Vector<AMEEntry> entries, 
			String dataName, 
			boolean rounded) 
	{
		Vector<String> names = new Vector<String>();
		names.add(dataName);
		return printNuclides(entries, names, rounded);
	}
	
	/**
	 * Prints entries as a table with one column per requested name, followed, when a NuBase name
	 * is requested, by one row per isomer marked with i after the row number. Widths are learned
	 * while printing, so the table is built twice with the same dataLenMap and only the second
	 * text is kept, whose columns fit every header and cell. Computed names missing from an entry
	 * are calculated and written into that entry with put.
	 */
	public String printNuclides(
			Vector<AMEEntry> entries, 
			Vector<String> dataNamesV, 
			boolean rounded) 
	{
		String s = "";
		String line = "";
		String titleLine = "";
		Vector<String> names = new Vector<String>();
		Vector<String> badNames = new Vector<String>();
		boolean isAddAllCalc = false;
		HashMap<String, Integer> dataLenMap = new HashMap<>();

		// the outer for() is used to determine the data length with 2 loops
		for(int n=0; n<2; n++) {
			// Everything except the width map is reset, so the second pass reuses only the learned
			// widths.
			s = "";
			titleLine = "";
			names.clear();
			badNames.clear();
			isAddAllCalc = false;

			try {
				AMEEntry entry = null;
				boolean printIsomerData = false;
				for(String dataName:dataNamesV) {
					if(dataName.isEmpty()) continue;
					if(!dataNameDict.containsKey(dataName)) {
						// An unknown name starting with CALC adds every computed name; other
						// unknown names are listed in a warning line above the table.
						if(dataName.toUpperCase().startsWith("CALC")) {
							isAddAllCalc = true;	// add all calc names when "calc" is encountered
						}
						else {
							badNames.add(dataName);
						}
					}
					else {	// names definitely contains a regular dataName
						names.add(dataName);
						if(this.nubaseDataNamesV.contains(dataName)) {
							printIsomerData = true;
						}
					}
				}
				
				if(isAddAllCalc) {
					names.addAll(this.otherDataNamesV);
				}
	
				// change wrong names to warnings
				if(badNames.size()>0) {
					titleLine = "*** wrong record name:";
					for(String name:badNames) {
						titleLine += name+",";
					}
					titleLine = titleLine.substring(0, titleLine.length()-1);
					titleLine += "***\n\n";
				}
	
				// find data length in first loop; print AME/NUBASE data in 2nd loop  
				s = String.format("## %9s  ", "Nuclide");
				for(String name:names) {
					String titleName = translateName(name).trim();
					if(dataLenMap.containsKey(name)) {
						int len = dataLenMap.get(name);
						if(titleName.length()>len) dataLenMap.put(name, titleName.length());
					}
					else {	// first time meeting this data name
						dataLenMap.put(name, titleName.length());
					}
					s += String.format("%-"+dataLen(name, dataLenMap)+"s", titleName);
				}
				// s0 is a dash rule as wide as the header; maxLineLength records that width plus
				// 2, e.g. 42 for a 40-character header.
				String s0 = Str.repeat("-", s.length())+"\n";
				titleLine += (s0+s+"\n"+s0);
				this.maxLineLength = s0.length()+1;
				s = "";
				
				for(int i=0; i<entries.size(); i++) {
					entry = entries.get(i);
					String AS = entry.AS();
					String ZS = entry.ZS();
					String En = entry.En();
					String result = "";
					String temp = "";
					
					for(String dataName:names) {
						String modeName = "";
	
						// write Q(B) mode
						if(dataName.equals("QB")) modeName = "QBMODE";

						// assign theoretical Q-value to the data name
						else if(this.otherDataNamesV.contains(dataName) &&
								!entry.getDataNames().contains(dataName)
								) {
							// The value is computed only when the entry lacks the name: value and
							// uncertainty are cut to 3 digits after the dot, both get # when the
							// result is SY, and a failed calculation stores NA.
							SDS2XDX sx = dataNameQCalcMap.get(dataName).getQ(AS+En);
							if(sx!=null) {
								String vs = sx.x()+"";
								String us = sx.dx()+"";
								int p = vs.indexOf(".");
								if(p>0) vs = Str.roundToNDigitsAfterDot(vs, 3);
								p = us.indexOf(".");
								if(p>0) us = Str.roundToNDigitsAfterDot(us, 3);
								if(sx.ds().equals("SY")) {
									vs+="#";
									us+="#";
								}
								entry.put(dataName, vs);
								if(isUseCalcMarker) {
									entry.put("D"+dataName, us+"("+calcMarker+")");
								}
								else {
									entry.put("D"+dataName, us);
								}
							}
							else {
								entry.put(dataName, "NA");
							}
						}
						
						// T is shown as value, unit and uncertainty as in printAMEEntry; other
						// names go through the rounding formatter, prefixed with the QBMODE value
						// when the name is QB.
						if(dataName.equals("T")) {
							String ts = entry.get(dataName).trim();
							String tu = entry.get("TU");
							String dts = entry.get("DT");
							if(ts.isEmpty()) {
								temp = dts;
							}
							else {
								temp = ts+" "+tu+" "+dts;
							}
							temp = temp.trim();
						}
						else {
							temp = entry.get(modeName)+" "+
									printAMEEntry(
											entry.get(dataName),
											entry.get("D"+dataName),
											rounded
											);
						}
						// Each cell is padded to the current width, then the width grows to this
						// cell's length, so the second pass uses the widest cell seen in the
						// first.
						result += String.format("%-"+dataLen(dataName, dataLenMap)+"s", temp.trim());
						if(dataLenMap.containsKey(dataName)) {
							int len = dataLenMap.get(dataName);
							if(temp.trim().length()>len) {
								dataLenMap.put(dataName, temp.trim().length());
							}
						}
						else {	// first time meeting this data name
							dataLenMap.put(dataName, temp.trim().length());
						}
					}
					
					line = String.format("%2d %4s%-2s%-3s  ", i+1, AS, En, ZS) + result;
					// After trimming, the @ sentinel lets a trailing colon be removed, and the @
					// itself is dropped.
					line = Str.rtrim(line) + "@";
					line = line.replace(":@", "");
					line = line.replace("@", "");
					s += line+"\n";
					
					if(printIsomerData) {
						for(int j=0; j<entry.isomers().size(); j++) {
							result = "";
							temp = "";
							for(String dataName:names) {
								String modeName = "";
								String name0 = dataName;
								// write Q(B) mode
								if(dataName.equals("QB")) modeName = "QBMODE";
								else if(this.nubaseDataNamesV.contains(dataName)) {
									// Isomer fields carry the isomer index, e.g. T2 and DT2 for
									// the second isomer, while names outside the NuBase list keep
									// their plain key. Widths stay keyed by the plain name so
									// isomer cells share the ground-state column.
									dataName = dataName+(j+1);
								}
	
								if(name0.equals("T")) {
									String ts = entry.get(dataName).trim();
									String tu = entry.get("TU"+(j+1));
									String dts = entry.get("D"+dataName);
									if(ts.isEmpty()) {
										temp = dts;
									}
									else {
										temp = ts+" "+tu+" "+dts;
									}
									temp = temp.trim();
								}
								else {
									temp = entry.get(modeName)+" "+
											printAMEEntry(
													entry.get(dataName),
													entry.get("D"+dataName),
													rounded
													);
								}
								result += String.format("%-"+dataLen(name0, dataLenMap)+"s", temp.trim());
								if(dataLenMap.containsKey(name0)) {
									int len = dataLenMap.get(name0);
									if(temp.trim().length()>len) {
										dataLenMap.put(name0, temp.trim().length());
									}
								}
								else {	// first time meeting this data name
									dataLenMap.put(name0, temp.trim().length());
								}
							}
							
							line = String.format("%2di%4s%-2s%-3s  ", i+1, AS, En, ZS) + result;
							line = Str.rtrim(line) + "@";
							line = line.replace(":@", "");
							line = line.replace("@", "");
							s += line+"\n";
						}
					}
				}
				
			} catch (Exception e) {}
			if(s.length()>0) {
				s = titleLine+s;
			}
		}
		return s;
	}
	
	public int getMaxLineLength() {
		return maxLineLength;
	}
	
	/**
	 * Delegates to QLineMaker with the current table, loading AME2020 first if none is set;
	 * updateQValues uses the returned lines as a dataset's new Q records.
	 */
	public Vector<String> makeQLines(String NUCID) throws Exception {
		if(ameTable==null) loadAME2020();
		QLineMaker qlineMaker = new QLineMaker(ameTable, NUCID, this);
		return qlineMaker.linesV();
	}
	
	/**
	 * Rewrites a decay dataset's P record with the table's Q-value for the decay type and returns
	 * the new lines; without a usable numeric value the original lines come back unchanged. The
	 * parent NUCID is the first 5 columns of the first line.
	 */
	private Vector<String> updateQP(Vector<String> PLinesV, String decayType) throws Exception {

		Vector<String> linesV = new Vector<>();
		if(PLinesV.size()==0) return linesV;
		
		String PLine = PLinesV.get(0);
		String type = "";
		String NUCID = PLine.substring(0, 5);
		AMEEntry entry = ameTable.getEntry(NUCID);
		entry = this.ameTable.checkUncertainty(entry);
		String CP = "";	// comment text for the P record
		String checkS = "";
		String name = "";
		String s = "";
		String ds = "";
		String keyno = this.ameTable.getKeyno();
		// For B- the entry's own Q is used when its mode is B-. When it is B+, the Z+1 isobar's B+
		// Q is the same mass difference taken the other way, so its sign is flipped: 1234 becomes
		// -1234 and -56 becomes 56.
		if(decayType.equals("B-")) {
			name = "Q(B-)";
			String mode = entry.qb_mode();
			if(mode.equals("B-")) {
				s = entry.qb_s();
				ds = entry.dqb_s();
			}
			else if(mode.equals("B+")) {
				int[] AZ = AMETable.parseAZ(NUCID);
				int A = AZ[0];
				int Z = AZ[1];
				AMEEntry tempEntry = ameTable.getEntry(A, Z+1);
				tempEntry = this.ameTable.checkUncertainty(tempEntry);
				if(tempEntry!=null && tempEntry.qb_mode().contains("B+")) {
					s = tempEntry.qb_s();
					ds = tempEntry.dqb_s();
					if(!s.isEmpty()) {
						if(s.startsWith("-")) {
							s=s.substring(1).trim();
						}
						else {
							s="-"+s;
						}
					}
				}
				else {
					s = "";
					ds = "";
				}
			}
		}
		else if(decayType.equals("B+") || decayType.equals("EC")) {
			name = "Q(B+)";
			String mode = entry.qb_mode();
			if(mode.equals("B+")) {
				s = entry.qb_s();
				ds = entry.dqb_s();
			}
			else if(mode.equals("B-")) {
				int[] AZ = AMETable.parseAZ(NUCID);
				int A = AZ[0];
				int Z = AZ[1];
				AMEEntry tempEntry = ameTable.getEntry(A, Z-1);
				tempEntry = this.ameTable.checkUncertainty(tempEntry);
				if(tempEntry!=null && tempEntry.qb_mode().contains("B-")) {
					s = tempEntry.qb_s();
					ds = tempEntry.dqb_s();
					if(!s.isEmpty()) {
						if(s.startsWith("-")) {
							s=s.substring(1).trim();
						}
						else {
							s="-"+s;
						}
					}
				}
				else {
					s = "";
					ds = "";
				}
			}
		}
		else if(decayType.equals("ECP")) {
			name = "Q(ECP)";
			s = entry.qep_s();
			ds = entry.dqep_s();
		}
		else if(decayType.equals("B-N")) {
			name = "Q(B-N)";
			s = entry.qbn_s();
			ds = entry.dqbn_s();
		}
		else if(decayType.equals("A")) {
			name = "Q(A)";
			s = entry.qa_s();
			ds = entry.dqa_s();
		}
		
		// update Q(P)
		if(!s.isEmpty()) {
			String[] out = parseAMEEntryForENSDF(s, ds);
			s = out[0];
			ds = out[1];
			// Only a numeric value is written: it goes in the 10-character field at index 64 and
			// the uncertainty, or SY, in the 2-character field at index 74.
			if(Str.isNumeric(s)) {
				// An SY value gets a comment holding its numeric uncertainty; any other gets
				// "From" plus the keyno, which updateQValues later searches for to skip datasets
				// already updated.
				if(out[1].equals("SY") && !out[2].isEmpty()) {
					CP = EnsdfUtil.printValueAsComment("", s, out[2])+" ("+keyno+")";
				}
				else {
					CP = "From "+keyno;
				}
				if(!out[3].isEmpty()) {
					checkS = name+": "+out[3];
				}
				String line = "";
				boolean isQPComment = false;
				for(int i=0; i<PLinesV.size(); i++) {
					line = PLinesV.get(i);
					type = line.substring(5, 8);
					// Existing QP comments, started by a " CP QP" line and continued until the
					// next " CP" line, are dropped so the new comment replaces them; other lines
					// keep their order.
					if(type.equals("  P")) {
						line = Str.replace(line, 64, 10, s);
						line = Str.replace(line, 74, 2, ds);
					}
					else if(type.toUpperCase().contains("CP")) {
						if(type.toUpperCase().equals(" CP")) {
							if(line.toUpperCase().contains(" CP QP")) {
								isQPComment = true;
							}
							else {
								isQPComment = false;
							}
						}
						if(isQPComment) continue;
					}
					linesV.add(line);
				}
				if(!CP.isEmpty()) {
					linesV.addAll(Str.makeENSDFLines(NUCID, "cP", "QP$"+CP));
				}
				if(!checkS.isEmpty()) {
					linesV.addAll(Str.makeENSDFLines(NUCID, "cP", "QP$Check rounding for"+checkS));
				}
			}
			else {
				//add the original P line:
				linesV.addAll(PLinesV);
			}
		}
		else {	// add the original P line:
			linesV.addAll(PLinesV);
		}
		return linesV;
	}
	
	/**
	 * Writes the result over the input file.
	 */
	public void updateQValues(File f) throws IOException {
		updateQValues(f, "");
	}

	/**
	 * Reads an ENSDF file, splits it into datasets and updates each: ADOPTED datasets get new Q
	 * records from makeQLines, DECAY datasets get their P record rewritten by updateQP. All
	 * datasets are saved to outfilePath, or over f when it is null or blank. A dataset that throws
	 * prints the trace and is written as it stands.
	 */
	public void updateQValues(File f, String outfilePath) throws IOException {
		Vector<String> out = new Vector<>();
		Vector<Vector<String>> blocks = new Vector<>();
		Vector<String> lines = Str.readFile(f);
		blocks = Str.splitStringBlock(lines);
		if(ameTable==null) loadAME2020();
		String keyno = this.ameTable.getKeyno();
		
		Vector<String> block = null;
		for(int i=0; i<blocks.size(); i++) {
			block = blocks.get(i);
			try {
				String firstLine = block.get(0);
				firstLine = Str.fixLineLength(firstLine, 80);
				// The dataset id sits in columns 10 to 39 and the NUCID in columns 1 to 5; the
				// first line is padded to 80 so these substrings exist.
				String DSID = firstLine.substring(9, 39);
				String NUCID = firstLine.substring(0, 5);
				String line = "";

				if(DSID.contains("ADOPTED")) {
					Vector<String> QLinesV = new Vector<>();
					String QLine = "";
					int QLineIndex = -1;
					// Collects record lines whose type ends in Q, stopping at the first other line
					// after the primary Q record or at a level record. A primary Q record that
					// already cites the table's keyno clears QLine, and the dataset is left as is.
					for(int j=0; j<block.size(); j++) {
						line = block.get(j);
						try {
							String type = line.substring(5, 8);
							if(type.endsWith("Q")) {
								QLinesV.add(line);
								if(type.equals("  Q")) {
									if(QLine.isEmpty()) {
										QLineIndex = j;
										QLine = line;
									}
									if(line.toUpperCase().contains(keyno.toUpperCase())) {
										QLine = "";
										break;
									}
								}
							}
							else if(QLine.length()>0 || type.contains(" L")) {
								break;
							}
						} catch (Exception e) {}
					}
					// The collected Q lines are removed and the new ones inserted where the first
					// primary Q record stood.
					if(!QLine.isEmpty()) {
						Vector<String> newQLinesV = makeQLines(NUCID);
						block.removeAll(QLinesV);
						block.addAll(QLineIndex, newQLinesV);
					}
				}
				else if(DSID.contains("DECAY")) {
					DatasetID datasetID = new DatasetID(DSID);
					String decayType = datasetID.decayType;

					Vector<String> PLinesV = new Vector<>();
					String PLine = "";
					int PLineIndex = -1;
					for(int j=0; j<block.size(); j++) {
						line = block.get(j);
						try {
							String type = line.substring(5, 8);
							if(type.endsWith("P")) {
								PLinesV.add(line);
								if(type.equals("  P")) {
									if(PLine.isEmpty()) {
										PLineIndex = j;
										PLine = line;
									}
								}
								else {
									// A P comment containing QP$From keyno, as updateQP writes it,
									// marks the dataset as already updated.
									if(line.toUpperCase().contains(("QP$FROM "+keyno).toUpperCase())) {
										PLine = "";
										break;
									}
								}
							}
							else if(PLine.length()>0 || type.contains(" L")) {
								break;
							}
						} catch (Exception e) {}
					}
					if(!PLine.isEmpty()) {
						Vector<String> newPLinesV = updateQP(PLinesV, decayType);
						block.removeAll(PLinesV);
						block.addAll(PLineIndex, newPLinesV);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(block.size()>0) {
				out.addAll(block);
				// Datasets are separated by an 80-space blank line unless the dataset already ends
				// with a blank one.
				if(!block.lastElement().trim().isEmpty()) {
					out.add(Str.repeat(" ", 80));
				}
			}
		}
		
		String filename = f.getAbsolutePath();
		if(outfilePath==null || outfilePath.trim().isEmpty()) {
			outfilePath = filename;
		}
		EnsdfUtil.saveENSDF(out, outfilePath);
	}
	
	public void setUseCalcMarker(boolean b) {
		this.isUseCalcMarker = b;
	}
	

	@Override
	public void clear() {
		try {
			// redirectToFile == true	keeps printout on screen
			// redirectToFile == false	erases printout on screen
			clear(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String title() {
		return "** AME-NuBase viewer 10/21/2024**";
	}

	@Override
	public String version() {
		return "10/21/2024";
	}

	@Override
	public String getLogFilePath() {
		return "";
	}

	@Override
	public void load(Vector<String> lines) {}

	@Override
	public String printDeclaration(String indent) {
		return "";
	}

	@Override
	public String name() {
		return "AME-NuBase viewer";
	}

	/**
	 * The output directory comes from the static Setup.outdir.
	 */
	@Override
	public String outdir() {
		return Setup.outdir;
	}
	
	/**
	 * Combines the four chain values, ordered -2, -1, target, +1, into one pairing-gap result; the
	 * lambdas in calcPairingGapEnergy implement it.
	 */
	interface Calculator {
		SDS2XDX calc(SDS2XDX[] sxA);
	}

	/**
	 * Computes a registered data name's value for a nuclide; the lambdas built in initDataNames
	 * read only nucids[0].
	 */
	private interface QCalc {
		SDS2XDX getQ(String...nucids);
	}
}
