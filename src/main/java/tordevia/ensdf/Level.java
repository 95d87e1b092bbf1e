package tordevia.ensdf;

import tordevia.nds.util.Str;

import java.util.Vector;

/**
 * A level from an ENSDF L record: energy, spin-parity, half-life and metastable flag as written,
 * and the decay modes ("%B-=100") of its continuation records.
 */
public class Level {
	private static final String[] units = {"Y", "D", "H", "M", "S", "MS", "US", "NS", "PS", "FS", "AS"};
	/**
	 * A year is 365.2422 days. "12.7 H" gives 12.7*3600 = 45720 s.
	 */
	private static final double[] seconds = {365.2422*86400, 86400, 3600, 60, 1, 1e-3, 1e-6, 1e-9, 1e-12, 1e-15, 1e-18};

	private String ES = "";
	private String JPiS = "";
	private String TS = "";
	private String DTS = "";
	private String msS = "";
	private Vector<String> decayModesV = new Vector<String>();

	Level(String line) {
		// Columns 10-19 hold the energy, 22-39 JPI, 40-49 T, 50-55 its uncertainty and 78-79 the
		// metastable flag.
		line = Str.fixLineLength(line, 80);
		ES = line.substring(9, 19).trim();
		JPiS = line.substring(21, 39).trim();
		TS = line.substring(39, 49).trim();
		DTS = line.substring(49, 55).trim();
		msS = line.substring(77, 79).trim();
	}

	/**
	 * Keeps the fields of a continuation record that start with "%", e.g. "%IT=0.2".
	 */
	void addContinuation(String line) {
		String text = "";
		if(line.length()>9) text = line.substring(9);
		// Fields are separated by "$"; only those starting with "%" are kept, in order.
		for(String s:text.split("\\$")) {
			s = s.trim();
			if(s.startsWith("%")) decayModesV.add(s);
		}
	}

	public String ES() {
		return ES;
	}

	public String JPiS() {
		return JPiS;
	}

	/**
	 * Half-life with unit and uncertainty as written, e.g. "12.7 H 3" or "STABLE".
	 */
	public String halflife() {
		return (TS+" "+DTS).trim();
	}

	/**
	 * Half-life in seconds: infinity for STABLE, 0 for a width (EV, KEV, MEV), a blank or
	 * anything that does not read as a value and a time unit.
	 */
	public double T12D() {
		if(TS.equals("STABLE")) return Double.POSITIVE_INFINITY;
		String[] items = TS.split("\\s+");
		// T must be exactly a number and a unit. ">1 Y" or a lone "12.7" gives 0.
		if(items.length!=2 || !Str.isNumeric(items[0])) return 0;
		for(int i=0; i<units.length; i++) {
			// Units match only in upper case.
			if(units[i].equals(items[1])) return Double.parseDouble(items[0])*seconds[i];
		}
		return 0;
	}

	/**
	 * Metastable flag of columns 78-79, e.g. "M" or "M1"; "" when none.
	 */
	public String msS() {
		return msS;
	}

	/**
	 * Decay modes as written in the continuation records, e.g. "%B-=100", in order.
	 */
	public Vector<String> decayModesV() {
		return decayModesV;
	}
}
