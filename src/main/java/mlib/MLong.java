/*
 * Mutable long counter with pre- and post-increment methods, plus static helpers for min, max and
 * turning arbitrary objects into a long.
 */
package mlib;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

public class MLong {
	private long iV;
	
	public MLong() { setValue(0); }
	public MLong(int i) { setValue(i); }
	
	public long getValue() { return iV; }
	
	public long setValue(long i) { 
		return iV = i;
	}
	
	public long inc() { 
		iV++;
		return iV;
	}
	
	/**
	 * Returns the value before the increment, like i++, where inc is like ++i.
	 */
	public long pinc() { 
		iV++;
		return iV - 1;
	}
	
	public long dec() {
		iV--;
		return iV;
	}
	
	public long add(long i) {
		iV = iV + i;
		return iV;
	}
	
	public long subtract(long i) {
		iV = iV - i;
		return iV;
	}
    
    public static long min(long i, long j) {
        return (i < j) ? i : j;
    }
    
    public static long max(long i, long j) {
        return (i > j) ? i : j;
    }

	/**
	 * Choose the smallest value
	 * @param values
	 * @return Return smallest positive value given input values. If there are no positive values
	 *   then return -1
	 */
	public static long min_positive(long[] values) {
		// -1 is both the "none found" result and the marker for no candidate yet; zero counts as
		// positive, so {5, -3, 0, 2} gives 0.
		long min = -1;
		
		for(long v : values) {
			if(v > -1 && (v < min || min == -1)) min = v;
		}
		
		return min;
	}
	
	/**
	 * Numbers convert with longValue, so fractions truncate toward zero; a Date gives epoch
	 * milliseconds, and any other type is cast to Long.
	 */
	public static  long value(Object obj) {
		// Null gives 0.
		if(obj == null) return 0;
		else if(obj instanceof Integer)
			return (long) ((Integer) obj);
		else if(obj instanceof Long)
			return (long) ((Long) obj);
		else if(obj instanceof BigInteger)
			return ((BigInteger) obj).longValue();
		else if(obj instanceof BigDecimal)
			return ((BigDecimal) obj).longValue();
		else if(obj instanceof Float)
			return ((Float) obj).longValue();
		else if(obj instanceof Double)
			return ((Double) obj).longValue();
		else if(obj instanceof String) {
			// Cleanup example: " +$1,234.99 " trims, drops "$" and commas, drops "+", cuts at the
			// period and yields 1234; "-5.7" yields -5.
			String s = ((String) obj).trim();

			if(s.equals("")) return 0;
					
					// Just let use try and and convert here				
					s = s.replaceAll("\\$", "");
					s = s.replaceAll("&quot;", "");
					s = s.replaceAll(",", "");
					
					s = s.startsWith("+") ? s.substring(1) : s;
					
					int period = s.indexOf(".");
					if(period != -1) {
						// Cut off numbers after the period!
						s = s.substring(0, period);
					}
					
					if(s.equals("") || s.equals("-")) return 0;
							
							// Only an optional minus followed by digits is parsed; "12a" returns 0
							// without an attempt.
							if(!s.matches("^-{0,1}\\d*"))
								return 0;
							
							// Digit strings past the long range fail here, print a message and
							// give 0.
							try {
								return Long.parseLong(s.trim());
							} catch(NumberFormatException e) {
								System.out.println("[MLong] Error: can't parse " + s.trim());
								
		    	return 0;
		    }
		} else if(obj instanceof Date)
			return ((Date) obj).getTime();
		else
			return (Long) obj;
	}
}
