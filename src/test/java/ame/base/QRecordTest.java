/*
 * Tests build ENSDF Q records with AMERun and QLineMaker and check them column by column, then run
 * the updater on small files in a temporary folder and compare the rewritten records. newSP builds
 * the S(p) input for a new mass of 65As the way displayDiagram does and feeds two QLineMaker
 * tests. One of those tests changes the static AMEControl.errorLimit and puts it back. The
 * remaining tests pin down the rules of SDS2XDX, XDX2SDS, Str, EnsdfUtil and Nucleus with worked
 * numbers.
 */
package ame.base;

import static org.junit.jupiter.api.Assertions.*;

import tordevia.ensdf.DatasetID;
import tordevia.ensdf.Nucleus;
import tordevia.ensdf.SDS2XDX;
import tordevia.ensdf.XDX2SDS;
import tordevia.nds.ensdf.EnsdfUtil;
import tordevia.nds.util.Str;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ENSDF Q records and the Q-value updater through AMERun and QLineMaker, and the value and
 * record rules of the ENSDF toolkit they rest on.
 */
class QRecordTest {
	AMERun run = new AMERun();
	AMETable table = run.loadAME2020();

	/**
	 * Takes 1-based inclusive columns as ENSDF numbers them, so field(q, 10, 19) is substring(9,
	 * 19), trimmed.
	 */
	static String field(String line, int col1, int col2) {
		return line.substring(col1-1, col2).trim();
	}

	@Test
	void qRecordAndCommentsFromAME() throws Exception {
		Vector<String> lines = run.makeQLines("65AS");
		String q = lines.get(0);
		assertEquals(80, q.length());
		assertEquals(" 65AS  Q ", q.substring(0, 9));
		// The Q record holds Q- in 10-19, S(n) in 22-29, S(p) in 32-39 and Q(a) in 42-49, each
		// followed by its uncertainty field, and the reference in 56-80.
		String[] fields = {field(q, 10, 19), field(q, 20, 21), field(q, 22, 29), field(q, 30, 31), field(q, 32, 39),
				field(q, 40, 41), field(q, 42, 49), field(q, 50, 55), field(q, 56, 80)};
		// Systematic values carry "SY" in the uncertainty field instead of a number.
		assertArrayEquals(new String[] {"-13920", "SY", "15480", "SY", "-90", "80", "-2230", "90", "2021WA16"}, fields);
		assertEquals(" 65AS cQ $|DQ(|b{+-})=310, |DS(n)=220 (syst,2021WA16)", Str.rtrim(lines.get(1)));
		assertTrue(lines.get(2).startsWith(" 65AS cQ $S(2n)=29580 {I220} (syst), S(2p)=4970 {I80}, Q(|e)=9540 {I80},"));
		// The second comment record has "2" in column 6, marking it as a continuation.
		assertEquals(" 65AS2cQ Q(|ep)=4610 {I80} (2021WA16)", Str.rtrim(lines.get(3)));
	}

	@Test
	void updateENSDFFileWritesNewQAndPRecords(@TempDir Path dir) throws Exception {
		File in = dir.resolve("a65.ens").toFile();
		// Two datasets separated by a blank line: adopted levels with an old Q record and comment,
		// and a decay dataset with a P record and its QP comment.
		Files.write(in.toPath(), Arrays.asList(
				" 65AS    ADOPTED LEVELS",
				" 65AS  Q -13800    SY 15400  SY -90    80 -2230  90    2017WA10",
				" 65AS cQ old comment",
				" 65AS  L 0.0          3/2-",
				"",
				" 65GE    65AS EC DECAY (130.3 MS)",
				" 65AS  P 0.0         3/2-              130.3 MS  6              9500      100",
				" 65AS cP QP       old comment",
				" 65GE  L 0.0          3/2-"));
		String out = dir.resolve("a65_updatedQ.ens").toString();
		run.updateQValues(in, out);
		List<String> lines = Files.readAllLines(Path.of(out));
		assertEquals(run.makeQLines(" 65AS"), new Vector<String>(lines.subList(1, 5)));
		assertEquals(" 65AS  L 0.0          3/2-", lines.get(5));
		// The blank separator comes back as spaces rather than as an empty line.
		assertEquals("", lines.get(6).trim());
		String p = lines.get(8);
		// The P record's Q value sits in columns 65-74, and its uncertainty in 75-76.
		assertEquals("9540", field(p, 65, 74));
		assertEquals("80", field(p, 75, 76));
		assertEquals(" 65AS cP QP$From 2021WA16", Str.rtrim(lines.get(9)));
		assertEquals(" 65GE  L 0.0          3/2-", lines.get(10));

		// a second run finds the datasets already updated and leaves them
		run.updateQValues(new File(out), dir.resolve("again.ens").toString());
		// Comparing the whole file shows that the second pass changes nothing.
		assertEquals(lines, Files.readAllLines(dir.resolve("again.ens")));

		// a nuclide that is not in the table keeps its Q and P records
		List<String> notInAME = Arrays.asList(" 68SE    ADOPTED LEVELS", " 68SE  Q -4705     1  10150 40   7260  40   1200  20    2017WA10",
				" 68SE  L 0.0          0+", "", " 68AS    68SE EC DECAY",
				" 68SE  P 0.0         0+                35.5 S  7              4705      1", " 68SE cP QP       old comment", " 68AS  L 0.0          3+");
		Files.write(in.toPath(), notInAME);
		run.updateQValues(in, out);
		List<String> kept = new Vector<String>(notInAME);
		// Only the blank separator changes, written back as 80 spaces.
		kept.set(3, Str.repeat(" ", 80));
		assertEquals(kept, Files.readAllLines(Path.of(out)).subList(0, 8));
	}

	// the updater's chart and "calculate" for S(p) with a new mass of 65As, as displayDiagram does it
	LinkedHashMap<String, QValueWrap> newSP() throws Exception {
		// The new mass excess of 65As, -46806 +- 42, with its keynumber.
		SDS2XDX mass = new SDS2XDX("-46806", "42");
		mass.setRef("2024AB11");
		Nucleus daughter = new Nucleus("65AS").getDaughterNucleus("SP");
		// The expression gives the Q of 65As -> 64Ge + p. multiply(-1.0, 0) flips its sign to give
		// S(p) and leaves the uncertainty as it is.
		SDS2XDX qv = run.calculateQFromMass("65AS=-46806(42.0)-"+daughter.nameENSDF().trim()+"-p")[0].multiply(-1.0, 0);
		LinkedHashMap<String, QValueWrap> map = new LinkedHashMap<String, QValueWrap>();
		map.put("SP", new QValueWrap("SP", qv, "65AS", "64GE", mass, true, false, run.getValue("64GE", "ME"), false, false));
		return map;
	}

	@Test
	void updaterQLinesCiteTheNewMasses() throws Exception {
		LinkedHashMap<String, QValueWrap> map = newSP();
		assertTrue(map.get("SP").isNewQV());
		// S(p) = ME(64Ge) + ME(p) - ME(65As) = -54315.503 + 7288.971 + 46806 = -220.532 keV.
		assertEquals(-54315.503+7288.971+46806, map.get("SP").qv().x(), 0.001);
		Vector<String> lines = new QLineMaker(table, "65AS", run, map).linesV();
		// With limit 99, a dx of about 42 starts at e=-2 (4200), moves to e=-1 (420) and stops at
		// e=0 (42), so the value rounds half up to -221 with 42.
		assertEquals("-221", field(lines.get(0), 32, 39));
		assertEquals("42", field(lines.get(0), 40, 41));
		String comment = "";
		for(String line:lines.subList(1, 4)) {
			comment += " "+Str.rtrim(line.substring(9));
		}
		// The comment cites the new mass with its keynumber in mixed case, the daughter's mass
		// from the table, and the earlier AME value.
		assertEquals(" SP$Deduced by the evaluator using mass excesses of -46806 {I42} for {+65}As measured by 2024Ab11;"
				+" -54316 {I4} for {+64}Ge from 2021Wa16. Values from 2021Wa16: S(p)=-90 {I80}", comment);
	}

	@Test
	void uncertaintyLimitOfTheUpdater() throws Exception {
		LinkedHashMap<String, QValueWrap> map = newSP();
		try {
			// errorLimit is a static field that changes QLineMaker's output; the finally resets it
			// to 99 so other tests keep the default.
			AMEControl.errorLimit = 35;
			String q = new QLineMaker(table, "65AS", run, map).linesV().get(0);
			// With limit 35, 42 is too large at e=0, so e=1 gives ds 4. Then -220.5 rounded to
			// tens is unscaled -22, written as "2.2" with exponent 2-1+1 = 2, which gives
			// "-2.2E2".
			assertEquals("-2.2E2", field(q, 32, 39));
			assertEquals("4", field(q, 40, 41));
		} finally {
			AMEControl.errorLimit = 99;
		}
	}

	@Test
	void valuesInLastDigitUnits() {
		// Each row is x, dx, limit, then the expected s and ds. For 0.4 with limit 99 the search
		// starts at e=-4 (4000), then 400, then stops at 40 at e=-2, giving "12.30" and "40". For
		// 150.4 with limit 151 it starts at e=-2 and stops at e=0 with 150, so there is no E
		// notation. dx=0 leaves ds empty.
		String[][] cases = {{"12.3", "0.4", "99", "12.30", "40"}, {"12.3", "0.4", "35", "12.3", "4"},
				{"4657.23", "150.4", "99", "4.66E3", "15"}, {"4657.23", "150.4", "151", "4657", "150"},
				{"-221.2", "42.0", "35", "-2.2E2", "4"}, {"5.5", "0", "99", "5.5", ""}};
		for(String[] c:cases) {
			XDX2SDS xs = new XDX2SDS(Double.parseDouble(c[0]), Double.parseDouble(c[1]), Integer.parseInt(c[2]));
			assertArrayEquals(new String[] {c[3], c[4]}, new String[] {xs.s(), xs.ds()}, String.join(",", c));
		}
		SDS2XDX sx = new SDS2XDX("12.30", "40");
		assertEquals(0.4, sx.dx(), 1e-12);
		// Parsing goes the other way: 15 in units of the last digit of 4.66E3 is 15 x 10^(3-2) =
		// 150.
		sx = new SDS2XDX("4.66E3", "15");
		assertEquals(4660, sx.x(), 1e-9);
		assertEquals(150, sx.dx(), 1e-9);
		// A non-numeric ds such as "SY" gives dx = 0.
		assertEquals(0, new SDS2XDX("12", "SY").dx());
		sx.setErrorLimit(35);
		sx.setValues(12.3, 0.4);
		assertEquals("12.3 4", sx.s()+" "+sx.ds());
	}

	@Test
	void arithmeticKeepsUncertainties() {
		// 3 +- 4 plus 1 +- 3: quadrature gives sqrt(16+9) = 5, and linear addition gives 7.
		SDS2XDX sx = new SDS2XDX("3", "4").add(new SDS2XDX("1", "3"), true);
		assertEquals(4, sx.x(), 1e-12);
		assertEquals(5, sx.dx(), 1e-12);
		assertEquals(7, new SDS2XDX("3", "4").add(new SDS2XDX("1", "3"), false).dx(), 1e-12);
		// (10 +- 1) x (2 +- 0.1) gives sqrt((2*1)^2 + (10*0.1)^2) = sqrt(5).
		sx = new SDS2XDX("10", "1").multiply(2, 0.1);
		assertEquals(20, sx.x(), 1e-12);
		assertEquals(Math.sqrt(5), sx.dx(), 1e-12);
		sx.setDS("SY");
		// derive carries a non-numeric ds such as "SY" over to the result.
		assertEquals("SY", sx.multiply(-1.0, 0).ds());
		assertEquals(-20, sx.multiply(-1).x(), 1e-12);
	}

	@Test
	void ensdfRecordLayout() {
		assertEquals(" 65AS cQ ", Str.makeENSDFLinePrefix("65as", "cQ"));
		// A type of "2 Q" puts the continuation mark in column 6, and the NUCID is right-justified
		// in five columns.
		assertEquals("  1NN2 Q ", Str.makeENSDFLinePrefix("1NN", "2 Q"));
		// The text is 201 characters, more than two records of 71 text columns, so it takes three
		// records, each broken after a blank.
		String text = "$"+"word ".repeat(40);
		Vector<String> lines = Str.makeENSDFLines(" 65AS", "cQ", text);
		assertEquals(3, lines.size());
		for(String line:lines) {
			assertEquals(80, line.length());
		}
		assertEquals(" 65AS cQ $word", lines.get(0).substring(0, 14));
		assertEquals(" 65AS2cQ word", lines.get(1).substring(0, 13));
		assertEquals(" 65AS3cQ word", lines.get(2).substring(0, 13));
		assertEquals(text.trim(), Str.rtrim(lines.get(0).substring(9))+" "+Str.rtrim(lines.get(1).substring(9))+" "+Str.rtrim(lines.get(2).substring(9)));
		// Starting from mark "2" at index 0 of the marks, the second record gets k=1 ("3") and the
		// third gets k=2 ("4"); the breaks fall after "$".
		assertEquals(" 65AS4 Q", Str.makeENSDFLines(" 65AS", "2 Q", "x$".repeat(80)).get(2).substring(0, 8));
		// The field from index 3 with length 4 gets "12" padded to "12  ", and the "h" after it
		// survives.
		assertEquals("abc12  h", Str.replace("abcdefgh", 3, 4, "12"));
		// "a" is first padded to three characters, then "bcd" is cut to fit the two-character
		// field.
		assertEquals("abc", Str.replace("a", 1, 2, "bcd"));
		assertEquals("data/x", Str.fileNamePrefix("data/x.ens"));
		// A dot in a folder name is not an extension, because it comes before the last "/".
		assertEquals("data.d/x", Str.fileNamePrefix("data.d/x"));
	}

	@Test
	void textRules() {
		Vector<String> lines = new Vector<String>(Arrays.asList("", "a", " b", "  ", "c", ""));
		Vector<Vector<String>> blocks = Str.splitStringBlock(lines);
		assertEquals(Arrays.asList("a", " b"), blocks.get(0));
		assertEquals(Arrays.asList("c"), blocks.get(1));
		// trimV keeps the inner blank line "  "; only the blank lines at the ends go.
		assertEquals(Arrays.asList("a", " b", "  ", "c"), Str.trimV(lines));
		// "Infinity" is rejected even though Double.parseDouble accepts it.
		assertTrue(Str.isNumeric(" -1.5E3") && Str.isNumeric(".5") && !Str.isNumeric("SY") && !Str.isNumeric("Infinity"));
		// BigDecimal built from the string keeps 2.345 exact, so rounding half up gives 2.35.
		assertEquals("2.35", Str.roundToNDigitsAfterDot("2.345", 2));
		assertTrue(EnsdfUtil.isKeynumber("2021WA16") && EnsdfUtil.isKeynumber("2024Ab11"));
		assertFalse(EnsdfUtil.isKeynumber("2021WA1") || EnsdfUtil.isKeynumber("ABCDWA16"));
		assertEquals("EC", new DatasetID("65SE EC DECAY (33 MS)").decayType);
		assertEquals("B-N", new DatasetID("65CO B-N DECAY").decayType);
	}

	@Test
	void commentValues() throws Exception {
		assertEquals("S(2n)=123 {I4}", EnsdfUtil.printValueAsComment("S(2n)", "123", "4"));
		assertEquals("123", EnsdfUtil.printValueAsComment("", "123", ""));
		assertEquals("SN=12345 23", EnsdfUtil.printValueAsContinuation("SN", "12345", "23", ""));
		assertThrows(Exception.class, () -> EnsdfUtil.printValueAsComment("SN", "", "4"));
		SDS2XDX sx = new SDS2XDX("Q");
		// With limit 10000, e starts at 1-5-1 = -5 and stops at -2, where 84.79 becomes 8479, so s
		// keeps two decimals: "9541.17".
		sx.setErrorLimit(10000);
		sx.setValues(9541.167, 84.79);
		assertEquals("9541.17 8479", sx.s()+" "+sx.ds());
		sx = EnsdfUtil.reformatSDSForENSDFComment(sx);
		// reformatSDSForENSDFComment rebuilds the value with the default limit 99, where e=0 gives
		// 85 and 9541.
		assertEquals("9541 85", sx.s()+" "+sx.ds());
		assertEquals(0, EnsdfUtil.s2f("SY"));
	}

	@Test
	void nuclideNamesAndChannels() throws Exception {
		for(String name:new String[] {"65As", "65AS", " 65AS", "65as"}) {
			Nucleus nuc = new Nucleus(name);
			// Every spelling gives the same padded ENSDF name, normal name, A, Z and N.
			assertEquals(" 65AS 65As 65 33 32", nuc.nameENSDF()+" "+nuc.nameNorm()+" "+nuc.A()+" "+nuc.Z()+" "+nuc.N());
		}
		assertEquals("  1NN", new Nucleus("1NN").nameENSDF());
		for(String bad:new String[] {"Fe", "65", "65Xx", "65As-65Ge", ""}) {
			Nucleus nuc = new Nucleus(bad);
			assertTrue(nuc.A()<=0 || nuc.Z()<=0, bad);
			assertFalse(Nucleus.isNucleus(bad), bad);
		}
		Nucleus as = new Nucleus("65As");
		LinkedHashMap<String, Nucleus> daughters = as.getQVNameDaughterMap();
		String s = "";
		for(String qv:daughters.keySet()) {
			s += qv+":"+daughters.get(qv).nameNorm()+" ";
		}
		// The channel map keeps this order of Q-value names, each mapped to its daughter.
		assertEquals("QBN:64Se QB:65Se S2N:63As SN:64As SP:64Ge QEC:65Ge QA:61Ga S2P:63Ga QEP:64Ga ", s);
		for(String qv:daughters.keySet()) {
			// getQVNameParentMap is the inverse: for the same channel, each daughter's parent is
			// 65As again.
			assertEquals("65As", daughters.get(qv).getQVNameParentMap().get(qv).nameNorm(), qv);
		}
		assertEquals(Arrays.asList("65Fe", "65Co"), Nucleus.findAllNuclidesByA(65).subList(4, 6));
		assertEquals("60As", Nucleus.findAllNuclidesByZ(33).firstElement());
		// A_En splits a name into its mass number and its element symbol in normal case.
		assertArrayEquals(new String[] {"65", "As"}, Nucleus.A_En("65AS"));
	}
}
