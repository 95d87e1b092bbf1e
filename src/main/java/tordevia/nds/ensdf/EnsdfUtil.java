package tordevia.nds.ensdf;

import tordevia.ensdf.JPI;
import tordevia.ensdf.Level;
import tordevia.ensdf.SDS2XDX;
import tordevia.nds.util.Str;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

public class EnsdfUtil {

	/**
	 * An NSR keynumber: year, two letters, two digits, e.g. "2021WA16" or "2024Ab11".
	 */
	public static boolean isKeynumber(String s) {
		// Exactly eight characters. The two letters may be in either case.
		return s!=null && s.matches("\\d{4}[A-Za-z]{2}\\d{2}");
	}

	/**
	 * "label=s {Ids}" as ENSDF comment text, e.g. "S(2n)=123 {I4}"; an empty label leaves out
	 * "label=".
	 */
	public static String printValueAsComment(String label, String s, String ds) throws IOException {
		// A null or non-numeric s throws instead of printing a bare uncertainty.
		if(!Str.isNumeric(s)) throw new IOException("not a value: "+s);
		String out = s;
		if(!label.isEmpty()) out = label+"="+s;
		// A numeric ds goes in braces as "{I4}". A label such as "SY" is appended as plain text.
		if(Str.isNumeric(ds)) out += " {I"+ds.trim()+"}";
		else if(!ds.trim().isEmpty()) out += " "+ds.trim();
		return out;
	}

	/**
	 * "label=s ds" as a field of a continuation record, followed by x.
	 */
	public static String printValueAsContinuation(String label, String s, String ds, String x) throws IOException {
		if(!Str.isNumeric(s)) throw new IOException("not a value: "+s);
		String out = label+"="+s;
		if(!ds.trim().isEmpty()) out += " "+ds.trim();
		return out+x;
	}

	/**
	 * A copy of sx rounded with the default error limit of SDS2XDX; a non-numeric uncertainty
	 * leaves sx as it is.
	 */
	public static SDS2XDX reformatSDSForENSDFComment(SDS2XDX sx) {
		// Returns sx itself, not a copy, so a change to the result also changes sx.
		if(!Str.isNumeric(sx.ds())) return sx;
		SDS2XDX out = new SDS2XDX(sx.ID());
		// The new object has the default limit, so a value written with a wider limit is rounded
		// again: 9541.17 with 8479 becomes 9541 with 85.
		out.setValues(sx.x(), sx.dx());
		out.setRef(sx.ref());
		return out;
	}

	public static float s2f(String s) {
		// A blank or non-numeric string gives 0, the same as "0".
		if(!Str.isNumeric(s)) return 0;
		return Float.parseFloat(s.trim());
	}

	public static void saveENSDF(Vector<String> lines, String path) throws IOException {
		// Same charset as Str.readFile, and "\n" endings on every platform.
		PrintWriter out = new PrintWriter(path, "ISO-8859-1");
		for(String line:lines) {
			out.write(line+"\n");
		}
		out.close();
	}

	/**
	 * The first n decay modes of a level joined by ";" without the "%" signs, e.g. "B-=100;IT=0.2".
	 */
	public static String printDecayMode(Level lev, int n) {
		Vector<String> modesV = lev.decayModesV();
		String out = "";
		for(int i=0; i<n && i<modesV.size(); i++) {
			if(i>0) out += ";";
			out += modesV.get(i).replace("%", "").replaceAll("\\s+", " ");
		}
		return out;
	}

	/**
	 * The single-spin options of a J-pi string, each with the brackets and parity that apply to
	 * it: "(1/2,3/2)+" gives "(1/2)+" and "(3/2)+", "1/2+,3/2-" gives "1/2+" and "3/2-".
	 */
	public static String[] parseExactJPI(String js) {
		Vector<String> out = new Vector<String>();
		// split at commas outside brackets; a bracketed list shares its brackets and what follows
		for(String s:js.split(",(?![^(]*\\))")) {
			s = s.trim();
			int n = s.indexOf(")");
			String[] ps = {s};
			String pre = "", post = "";
			// Only a leading bracket is split. post is taken from ")" on, e.g. ")+", and is shared
			// by every option.
			if(s.startsWith("(") && n>0) {
				ps = s.substring(1, n).split(",");
				pre = "(";
				post = s.substring(n);
			}
			for(String p:ps) {
				p = pre+p.trim()+post;
				// pieces without one spin (a range, a bare parity) are dropped, so JPIminusL and
				// JPIplusL, which recurse on each piece, always get a unique spin
				if(new JPI(p).isUniqueSpin()) out.add(p);
			}
		}
		return out.toArray(new String[0]);
	}
}
