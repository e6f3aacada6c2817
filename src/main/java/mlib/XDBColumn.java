/*
 * Holds one table column's metadata in public fields, which callers fill in and read directly.
 */
package mlib;

public class XDBColumn {

	public String iName ;
	public boolean iIsIdentity ;
	public String iDataType ;
	public int iDataSize ;
	public char iDataTypeChar ;				// as single character
	public boolean iIsNullable ;
	public String iDomain ;
	public String iFKTable ;
	public String iXDBCode ;
	public String iHBCode ;
	public String iDefault ;
	
}
