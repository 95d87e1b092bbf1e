package tordevia.ensdf;

import java.util.Vector;

/**
 * One ENSDF dataset: the nucleus of its identification record and its levels, read from the L
 * records and their continuation records.
 */
public class ENSDF {
	private Nucleus nucleus = null;
	private Vector<Level> levelsV = new Vector<Level>();

	public void setValues(Vector<String> lines) throws Exception {
		// The first line must be the identification record, with the NUCID in columns 1-5.
		if(lines.isEmpty() || lines.get(0).length()<5) throw new Exception("no identification record");
		nucleus = new Nucleus(lines.get(0).substring(0, 5));
		levelsV.clear();
		Level lev = null;
		for(String line:lines) {
			// An L record has column 7 blank and "L" in column 8; all other records are skipped.
			if(line.length()<8 || line.charAt(6)!=' ' || line.charAt(7)!='L') continue;
			char c = line.charAt(5);
			// column 6 blank or "1" starts a record; any other mark continues it
			if(c==' ' || c=='1') {
				lev = new Level(line);
				levelsV.add(lev);
			} else if(lev!=null) {
				lev.addContinuation(line);
			}
		}
	}

	public Nucleus nucleus() {
		return nucleus;
	}

	public Vector<Level> levelsV() {
		return levelsV;
	}

	public Level levelAt(int i) {
		return levelsV.get(i);
	}
}
