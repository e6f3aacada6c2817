/*
 * Holds one mutable double with in-place arithmetic, plus static helpers for rounding, pattern
 * formatting and converting loosely typed values to double.
 */
package mlib;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;

/** Wrapper for a double value */

public class MDouble {

	  private double iValue;

	  public MDouble() {
		  setValue(0.0);
	  }
	  
	  public MDouble(double d) {
		  setValue(d);
	  }
	  
	  public double getValue() {
	    return iValue;
	  }

	  /**
	   * Returns the new value, as inc, dec, add and subtract do, so calls fit inside expressions.
	   */
	  public double setValue( double d) {
	    iValue = d;
	    return iValue;
	  }

	  public double inc() {
	    return iValue += 1.;
	  }

	  public double dec() {
	    return iValue -= 1.;
	  }

	  public double add( double d) {
	    iValue += d;
	    return iValue;
	  }

	  public double subtract(double d) {
	    iValue -= d;
	    return iValue;
	  }
	  
	/**
	 * Scales by ten to the power places, rounds half up to a long and scales back: round(3.14159,
	 * 2) goes 314.159, 314, 3.14. Negative places round to tens, hundreds and so on.
	 */
	public static double round(double d, int places) {
		double multiplier = Math.pow(10.0, places);
	    return Math.round(d * multiplier) / multiplier;
	}

	public static String formatDouble(double d, String sFormat) {	  
		DecimalFormat dFormat = new DecimalFormat(sFormat);
		return dFormat.format(d);
	}
	
	/**
	 * Null, blank text, a lone '-' and strings other than an optional minus followed by digits and
	 * dots give 0, e.g. (5) or 1e5; $1,234.50 loses '$' and commas and gives 1234.5. Types not
	 * listed reach the final cast to Double, which throws ClassCastException.
	 */
	public static double value(Object obj) {
		
		if (obj == null)
			return 0.0;
		
		if (obj instanceof Integer) {
			return ((Integer)obj).doubleValue();
		} else if (obj instanceof Long) {
			return ((Long)obj).doubleValue();
		} else if (obj instanceof BigInteger) {
			return ((BigInteger)obj).doubleValue();
		} else if (obj instanceof BigDecimal) {
			return ((BigDecimal)obj).doubleValue();
		} else if (obj instanceof Float) {
			return ((Float)obj).doubleValue();
		} else if (obj instanceof Double) {
			return ((Double)obj).doubleValue();
		} else if (obj instanceof String) {
			String s = ((String)obj).trim();
			if (s.equals(""))
				return 0;
			s = s.replaceAll("\\$","");
			s = s.replaceAll("&quot;","");
			s = s.replaceAll(",","");
			s = (s.startsWith("+") ? s.substring(1) : s);
			if (s.equals("") || s.equals("-"))
				return 0;
			if (s.matches("^-{0,1}[\\d.]*") == false)
				return 0;
			try {
				return Double.parseDouble(s.trim());
			} catch (NumberFormatException e) {
				System.out.println("[MDouble] Error: can't parse " + s.trim());
			}
			return 0.0;
		}
		return ((Double)obj).doubleValue();
	}
	
}
