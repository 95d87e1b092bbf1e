package tordevia.nds.latex;

/**
 * Translation tables for the library's LaTeX output; nothing in this program reads one, so there
 * is nothing to prepare.
 */
public class Translator {
	/**
	 * Left empty, so any number of calls has no effect.
	 */
	public static void init() {
	}
}
