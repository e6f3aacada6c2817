/*
 * Holds a table's description, XDB code and audit value, and marks a table as external when its
 * code is not empty.
 */
package mlib;

public class XDBTable {

public String iDescription ;
public String iXDBCode ;							// such as "XKS:MLIB"
public int iWAudit ;

	public XDBTable()
	{
	}
	
	public XDBTable (String zSchema)
	{
		iXDBCode = zSchema ;
	}
	
	public boolean isExternal()
	{
		// Null and the empty string both count as not external.
		if (iXDBCode != null && iXDBCode.equals ("") == false)
			return (true) ;
		return (false) ;
	}
	
}
