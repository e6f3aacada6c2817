/*
 * Date helpers: the current time, truncation to midnight, fixed-pattern formatting, calendar
 * arithmetic by a unit letter, month boundaries and SQL date literals. Month ends come from
 * startOfMonth: endOfMonth takes the start of the following month and steps back one second. Every
 * method works in the default time zone except userTime, which formats in UTC so that a
 * millisecond offset from midnight prints as that clock time. Each formatter is created per call,
 * so no SimpleDateFormat instance is shared between threads.
 */
package mlib;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class MDate {

	/**
	 * mo is not read. dateToday and timeStamp take the current time from here, while the
	 * month-boundary methods read the clock through Calendar.getInstance instead.
	 */
	public static Date dateNow(MO mo) throws MException {
		return new Date();
	}

	/**
	 * Today at 00:00:00.000.
	 */
	public static Date dateToday(MO mo) throws MException {
		Calendar c = Calendar.getInstance();
		c.setTime(dateNow(mo));
		// Clears hours through milliseconds in the local zone, so the result is the same instant
		// for any call made on the same local day.
		startOfDay(c);
		return c.getTime();
	}

	public static String userDateTime(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
	}

	public static String userDate(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd").format(d);
	}

	/**
	 * HH:mm:ss of a time of day in milliseconds since midnight, as MTimeParser.parse gives.
	 */
	public static String userTime(long t) {
		SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss");
		// Reads t as an offset from the epoch in UTC, so 0 prints 00:00:00 in any zone. For
		// example, 20 * 3600000 prints 20:00:00. Values of a day or more wrap, because only
		// HH:mm:ss is printed.
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(t));
	}

	/**
	 * Compact and safe in file names: yyyyMMddHHmmss.
	 */
	public static String timeStamp(MO mo) throws MException {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(dateNow(mo));
	}

	public static int getYear(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		return c.get(Calendar.YEAR);
	}

	/**
	 * Adds n units to d; the unit is 'Y' year, 'M' month, 'D' day, 'H' hour or 'N' minute.
	 */
	public static Date add(Date d, char unit, int n) throws MException {
		int field;
		// The match ignores case. 'M' means month, so minutes use 'N', and any other letter
		// throws.
		switch (Character.toUpperCase(unit)) {
			case 'Y': field = Calendar.YEAR; break;
			case 'M': field = Calendar.MONTH; break;
			case 'D': field = Calendar.DAY_OF_MONTH; break;
			case 'H': field = Calendar.HOUR_OF_DAY; break;
			case 'N': field = Calendar.MINUTE; break;
			default: throw new MException("[MDate] Error: unknown unit '" + unit + "'");
		}
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		// Calendar.add carries into larger fields and clamps the day of month when the target
		// month is shorter.
		c.add(field, n);
		return c.getTime();
	}

	public static Date startOfThisMonth() {
		return startOfMonth(0);
	}

	public static Date endOfThisMonth() {
		return endOfMonth(0);
	}

	public static Date startOfLastMonth() {
		return startOfMonth(-1);
	}

	public static Date endOfLastMonth() {
		return endOfMonth(-1);
	}

	public static String dbToDate(MO mo, long t) {
		return dbToDate(mo, new Date(t));
	}

	/**
	 * The SQL literal of d for the connected product; a null date gives null.
	 */
	public static String dbToDate(MO mo, Date d) {
		if (d == null)
			return null;
		String s = "'" + userDateTime(d) + "'";
		// With a null mo or no connection, the plain quoted literal is returned.
		if (mo != null && mo.getDBConnection() != null && mo.getDBConnection().isOracle())
			return "to_date(" + s + ", 'YYYY-MM-DD HH24:MI:SS')";
		return s;
	}

	private static void startOfDay(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
	}

	private static Date startOfMonth(int months) {
		Calendar c = Calendar.getInstance();
		// months is relative to now: 0 gives this month and -1 gives last month. Setting day 1
		// after the add means the result does not depend on how long the target month is.
		c.add(Calendar.MONTH, months);
		c.set(Calendar.DAY_OF_MONTH, 1);
		startOfDay(c);
		return c.getTime();
	}

	private static Date endOfMonth(int months) {
		Calendar c = Calendar.getInstance();
		// The end is the last day at 23:59:59.000, so an instant in that day's final second, past
		// .000, falls after it.
		c.setTime(startOfMonth(months + 1));
		c.add(Calendar.SECOND, -1);
		return c.getTime();
	}
}
