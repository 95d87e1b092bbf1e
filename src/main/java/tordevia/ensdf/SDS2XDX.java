package tordevia.ensdf;

import tordevia.nds.util.Str;

/**
 * An ENSDF value: the string s with its uncertainty ds in units of the last digit of s, and the
 * same as doubles x and dx. ("12.30","40") is 12.3 +- 0.4; ("4.66E3","15") is 4660 +- 150; a
 * non-numeric ds such as "SY" gives dx=0. New values are written back to s and ds with the error
 * limit (see XDX2SDS).
 */
public class SDS2XDX {
	/**
	 * Trimmed copy of the value string. When a value is derived, it is rewritten from x and dx by
	 * XDX2SDS.
	 */
	private String s = "";
	private String ds = "";
	private double x = 0;
	private double dx = 0;
	private String ID = "";
	private String ref = "";
	/**
	 * The default 99 allows uncertainties of up to two digits, e.g. 12.3 +- 0.4 is written "12.30"
	 * "40".
	 */
	private int errorLimit = 99;

	public SDS2XDX() {
	}

	public SDS2XDX(String id) {
		ID = id;
	}

	public SDS2XDX(String s, String ds) {
		parse(s, ds);
	}

	private void parse(String s, String ds) {
		this.s = s.trim();
		this.ds = ds.trim();
		x = 0;
		dx = 0;
		// A non-numeric s leaves both x and dx at 0. A non-numeric ds such as "SY" still parses x
		// but leaves dx at 0.
		if(!Str.isNumeric(this.s)) return;
		x = Double.parseDouble(this.s);
		if(!Str.isNumeric(this.ds)) return;
		// The last digit of s is worth 10^(exponent-decimals): for "4.66E3" that is 3-2, so ds
		// "15" gives dx=150.
		String[] parts = this.s.toUpperCase().split("E");
		String mantissa = parts[0];
		int exponent = 0;
		if(parts.length>1) exponent = Integer.parseInt(parts[1]);
		int decimals = 0;
		if(mantissa.contains(".")) decimals = mantissa.length()-mantissa.indexOf('.')-1;
		dx = Double.parseDouble(this.ds)*Math.pow(10, exponent-decimals);
	}

	public String s() {
		return s;
	}

	public String ds() {
		return ds;
	}

	public double x() {
		return x;
	}

	public double dx() {
		return dx;
	}

	public String ID() {
		return ID;
	}

	public void setID(String id) {
		ID = id;
	}

	/**
	 * Sets the uncertainty string only, e.g. "SY"; dx keeps its value.
	 */
	public void setDS(String ds) {
		this.ds = ds;
	}

	public String ref() {
		return ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	public void setErrorLimit(int limit) {
		errorLimit = limit;
	}

	public void setValues(double x, double dx) {
		XDX2SDS xs = new XDX2SDS(x, dx, errorLimit);
		s = xs.s();
		ds = xs.ds();
		this.x = x;
		this.dx = dx;
	}

	/**
	 * Copies only the four value fields. ID, ref and the error limit stay as they are.
	 */
	public void setValues(SDS2XDX sx) {
		s = sx.s;
		ds = sx.ds;
		x = sx.x;
		dx = sx.dx;
	}

	public void setValues(XDX2SDS xs) {
		// x and dx are parsed back from the rounded strings, so they are the rounded values, not
		// the ones given to XDX2SDS.
		parse(xs.s(), xs.ds());
	}

	/**
	 * A new value x+x1 with the uncertainties added in quadrature, keeping this ID, limit and a
	 * non-numeric ds such as "SY".
	 */
	public SDS2XDX add(double x1, double dx1) {
		return derive(x+x1, Math.sqrt(dx*dx+dx1*dx1));
	}

	/**
	 * A new value this+sx; the uncertainties add in quadrature, or linearly when quadrature is
	 * false.
	 */
	public SDS2XDX add(SDS2XDX sx, boolean quadrature) {
		if(quadrature) return add(sx.x, sx.dx);
		return derive(x+sx.x, dx+sx.dx);
	}

	public SDS2XDX multiply(double k) {
		return derive(x*k, dx*Math.abs(k));
	}

	/**
	 * A new value k*x for a factor k with uncertainty dk.
	 */
	public SDS2XDX multiply(double k, double dk) {
		return derive(x*k, Math.sqrt(k*dx*k*dx+x*dk*x*dk));
	}

	private SDS2XDX derive(double x1, double dx1) {
		SDS2XDX out = new SDS2XDX(ID);
		// The limit is copied before setValues so that the new value is rounded the same way.
		out.errorLimit = errorLimit;
		out.ref = ref;
		out.setValues(x1, dx1);
		// A label such as "SY" replaces the numeric ds that setValues wrote. dx stays numeric.
		if(!ds.isEmpty() && !Str.isNumeric(ds)) out.ds = ds;
		return out;
	}
}
