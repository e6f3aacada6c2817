package mlib;

/**
 * Static helpers that turn a boolean into text and read a boolean back from loosely typed values.
 * Every Boolean overload unboxes its argument, so a null Boolean throws NullPointerException.
 */
public class MBoolean
{
	//===== format(boolean)
	public static String format(Boolean vboolean) {
		return (format(vboolean.booleanValue()));
	}
	/*doc
	doc_cat: system
	doc_title: MBoolean.format
	doc_desc: Format a boolean value as a String: True or False
	doc_param: vboolean - boolean - Value
	doc_return: Format of boolean
	doc_also: format(Boolean)
	*/
	public static String format(boolean vboolean) {
		if (vboolean) {
			return ("True");
		}
		return ("False");
	}

	//===== YN(boolean)
	public static String YN(Boolean vboolean) {
		return (YN(vboolean.booleanValue()));
	}
	/*doc
	doc_cat: system
	doc_title: MBoolean.YN
	doc_desc: Format a boolean value as a String: Y or N
	doc_param: vboolean - boolean - Value
	doc_return: Format of boolean
	doc_also: YN(Boolean)
	*/
	public static String YN(boolean vboolean)
	{
		if (vboolean)
			return ("Y");
		return ("N");
	}

	//===== YesNo(boolean)
	public static String YesNo(Boolean vboolean) {
		return (YesNo(vboolean.booleanValue()));
	}
	/*doc
	doc_cat: system
	doc_title: YesNo
	doc_desc: Format a boolean value as a String: Yes or No
	doc_param: vboolean - boolean - Value
	doc_return: Format of boolean
	doc_also: YesNo(Boolean)
	*/
	public static String YesNo(boolean vboolean)
	{
		if (vboolean)
			return ("Yes");
		return ("No");
	}

	//===== charBoolean(boolean)
	public static char charBoolean(Boolean vboolean) {
		return (charBoolean(vboolean.booleanValue()));
	}
	/*doc
	doc_cat: system
	doc_title: charBoolean
	doc_desc: Format a boolean value as a char: T or F
	doc_param: vboolean - boolean - Value
	doc_return: Format of boolean
	doc_also: charBoolean(Boolean)
	*/
	public static char charBoolean(boolean vboolean)
	{
		if (vboolean)
			return ('T');
		return ('F');
	}

	//===== ZeroOne(boolean)
	public static String ZeroOne(Boolean vboolean) {
		return(ZeroOne(vboolean.booleanValue())) ;
	}
	/*doc
	doc_cat: system
	doc_title: ZeroOne
	doc_desc: Format a boolean value as 1 or 0
	doc_param: vboolean - boolean - Value
	doc_return: Format of boolean
	doc_also: ZeroOne(Boolean)
	*/
	public static String ZeroOne(boolean vboolean)
	{
		if (vboolean)
			return ("1");
		return ("0");
	}

	//===== value
	public static boolean value(Object pObj) {
		// A null object reads as false. toBoolean follows the same rule but returns a Boolean.
		if (pObj==null)
			return(false) ;
		if (pObj instanceof Boolean)
			return( (Boolean)pObj ) ;
		// Only Strings and Integers can read as true here; any other type, such as Long or Double,
		// reads as false.
		return( parse(pObj) ) ;
	}
	/*doc
	doc_cat: system
	doc_title: MBoolean.value
	doc_desc: Make a good effort to parse the true value of an object.
	doc_param: pObj - Object - Object
	doc_return: true or false
	*/

	//===== toBoolean
	public static Boolean toBoolean(Object pObj) {
		if (pObj==null)
			return( new Boolean(false) );
		if (pObj instanceof Boolean)
			return( (Boolean)pObj ) ;
		return( new Boolean(parse(pObj)) ) ;
	}
	/*doc
	doc_cat: system
	doc_title: MBoolean.toBoolean
	doc_desc: Make a good effort to parse the true value of an object.
	doc_param: pObj - Object - Object
	doc_return: true or false
	*/

	//===== parse
	private static boolean parse(Object pObj) {
		// Boolean value is false until proven otherwise
		if (pObj==null)
			return(false) ;

		// If the object is a string, it is false until proven true
		if (pObj instanceof String) {
			// Whitespace and case are ignored, so " OFF " reads as false.
			String s = ((String)pObj).trim().toLowerCase() ;
			if (s.equals(""))
				return(false) ;
			if (s.equals("0"))
				return(false) ;
			if (s.equals("n"))
				return(false) ;
			if (s.equals("no"))
				return(false) ;
			if (s.equals("f"))
				return(false) ;
			if (s.equals("false"))
				return(false) ;
			if (s.equals("off"))
				return(false) ;
			// Any text not in the false list reads as true, including "maybe" and "-1".
			return(true) ;
		}

		// If the object is an integer, > 0 is true, ==0 is false
		if (pObj instanceof Integer) {
			int i = (Integer)pObj ;
			// Only positive integers are true, so -5 and 0 both read as false.
			if (i > 0)
				return(true) ;
			return(false) ;
		}
		return(false) ;
	}

	// ===== evaluate
	public static boolean evaluate(String pClause)
	throws MException {
		// Strip out extra spaces & see if there are only legal values
		String s = MString.replace(pClause," ","") ;
		// The count of allowed characters must equal the length. Any other character, including
		// lowercase "t", makes the count fall short. An empty clause passes this check but reduces
		// to "", which is not T or F, so it fails below.
		if ( (MString.count(s,"T")) + (MString.count(s,"F")) + (MString.count(s,"(")) + (MString.count(s,")"))
				+ (MString.count(s,"&")) + (MString.count(s,"|")) + (MString.count(s,"!")) < (s.length()) )
			throw(new MException(
				"MBoolean can't evaluate: "+pClause+" (contains invalid characters)")) ;

		// Continue until whole string has been reduced to T or F
		s = eval(s) ;
		// Leftovers such as "TT" or "T&" match no rule and stop shrinking, so they end up here as
		// a logical error.
		if ( (s.equals("T")) || (s.equals("F")) )
			return(s.equals("T")) ;
		throw(new MException("MBoolean can't evaluate: "+pClause+" (contains logical error)")) ;
	}

	/**
	 * Each pass applies the first rule that changed the string, then starts again from the top.
	 * Because of this, "!" binds tightest and "|" pairs reduce before "&" pairs. Example: "T|F&F"
	 * becomes "T&F", then "F". "T&(F|!T)" becomes "T&(F|F)", then "T&F", then "F".
	 */
	private static String eval(String pString) {
		while (pString.length() > 1) {
			String t0 = pString ;
			pString = MString.replace(pString,"!T","F") ;
			if (!(pString.equals(t0))) continue ;
			pString = MString.replace(pString,"!F","T") ;
			if (!(pString.equals(t0))) continue ;
			pString = MString.replace(pString,"(T|T)","T") ;
			if (!(pString.equals(t0))) continue ;
			pString = MString.replace(pString,"(T|F)","T") ;
			if (!(pString.equals(t0))) continue ;
			pString = MString.replace(pString,"(F|T)","T") ;
			if (!(pString.equals(t0))) continue ;
			pString = MString.replace(pString,"(F|F)","F") ;
			if (!(pString.equals(t0))) continue ;
			pString = MString.replace(pString,"(T&T)","T") ;
			if (!(pString.equals(t0))) continue ;
			pString = MString.replace(pString,"(T&F)","F") ;
			if (!(pString.equals(t0))) continue ;
			pString = MString.replace(pString,"(F&T)","F") ;
			if (!(pString.equals(t0))) continue ;
			pString = MString.replace(pString,"(F&F)","F") ;
			if (!(pString.equals(t0))) continue ;
			pString = MString.replace(pString,"T|T","T") ;
			if (!(pString.equals(t0))) continue ;
			pString = MString.replace(pString,"T|F","T") ;
			if (!(pString.equals(t0))) continue ;
			pString = MString.replace(pString,"F|T","T") ;
			if (!(pString.equals(t0))) continue ;
			pString = MString.replace(pString,"F|F","F") ;
			if (!(pString.equals(t0))) continue ;
			pString = MString.replace(pString,"T&T","T") ;
			if (!(pString.equals(t0))) continue ;
			pString = MString.replace(pString,"T&F","F") ;
			if (!(pString.equals(t0))) continue ;
			pString = MString.replace(pString,"F&T","F") ;
			if (!(pString.equals(t0))) continue ;
			pString = MString.replace(pString,"F&F","F") ;
			if (!(pString.equals(t0))) continue ;
			pString = MString.replace(pString,"(T)","T") ;
			if (!(pString.equals(t0))) continue ;
			pString = MString.replace(pString,"(F)","F") ;
			// No rule changed the string, so further passes cannot help.
			if (pString.equals(t0)) break ;
		}
		return(pString) ;
	}
}
