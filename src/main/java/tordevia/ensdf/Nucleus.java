package tordevia.ensdf;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A nuclide from a name such as "65As", "65AS", " 65AS" or "1NN" (the neutron). A name that does
 * not parse leaves A and Z at -1.
 */
public class Nucleus {
	// Q-value channels and parent-minus-daughter dA, dZ (see QValueUpdaterFrame.findQvFormula)
	private static final String[] qvNames = {"QBN", "QB", "S2N", "SN", "SP", "QEC", "QA", "S2P", "QEP"};
	/**
	 * dAZ entries are parent minus daughter. QA {4,2} takes 65As to 61Ga, and QBN {1,-1} takes
	 * 65As to 64Se.
	 */
	private static final int[][] dAZ = {{1, -1}, {0, -1}, {2, 0}, {1, 0}, {1, 1}, {0, 1}, {4, 2}, {2, 2}, {1, 2}};
	private static final String[] htmlNames = {"Q(&beta;<sup>-</sup>n)", "Q(&beta;<sup>-</sup>)", "S(2n)", "S(n)", "S(p)",
			"Q(&epsilon;)", "Q(&alpha;)", "S(2p)", "Q(&epsilon;p)"};

	/**
	 * The name is matched after trimming and upper-casing: digits, then one or two letters, and
	 * nothing else.
	 */
	private static final Pattern namePattern = Pattern.compile("(\\d+)([A-Z]{1,2})");

	private int A = -1;
	private int Z = -1;

	public Nucleus(String name) throws IOException {
		Matcher m = namePattern.matcher(name.trim().toUpperCase());
		if(m.matches()) {
			Z = Elements.findZ(m.group(2));
			// A is set only for a known symbol, so A>0 tells that the name parsed.
			if(Z>=0) A = Integer.parseInt(m.group(1));
		}
	}

	private static Nucleus make(int A, int Z) throws IOException {
		// A Z outside 0..118 has symbol "", and a negative A does not match, so both leave A at
		// -1.
		return new Nucleus(A+Elements.getSymbol(Z));
	}

	public int A() {
		return A;
	}

	public int a() {
		return A;
	}

	public int Z() {
		return Z;
	}

	public int z() {
		return Z;
	}

	public int N() {
		return A-Z;
	}

	/**
	 * Element symbol as written in text, e.g. "As".
	 */
	public String En() {
		return En(Z);
	}

	/**
	 * Element symbol of Z as written in text, e.g. "As"; "" outside 0..118.
	 */
	public static String En(int Z) {
		String s = Elements.getSymbol(Z);
		if(s.isEmpty()) return s;
		// "AS" gives "As"; the neutron's "NN" gives "Nn".
		return s.charAt(0)+s.substring(1).toLowerCase();
	}

	public String EN() {
		return Elements.getSymbol(Z);
	}

	/**
	 * The ENSDF NUCID, e.g. " 65AS".
	 */
	public String nameENSDF() {
		// Width 3 for A, then the symbol padded to 2: " 65AS", "  1NN".
		return String.format("%3d%-2s", A, EN());
	}

	public String nameNorm() {
		return A+En();
	}

	public static String nameNorm(String name) {
		try {
			Nucleus nuc = new Nucleus(name);
			// A name that does not parse is returned unchanged.
			if(nuc.A>0) return nuc.nameNorm();
		} catch (IOException e) {
		}
		return name;
	}

	public static String[] A_En(String name) throws IOException {
		Nucleus nuc = new Nucleus(name);
		return new String[] {nuc.A+"", nuc.En()};
	}

	public static boolean isNucleus(String name) {
		try {
			return new Nucleus(name).A>0;
		} catch (IOException e) {
			return false;
		}
	}

	public static String htmlQvName(String qvName) {
		for(int i=0; i<qvNames.length; i++) {
			if(qvNames[i].equals(qvName)) return htmlNames[i];
		}
		return qvName;
	}

	/**
	 * The daughter of this nucleus in a Q-value channel (QBN QB S2N SN SP QEC QA S2P QEP).
	 */
	public Nucleus getDaughterNucleus(String qvName) throws IOException {
		for(int i=0; i<qvNames.length; i++) {
			if(qvNames[i].equals(qvName)) return make(A-dAZ[i][0], Z-dAZ[i][1]);
		}
		// An unknown channel name gives null.
		return null;
	}

	/**
	 * Channel name to daughter, for the channels whose daughter exists.
	 */
	public LinkedHashMap<String, Nucleus> getQVNameDaughterMap() throws IOException {
		return qvNameMap(-1);
	}

	/**
	 * Channel name to the parent whose daughter in that channel is this nucleus.
	 */
	public LinkedHashMap<String, Nucleus> getQVNameParentMap() throws IOException {
		return qvNameMap(1);
	}

	private LinkedHashMap<String, Nucleus> qvNameMap(int sign) throws IOException {
		LinkedHashMap<String, Nucleus> map = new LinkedHashMap<String, Nucleus>();
		for(int i=0; i<qvNames.length; i++) {
			// A sign of -1 subtracts dAZ, giving the daughter; +1 adds it, giving the parent. For
			// 61Ga, QA gives parent 65As.
			Nucleus nuc = make(A+sign*dAZ[i][0], Z+sign*dAZ[i][1]);
			// Channels whose nuclide does not parse are left out of the map.
			if(nuc.A>0) map.put(qvNames[i], nuc);
		}
		return map;
	}

	/**
	 * Names of the nuclides of mass number A in the known range of elements.txt, by Z.
	 */
	public static Vector<String> findAllNuclidesByA(int A) {
		Vector<String> out = new Vector<String>();
		for(int Z=0; Z<=118; Z++) {
			addIfKnown(out, A, Z);
		}
		return out;
	}

	public static Vector<String> findAllNuclidesByZ(int Z) {
		Vector<String> out = new Vector<String>();
		// A Z that elements.txt does not list has range 0..0, or -1..-1 outside 0..118, so the
		// loop never runs.
		for(int A=Elements.getLightestAForZ(Z); A>0 && A<=Elements.getHeaviestAForZ(Z); A++) {
			addIfKnown(out, A, Z);
		}
		return out;
	}

	public static Vector<String> findAllNuclidesByN(int N) {
		Vector<String> out = new Vector<String>();
		for(int Z=0; Z<=118; Z++) {
			addIfKnown(out, N+Z, Z);
		}
		return out;
	}

	private static void addIfKnown(Vector<String> out, int A, int Z) {
		// A>0 keeps out the zero ranges of Z values that elements.txt does not list.
		if(A>=Elements.getLightestAForZ(Z) && A<=Elements.getHeaviestAForZ(Z) && A>0) out.add(A+En(Z));
	}
}
