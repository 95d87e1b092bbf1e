package tordevia.ensdf;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Writes a value x with uncertainty dx in the ENSDF way: ds is the uncertainty in units of the
 * last digit of s, taken at the smallest decimal place where it is no more than errorLimit. When
 * that place is above the units, s is written in E notation, e.g. (4657.23, 150.4, 99) gives
 * "4.66E3" and "15".
 */
public class XDX2SDS {
	private String s = "";
	private String ds = "";

	public XDX2SDS(double x, double dx, int errorLimit) {
		// !(dx>0) also catches NaN, so zero, negative, NaN and infinite dx all leave ds empty and
		// x unrounded.
		if(!(dx>0) || Double.isInfinite(dx)) {
			s = BigDecimal.valueOf(x).stripTrailingZeros().toPlainString();
			return;
		}
		BigDecimal bx = BigDecimal.valueOf(x);
		BigDecimal bdx = BigDecimal.valueOf(dx);
		// Starts below the first digit of dx so the loop only has to climb: 150.4 with limit 99
		// starts at e=-1 and stops at e=1 with ds=15.
		int e = (int)Math.floor(Math.log10(dx))-String.valueOf(errorLimit).length()-1;
		while(bdx.movePointLeft(e).setScale(0, RoundingMode.HALF_UP).doubleValue()>errorLimit) {
			e++;
		}
		ds = bdx.movePointLeft(e).setScale(0, RoundingMode.HALF_UP).toPlainString();
		// The value is rounded at the same decimal place as the last digit of ds.
		BigDecimal v = bx.setScale(-e, RoundingMode.HALF_UP);
		if(e<=0) {
			s = v.toPlainString();
		}
		else {
			// With e>0 the scale is negative: 4657.23 at e=1 has unscaled 466, written as "4.66E"
			// plus 2+1.
			String digits = v.unscaledValue().abs().toString();
			String sign = "";
			if(v.signum()<0) sign = "-";
			String mantissa = digits;
			if(digits.length()>1) mantissa = digits.charAt(0)+"."+digits.substring(1);
			s = sign+mantissa+"E"+(digits.length()-1+e);
		}
	}

	public String s() {
		return s;
	}

	public String ds() {
		return ds;
	}
}
