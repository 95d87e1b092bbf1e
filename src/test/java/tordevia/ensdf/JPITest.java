package tordevia.ensdf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import tordevia.nds.ensdf.EnsdfUtil;

class JPITest {

	private static Vector<String> v(String... js) {
		return new Vector<String>(Arrays.asList(js));
	}

	private static List<String> jsList(List<JPI> jpV) {
		return jpV.stream().map(JPI::js).toList();
	}

	@Test
	void sortsMergesAndCouplesThroughJPI() {
		Vector<String> jsV = v("5/2+", "1/2-", "3/2+");
		// The vector is sorted in place.
		JPI.sortJSV(jsV);
		assertEquals(List.of("1/2-", "3/2+", "5/2+"), jsV);

		// "(1/2+)" and "1/2+" simplify to the firm one; the merged list comes back sorted
		assertEquals(List.of("1/2+", "5/2+"), JPI.mergeJSV(v("5/2+", "(1/2+)"), v("1/2+")));
		// "(3/2)-" has a firm parity and "3/2(-)" a firm spin, so together both are firm
		assertEquals(List.of("3/2-"), JPI.mergeJSV(v("(3/2)-"), v("3/2(-)")));

		// Spins run from |3/2-2| to 3/2+2, that is 1/2 to 7/2, and parity - times + gives -.
		assertEquals(List.of("1/2-", "3/2-", "5/2-", "7/2-"), jsList(JPI.JPICoupling("3/2-", "2+")));

		// a list of spins is coupled piece by piece
		assertEquals("1/2-,3/2-", JPI.JPIminusL(new JPI("3/2-,5/2-"), 1).js());
		assertEquals("5/2-,7/2-", JPI.JPIplusL(new JPI("3/2-,5/2-"), 1).js());
	}

	@Test
	@SuppressWarnings("unchecked")
	void comparatorOrdersBySpinValueThenParity() {
		JPIComparator c = new JPIComparator();

		// numeric, not textual: 2 before 10, 3/2 between 1 and 2
		Object[] a = { "10+", "2+", "3/2+", "1+" };
		Arrays.sort(a, c);
		// Values 1, 1.5, 2 and 10; a textual sort would put "10+" before "2+".
		assertArrayEquals(new Object[] { "1+", "3/2+", "2+", "10+" }, a);

		// equal spins: - before unknown before +
		Object[] b = { "1+", "1", "1-" };
		Arrays.sort(b, c);
		assertArrayEquals(new Object[] { "1-", "1", "1+" }, b);

		// strings and JPI objects mix; a spin that is not unique comes first
		JPI half = new JPI("1/2-");
		Object[] m = { "3/2+", half, "(1/2,3/2)" };
		Arrays.sort(m, c);
		assertArrayEquals(new Object[] { "(1/2,3/2)", half, "3/2+" }, m);
	}

	@Test
	void parserSplitsIntoSingleSpins() {
		// parity after a bracketed list applies to each spin in it
		assertArrayEquals(new String[] { "(1/2)+", "(3/2)+" }, EnsdfUtil.parseExactJPI("(1/2,3/2)+"));

		// each piece keeps its own parity and brackets
		assertArrayEquals(new String[] { "1/2+", "(3/2-)", "(5/2)-", "(7/2)-" },
				EnsdfUtil.parseExactJPI("1/2+, (3/2-),(5/2,7/2)-"));

		// a range has no single spin, so nothing comes back
		assertArrayEquals(new String[0], EnsdfUtil.parseExactJPI("(1/2:5/2)-"));
	}

	@Test
	void combineKeepsEarlierGroups() {
		// only the last bracket group of the first string is joined with the next one
		assertEquals("(1/2)+,(3/2+,5/2+)", JPI.combineJSV(v("(1/2)+", "(3/2+)", "(5/2+)")));
		// a bracket holding only the parity, or a first group followed by more, is not fused
		assertEquals("3/2(-),(5/2)", JPI.combineJSV(v("3/2(-)", "(5/2)")));
		// Nothing fuses here, and the result is the two strings joined by a comma.
		assertEquals("(1),(3)+,(4)", JPI.combineJPS("(1)", "(3)+,(4)"));
	}
}
