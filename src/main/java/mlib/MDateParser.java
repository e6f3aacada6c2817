/*
 * Turns free-form date text into a Date by reducing it to a fixed-width digit string and choosing
 * a field order. The public parse upper-cases and strips quotes, replaces a month name or
 * abbreviation with its number, and decides whether the year leads. It then gathers the digit runs
 * in prep, adds a century to a six-digit result and zero-pads missing time fields. The private
 * parse hands the digits to one of the fixed-layout parseDateString_ methods, which all fill a
 * cleared Calendar through parseDateStringSetComponent. The result is rejected when its year
 * passes iMaxYear.
 */
package mlib;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MDateParser {
	
	/**
	 * Full names are searched first and cut to their first three letters, so the abbreviation pass
	 * then finds them; only the first name found in array order is rewritten.
	 */
	public static String[] monthWords = { "January", "February", "March", "April", "May", "June", "July", "August", "Sepember", "October", "November", "December" };
	/**
	 * Calendar order matters: the position in this array plus one is the month number written into
	 * the text.
	 */
	public static String[] months = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

	/**
	 * Checked after every successful public parse, and a later year throws MException; public and
	 * mutable, so a change applies to every caller.
	 */
	public static int iMaxYear = 2040;
	
	
	/**
	 * Month-first by default for all-numeric dates, e.g. 2/3/99 reads as 3 February 1999.
	 */
	public static Date parse(String s) throws MException {
		return parse(s,false);
	}
	
	/**
	 * Returns null for null or blank text and throws MException when the digit count is not 6, 8,
	 * 12 or 14. A month name found after the first character forces day-first order: 3-Feb-99
	 * becomes 3-2-99, prep gives 030299, the century makes 03021999, padding gives 03021999000000
	 * and the DDMMYYYY layout reads 3 February 1999.
	 */
	public static Date parse(String text, boolean dateFirst) throws MException {

		if (text == null)
			return null;
		
		text = text.trim();
		if (text.equals(""))
			return null;
		
		// Matching runs on an upper-cased copy so month names match in any case; text is kept only
		// for the error message in prep.
		String work = text.toUpperCase();
		
		work = MString.trimQuotes(work);
		work = work.trim();
		
		int mp = -1;
		
		for (String w : monthWords) {
			String m = w.toUpperCase();
			int pos = work.indexOf(m);
			if (pos != -1) {
				// E.g. 03-FEBRUARY-99 becomes 03-FEB-99; mp records where the name sat.
				work = work.substring(0, pos) + m.substring(0,3) + work.substring(pos + m.length());
				mp = pos;
				break;
			}
		}
		
		int monthNumber = 0;
		for (String w : months) {
			String m = w.toUpperCase();
			int j = work.indexOf(m);
			monthNumber ++;
			if (j != -1) {
				// The abbreviation is swapped for its month number, so 3-FEB-99 becomes 3-2-99; mp
				// keeps the offset that later decides day-first order.
				work = work.substring(0, j) + monthNumber + work.substring(j + m.length());
				mp = j;
				break;
			}
		}
			
		// Undelimited text such as 990203 or 19990203 is treated as year-first; delimited text is
		// year-first only when its leading digit run is exactly four long, as in 1999-02-03.
		boolean yearFirst = (!isDelimited(work) || yearFirst(work) == true);
		// six numbers of one or two digits: a date with a two-digit year and hh:mm:ss
		boolean twoDigitYearTime = work.matches("(\\d{1,2}\\D+){5}\\d{1,2}");

		work = prep(text, work);

		if (work.length() == 6) {
			// the century goes before the two year digits: first when year-first, else last
			int y = yearFirst ? 0 : 4;
			int yy = Integer.parseInt(work.substring(y, y + 2));
			// Years above 50 get 19, the rest 20: 990203 becomes 19990203 and 450203 becomes
			// 20450203.
			work = work.substring(0,y) + ((yy > 50) ? 19 : 20) + work.substring(y);
		}
		// Right-padding to 14 supplies midnight for absent time fields, e.g. 19990203 to
		// 19990203000000; a twelve-digit two-digit-year date-time stays as is so a YY layout reads
		// it.
		if (!twoDigitYearTime)
			work = MString.rPad(work, '0', 14);
	
		// A month name at the very start, as in FEB 3 1999, leaves the order month-first.
		dateFirst = dateFirst || (mp > 0);

		Date d = parse(work, yearFirst, dateFirst);
		
		int y = MDate.getYear(d);
		if (y > iMaxYear)
			throw new MException("Error: Max year (" + iMaxYear + ") exceeded; found " + y);
		
		return (d);
	}

	/**
	 * True when any non-digit remains, such as a separator, a space or a leftover letter.
	 */
	private static boolean isDelimited(String value) {
		Pattern p = Pattern.compile("[^0-9]");   // the pattern to search for
        Matcher m = p.matcher(value);

        if (m.find()) {
        	return true;
        }
        return false;
	}

	/**
	 * The pattern can match an empty prefix, so yyyy is an empty string rather than null when the
	 * text starts with a non-digit.
	 */
	private static boolean yearFirst(String value) {

		Pattern p = Pattern.compile("^[0-9]*");   // the pattern to search for
        Matcher m = p.matcher(value);

        String yyyy = null;
        if (m.find()) {
        	yyyy = m.group();
        }

		if (yyyy.length() == 4)
			return true;
		
		return false;
	}
	
	/**
	 * Concatenates every run of up to four digits, each zero-padded to at least two characters:
	 * 2/3/99 gives 020399 and 02-3-1999 0:0:0 gives 02031999000000. A run longer than four digits
	 * is cut into four-digit chunks by the regex.
	 */
	private static String prep(String text, String value) throws MException {

		String r = "";

		Pattern p = Pattern.compile("[0-9]{1,4}");   // the pattern to search for
        Matcher m = p.matcher(value);
 
        int start;
        int end;
        while (m.find()) {
        	start = m.start();
            end = m.end();
            String c = value.substring(start,end);
            r += MString.lZeroPad(c, 2);
        }

        int d = r.length();

        if (d != 6 && d != 8 && d != 12 && d != 14) 
        	throw new MException("Invalid date contents: " + (!text.equals("") ? text : "[empty-string]"));
		
		return r;
	}

	
	/**
	 * Year-first wins, then month-first or day-first; 14 digits carry a four-digit year and 12 a
	 * two-digit one, and any other length yields null.
	 */
	private static Date parse(String digits, boolean yearFirst, boolean dateFirst) {

		int d = digits.length();

		if (yearFirst && d == 14)
			return parseDateString_YYYYMMDDHHMMSS(digits);
		if (yearFirst && d == 12)
			return parseDateString_YYMMDDHHMMSS(digits);
		if (!dateFirst && d == 14)
			return parseDateString_MMDDYYYYHHMMSS(digits);
		if (!dateFirst && d == 12)
			return parseDateString_MMDDYYHHMMSS(digits);
		if (dateFirst && d == 14)
			return parseDateString_DDMMYYYYHHMMSS(digits);
		if (dateFirst && d == 12)
			return parseDateString_DDMMYYHHMMSS(digits);
		
		return null;
	}
	
	
	/**
	 * The date-only wrappers in this class append six zeros, so the time is midnight.
	 */
	public static Date parseDateString_YYYYMMDD(String s) {
		return parseDateString_YYYYMMDDHHMMSS(s + "000000");
	}
	
	/**
	 * Year sits at offsets 0-4, month 4-6, day 6-8, then hour, minute and second in pairs; the
	 * index passed with each slice picks the Calendar field. A null string leaves all fields
	 * cleared.
	 */
	public static Date parseDateString_YYYYMMDDHHMMSS(String s) {

		Calendar c = Calendar.getInstance();
		// Clearing first keeps fields of the current time out of the result.
		c.clear();
		
		if (s != null) {
			parseDateStringSetComponent(c, s.substring(0, 4), 2); 
			parseDateStringSetComponent(c, s.substring(4, 6), 0); 
			parseDateStringSetComponent(c, s.substring(6, 8), 1); 
			parseDateStringSetComponent(c, s.substring(8, 10), 3); 
			parseDateStringSetComponent(c, s.substring(10, 12), 4); 
			parseDateStringSetComponent(c, s.substring(12, 14), 5); 
		}
		c.set(Calendar.MILLISECOND, 0);
		return (c.getTime());		
	}

	public static Date parseDateString_YYMMDD(String s) {
		return parseDateString_YYMMDDHHMMSS(s + "000000");
	}
	
	/**
	 * The two-digit year in the first pair is expanded by parseDateStringSetComponent: 99 becomes
	 * 1999, 05 becomes 2005.
	 */
	public static Date parseDateString_YYMMDDHHMMSS(String s) {

		Calendar c = Calendar.getInstance();
		c.clear();
		
		if (s != null) {
			parseDateStringSetComponent(c, s.substring(0, 2), 2); 
			parseDateStringSetComponent(c, s.substring(2, 4), 0); 
			parseDateStringSetComponent(c, s.substring(4, 6), 1); 
			parseDateStringSetComponent(c, s.substring(6, 8), 3); 
			parseDateStringSetComponent(c, s.substring(8, 10), 4); 
			parseDateStringSetComponent(c, s.substring(10, 12), 5); 
		}
		c.set(Calendar.MILLISECOND, 0);
		return (c.getTime());		
	}

	public static Date parseDateString_MMDDYYYY(String s) {
		return parseDateString_MMDDYYYYHHMMSS(s + "000000");
	}
	
	/**
	 * E.g. 02031999000000 reads as 3 February 1999 at midnight.
	 */
	public static Date parseDateString_MMDDYYYYHHMMSS(String s) {

		Calendar c = Calendar.getInstance();
		c.clear();
		
		if (s != null) {
			parseDateStringSetComponent(c, s.substring(0, 2), 0); 
			parseDateStringSetComponent(c, s.substring(2, 4), 1); 
			parseDateStringSetComponent(c, s.substring(4, 8), 2); 
			parseDateStringSetComponent(c, s.substring(8, 10), 3); 
			parseDateStringSetComponent(c, s.substring(10, 12), 4); 
			parseDateStringSetComponent(c, s.substring(12, 14), 5); 
		}
		c.set(Calendar.MILLISECOND, 0);
		return (c.getTime());		
	}

	public static Date parseDateString_MMDDYY(String s) {
		return parseDateString_MMDDYYHHMMSS(s + "000000");
	}
	
	/**
	 * The layout for twelve-digit input such as 030299010203 from 3/2/99 1:2:3.
	 */
	public static Date parseDateString_MMDDYYHHMMSS(String s) {

		Calendar c = Calendar.getInstance();
		c.clear();
		
		if (s != null) {
			parseDateStringSetComponent(c, s.substring(0, 2), 0); 
			parseDateStringSetComponent(c, s.substring(2, 4), 1); 
			parseDateStringSetComponent(c, s.substring(4, 6), 2); 
			parseDateStringSetComponent(c, s.substring(6, 8), 3); 
			parseDateStringSetComponent(c, s.substring(8, 10), 4); 
			parseDateStringSetComponent(c, s.substring(10, 12), 5); 
		}
		c.set(Calendar.MILLISECOND, 0);
		return (c.getTime());		
	}

	public static Date parseDateString_DDMMYYYY(String s) {
		return parseDateString_DDMMYYYYHHMMSS(s + "000000");
	}
	
	/**
	 * Day before month: 03021999000000 reads as 3 February 1999.
	 */
	public static Date parseDateString_DDMMYYYYHHMMSS(String s) {

		Calendar c = Calendar.getInstance();
		c.clear();
		
		if (s != null) {
			parseDateStringSetComponent(c, s.substring(0, 2), 1); 
			parseDateStringSetComponent(c, s.substring(2, 4), 0); 
			parseDateStringSetComponent(c, s.substring(4, 8), 2); 
			parseDateStringSetComponent(c, s.substring(8, 10), 3); 
			parseDateStringSetComponent(c, s.substring(10, 12), 4); 
			parseDateStringSetComponent(c, s.substring(12, 14), 5); 
		}
		c.set(Calendar.MILLISECOND, 0);
		return (c.getTime());		
	}

	public static Date parseDateString_DDMMYY(String s) {
		return parseDateString_DDMMYYHHMMSS(s + "000000");
	}
	
	public static Date parseDateString_DDMMYYHHMMSS(String s) {

		Calendar c = Calendar.getInstance();
		c.clear();
		
		if (s != null) {
			parseDateStringSetComponent(c, s.substring(0, 2), 1); 
			parseDateStringSetComponent(c, s.substring(2, 4), 0); 
			parseDateStringSetComponent(c, s.substring(4, 6), 2); 
			parseDateStringSetComponent(c, s.substring(6, 8), 3); 
			parseDateStringSetComponent(c, s.substring(8, 10), 4); 
			parseDateStringSetComponent(c, s.substring(10, 12), 5); 
		}
		c.set(Calendar.MILLISECOND, 0);
		return (c.getTime());		
	}

	/**
	 * Index 0 is month, 1 day, 2 year, 3 hour, 4 minute, 5 second; other indexes are ignored. A
	 * Calendar is lenient by default, so month 13 rolls into the next year instead of failing.
	 */
	private static void parseDateStringSetComponent(Calendar c, String number,  int componentIndex) {
		int iComponent = Integer.parseInt(number);
		switch (componentIndex) {
			// Calendar months count from zero, so 02 becomes 1 for February.
			case 0 : iComponent --;
					c.set(Calendar.MONTH, iComponent);
					break;
			case 1 : c.set(Calendar.DATE, iComponent);
					break;
			// 0 to 50 land in the 2000s and 51 to 99 in the 1900s; four-digit years pass
			// unchanged, though a padded 0045 also becomes 2045.
			case 2 : if (iComponent <= 50)
							iComponent += 2000;
						else if (iComponent > 50 && iComponent < 100)
							iComponent += 1900;
					c.set(Calendar.YEAR, iComponent);
					break;
			case 3 : c.set(Calendar.HOUR_OF_DAY, iComponent);
					break;
			case 4 : c.set(Calendar.MINUTE, iComponent);
					break;
			case 5 : c.set(Calendar.SECOND, iComponent);
					break;
		}
	}
	
	/**
	 * Sample run; the first MException ends it with a printed stack trace.
	 */
	public static void main(String[] args) {
		try {
			System.out.println(MDate.userDateTime(MDateParser.parse("3-Feb-99")));
			System.out.println(MDate.userDateTime(MDateParser.parse("03-Feb-1999")));
			System.out.println(MDate.userDateTime(MDateParser.parse("03-February-99")));
			System.out.println(MDate.userDateTime(MDateParser.parse("2/3/99")));
			System.out.println(MDate.userDateTime(MDateParser.parse("02-3-1999")));
			System.out.println(MDate.userDateTime(MDateParser.parse("02-3-1999 0:0:0")));
			System.out.println(MDate.userDateTime(MDateParser.parse("19990203")));
			System.out.println(MDate.userDateTime(MDateParser.parse("  990203")));
			System.out.println(MDate.userDateTime(MDateParser.parse(" \"  990203 \" ")));
			System.out.println(MDate.userDateTime(MDateParser.parse(" '  990203 ' ")));
		} catch (Exception e) {e.printStackTrace();}
	}
	
}
