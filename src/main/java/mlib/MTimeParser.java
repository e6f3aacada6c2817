/*
 * Converts a loose time-of-day value into milliseconds since midnight, so that "9:46 AM", "8 PM",
 * ":25" and "3.5.6" all become a plain count of milliseconds. parse cleans the text, prep reduces
 * it to two-digit groups, and parseTimeString_HHMMSS sets those groups as hour, minute and second
 * on a calendar fixed at UTC-5. parse then subtracts that calendar's midnight. Integer and Long
 * inputs are taken as milliseconds already and bypass the text path.
 */
package mlib;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MTimeParser {

/**
 * Returns null for null input. Because the calendar is lenient, an hour such as 44 is not capped
 * at one day: it gives 44 hours of milliseconds.
 */
public static Long parse (Object zText) throws MException
{
	if (zText == null)
		return null ;
	if (zText instanceof Integer)
		return (new Long (((Integer)zText).intValue())) ;
	if (zText instanceof Long)
		return ((Long)zText) ;
	
	// return milliseconds time pattern ("HHMMSS")
	
	String mytext = (String) zText ;				// such as ":25 ","8 PM", "9:46 AM", etc.
	
	mytext = mytext.trim() ;
	// A leading colon would otherwise lose its place, since ":25" would turn into hour 25. Adding
	// a zero gives "0:25", which prep turns into "0025" (minute 25).
	if (mytext.startsWith(":"))
		mytext = "0" + mytext ;
	mytext = mytext.toUpperCase() ;
	mytext = MString.trimQuotes (mytext) ;
	mytext = mytext.trim() ;
	
	// Only digit groups survive, so "9:46 AM" gives "0946"; a PM marker adds twelve hours to an
	// hour below 12.
	boolean pm = mytext.contains ("PM") ;
	// The PM flag is read before prep, because prep keeps only digits.
	mytext = prep (mytext) ;						// returns text
	// Padding ensures that at least six characters reach the HHMMSS slicing. "22" becomes
	// "22000000", and "" becomes "000000", which is zero.
	if (mytext.length() < 6)
		mytext = mytext + "000000" ;
	// Only the first six digits are used. "19990203" gives hour 19, minute 99 and second 02, and
	// the lenient calendar rolls that over to 20:39:02.
	long l = parseTimeString_HHMMSS (mytext) ;
	// With "8 PM" the text is "08000000", the hour is 8, and twelve hours (43200000 ms) are added.
	// An hour of 12 or more is left as it is.
	if (pm && Integer.parseInt (mytext.substring(0,2)) < 12)
		l += 43200000 ;
	return (l - 18000000) ;
}

/**
 * Each run of one or two digits becomes one two-digit group, in order. "3.5.6" gives "030506", and
 * "20" gives "20". A longer run is cut into pairs, because the pattern matches at most two digits
 * at a time.
 */
private static String prep (String zString) throws MException
{	// such as "20", "4.5.8", "3 PM", 
	
	String mylText = "" ;

	Pattern myPattern = Pattern.compile ("[0-9]{1,2}") ;
	Matcher myMatcher = myPattern.matcher (zString) ;
	while (myMatcher.find())
	{	int myStart  = myMatcher.start() ;
		int myEnd    = myMatcher.end() ;
		String myWeb = zString.substring (myStart,myEnd) ;
		mylText = mylText + MString.lZeroPad (myWeb, 2) ;
	}

	return (mylText) ;
}

public static long parseTimeString_HHMMSS (String zText)
{	// never throws an exception

	// 18000000 ms is midnight at UTC-5, so the result less 18000000 is the time of day in any zone
	Calendar myCalendar = Calendar.getInstance (TimeZone.getTimeZone ("GMT-05:00"));
	// This fixes the date at the UTC-5 midnight, so only the time fields set below move the value
	// away from 18000000.
	myCalendar.setTimeInMillis (18000000) ;
	// With null text the result is exactly 18000000, which parse turns into zero.
	if (zText != null)
	{
		parseDateStringSetComponent (myCalendar, zText.substring(0,2), Calendar.HOUR_OF_DAY) ;			
		parseDateStringSetComponent (myCalendar, zText.substring(2,4), Calendar.MINUTE) ;			
		parseDateStringSetComponent (myCalendar, zText.substring(4,6), Calendar.SECOND) ;			
	}
	// Milliseconds are zeroed so that the result is a whole number of seconds.
	myCalendar.set (Calendar.MILLISECOND, 0) ;
	return(myCalendar.getTimeInMillis()) ;
}

/**
 * Parses the two-digit text and sets it on the named field. Any field index other than hour,
 * minute or second sets nothing.
 */
private static void parseDateStringSetComponent (Calendar zCalendar, String zNumber, int zComponentIndex)
{
	int iComponent = Integer.parseInt (zNumber) ;
	switch (zComponentIndex)
	{	
		case Calendar.HOUR_OF_DAY :
			zCalendar.set (Calendar.HOUR_OF_DAY,iComponent) ;
			break ;
		case Calendar.MINUTE :
			zCalendar.set (Calendar.MINUTE,iComponent) ;
			break ;
		case Calendar.SECOND :
			zCalendar.set (Calendar.SECOND,iComponent) ;
			break ;
	}
}

/**
 * Prints sample inputs through MDate.userTime, covering colon, dot and bare forms as well as
 * quoted and empty text.
 */
public static void main (String[] zArgs)
{
	try 
	{
		System.out.println (MDate.userTime (parse ("12:00:13"))) ;
		System.out.println (MDate.userTime (parse ("22"))) ;
		System.out.println (MDate.userTime (parse ("44"))) ;
		System.out.println (MDate.userTime (parse ("3.5.6"))) ;
		System.out.println (MDate.userTime (parse ("1"))) ;
		System.out.println (MDate.userTime (parse (""))) ;
		System.out.println (MDate.userTime (parse ("19990203"))) ;
		System.out.println (MDate.userTime (parse ("  990203"))) ;
		System.out.println (MDate.userTime (parse (" \"  11 \" "))) ;
		System.out.println (MDate.userTime (parse (" '  12 ' "))) ;
	}
	catch (Exception e)
	{
		e.printStackTrace();
	}
}

}
