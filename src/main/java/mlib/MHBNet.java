package mlib;

/**
 *  History Based Enterprise Network (HB&#174;Net) Methods about XML nodes
 */
public class MHBNet {

	/**
	 *  Return the HB&#174;Net HotBox-ID for a given XML node object <code>MO</code>
	 * 
	 * @param mo
	 * @return
	 */
	public static String getHBId(MO mo)
	{
		String v = mo.getArg("HotBox-Id"); 
		// A leading "$" marks a root id and is stripped, so "$42" gives "42".
		return (v==null)? null : (v.startsWith("$")? v.substring(1) : v);
	}
	
	
	public static boolean isRoot(MO mo)
	{
		String v = mo.getArg("HotBox-Id");
		return v != null && v.startsWith("$");
	}
}
