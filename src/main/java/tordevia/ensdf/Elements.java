package tordevia.ensdf;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The elements of elements.txt on the class path: symbol, default mass number and the lightest
 * and heaviest known A of each Z (Z=0 is the neutron, "NN").
 */
public class Elements {
	private static final int MAXZ = 118;
	private static String[] symbols = new String[MAXZ+1];
	// default, lightest and heaviest A for each Z
	private static int[][] As = new int[MAXZ+1][3];

	static {
		// Read once when the class loads. On failure the trace is printed, and an unread Z gives
		// "" and -1 from findZ.
		try(BufferedReader br = new BufferedReader(new InputStreamReader(
				Elements.class.getClassLoader().getResourceAsStream("elements.txt")))) {
			String line;
			while((line = br.readLine())!=null) {
				String[] items = line.trim().split("\\s+");
				// A line needs Z, the symbol and three mass numbers: default, lightest and
				// heaviest.
				if(line.startsWith("#") || items.length<5) continue;
				int Z = Integer.parseInt(items[0]);
				// Symbols are stored in upper case; findZ ignores case anyway.
				symbols[Z] = items[1].toUpperCase();
				for(int i=0; i<3; i++) {
					As[Z][i] = Integer.parseInt(items[i+2]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Z of an element symbol in any case, or -1.
	 */
	public static int findZ(String symbol) {
		for(int Z=0; Z<=MAXZ; Z++) {
			if(symbol.trim().equalsIgnoreCase(symbols[Z])) return Z;
		}
		return -1;
	}

	/**
	 * Upper-case symbol of Z, or "" outside 0..118.
	 */
	public static String getSymbol(int Z) {
		if(Z<0 || Z>MAXZ || symbols[Z]==null) return "";
		return symbols[Z];
	}

	public static int getDefaultAForZ(int Z) {
		return getA(Z, 0);
	}

	public static int getLightestAForZ(int Z) {
		return getA(Z, 1);
	}

	public static int getHeaviestAForZ(int Z) {
		return getA(Z, 2);
	}

	private static int getA(int Z, int i) {
		// A Z inside 0..118 that elements.txt does not list gives 0.
		if(Z<0 || Z>MAXZ) return -1;
		return As[Z][i];
	}
}
