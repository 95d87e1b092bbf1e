package tordevia.ensdf;

import java.util.Comparator;

/**
 * Orders JPI objects and JPI strings alike, by spin value and then by parity code (- before
 * unknown before +). A spin that is not unique has spin value -1, so it comes first.
 */
@SuppressWarnings("rawtypes")
public class JPIComparator implements Comparator {
	public int compare(Object o1, Object o2) {
		JPI jp1 = toJPI(o1);
		JPI jp2 = toJPI(o2);
		int c = Float.compare(jp1.spinValue(), jp2.spinValue());
		if(c!=0) return c;
		// Equal spins fall back to parity code, so two strings can compare equal while differing
		// in text.
		return Integer.compare(jp1.parityCode(), jp2.parityCode());
	}

	private static JPI toJPI(Object o) {
		if(o instanceof JPI) return (JPI) o;
		// Anything other than a JPI or a String throws ClassCastException.
		return new JPI((String) o);
	}
}
