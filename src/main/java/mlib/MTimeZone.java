/*
 * Chooses one time zone when the object is built and holds it for getTimeZone. One constructor
 * takes it from the server's "Server-Zulu-Offset" argument in whole hours. The other takes it from
 * the user's SysTimeZone row, with daylight-saving rules. In either case the zone is null when the
 * source value is missing or malformed.
 */
package mlib;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class MTimeZone extends MLogic {

/**
 * Null when no usable zone was found, so callers of getTimeZone must allow for null.
 */
private TimeZone iTimeZone ;

	public MTimeZone (MO zMO) throws MException
	{
		super (zMO) ;
		iTimeZone = getServerTimeZone (zMO) ;
	}

	public MTimeZone (MO zMO, MDataSet zUserDS) throws MException
	{
		super (zMO) ;
		iTimeZone = getUserTimeZone (zMO, zUserDS) ;
	}

private static TimeZone getServerTimeZone (MO zMO) throws MException
{
String myServerOffset = zMO.getArg ("Server-Zulu-Offset") ;
	if (myServerOffset == null)
		return (null) ;
// The offset must be a whole number of hours, so "-5" gives -18000000 ms. Non-numeric text throws
// NumberFormatException.
int myI1 = Integer.parseInt (myServerOffset) ;
int myI2 = (int) (myI1 * 3600000L) ;
	return new SimpleTimeZone (myI2, "ServerTime") ;
}

private static TimeZone getUserTimeZone (MO zMO, MDataSet zUserDS) throws MException
{
long myUTZId = zUserDS.getLong ("SysTimeZoneId") ;
	// A zero id means the user has no zone assigned.
	if (myUTZId == 0)
		return (null) ;
MDataSet myUTZDS = MDataSet.readOnPK (zMO, "SysTimeZone", myUTZId) ;
String myUTCVector = myUTZDS.getString ("UTC") ; 			// UTC-05:00						
	// Only the exact form "UTC" plus a sign, two hour digits, a colon and two minute digits is
	// accepted, nine characters in all.
	if (myUTCVector == null || myUTCVector.length() != 9 || myUTCVector.substring (0, 3).equals ("UTC") == false)
		return (null) ;
String[] mySS = myUTCVector.substring (3).split (":") ;
	if (mySS.length != 2)
		return (null) ;
	// The plus sign is stripped before parseInt. A minus sign is kept, so it can set myMMSign.
	if (mySS[0].startsWith("+"))
		mySS[0] = mySS[0].substring(1) ;						// strip leading '+'
int myHH = Integer.parseInt (mySS[0]) ;
int myMM = Integer.parseInt (mySS[1]) ;
int myMMSign = mySS[0].startsWith ("-") ? -1 : 1 ;			// minutes follow the sign of the hours
// For "UTC+05:30" this gives 5*3600000 + 30*60000 = 19800000. For "UTC-03:30" it gives -10800000 -
// 1800000 = -12600000.
int myI1 = (int) (myHH * 3600000L) + myMMSign * (int) (myMM * 60000L) ;
// The row supplies the start and end rules for daylight time. A zero start day or end day leaves
// daylight time off, and invalid rule values throw IllegalArgumentException.
TimeZone myLocalTimeZone = new SimpleTimeZone 
		(
			myI1, 									// SysTimeZone offset 
			"UserLocalTime",						// name 
			myUTZDS.getInt ("DSTSM"), 				// beg month 
			myUTZDS.getInt ("DSTSD"),				// beg day of month 
			myUTZDS.getInt ("DSTSW"),				// beg day of week 
			myUTZDS.getInt ("DSTST"),				// beg time 
			myUTZDS.getInt ("DSTEM"),				// end month 
			myUTZDS.getInt ("DSTED"),				// end day of month 
			myUTZDS.getInt ("DSTEW"),				// end day of week 
			myUTZDS.getInt ("DSTET")				// end time 
		) ;
	return (myLocalTimeZone) ;
}

public TimeZone getTimeZone()
{
	return (iTimeZone) ;
}

}
