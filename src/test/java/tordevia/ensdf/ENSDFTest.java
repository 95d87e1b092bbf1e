/*
 * Checks ENSDF parsing from fixed-column record lines up to derived values: the level list,
 * half-life text and seconds, decay-mode strings, and the ground-state summary written by
 * Main.makeFileForGSInfo. L builds each level record and parse hands all lines, in order, to
 * ENSDF.setValues. Continuation and comment records must therefore come right after the level they
 * belong to.
 */
package tordevia.ensdf;

import static org.junit.jupiter.api.Assertions.*;

import ame.base.Main;
import tordevia.nds.ensdf.EnsdfUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

class ENSDFTest {
	static final String ID = " 65AS    ADOPTED LEVELS";

	// an L record with E, J, T, DT and the M flag in their columns
	static String L(String E, String J, String T, String DT, String ms) {
		// The prefix " 65AS  L " is 9 characters long, so E fills columns 10-19, J 22-39, T 40-49
		// and DT 50-55, and the flag ms starts at column 78 after padding to 77.
		return String.format("%-77s%s", String.format(" 65AS  L %-10s  %-18s%-10s%-6s", E, J, T, DT), ms);
	}

	static ENSDF parse(String... lines) throws Exception {
		ENSDF ens = new ENSDF();
		ens.setValues(new Vector<String>(Arrays.asList(lines)));
		return ens;
	}

	@Test
	void datasetToLevelsToDecayModes() throws Exception {
		// The "2 L" continuation record gives the decay modes of the level above it, and the "cL"
		// comment record must not count as a level, so only two levels are expected.
		ENSDF ens = parse(ID, L("0.0", "3/2-", "12.7 H", "3", ""), " 65AS2 L %B-=100 $ %IT=0.2",
				" 65AS cL %A=5 in a comment, not a level", L("187.0", "(1/2-)", "", "", ""));
		assertEquals(33, ens.nucleus().Z());
		assertEquals(2, ens.levelsV().size());
		assertEquals("12.7 H 3", ens.levelAt(0).halflife());
		// The "%" signs are dropped and the "$" separators become ";".
		assertEquals("B-=100;IT=0.2", EnsdfUtil.printDecayMode(ens.levelAt(0), 3));
		assertEquals("", EnsdfUtil.printDecayMode(ens.levelAt(1), 3));
	}

	@Test
	void halfLifeToSecondsStableOrWidth() {
		String[] ts = {"2 Y", "2 D", "2 H", "2 M", "2 S", "2 MS", "2 US", "2 NS", "2 PS", "2 FS", "2 AS", "1.5E+3 Y"};
		// A year is taken here as 365.2422 days, and each check allows a relative error of 1e-12.
		double[] s = {2*365.2422*86400, 2*86400, 7200, 120, 2, 2e-3, 2e-6, 2e-9, 2e-12, 2e-15, 2e-18, 1500*365.2422*86400};
		for(int i=0; i<ts.length; i++) {
			assertEquals(s[i], new Level(L("0", "", ts[i], "", "")).T12D(), s[i]*1e-12, ts[i]);
		}
		assertTrue(new Level(L("0", "0+", "STABLE", "", "")).T12D() > 1e300);
		// A width given in an energy unit, or an empty half-life field, gives 0 seconds.
		for(String t:new String[] {"2.3 KEV", "40 EV", "1.1 MEV", ""}) {
			assertEquals(0, new Level(L("5000", "", t, "", "")).T12D(), t);
		}
	}

	@Test
	void decayModesFromSeveralRecordsCappedAtN() throws Exception {
		// Decay modes are gathered over three continuation records, and "XREF=AB" must be skipped
		// because it is not a mode.
		ENSDF ens = parse(ID, L("0.0", "", "1 S", "", ""), " 65AS2 L %EC+%B+=99.9 $ %A<0.1",
				" 65AS3 L XREF=AB $ %ECP=0.02 3", " 65AS4 L %SF?");
		Level lev = ens.levelAt(0);
		assertEquals("EC+B+=99.9;A<0.1;ECP=0.02 3;SF?", EnsdfUtil.printDecayMode(lev, 9));
		// With a cap of 2, only the first two modes are kept.
		assertEquals("EC+B+=99.9;A<0.1", EnsdfUtil.printDecayMode(lev, 2));
	}

	@Test
	void makeFileForGSInfoReachesLastLevel() throws Exception {
		// The test writes its input at this fixed path and expects the output file in the working
		// directory.
		File dir = new File("/Users/user/work/evaluation/mytools/ENSDFSearch/test/ensdf_210401");
		File ensFile = new File(dir, "ensdf.001");
		File out = new File("all_gs_info.txt");
		// The test is skipped rather than overwrite any file that already exists there.
		Assumptions.assumeFalse(ensFile.exists() || out.exists(), "would overwrite files");
		// the topmost folder this test makes
		File top = dir;
		// This climbs to the highest missing ancestor, so that cleanup removes only folders this
		// test created.
		while(top.getParentFile()!=null && !top.getParentFile().exists()) {
			top = top.getParentFile();
		}
		// This must be read before mkdirs runs.
		boolean made = !dir.exists();
		try {
			Assumptions.assumeTrue(dir.isDirectory() || dir.mkdirs(), "cannot make " + dir);
			Files.write(ensFile.toPath(), Arrays.asList(ID, L("0.0", "3/2-", "12.7 H", "3", ""),
					L("1000.0", "5/2-", "1.2 PS", "", ""), L("2345.6", "(9/2+)", "", "", "M1"), ""));
			Main.makeFileForGSInfo();
			String text = Files.readString(out.toPath());
			assertTrue(text.contains("12.7 H 3"));
			// The 1.2 PS level must not appear, while the last level, flagged M1, must; the
			// message prints the whole output on failure.
			assertFalse(text.contains("1000.0"));
			assertTrue(text.contains("2345.6"), text);
		} finally {
			ensFile.delete();
			out.delete();
			// File.delete does not remove a folder that is not empty, so other content is left,
			// and the walk stops at top.
			for(File f = dir; made && f!=null; f = f.getParentFile()) {
				f.delete();
				if(f.equals(top)) break;
			}
		}
	}
}
