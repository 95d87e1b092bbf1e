package tordevia.nds.util;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.util.Vector;

/**
 * String and text-file helpers, including the 80-column ENSDF record layout: NUCID in columns
 * 1-5, record type right-aligned in 6-8 and the text in 10-80.
 */
public class Str {

	public static boolean isNumeric(String s) {
		// Surrounding blanks are allowed. Also accepts ".5", "5." and E exponents, but not
		// "Infinity" or "NaN", which Double.parseDouble would take.
		return s!=null && s.trim().matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");
	}

	public static boolean isInteger(String s) {
		return s!=null && s.trim().matches("[+-]?\\d+");
	}

	public static boolean isLetter(char c) {
		return Character.isLetter(c);
	}

	public static String repeat(String s, int n) {
		if(n<=0) return "";
		return s.repeat(n);
	}

	public static String rtrim(String s) {
		// Removes trailing whitespace only. Leading column blanks stay.
		return s.replaceAll("\\s+$", "");
	}

	/**
	 * Writes s left-justified into the field of len characters starting at pos0, padding the line
	 * when it is shorter; a longer s is cut to the field.
	 */
	public static String replace(String line, int pos0, int len, String s) {
		// The line is padded first so that substring(pos0+len) stays in range.
		line = fixLineLength(line, Math.max(line.length(), pos0+len));
		return line.substring(0, pos0)+fixLineLength(s, len)+line.substring(pos0+len);
	}

	public static String fixLineLength(String line, int n) {
		// A longer line is cut, not kept.
		if(line.length()>=n) return line.substring(0, n);
		return line+repeat(" ", n-line.length());
	}

	/**
	 * Rounds a numeric string half up to n digits after the dot; other strings come back as they
	 * are.
	 */
	public static String roundToNDigitsAfterDot(String s, int n) {
		if(!isNumeric(s)) return s;
		return new BigDecimal(s.trim()).setScale(n, RoundingMode.HALF_UP).toPlainString();
	}

	public static Vector<String> readFile(File f) throws IOException {
		// ISO-8859-1 maps every byte to a char, so no input fails to decode.
		return new Vector<String>(Files.readAllLines(f.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1));
	}

	/**
	 * Splits lines into blocks at blank lines, as ENSDF datasets are separated; blank lines are
	 * left out.
	 */
	public static Vector<Vector<String>> splitStringBlock(Vector<String> lines) {
		Vector<Vector<String>> blocks = new Vector<Vector<String>>();
		Vector<String> block = new Vector<String>();
		for(String line:lines) {
			if(line.trim().isEmpty()) {
				// Runs of blank lines never produce empty blocks.
				if(block.size()>0) blocks.add(block);
				block = new Vector<String>();
			}
			else {
				block.add(line);
			}
		}
		if(block.size()>0) blocks.add(block);
		return blocks;
	}

	/**
	 * Drops the blank lines at both ends; the lines themselves keep their columns.
	 */
	public static Vector<String> trimV(Vector<String> lines) {
		int i0 = 0;
		int i1 = lines.size();
		while(i0<i1 && lines.get(i0).trim().isEmpty()) {
			i0++;
		}
		while(i1>i0 && lines.get(i1-1).trim().isEmpty()) {
			i1--;
		}
		return new Vector<String>(lines.subList(i0, i1));
	}

	public static String[] trimArray(String[] a) {
		String[] out = new String[a.length];
		for(int i=0; i<a.length; i++) {
			out[i] = a[i].trim();
		}
		return out;
	}

	/**
	 * The path without its extension: "data/x.ens" gives "data/x".
	 */
	public static String fileNamePrefix(String path) {
		int n = path.lastIndexOf('.');
		// A dot before the last separator belongs to a directory. Both '/' and the platform
		// separator are checked, so "data.d/x" comes back whole.
		if(n<=path.lastIndexOf(File.separatorChar) || n<=path.lastIndexOf('/')) return path;
		return path.substring(0, n);
	}

	/**
	 * Columns 1-9 of a record: the NUCID right-justified in 1-5 and the type right-aligned in 6-8.
	 */
	public static String makeENSDFLinePrefix(String NUCID, String type) {
		// %5s pads but does not cut, so a NUCID longer than five characters shifts the type out of
		// columns 6-8.
		return String.format("%5s%3s ", NUCID.trim().toUpperCase(), type);
	}

	/**
	 * Writes text into 80-column records, breaking after a blank or "$"; continuation records
	 * are marked in column 6 with 2, 3, ...
	 */
	public static Vector<String> makeENSDFLines(String NUCID, String type, String text) {
		final String marks = "23456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		Vector<String> lines = new Vector<String>();
		String prefix = makeENSDFLinePrefix(NUCID, type);
		// A type that already has a mark, e.g. "2 Q", makes numbering continue from that mark.
		char mark = prefix.charAt(5);
		text = text.trim();
		while(text.length()>0) {
			int n = text.length();
			if(n>71) {
				// 71 characters fill columns 10-80. The break is the last blank or "$" in that
				// span, and a "$" stays on its line.
				n = Math.max(text.lastIndexOf(' ', 70), text.lastIndexOf('$', 70))+1;
				// With no blank or "$" to break at, the text is cut hard at 71.
				if(n<=0) n = 71;
			}
			lines.add(fixLineLength(prefix+rtrim(text.substring(0, n)), 80));
			text = text.substring(n).trim();
			// A blank first mark has index -1, so the second record gets "2". Starting from "2",
			// the third record gets "4". Past "Z" the mark stays "Z".
			int k = lines.size()-1+marks.indexOf(mark)+1;
			prefix = prefix.substring(0, 5)+marks.charAt(Math.min(k, marks.length()-1))+prefix.substring(6);
		}
		return lines;
	}
}
