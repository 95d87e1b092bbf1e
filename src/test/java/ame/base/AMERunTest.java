/*
 * Tests run AMERun against the AME2020 table it loads, with a few cases on the AME2016 and AME2012
 * tables. They check printed reports by substring and stored columns by exact string. Each test
 * method gets its own AMERun and table from the field initializers, since JUnit creates a new
 * instance per method by default. Anything written to System.out is caught through stdout, and
 * user.home is put back in a finally block.
 */
package ame.base;

import static org.junit.jupiter.api.Assertions.*;

import tordevia.ensdf.SDS2XDX;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JTextPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The viewer's jobs through AMERun and AMETable as MasterFrame calls them, on the bundled tables.
 */
class AMERunTest {
	static final double AMU = 0.93149410242;	// keV per micro-u, as in AMERun
	AMERun run = new AMERun();
	AMETable table = run.loadAME2020();

	static Vector<String> names(String... names) {
		return new Vector<String>(Arrays.asList(names));
	}

	interface Job {
		void run() throws Exception;
	}

	/**
	 * Swaps System.out for a buffer only while the job runs. The finally restores the real stream
	 * even when the job throws, so a failing job cannot silence every later test.
	 */
	static String stdout(Job job) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes));
		try {
			job.run();
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}

	@Test
	void lookUpOneNuclideRoundedOrNot() {
		// Lookup ignores the case of the element symbol: "65as" finds 65As here, and "65AS" works
		// elsewhere.
		AMEEntry entry = table.getEntry("65as");
		// true rounds for publication, so the exact -46937.056 +/- 84.766 prints as -46940 +/- 80,
		// and systematic values keep their "#".
		String rounded = run.printAMEEntryAll(entry, true);
		assertTrue(rounded.contains("M.E.[keV] = -46940 +/- 80"), rounded);
		assertTrue(rounded.contains("Q(b-)[keV] = -13920# +/- 310#"), rounded);
		assertTrue(rounded.contains("T1/2 = 130.3 ms 0.6"), rounded);
		assertTrue(rounded.contains("prev=65GE    Q(b-)=-9540 +/- 80"), rounded);
		assertTrue(rounded.contains("next=65SE"), rounded);
		String exact = run.printAMEEntryAll(entry, false);
		assertTrue(exact.contains("M.E.[keV] = -46937.056 +/- 84.766"), exact);
		assertTrue(exact.contains("**Q(b+) = 8519.169 +/- 84.794"), exact);
		// The neutron, written "1nn", is an entry with Z=0.
		assertEquals(0, table.getEntry("1nn").Z());
	}

	@Test
	void readsEveryColumnOfTheAME2020Files() {
		AMEEntry as = table.getEntry(65, 33);
		// Each row is a column name followed by the value and uncertainty strings exactly as
		// stored; "#" marks a systematic value and stays in the string.
		String[][] expected = {{"ME", "-46937.056", "84.766"}, {"QBM", "-13917#", "312#"}, {"QEC", "9541.1670", "84.7936"},
				{"SN", "15476#", "220#"}, {"SP", "-89.4755", "84.8478"}, {"QA", "-2227.3099", "92.8912"},
				{"QBN", "-28149#", "507#"}, {"QNA", "10696.3676", "84.7684"}, {"MASS", "64949611.000", "91.000"}};
		for(String[] e:expected) {
			assertArrayEquals(new String[] {e[1], e[2]}, as.getSDS(e[0]), e[0]);
		}
		assertEquals("3/2-#", as.get("JPI"));
		assertEquals("ms", as.get("TU"));
		assertEquals("B+=100;B+p ?", as.get("DM"));
		// MASS is in micro-u, so 12C is exactly 12000000.0.
		assertEquals("12000000.0", table.getEntry("12C").get("MASS"));
		// "*" is not calculable: stored as ""
		assertEquals("", as.get("Q4B"));
		assertEquals("", table.getEntry("1H").qb_s());
	}

	@Test
	void excitedStatesAreIsomersOfTheirNuclide() {
		AMEEntry as = table.getEntry("65As");
		// Excited states are listed as isomer names of the ground-state entry, and their values
		// sit in that same entry under names ending in 1 (ES1, DES1, ME1).
		assertEquals(Arrays.asList("65As i"), as.isomers());
		assertEquals("3490", as.get("ES1"));
		assertEquals("90", as.get("DES1"));
		assertEquals("-46937.056", as.get("ME"));
		assertEquals("-43452", as.get("ME1"));
		String s = run.printNuclides(table.getEntriesByA(65), run.copyOfNubaseDataNamesV(), false);
		assertTrue(s.contains("12i  65As33"), s);
		assertTrue(s.contains("1.12 s 0.15"), s);
	}

	@Test
	void neighboursAndSortedGroups() {
		AMEEntry ge = table.getEntry("65Ge");
		assertSame(table.getEntry("65Ga"), ge.prev());
		assertSame(table.getEntry("65As"), ge.next());
		assertNull(table.getEntry("65Br").next());
		Vector<AMEEntry> byZ = table.getEntriesByZ(33);
		for(int i=1; i<byZ.size(); i++) {
			assertTrue(byZ.get(i-1).A() < byZ.get(i).A());
		}
		// Entries come sorted by A, so the last N=32 nuclide is the heaviest, with A=67.
		assertEquals(67, table.getEntriesByN(32).lastElement().A());
		// An A with no nuclides gives an empty Vector, not null.
		assertTrue(table.getEntriesByA(300).isEmpty());
	}

	@Test
	void queriesPrintColumnsOfGroups() {
		String s = run.printNuclidesByA(65, names("QA", "SN", "BAD"), table, true);
		// An unknown column name is reported at the head of the output, and the known columns
		// still print.
		assertTrue(s.startsWith("*** wrong record name:BAD***"), s);
		assertTrue(s.contains("Q(a)[keV]"), s);
		assertTrue(s.contains("12   65As33   -2230 +/- 90        15480# +/- 220#"), s);
		assertEquals(14, s.split("\n").length-5);
		s = run.printNuclidesByZ(33, "SP", table, true);
		// Z without A picks a default mass number, which is announced on the first line.
		assertTrue(s.startsWith("*** default mass number=75 for As ***"), s);
		s = run.printNuclide(table.getEntry("65As"), names("calc"), false);
		assertTrue(s.contains("Q(b-2n)[keV]") && s.contains("Dn(4)[keV](BE)"), s);
	}

	@Test
	void qe2pIsEcFollowedByTwoProtons() {
		String s = run.printNuclide(table.getEntry("65As"), "QE2P", false);
		// The value is the first token after column 13 on the fourth line of the report.
		String value = s.split("\n")[3].substring(13).trim().split(" ")[0];
		// Q(EC2p) from masses is M(65As)-M(63Zn)-2M(1H) in micro-u, times AMU to get keV.
		double m = Double.parseDouble(table.getEntry("65As").get("MASS"))-Double.parseDouble(table.getEntry("63Zn").get("MASS"))
				-2*Double.parseDouble(table.getEntry("1H").get("MASS"));
		assertEquals(m*AMU, Double.parseDouble(value), 0.001, s);
		assertTrue(run.printNuclide(table.getEntry("1H"), "QE2P", false).contains("NA"));
	}

	@Test
	void qFromMasses() {
		// A difference of two nuclides gives a Q value and its uncertainty from the table; here it
		// is the QEC of 65As.
		SDS2XDX[] q = run.calculateQFromMass("65As-65Ge");
		assertEquals(9541.167, q[0].x(), 0.001);
		assertEquals(84.794, q[0].dx(), 0.001);
		assertEquals("65AS", q[1].ID());
		// "=value(unc)" replaces the table mass excess of 65As. The uncertainties combine in
		// quadrature, here 50 with the 3.726 of the other terms, and the ID gains "(input)".
		q = run.calculateQFromMass("65As=-46800(50)-64Ge-p");
		assertEquals(-46800-Double.parseDouble(table.getEntry("64Ge").me_s())-Double.parseDouble(table.getEntry("1H").me_s()), q[0].x(), 0.01);
		assertEquals(Math.hypot(50, 3.726), q[0].dx(), 0.01);
		assertEquals("65AS(input)", q[1].ID());
		// This expression gives a systematic result, flagged by ds "SY" instead of a number.
		q = run.calculateQFromMass("2*n+63As-65As");
		assertEquals("SY", q[0].ds());
		// A bare number is a mass in u, and q[1] holds it in micro-u: 1.008 u is 1008000.
		assertEquals(1008000, run.calculateQFromMass("1.008")[1].x(), 1e-6);
		// An unknown nuclide or an unparsable input mass gives null, not an exception.
		assertNull(run.calculateQFromMass("65Xx-65Ge"));
		assertNull(run.calculateQFromMass("65As=abc-65Ge"));
	}

	@Test
	void wrongInputFindsNothingAndNamesUnknownNuclides() {
		for(String s:new String[] {"", "65", "A=65", "65As-65Ge", "Fe", "1N", "65As:QA", null}) {
			assertNull(table.getEntry(s), s);
		}
		// Only a well-formed nuclide name that is missing from the table is recorded for that
		// table; "XX" is not a nuclide name, so it is left out.
		assertFalse(run.checkIfNuclideExists("200AS", table));
		assertFalse(run.checkIfNuclideExists("XX", table));
		assertTrue(run.checkIfNuclideExists("65As", table));
		assertEquals(Arrays.asList("200AS"), run.AMEUnknownNuclideMap().get(table));
	}

	@Test
	void switchTablesReadsAME2016AndAME2012() {
		JTextPane pane = new JTextPane();
		run.setMessenger(pane);
		AMETable ame16 = run.loadAME2016();
		AMETable ame12 = run.loadAME2012();
		// Loading the older tables writes nothing to the messenger.
		assertEquals("", pane.getText());
		assertEquals("2017WA10", ame16.getKeyno());
		assertEquals("2012WA38", ame12.getKeyno());
		// mass16round.txt: B+ lines give the nuclide's QEC and minus the (A,Z-1) neighbour's QBM
		AMEEntry as = ame16.getEntry("65AS");
		assertArrayEquals(new String[] {"9540", "80"}, as.getSDS("QEC"));
		assertArrayEquals(new String[] {"-13920#", "310#"}, as.getSDS("QBM"));
		assertEquals(3, ame16.getEntriesByA(4).size());
		assertEquals("170", as.get("T"));
		// Isomer names differ between tables: "65Asi" here, against "65As i" in AME2020.
		assertEquals("65Asi", as.isomers().get(0));
		assertEquals("-13776#", ame12.getEntry("65As").qbm_s());
		assertEquals("-89.47", ame12.getEntry("65As").sp_s());
	}

	@Test
	void printingGoesToTheMessengerAndClearEmptiesIt() throws Exception {
		JTextPane pane = new JTextPane();
		// Without a messenger, messages go to stdout; with one, each message is appended to the
		// pane followed by a newline.
		assertTrue(stdout(() -> run.printMessage("to stdout")).contains("to stdout"));
		run.setMessenger(pane);
		run.printMessage("first");
		run.printMessage("second");
		assertEquals("first\nsecond\n", pane.getText());
		run.clear();
		assertEquals("", pane.getText());
	}

	@Test
	void publicationRounding() {
		// Each row is value, uncertainty, expected value, expected uncertainty. For example,
		// 1.2345 +- 0.238 gives 1.23 and 0.24, the value cut at the uncertainty's last decimal
		// place, and 7.5 +- 13.972 rounds half up to 8 and 14. Systematic "#" values keep their
		// mark.
		String[][] cases = {{"1", "0.00046", "1.0000", "0.0005"}, {"1.2345", "0.238", "1.23", "0.24"}, {"7.5", "13.972", "8", "14"},
				{"-100.5", "59.616", "-100", "60"}, {"1234", "365.259", "1230", "370"}, {"5000#", "2000#", "5000#", "2000#"},
				{"-4249#", "2000#", "-4250#", "2000#"}, {"0.0", "0.0", "0.0", "0.0"}};
		for(String[] c:cases) {
			assertArrayEquals(new String[] {c[2], c[3]}, AMETable.roundValues(c[0], c[1]), c[1]);
		}
		// With "SY", both strings get "#", and here the argument 3 gives three digits after the
		// dot.
		assertArrayEquals(new String[] {"12.346#", "0.120#"}, AMETable.formatToSDS(12.3456, 0.12, "SY", 3));
	}

	@Test
	void libraryCallsOfAMEConfig() {
		// AMEConfig's getters return the publication-rounded values, so QA is -2230 with an
		// uncertainty of 90.
		SDS2XDX qa = AMEConfig.getQAFromAME("65AS");
		assertEquals("-2230", qa.s());
		assertEquals(90, qa.dx(), 1e-9);
		assertEquals("SY", AMEConfig.getQBFromAME("65AS").ds());
		assertEquals(9540, AMEConfig.getQECFromAME("65AS").x(), 1e-9);
		assertNull(AMEConfig.getQAFromAME("65XX"));
		// 12.30 +- 0.40 becomes 12.3 and 4, the uncertainty in units of the value's last digit;
		// the last two strings are empty for this input.
		assertArrayEquals(new String[] {"12.3", "4", "", ""}, AMEConfig.parseAMEEntryForENSDF("12.30", "0.40"));
		// getMass converts micro-u to u: 64949611 becomes 64.949611, and 91 becomes 0.000091.
		SDS2XDX mass = AMEConfig.getMass("65as");
		assertEquals(64.949611, mass.x(), 1e-9);
		assertEquals(0.000091, mass.dx(), 1e-12);
	}

	@Test
	void reportsOfTestAndMain() throws Exception {
		String s = stdout(() -> Main.test());
		// The report's second token, after splitting at "=" or blanks, is this mass in micro-u
		// times AMU.
		assertEquals(3016049.28132*AMU, Double.parseDouble(s.trim().split("[= ]")[1]), 1e-3, s);
		s = stdout(() -> ame.base.Test.printAllNucidesOfSameNs());
		assertTrue(s.contains("Overall: minAUpFromN="), s);
		assertTrue(s.contains(" at N="), s);
		// Test.main prints nothing.
		assertTrue(stdout(() -> ame.base.Test.main(new String[0])).isEmpty());
	}

	@Test
	void setupKeepsTheFolder(@TempDir Path home) {
		String userHome = System.getProperty("user.home");
		// Points user.home at the temporary folder so that save writes there; the finally puts the
		// real home back.
		System.setProperty("user.home", home.toString());
		try {
			Setup.filedir = "/data/ensdf";
			Setup.save();
			// Clearing filedir first shows that it is load that sets the value again, not the
			// earlier assignment.
			Setup.filedir = null;
			Setup.load();
			assertEquals("/data/ensdf", Setup.filedir);
		} finally {
			System.setProperty("user.home", userHome);
		}
	}
}
