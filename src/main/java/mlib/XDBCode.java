/*
 * Looks up XDB codes, which are strings of tagged markers attached to columns. It can find the
 * columns of a table whose code contains a marker, test a code for a marker, and pull out the
 * value after a "prefix:" tag. Every test is a plain substring match, so a null code never
 * matches.
 */
package mlib;

public class XDBCode {

public static int countCols (MO zMO, String zEN, String zCode) throws MException
{
XDBColumn[] myCols = zMO.getColumns (zEN).toArray (new XDBColumn[0]) ;
int myCount = 0 ;
	for (XDBColumn myCol : myCols)
	{
		// contains is a substring test, so "XK" also matches a code holding "XKS".
		if (myCol.iXDBCode != null && myCol.iXDBCode.contains (zCode))
			myCount++ ;
	}
	return (myCount) ;
}

public static XDBColumn[] getCols (MO zMO, String zEN, String zCode) throws MException
{
// The array is sized by a first pass and filled by a second. Both passes must see the same
// columns, or the fill overruns the array or leaves null slots.
int myCount = countCols (zMO, zEN, zCode) ;
int myIx = 0 ;
XDBColumn[] myXKCs = new XDBColumn[myCount] ;
XDBColumn[] myCols = zMO.getColumns (zEN).toArray (new XDBColumn[0]) ;
	for (XDBColumn myCol : myCols)
	{
		if (myCol.iXDBCode != null && myCol.iXDBCode.contains (zCode))
			myXKCs[myIx++] = myCol ;
	}
	return (myXKCs) ;
}

public static boolean isXA (String zXDBCode)
{
	return (hasCode (zXDBCode, "XA")) ;
}

public static boolean isXK (String zXDBCode)
{
	return (hasCode (zXDBCode, "XK")) ;
}

public static boolean isAVS (String zXDBCode)
{
	return (hasCode (zXDBCode, "AVS")) ;
}

/**
 * Null gives false, and the match is by substring, not by whole token.
 */
public static boolean hasCode (String zXDBCode, String zCode)
{
	if (zXDBCode != null && zXDBCode.contains (zCode))
		return (true) ;
	else
		return (false) ;
}

public static String FX (String zPrefix, String zXDBCode)
{
	return (getFX (zPrefix, zXDBCode)) ;
}

/**
 * For "FX:a|b-XK" with prefix "FX" this gives "a|b", split into "a" and "b".
 */
public static String[] FXS (String zPrefix, String zXDBCode)
{
String mySS = getFX (zPrefix, zXDBCode) ;
	if (mySS == null)
		return (null) ;
	return (mySS.split ("\\|")) ;
}

private static String getFX (String zPrefix, String zXDBCode)
{
int myStart, myEnd ;

	if (zXDBCode == null)
		return (null) ;
	myStart = zXDBCode.indexOf (zPrefix + ":") ;
	if (myStart == -1)
		return (null) ;
	// The value ends at the first "-" after the tag, or at the end of the code if there is none.
	myEnd = zXDBCode.indexOf ("-", myStart) ;
int myOffset = zPrefix.length() + 1 ;
	if (myEnd == -1)
		return (zXDBCode.substring (myStart+myOffset)) ;
	else
		return (zXDBCode.substring (myStart+myOffset, myEnd)) ;
}

}
