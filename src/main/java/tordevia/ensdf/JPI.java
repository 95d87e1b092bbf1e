package tordevia.ensdf;

import tordevia.nds.ensdf.EnsdfUtil;
import tordevia.nds.util.Str;

import java.util.Arrays;
import java.util.Vector;

/**
 * Define JPI class.
 */
public class JPI {
	/**
	 * Raw string as given, brackets included; checkJS may later rebuild it from spin, parity and
	 * the firmness flags.
	 */
	private String js = "";
	private String spin = "";
	private String parity = "";
	/**
	 * 1 for "+", -1 for "-", 0 when parity is unknown; products of two codes are used to test
	 * whether parities agree.
	 */
	private int parityCode = 0;
	/**
	 * Stays -1 unless the spin is a single integer or an odd half-integer.
	 */
	private float spinValue = -1.0f;
	private boolean isUniqueSpin = false;
	private boolean isFirmSpin = false;
	private boolean isFirmParity = false;

	/**
	 * @param js
	 *            initializer
	 */
	public JPI(String js) {
		setValue(js);
	}

	/**
	 * @param jp
	 *            JPI value used for comparison.
	 * @return True if the same JPI value.
	 */
	public boolean equals(JPI jp) {
		try {
			// This overloads rather than overrides Object.equals, so Vector.contains and remove
			// still match by identity. A null argument ends in the catch and gives false.
			if (!jp.js.equals(this.js))
				return false;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * @param jp
	 *            JPI used for comparison
	 * @return True if the same JPI value, ignoring whether it has brackets.
	 */
	public boolean equalsIgnoreBrackets(JPI jp) {
		// Two JPIs without a unique spin both hold -1 here, so they compare equal whenever their
		// parity codes match.
		if ((this.spinValue == jp.spinValue) && (this.parityCode == jp.parityCode)) {
			return true;
		}
		return false;
	}

	/**
	 * Set the JPI value from a String
	 * 
	 * @param js
	 *            input JPI string, e.g. "(1-)"
	 */
	public void setValue(String js) {
		// The raw string is stored before brackets are stripped, because the firmness checks below
		// look at where the brackets were.
		this.js = js;
		js = js.replace("(", "").replace(")", "").trim();
		if (js.endsWith("+")) {
			setParityCode(1);
			setParity("+");
			// Every "+" is removed, not just the last, so "1+,2+" gives spin "1,2", which is not
			// unique and gets cleared below.
			setSpin(js.replace("+", "").trim());
		} else if (js.endsWith("-")) {
			setParityCode(-1);
			setParity("-");
			setSpin(js.replace("-", "").trim());
		} else {
			setSpin(js);
		}

		// check whether it's unique
		if (spin.endsWith("/2")) {
			String tempJS = spin().replace("/2", "").trim();
			if (Str.isInteger(tempJS)) { // if it's an integer
				int tempJ = Integer.parseInt(tempJS);
				if (tempJ % 2 == 1) { // and it's odd number
					setSpinValue(tempJ / 2.0f);
					isUniqueSpin = true;
				}
			}
		} else if (Str.isInteger(spin)) {
			setSpinValue(Float.parseFloat(spin));
			isUniqueSpin = true;
		}

		// a spin that is not unique is cleared
		if (!spin.isEmpty() && !isUniqueSpin) {
			setSpin("");
		}

		// check firmness of jp
		String s = "";
		// The spin is firm only if a bare integer remains after dropping signs, "/2" and the empty
		// brackets of a bracketed parity. "3/2-" and "3/2(-)" leave "3", while "(3/2)-" leaves
		// "(3)".
		if (isUniqueSpin) {
			s = this.js;
			s = s.replace("+", "").replace("-", "").replace("()", "").trim();
			s = s.replace("/2", "").trim();
			if (Str.isInteger(s)) {
				isFirmSpin = true;
			}
		}

		// The remainder must be exactly one sign: "2+" leaves "+", and "(2)+" leaves "()+" whose
		// empty brackets are dropped. If spin was cleared, replacing "" changes nothing, so only a
		// bare "+" or "-" counts as firm.
		s = this.js;
		s = s.replace(spin, "").replace("()", "").trim();
		if (s.equals("+") || s.equals("-")) {
			isFirmParity = true;
		}
	}

	/**
	 * @return JPI value
	 */
	public String js() {
		return js;
	}

	/**
	 * @return spin string
	 */
	public String spin() {
		return spin;
	}

	/**
	 * @param spin
	 *            spin value
	 */
	public void setSpin(String spin) {
		this.spin = spin;
	}

	/**
	 * @return parity code
	 */
	public int parityCode() {
		return parityCode;
	}

	/**
	 * @param parityCode
	 *            parity code: -1,0,1
	 */
	public void setParityCode(int parityCode) {
		this.parityCode = parityCode;
	}

	/**
	 * @return parity string
	 */
	public String parity() {
		return parity;
	}

	/**
	 * @param parity
	 *            parity string
	 */
	public void setParity(String parity) {
		this.parity = parity;
	}

	/**
	 * @return spin value
	 */
	public float spinValue() {
		return spinValue;
	}

	/**
	 * @param spinValue
	 *            spin value
	 */
	public void setSpinValue(float spinValue) {
		this.spinValue = spinValue;
	}

	/**
	 * @return True if spin is unique
	 */
	public boolean isUniqueSpin() {
		return isUniqueSpin;
	}

	/**
	 * @param b
	 *            if this JPI has a unique spin
	 */
	public void setIsUniqueSpin(boolean b) {
		isUniqueSpin = b;
	}

	/**
	 * @return True if this JPI has a firm spin, no brackets
	 */
	public boolean isFirmSpin() {
		return isFirmSpin;
	}

	/**
	 * @param b
	 *            if this JPI has a firm spin
	 */
	public void setIsFirmSpin(boolean b) {
		isFirmSpin = b;
	}

	/**
	 * @return True if this JPI has a firm parity, no brackets
	 */
	public boolean isFirmParity() {
		return isFirmParity;
	}

	/**
	 * @param b
	 *            if this JPI has a firm parity
	 */
	public void setIsFirmParity(boolean b) {
		isFirmParity = b;
	}

	/**
	 * This method is used to sort a vector of JPI values.
	 * 
	 * @param JSV
	 *            a vector of JPI values as Strings
	 */
	@SuppressWarnings("unchecked")
	public static void sortJSV(Vector<String> JSV) {
		try {
			// Order comes from JPIComparator. Any exception is swallowed; a failure before clear()
			// leaves the vector untouched.
			int n = JSV.size();
			String a[] = new String[n];
			for (int i = 0; i <= n - 1; i++) {
				a[i] = JSV.get(i);
			}
			Arrays.sort(a, new JPIComparator());

			JSV.clear();
			for (int i = 0; i < a.length; i++) {
				JSV.addElement(a[i]);
			}
		} catch (Exception e2) {
		}
	}

	/**
	 * This method is used to sort a vector of JPI values.
	 * 
	 * @param jpV
	 *            a vector of JPI values
	 */
	@SuppressWarnings("unchecked")
	public static void sortJPV(Vector<JPI> jpV) {
		try {
			// Order comes from JPIComparator. Any exception is swallowed; a failure before clear()
			// leaves the vector untouched.
			int n = jpV.size();
			JPI a[] = new JPI[n];
			for (int i = 0; i <= n - 1; i++) {
				a[i] = jpV.get(i);
			}

			Arrays.sort(a, new JPIComparator());

			jpV.clear();
			for (int i = 0; i < a.length; i++) {
				jpV.addElement(a[i]);
			}
		} catch (Exception e2) {
		}
	}

	/**
	 * A batch of spins and parities are considered to be the same as long as
	 * they have the same spin.
	 * 
	 * @param JSV
	 *            input vector of JPI values as String
	 * @param toMergeParity
	 *            True if regard all JPI whose parities are unknown as having
	 *            the same spin.
	 */
	public static void cleanJSV(Vector<String> JSV, boolean toMergeParity) {
		simplifyJSV(JSV, toMergeParity);
	}

	/**
	 * This method is the same as cleanJSV(JSV,true)
	 * 
	 * @param JSV
	 *            input vector of JPI values as String
	 */
	public static void cleanJSV(Vector<String> JSV) {
		simplifyJSV(JSV);
	}

	/**
	 * A batch of spins and parities are considered to be the same as long as
	 * they have the same spin.
	 * 
	 * @param jpV
	 *            input vector of JPI values
	 * @param toMergeParity
	 *            True if regard all JPI whose parities are unknown as having
	 *            the same spin
	 */
	public static void cleanJPV(Vector<JPI> jpV, boolean toMergeParity) {
		simplifyJPV(jpV, toMergeParity);
	}

	/**
	 * This method is the same as cleanJPV(jpV,true)
	 * 
	 * @param jpV
	 *            input vector of JPI values
	 */
	public static void cleanJPV(Vector<JPI> jpV) {
		simplifyJPV(jpV);
	}

	/**
	 * This method removes inconsistent spins and parities in serial, the spins
	 * and parities remained will be the more precise ones.
	 * 
	 * @param JSV
	 *            input vector of JPI values as String
	 */
	public static void simplifyJSV(Vector<String> JSV) {
		simplifyJSV(JSV, true);
	}

	/**
	 * This method removes inconsistent spins and parities in serial, the spins
	 * and parities remained will be the more precise ones.
	 * 
	 * @param JSV
	 *            input vector of JPI values as String
	 * @param toMergeParity
	 *            True if regard all JPI whose parities are unknown as having
	 *            the same spin
	 */
	public static void simplifyJSV(Vector<String> JSV, boolean toMergeParity) {
		try {
			// Strings are parsed, merged as JPI objects, then written back from each js. checkJS
			// may have rebuilt those, so the output strings can differ from the input.
			Vector<String> out = new Vector<String>();
			Vector<JPI> jpV = new Vector<JPI>();
			for (String js : JSV) {
				jpV.add(new JPI(js));
			}
			simplifyJPV(jpV, toMergeParity);
			for (JPI jp : jpV) {
				out.add(jp.js);
			}

			JSV.clear();
			JSV.addAll(out);
		} catch (Exception e) {
		}
	}

	/**
	 * This method removes inconsistent spins and parities. Any two spins and
	 * parities must be either the same one, or an uncertainty ranges includes
	 * the other.
	 * 
	 * @param JPV
	 *            input vector of JPI values
	 */
	public static void simplifyJPV(Vector<JPI> JPV) {
		simplifyJPV(JPV, true);
	}

	/**
	 * This method removes inconsistent spins and parities. Any two spins and
	 * parities must be either the same one, or an uncertainty ranges includes
	 * the other.
	 * 
	 * @param jpV
	 *            input vector of JPI values. This vector will be modified.
	 * @param toMergeParity
	 *            True if regard all JPI whose parities are unknown as having
	 *            the same spin
	 */
	public static void simplifyJPV(Vector<JPI> jpV, boolean toMergeParity) {
		// Greedy grouping: the head absorbs every later entry compatible with what it has absorbed
		// so far, and the output keeps first-occurrence order. Each pass removes at least the
		// head, so the loop ends.
		Vector<JPI> tempV = new Vector<JPI>();
		Vector<JPI> out = new Vector<JPI>();

		tempV.addAll(jpV);
		while (tempV.size() > 0) {
			JPI jp1 = tempV.get(0);

			Vector<JPI> tempV1 = new Vector<JPI>();
			tempV1.addAll(tempV);
			tempV1.remove(0);
			JPI betterOne = jp1;
			for (int j = 1; j < tempV.size(); j++) {
				JPI jp2 = tempV.get(j);
				// Comparing against the running result rather than jp1 means an earlier merge can
				// change which later entries still fit.
				JPI temp = makeBetterOne(betterOne, jp2, toMergeParity);
				if (temp != null) {
					// if jp1 and jp2 are compatible
					betterOne = temp;
					// Removal uses Object.equals, that is identity, so only this exact object is
					// dropped even if another entry has the same string.
					tempV1.remove(jp2);
				}
			}
			out.add(betterOne);
			tempV.clear();
			tempV.addAll(tempV1);
		}

		jpV.clear();
		jpV.addAll(out);
	}

	/**
	 * This method merges two vectors. If two JPI have unknown parities, and
	 * they have the same spin value, they will be merged into one.
	 * 
	 * @param jpV1
	 *            input vector of JPI values
	 * @param jpV2
	 *            input vector of JPI values
	 * @return Vector of JPI values.
	 */
	public static Vector<JPI> mergeJPV(Vector<JPI> jpV1, Vector<JPI> jpV2) {
		return mergeJPV(jpV1, jpV2, true);
	}

	/**
	 * This method merges two vectors
	 * 
	 * @param jpV1
	 *            input vector of JPI values
	 * @param jpV2
	 *            input vector of JPI values
	 * @param toMergeParity
	 *            True if regard all JPI whose parities are unknown as having
	 *            the same spin
	 * @return Vector of JPI values.
	 * @see Output vector jpV1 is the one that needs to be kept for sure.
	 */
	public static Vector<JPI> mergeJPV(Vector<JPI> jpV1, Vector<JPI> jpV2, boolean toMergeParity) {
		Vector<JPI> out = new Vector<JPI>();
		try {
			JPI betterOne = null;
			if (toMergeParity) {
				// Parity-merging path: union, simplify, then sort; the input vectors are not
				// modified.
				out.addAll(jpV1);
				out.addAll(jpV2);
				simplifyJPV(out);
				sortJPV(out);
			} else {
				// A jp1 entry without a compatible partner is left out of the result; only matched
				// pairs produce output.
				boolean hasResetV1 = false;
				for (int i = 0; i < jpV1.size(); i++) {
					JPI jp1 = jpV1.get(i);

					Vector<JPI> tempV = new Vector<JPI>();
					tempV.addAll(jpV2);
					betterOne = null;
					boolean firmExclusion = false;
					for (int j = 0; j < jpV2.size(); j++) {
						JPI jp2 = jpV2.get(j);

						JPI temp = makeBetterOne(jp1, jp2, false);
						if (temp == null) {
							if (!firmExclusion) {
								// A conflict counts as firm only when both sides are firm in the
								// field that differs: the spin if the spins differ, otherwise the
								// parity.
								if (!jp1.spin.equals(jp2.spin)) { // if spins
																	// not equal
									if (jp1.isFirmSpin && jp2.isFirmSpin) {
										firmExclusion = true;
									}
								} else { // if spins equal
									if (jp1.isFirmParity && jp2.isFirmParity) {
										firmExclusion = true;
									}
								}
							}
						} else {
							// A later compatible jp2 overwrites an earlier one, so the last match
							// wins. Every matched jp2 is withheld from later jp1 entries.
							betterOne = temp;
							tempV.remove(jp2);
						}
					}
					if (betterOne != null) { // there is a correspondence in JPV2
						out.add(betterOne);
					} else { // there is no correspondence.
						// set all spins in JPV1 to unfirm
						if (!firmExclusion && !hasResetV1) {
							for (JPI tempJP : jpV1) {
								tempJP.setIsFirmSpin(false);
								hasResetV1 = true;
							}
						}
					}
					// Only the local reference changes; tempV is a copy, so the caller's jpV2 is
					// never modified.
					jpV2 = tempV;
				}
			}
		} catch (Exception e) {
		}
		return out;
	}

	/**
	 * This method merges two vectors
	 * 
	 * @param jsV1
	 *            input vector of JPI values
	 * @param jsV2
	 *            input vector of JPI values
	 * @return Vector of JPI values.
	 */
	public static Vector<String> mergeJSV(Vector<String> jsV1, Vector<String> jsV2) {
		return mergeJSV(jsV1, jsV2, true);
	}

	/**
	 * This method merges two vectors
	 * 
	 * @param jsV1
	 *            input vector of JPI values
	 * @param jsV2
	 *            input vector of JPI values
	 * @param toMergeParity
	 *            True if regard all JPI whose parities are unknown as having
	 *            the same spin
	 * @return Vector of JPI values.
	 * @see Output vector jsV1 is the one that needs to be kept for sure.
	 */
	public static Vector<String> mergeJSV(Vector<String> jsV1, Vector<String> jsV2, boolean toMergeParity) {
		Vector<String> out = new Vector<String>();
		try {
			Vector<JPI> jpV1 = new Vector<JPI>();
			Vector<JPI> jpV2 = new Vector<JPI>();
			for (String js : jsV1) {
				jpV1.add(new JPI(js));
			}
			for (String js : jsV2) {
				jpV2.add(new JPI(js));
			}

			Vector<JPI> jpV = mergeJPV(jpV1, jpV2, toMergeParity);
			for (JPI jp : jpV) {
				out.add(jp.js);
			}
		} catch (Exception e2) {
		}
		return out;
	}

	/**
	 * If two JPI are compatible, return the more precise one; otherwise it
	 * returns an empty string.
	 *
	 * @return The more precise one of two JPI values
	 * @param js1
	 *            input JPI value as String
	 * @param js2
	 *            input JPI value as String
	 * @param toMergeParity
	 *            True if regard all JPI whose parities are unknown as having
	 *            the same spin
	 */
	public static String makeBetterOne(String js1, String js2, boolean toMergeParity) {
		// An incompatible pair gives "" rather than null.
		JPI jp1 = new JPI(js1);
		JPI jp2 = new JPI(js2);
		JPI jp = makeBetterOne(jp1, jp2, toMergeParity);
		if (jp == null) {
			return "";
		}
		return jp.js;
	}

	/**
	 * If two JPIs are compatible in presenting the position, return the more
	 * precise one; otherwise it returns null.
	 *
	 * @param jp1
	 *            input JPI value
	 * @param jp2
	 *            input JPI value
	 * @param toMergeParity
	 *            True if regard all JPI whose parities are unknown as having
	 *            the same spin
	 * @return The more precise one of two JPI values
	 */
	public static JPI makeBetterOne(JPI jp1, JPI jp2, boolean toMergeParity) {
		// There is no result when neither spin is unique. If only one is unique, that same object
		// is returned unchanged. Two unique spins must have equal spinValue.
		if (!jp1.isUniqueSpin && !jp2.isUniqueSpin) { // two multi-spin states,
														// cannot compare
			return null;
		} else {
			if (jp1.isUniqueSpin && !jp2.isUniqueSpin) {
				return jp1;
			} else if (jp2.isUniqueSpin && !jp1.isUniqueSpin) {
				return jp2;
			} else {
				if (jp1.spinValue() != jp2.spinValue()) { // two different spins
					return null;
				} else { // two spins are the same
					// then check parities
					String parity = "";
					boolean isFirmParity = jp1.isFirmParity || jp2.isFirmParity;
					boolean isFirmSpin = jp1.isFirmSpin || jp2.isFirmSpin;
					// Product of the codes: -1 for opposite parities, 0 when either is unknown, 1
					// when both agree.
					int parityCode = jp1.parityCode() * jp2.parityCode();
					if (parityCode == -1) {
						if (!toMergeParity) {
							return null;
						}
						// With merging on, "2+" and "2-" become a plain "2" with no parity.
						parityCode = 0;
						parity = "";
						isFirmParity = false;
					} else if (parityCode == 0) {
						// With merging on, a known parity is dropped when the other is unknown;
						// with it off, the known one is kept.
						if (toMergeParity) {
							parity = "";
							isFirmParity = false;
						} else {
							parityCode = jp1.parityCode;
							if (parityCode == 0) {
								parityCode = jp2.parityCode;
							}
							parity = jp1.parity;
							if (parity.isEmpty()) {
								parity = jp2.parity;
							}
						}
					} else { // both parities are the same
						parityCode = jp1.parityCode;
						if (parityCode == 0) {
							parityCode = jp2.parityCode;
						}
						parity = jp1.parity;
						if (parity.isEmpty()) {
							parity = jp2.parity;
						}
					}

					// Firmness from either side wins, so "(2+)" with "2+" yields firm spin and
					// firm parity, and checkJS then writes "2+".
					String js = jp1.js;
					if (isFirmSpin) {
						js = js.replace("(", "").replace(")", "");
					}

					// initialize a JPI object
					JPI jp = new JPI(js);
					jp.setParity(parity);
					jp.setParityCode(parityCode);
					jp.setIsFirmParity(isFirmParity);
					jp.setIsFirmSpin(isFirmSpin);
					// Rebuilds js so the string matches the flags just set, overriding what the
					// constructor derived.
					checkJS(jp);

					return jp;
				}
			}
		}
	}

	/**
	 * Check the JS (spin and parity) based on the values stored in the
	 * spin/parity and firmness. The values in the object may be inconsistent
	 * with that in JS, because the firmness could be changed.
	 * 
	 */
	public static void checkJS(JPI jp) {
		// Brackets are rebuilt from the flags. Spin "3/2" with parity "-" gives "3/2-" when both
		// are firm, "3/2(-)" with firm spin only, "(3/2)-" with firm parity only, and "(3/2-)"
		// with neither.
		boolean isFirmSpin = jp.isFirmSpin;
		boolean isFirmParity = jp.isFirmParity;
		String js = jp.spin.replace("(", "").replace(")", "");
		String parity = jp.parity.replace("(", "").replace(")", "");
		if (isFirmSpin && isFirmParity) {
			jp.js = js + parity;
		} else if (isFirmSpin) {
			if (!parity.isEmpty()) {
				jp.js = js + "(" + parity + ")";
			} else {
				jp.js = js;
			}
		} else if (isFirmParity) {
			if (!js.isEmpty()) {
				jp.js = "(" + js + ")" + parity;
			} else {
				jp.js = parity;
			}
		} else {
			js += parity;
			if (!js.isEmpty()) {
				jp.js = "(" + js + ")";
			} else {
				jp.js = "";
			}
		}
	}

	/**
	 * Get a sequential list of possible combinations, from JPI coupling.
	 * 
	 * @param js1
	 *            input JPI
	 * @param js2
	 *            input JPI
	 * @return a vector of JPI values
	 */
	public static Vector<JPI> JPICoupling(String js1, String js2) {
		// Every parsed option of js1 is coupled with every option of js2. Overlaps across pairs
		// are merged by simplifyJPV before sorting.
		String[] jps1 = EnsdfUtil.parseExactJPI(js1);
		String[] jps2 = EnsdfUtil.parseExactJPI(js2);
		Vector<JPI> out = new Vector<JPI>();
		for (int i = 0; i < jps1.length; i++) {
			JPI jp1 = new JPI(jps1[i]);
			for (int j = 0; j < jps2.length; j++) {
				JPI jp2 = new JPI(jps2[j]);
				out.addAll(JPICoupling(jp1, jp2));
			}
		}
		simplifyJPV(out);
		sortJPV(out);
		return out;
	}

	/**
	 * @param jp
	 *            initial JPI
	 * @param L
	 *            angular momentum change
	 * @return The lowest JPI
	 */
	public static JPI JPIminusL(JPI jp, int L) {
		try {
			float spinValue = jp.spinValue;
			if (L < 0) {
				return null;
			} else if (L == 0) {
				return new JPI(jp.js);
			} else {
				if (jp.isUniqueSpin) {
					// L more than 0.01 above the spin gives null; the 0.01 absorbs float error in
					// spinValue.
					if (L - spinValue > 0.01) {
						return null;
					}
					// The orbital term is written with "+" parity, so the coupled results keep
					// jp's own parity. The first entry of the sorted coupling is returned.
					return JPICoupling(jp.js, L + "+").get(0);
				} else {
					// For a non-unique spin, each parsed option is handled recursively and the
					// results are joined with commas into one new JPI. The result is null if none
					// survive.
					String[] jps = EnsdfUtil.parseExactJPI(jp.js);
					String s = "";
					for (int i = 0; i < jps.length; i++) {
						JPI jp1 = new JPI(jps[i]);
						jp1 = JPIminusL(jp1, L);
						if (jp1 != null) {
							s += jp1.js() + ",";
						}
					}
					if (s.endsWith(",")) {
						s = s.substring(0, s.length() - 1);
					}
					if (s.length() > 0) {
						return new JPI(s);
					} else {
						return null;
					}
				}
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @param jp
	 *            initial JPI
	 * @param L
	 *            angular momentum change
	 * @return The highest JPI
	 */
	public static JPI JPIplusL(JPI jp, int L) {
		try {
			if (L < 0) {
				return null;
			} else if (L == 0) {
				return new JPI(jp.js);
			} else {
				if (jp.isUniqueSpin) {
					// Unlike JPIminusL, there is no bound on L here; the last entry of the sorted
					// coupling is returned.
					return JPICoupling(jp.js, L + "+").lastElement();
				} else {
					String[] jps = EnsdfUtil.parseExactJPI(jp.js);
					String s = "";
					for (int i = 0; i < jps.length; i++) {
						JPI jp1 = new JPI(jps[i]);
						jp1 = JPIplusL(jp1, L);
						if (jp1 != null) {
							s += jp1.js() + ",";
						}
					}
					if (s.endsWith(",")) {
						s = s.substring(0, s.length() - 1);
					}
					if (s.length() > 0) {
						return new JPI(s);
					} else {
						return null;
					}
				}
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Get a sequential list of possible combinations, from JPI couple,
	 * Attention: the output JPI values may be improper in writing, need method
	 * simplifyJSV() to fix the problems.
	 * 
	 * @param jp1
	 *            JPI
	 * @param jp2
	 *            JPI
	 * @return Vector of JPI values.
	 */
	public static Vector<JPI> JPICoupling(JPI jp1, JPI jp2) {
		Vector<JPI> out = new Vector<JPI>();
		Vector<String> jsV = new Vector<String>();
		// If either side lacks a unique spin, the result is an empty vector.
		if (jp1.isUniqueSpin() && jp2.isUniqueSpin()) {
			try {
				// Doubled spins turn half-integers into integers: 3/2 and 2 give 3 and 4.
				float j1 = jp1.spinValue() * 2;
				float j2 = jp2.spinValue() * 2;
				if (j1 < 0 || j2 < 0) {
					return out;
				}

				float minDjf = Math.abs(j1 - j2);
				// The 0.001 keeps a float like 2.9999 from truncating to 2. A difference that is
				// still not whole ends the coupling with no output.
				int minDji = (int) (minDjf + 0.001);
				if (Math.abs(minDji - minDjf) > 0.001) { // minDjf is not an
															// integer
					return out;
				}
				float maxDjf = Math.abs(j1 + j2);
				int maxDji = (int) (maxDjf + 0.001);
				if (Math.abs(maxDji - maxDjf) > 0.001) { // maxDjf is not an
															// integer
					return out;
				}

				String halfLabel = "";
				// Allowed values run from |j1-j2| to j1+j2 in steps of 2 in doubled units. For 3
				// and 4 that is 1..7, n = 4, giving 1/2, 3/2, 5/2, 7/2. For 2 and 4 it is halved
				// to 1..3 with step 1.
				int n = (maxDji - minDji) / 2 + 1;
				int nStep = 1;
				if (minDji % 2 == 0) { // if it is a integer
					halfLabel = "";
					minDji /= 2;
					maxDji /= 2;
					nStep = 1;
				} else {
					halfLabel = "/2";
					nStep = 2;
				}

				String js;
				JPI jp;
				// A result is firm only if both inputs are firm. Its parity is the product,
				// unknown if either input's parity is unknown.
				boolean isFirmSpin = jp1.isFirmSpin() && jp2.isFirmSpin();
				boolean isFirmParity = jp1.isFirmParity() && jp2.isFirmParity();
				int parityCode = jp1.parityCode() * jp2.parityCode();
				String parity = "";
				if (parityCode == 1) {
					parity = "+";
				} else if (parityCode == -1) {
					parity = "-";
				}

				for (int i = 0; i < n; i++) {
					int j = minDji + i * nStep;

					js = String.valueOf(j) + halfLabel;
					jp = new JPI(js);
					jp.setIsFirmParity(isFirmParity);
					jp.setIsFirmSpin(isFirmSpin);
					jp.setParity(parity);
					jp.setParityCode(parityCode);

					js += parity;

					if (!jsV.contains(js)) {
						checkJS(jp);
						jsV.add(js);
						out.add(jp);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return out;
	}

	/**
	 * Given a group of JPI values, produce a simple one with comma(s)
	 * 
	 * @param jsV
	 *            vector of JPI values as String
	 * @return combined JPI string
	 */
	public static String combineJSV(Vector<String> jsV) {
		String out = "";
		String js = "";
		for (int i = 0; i < jsV.size(); i++) {
			js = jsV.get(i);
			out = combineJPS(out, js);
		}
		return out;
	}

	/**
	 * Given a group of JPI values, produce a simple one with comma(s)
	 * 
	 * @param jpV
	 *            vector of JPI values
	 * @return combined JPI string
	 */
	public static String combineJPV(Vector<JPI> jpV) {
		String out = "";
		JPI jp;
		for (int i = 0; i < jpV.size(); i++) {
			jp = jpV.get(i);
			out = combineJPS(out, jp.js());
		}
		return out;
	}

	/**
	 * Given two JPI values, produce a simple one with comma(s)
	 * 
	 * @param js1
	 *            JPI value as String
	 * @param js2
	 *            JPI value as String
	 * @return combined JPI string
	 */
	public static String combineJPS(String js1, String js2) {
		String out = "", p1, p2;
		int n1, n2;
		// An empty side returns the other one unchanged.
		if (js1.isEmpty()) {
			return js2;
		} else if (js2.isEmpty()) {
			return js1;
		} else {
			// Brackets are fused only when both strings contain "(" and js2 starts with one.
			// "(1,2)" and "(3)" give "(1,2,3)"; "(1)+" and "(2)+" give "(1,2)+" because the
			// trailing signs match. Anything else is joined with a plain comma.
			if (js1.contains("(") && js2.contains("(")) {
				if (js2.startsWith("(")) {
					n1 = js1.lastIndexOf(")");
					n2 = js2.indexOf(")");
					boolean canBeCombined = false;
					if (js1.endsWith(")") && n2 == js2.length() - 1) {
						// a last bracket that holds only the parity, as in "3/2(-)", closes no spins
						canBeCombined = !js1.endsWith("(+)") && !js1.endsWith("(-)");
					} else {
						p1 = js1.substring(n1 + 1);
						p2 = js2.substring(n2 + 1);
						if (p1.equals(p2) && "+-".contains(p1)) {
							canBeCombined = true;
						}
					}
					if (canBeCombined) {
						out = js1.substring(0, n1) + "," + js2.substring(1);
					} else {
						out = js1 + "," + js2;
					}
				} else {
					out = js1 + "," + js2;
				}

				return out;
			} else {
				return js1 + "," + js2;
			}
		}
	}

	/**
	 * @param jp1
	 *            JPI
	 * @param jp2
	 *            JPI
	 * @return Return a lower JPI that is consistent to two inputs, return null
	 *         if there is no common lower bound.
	 */
	public static JPI betterLowerJPI(JPI jp1, JPI jp2) {
		// A null side returns the other, so a list can be folded starting from null; both null
		// gives null.
		if (jp1 == null) {
			return jp2;
		} else if (jp2 == null) {
			return jp1;
		} else if (!jp2.isUniqueSpin || !jp1.isUniqueSpin) {
			return null;
		} else {
			// Doubled spin plus 1e-5 before truncation, so a value like 2.9999 still becomes 3.
			int j1 = (int) (jp1.spinValue * 2.0f + 1e-5);
			int j2 = (int) (jp2.spinValue * 2.0f + 1e-5);
			// Tie order: lower spin, then firm spin, then known parity, then firm parity,
			// otherwise jp1. Opposite known parities give null.
			if (j1 < j2) {
				return jp1;
			} else if (j1 > j2) {
				return jp2;
			} else { // same spins
				if (jp1.isFirmSpin && !jp2.isFirmSpin) {
					return jp1;
				} else if (!jp1.isFirmSpin && jp2.isFirmSpin) {
					return jp2;
				} else {
					int p1 = jp1.parityCode;
					int p2 = jp2.parityCode;
					if (p1 * p2 < 0) { // cannot combine
						return null;
					} else if ((p1 != 0) && (p2 == 0)) {
						return jp1;
					} else if ((p1 == 0) && (p2 != 0)) {
						return jp2;
					} else if ((p1 == 0) && (p2 == 0)) {
						return jp1;
					} else { // same parity
						if (jp1.isFirmParity && !jp2.isFirmParity) {
							return jp1;
						} else if (!jp1.isFirmParity && jp2.isFirmParity) {
							return jp2;
						} else {
							return jp1;
						}
					}
				}
			}
		}
	}

	/**
	 * @param jp1
	 *            JPI
	 * @param jp2
	 *            JPI
	 * @return Return a higher JPI that is consistent to two inputs, return null
	 *         if there is no common higher bound.
	 */
	public static JPI betterUpperJPI(JPI jp1, JPI jp2) {
		if (jp1 == null) {
			return jp2;
		} else if (jp2 == null) {
			return jp1;
		} else if (!jp2.isUniqueSpin || !jp1.isUniqueSpin) {
			return null;
		} else {
			// Doubled spin plus 1e-5 before truncation, so a value like 2.9999 still becomes 3.
			int j1 = (int) (jp1.spinValue * 2.0f + 1e-5);
			int j2 = (int) (jp2.spinValue * 2.0f + 1e-5);
			// Same tie order as betterLowerJPI, but the higher spin wins first.
			if (j1 > j2) {
				return jp1;
			} else if (j1 < j2) {
				return jp2;
			} else { // same spins
				if (jp1.isFirmSpin && !jp2.isFirmSpin) {
					return jp1;
				} else if (!jp1.isFirmSpin && jp2.isFirmSpin) {
					return jp2;
				} else {
					int p1 = jp1.parityCode;
					int p2 = jp2.parityCode;
					if (p1 * p2 < 0) { // cannot combine
						return null;
					} else if ((p1 != 0) && (p2 == 0)) {
						return jp1;
					} else if ((p1 == 0) && (p2 != 0)) {
						return jp2;
					} else if ((p1 == 0) && (p2 == 0)) {
						return jp1;
					} else { // same parity
						if (jp1.isFirmParity && !jp2.isFirmParity) {
							return jp1;
						} else if (!jp1.isFirmParity && jp2.isFirmParity) {
							return jp2;
						} else {
							return jp1;
						}
					}
				}
			}
		}
	}

}
