package ame.base;

import tordevia.ensdf.Elements;
import tordevia.ensdf.Nucleus;
import tordevia.nds.util.Str;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * One AME table with its NUBASE data, read from the class path: the mass file, the two files of
 * reaction and separation energies (rct1, rct2), NUBASE and the mass covariances. A data line is
 * recognised by its fixed columns; "#" marks an estimated value and "*" (not calculable) is
 * stored as "".
 */
public class AMETable {
	private String name = "";
	// entries by A*1000+Z, so they run by A, then Z
	private TreeMap<Integer, AMEEntry> entries = new TreeMap<Integer, AMEEntry>();
	private HashMap<String, Double> covarMap = new HashMap<String, Double>();

	// mass file columns (0-based begin, end) of N, Z, element, origin, mass excess, binding
	// energy/A, beta mode and energy, atomic mass (A, micro-u) in AME2020 and in AME2012/2016;
	// the format line of mass.mas20 does not match its data
	private static final String[] massNames = {"N", "Z", "EL", "ORIG", "ME", "DME", "BE", "DBE", "QBMODE", "QB", "DQB",
			"MASS", "MASS", "DMASS"};
	private static final int[][] massCols2020 = {{4, 9}, {9, 14}, {20, 23}, {23, 27}, {28, 42}, {42, 54}, {54, 67},
			{68, 78}, {79, 81}, {81, 94}, {94, 105}, {106, 109}, {110, 123}, {123, 135}};
	private static final int[][] massCols2012 = {{4, 9}, {9, 14}, {20, 23}, {23, 27}, {28, 41}, {41, 52}, {52, 63},
			{63, 72}, {73, 75}, {75, 86}, {86, 95}, {96, 99}, {100, 112}, {112, 123}};
	// NUBASE columns (0-based begin, end) from ME on, for NUBASE2020 and for NUBASE2012/2016
	private static final String[] nubaseNames = {"ME", "DME", "ES", "DES", "EX_ORIG", "ISOM_UNC", "ISOM_INV",
			"T", "TU", "DT", "JPI", "ENS_DATE", "DIS_DATE", "DM"};
	private static final int[][] nubaseCols2020 = {{18, 31}, {31, 42}, {42, 54}, {54, 65}, {65, 67}, {67, 68},
			{68, 69}, {69, 78}, {78, 80}, {81, 88}, {88, 102}, {102, 104}, {114, 118}, {119, 300}};
	private static final int[][] nubaseCols2012 = {{18, 29}, {29, 38}, {38, 46}, {46, 54}, {55, 58}, {58, 59},
			{59, 60}, {60, 69}, {69, 71}, {71, 79}, {79, 93}, {93, 95}, {105, 109}, {110, 300}};

	public AMETable(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * NSR keynumber of the table's publication.
	 */
	public String getKeyno() {
		// Any name other than AME2012 and AME2016, AME2020 included, gives the AME2020 keynumber.
		switch(name) {
		case "AME2012": return "2012WA38";
		case "AME2016": return "2017WA10";
		default: return "2021WA16";
		}
	}

	public boolean isEmpty() {
		return entries.isEmpty();
	}

	private Vector<String> readResource(String filename) throws IOException {
		InputStream is = AMETable.class.getClassLoader().getResourceAsStream(filename);
		if(is==null) throw new IOException("file "+filename+" not found");
		Vector<String> lines = new Vector<String>();
		// ISO-8859-1 maps every byte to a character, so reading never fails on encoding.
		try(BufferedReader br = new BufferedReader(new InputStreamReader(is, "ISO-8859-1"))) {
			String line;
			while((line = br.readLine())!=null) {
				lines.add(line);
			}
		}
		return lines;
	}

	private static String value(String s) {
		s = s.trim();
		if(s.equals("*")) return "";
		return s;
	}

	/**
	 * "12.5#" gives "-12.5#" and "-3" gives "3"; "" stays "" so a missing value stays missing.
	 */
	private static String negate(String s) {
		if(s.isEmpty()) return s;
		if(s.startsWith("-")) return s.substring(1);
		return "-"+s;
	}

	/**
	 * Reads the mass file: mass excess, binding energy/A, beta mode and energy and atomic mass of
	 * each nuclide (A=N+Z, as A is left blank after the first line of a chain). Then links each entry to its
	 * (A,Z-1) and (A,Z+1) neighbours and derives QBM=M(A,Z)-M(A,Z+1) and QEC=M(A,Z)-M(A,Z-1) from
	 * the beta column: a B- value is the nuclide's QBM and minus its (A,Z+1) neighbour's QEC, a B+
	 * value (AME2016) its QEC and minus its (A,Z-1) neighbour's QBM.
	 */
	public void loadMassFile(String filename) throws IOException {
		// Every table name other than AME2020 is read with the AME2012/2016 columns.
		int[][] cols = massCols2012;
		if(name.equals("AME2020")) cols = massCols2020;
		for(String line:readResource(filename)) {
			String[] f = new String[massNames.length];
			// The column ranges end by 135, inside the 140 characters asked of fixLineLength.
			line = Str.fixLineLength(line, 140);
			for(int i=0; i<f.length; i++) {
				f[i] = line.substring(cols[i][0], cols[i][1]).trim();
			}
			// Header and text lines are skipped: N and Z must read as integers and the element as
			// letters.
			if(!Str.isInteger(f[0]) || !Str.isInteger(f[1]) || !f[2].matches("[A-Za-z]+")) continue;

			AMEEntry entry = new AMEEntry(name);
			entry.Z = Integer.parseInt(f[1]);
			entry.A = Integer.parseInt(f[0])+entry.Z;
			entry.AS = entry.A+"";
			// N, Z and EL are not stored. Both MASS columns land on "MASS" and are replaced two
			// lines below; DMASS is kept.
			for(int i=3; i<f.length; i++) {
				entry.put(massNames[i], value(f[i]));
			}
			// the atomic mass is written as A and micro-u: "64 949611.000" is 64949611.000
			entry.put("MASS", f[f.length-3]+f[f.length-2]);
			entries.put(entry.A*1000+entry.Z, entry);
		}

		// All neighbours are linked before the next pass, which reads the mode of both neighbours.
		for(AMEEntry entry:entries.values()) {
			entry.prev = getEntry(entry.A, entry.Z-1);
			entry.next = getEntry(entry.A, entry.Z+1);
		}
		for(AMEEntry entry:entries.values()) {
			AMEEntry prev = entry.prev;
			AMEEntry next = entry.next;
			// A B- value of 2000 here sets QBM "2000" on this entry, and QEC "-2000" on (A,Z+1)
			// when that entry's turn comes.
			if(entry.qb_mode().equals("B-")) {
				entry.put("QBM", entry.qb_s());
				entry.put("DQBM", entry.dqb_s());
			}
			else if(next!=null && next.qb_mode().equals("B+")) {
				entry.put("QBM", negate(next.qb_s()));
				entry.put("DQBM", next.dqb_s());
			}
			if(entry.qb_mode().equals("B+")) {
				entry.put("QEC", entry.qb_s());
				entry.put("DQEC", entry.dqb_s());
			}
			else if(prev!=null && prev.qb_mode().equals("B-")) {
				entry.put("QEC", negate(prev.qb_s()));
				entry.put("DQEC", prev.dqb_s());
			}
		}
	}

	/**
	 * rct2: S(n) S(p) Q(4b-) Q(d,a) Q(p,a) Q(n,a).
	 */
	public void loadSNQValueFile(String filename) throws IOException {
		loadQValueFile(filename, "SN", "SP", "Q4B", "QDA", "QPA", "QNA");
	}

	/**
	 * rct1: S(2n) S(2p) Q(a) Q(2b-) Q(ep) Q(b-n).
	 */
	public void loadS2NQValueFile(String filename) throws IOException {
		loadQValueFile(filename, "S2N", "S2P", "QA", "Q2B", "QEP", "QBN");
	}

	/**
	 * A data line has A in columns 2-4 and Z in 9-11; after them each quantity is a value and its
	 * uncertainty, or a lone "*". Read by words, as the widths differ between the tables.
	 */
	private void loadQValueFile(String filename, String... names) throws IOException {
		for(String line:readResource(filename)) {
			// A is in columns 2-4 and Z in 9-11. Nuclides without a mass entry are skipped, so the
			// mass file must be loaded first.
			if(line.length()<12 || !Str.isInteger(line.substring(1, 4)) || !Str.isInteger(line.substring(8, 11))) continue;
			AMEEntry entry = getEntry(Integer.parseInt(line.substring(1, 4).trim()), Integer.parseInt(line.substring(8, 11).trim()));
			if(entry==null) continue;
			String[] words = line.substring(11).trim().split("\\s+");
			int k = 0;
			// "*" uses one word and leaves that name unset; a value uses two. "* 1234.5 6.7"
			// leaves the first name unset and gives the second "1234.5" with "6.7". A missing last
			// uncertainty is stored as "".
			for(int i=0; i<names.length && k<words.length; i++) {
				if(words[k].equals("*")) {
					k++;
				}
				else {
					String d = "";
					if(k+1<words.length) d = words[k+1];
					entry.put(names[i], words[k]);
					entry.put("D"+names[i], d);
					k += 2;
				}
			}
		}
	}

	/**
	 * Reads NUBASE: the ground state's data go to its entry under the NUBASE names (its mass
	 * excess stays AME's), an excited state's to the same entry as isomer j, under name+j.
	 */
	public void loadNuBaseFile(String filename) throws IOException {
		int[][] cols = nubaseCols2012;
		if(name.equals("AME2020")) cols = nubaseCols2020;
		for(String line:readResource(filename)) {
			// The last column range ends at 300.
			line = Str.fixLineLength(line, 300);
			// A is in columns 1-3, and Z plus a state digit in 5-8. The digit 0 is the ground
			// state.
			if(!Str.isInteger(line.substring(0, 3)) || !line.substring(4, 8).matches("\\d{4}")) continue;
			AMEEntry entry = getEntry(Integer.parseInt(line.substring(0, 3)), Integer.parseInt(line.substring(4, 7)));
			if(entry==null) continue;
			String suffix = "";
			// Isomers are numbered in file order: the first excited line of a nuclide gets suffix
			// 1, the next 2.
			if(line.charAt(7)!='0') {
				entry.isomers().add(line.substring(11, cols[0][0]).trim());
				suffix = entry.isomers().size()+"";
			}
			for(int i=0; i<nubaseNames.length; i++) {
				// The ground state skips ME and DME so AME's mass excess is kept. Isomers keep
				// ME1, DME1 and so on.
				if(suffix.isEmpty() && nubaseNames[i].endsWith("ME")) continue;
				entry.put(nubaseNames[i]+suffix, line.substring(cols[i][0], cols[i][1]).trim());
			}
		}
	}

	/**
	 * Lines "NUCID1 NUCID2 covariance" in (nano-u)^2; "#" starts a comment line.
	 */
	public void loadCovarFile(String filename) throws IOException {
		for(String line:readResource(filename)) {
			String[] words = line.trim().split("\\s+");
			// "#" lines are skipped before any parsing. Each pair is stored both ways, so
			// getMassCovar does not depend on argument order.
			if(line.startsWith("#") || words.length<3 || !Str.isNumeric(words[2])) continue;
			double cov = Double.parseDouble(words[2]);
			covarMap.put(words[0].toUpperCase()+":"+words[1].toUpperCase(), cov);
			covarMap.put(words[1].toUpperCase()+":"+words[0].toUpperCase(), cov);
		}
	}

	/**
	 * Covariance of two masses in (nano-u)^2, 0 when not listed.
	 */
	public double getMassCovar(String nucid1, String nucid2) {
		Double cov = covarMap.get(nucid1.trim().toUpperCase()+":"+nucid2.trim().toUpperCase());
		if(cov==null) return 0;
		return cov;
	}

	/**
	 * The entry of a nuclide name in any case ("65As", " 65AS", "1NN" for the neutron), or null
	 * for anything else.
	 */
	public AMEEntry getEntry(String nucid) {
		// A name that does not parse leaves A and Z at -1, which matches no key, so it gives null
		// as well.
		try {
			Nucleus nuc = new Nucleus(nucid);
			return getEntry(nuc.A(), nuc.Z());
		} catch (Exception e) {
			return null;
		}
	}

	public AMEEntry getEntry(int A, int Z) {
		return entries.get(A*1000+Z);
	}

	/**
	 * A full scan, returning entries by Z; the same holds for the Z and N lookups.
	 */
	public Vector<AMEEntry> getEntriesByA(int A) {
		Vector<AMEEntry> out = new Vector<AMEEntry>();
		for(AMEEntry entry:entries.values()) {
			if(entry.A==A) out.add(entry);
		}
		return out;
	}

	public Vector<AMEEntry> getEntriesByZ(int Z) {
		Vector<AMEEntry> out = new Vector<AMEEntry>();
		for(AMEEntry entry:entries.values()) {
			if(entry.Z==Z) out.add(entry);
		}
		return out;
	}

	public Vector<AMEEntry> getEntriesByN(int N) {
		Vector<AMEEntry> out = new Vector<AMEEntry>();
		for(AMEEntry entry:entries.values()) {
			if(entry.N()==N) out.add(entry);
		}
		return out;
	}

	/**
	 * A copy of the entry to print from, so printing never changes the table; null for null.
	 */
	public AMEEntry checkUncertainty(AMEEntry entry) {
		if(entry==null) return null;
		return entry.clone();
	}

	public String[] formatValue(float val, float unc, int digits) {
		return formatToSDS(val, unc, "", digits);
	}

	/**
	 * {x, dx} with the given digits after the dot, both marked "#" when ds is "SY".
	 */
	public static String[] formatToSDS(double x, double dx, String ds, int digits) {
		// HALF_UP: formatToSDS(1.25, 0.05, "SY", 1) gives {"1.3#", "0.1#"}.
		String mark = "";
		if(ds.equals("SY")) mark = "#";
		return new String[] {
				BigDecimal.valueOf(x).setScale(digits, RoundingMode.HALF_UP).toPlainString()+mark,
				BigDecimal.valueOf(dx).setScale(digits, RoundingMode.HALF_UP).toPlainString()+mark};
	}

	/**
	 * Element symbol of Z, e.g. "As"; "" outside 0..118.
	 */
	public static String findElementByZ(int Z) {
		return Nucleus.En(Z);
	}

	public static int findZ(String element) {
		return Elements.findZ(element);
	}

	public static int findDefaultA(String element) {
		return Elements.getDefaultAForZ(Elements.findZ(element));
	}

	public static int[] parseAZ(String nucid) throws IOException {
		Nucleus nuc = new Nucleus(nucid);
		return new int[] {nuc.A(), nuc.Z()};
	}

	/**
	 * The rounding of the AME publication: both strings go to the smallest decimal place where
	 * the uncertainty rounds to 30 or less, but never past the tens, half up; a "#" is kept.
	 * 0.00046 gives 0.0005, 13.972 gives 14 and 365.259 gives 370.
	 */
	public static String[] roundValues(String val, String unc) {
		String mark = "";
		if(unc.contains("#")) mark = "#";
		String valMark = "";
		if(val.contains("#")) valMark = "#";
		String v = val.replace("#", "").trim();
		String u = unc.replace("#", "").trim();
		// Anything that does not read as a number, after removing "#", is returned as given.
		if(!Str.isNumeric(v) || !Str.isNumeric(u)) return new String[] {val, unc};
		BigDecimal bu = new BigDecimal(u);
		// The scale never goes past -1. An uncertainty of 1234 stops at 123 tens, "1230", even
		// though that is above 30.
		int scale = Math.max(bu.scale(), -1);
		while(scale>-1 && bu.setScale(scale, RoundingMode.HALF_UP).unscaledValue().compareTo(BigInteger.valueOf(30))>0) {
			scale--;
		}
		return new String[] {
				new BigDecimal(v).setScale(scale, RoundingMode.HALF_UP).toPlainString()+valMark,
				bu.setScale(scale, RoundingMode.HALF_UP).toPlainString()+mark};
	}
}
