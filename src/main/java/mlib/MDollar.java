/*
 * Formats doubles as default-locale currency text and parses US-style currency strings back to
 * Double.
 */
package mlib;

import java.text.NumberFormat;

public class MDollar {
	
	// returns currency in default locale
	
    public static String format(double d) {

        return NumberFormat.getCurrencyInstance().format(new Double(d)).trim();
    }
    
	public static String formatLPad(double d, int width) {
		String s = format(d);
		return MString.lPad(s, width);
	}
	
	public static String formatNoCents(double d) {
		String s = format(d);
		// Needs a '.' in the formatted text, as US output has: $1,234.56 becomes $1,234; without
		// one the substring throws.
		return s.substring(0,s.indexOf('.')).trim();
	}

    /**
     * The sign may be a leading or trailing '-' or surrounding parentheses, then an optional '$':
     * ($1,234.50) becomes -1234.5. Text that Double.parseDouble rejects throws
     * NumberFormatException.
     */
    public static Double parse(String s) {
		// method applies to USA currency format

		int sign = 1;
		
		s = MString.replace(s,",","").trim();  // remove ,
		s = MString.replace(s," ","");         // and spaces
		
		if (s.startsWith("-")) {
			s = s.substring(1).trim();  // remove -
			sign = -1;
		} else if (s.endsWith("-")) {
			s = s.substring(0,s.length()-1).trim();  // remove -
			sign = -1;
		} else if (s.startsWith("(") && s.endsWith(")")) {
			s = s.substring(1,s.length()-1).trim();  // remove parens
			sign = -1;
		} 
		
		if (s.startsWith("$"))
			s = s.substring(1).trim();

		double d = sign * Double.parseDouble(s);

		return new Double(d);
	}

}
