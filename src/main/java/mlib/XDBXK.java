package mlib;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;

public class XDBXK
{
/*
** The XDBXK class contains static methods to perform translations between the identifying
** primary key of one or more database tables, and an XML representation that makes no use of such
** identifying key.
*/

	// ----------------------------------------------------------------------------------------
	public static String XKReference(MO mo, String en, long id) throws MException
	// ----------------------------------------------------------------------------------------
	{
		StringBuilder sb = new StringBuilder();
		XDBXK.xkref(mo, sb, en, id, 0);
		return sb.toString();
	} // XKReference(mo,en,id)

	// ----------------------------------------------------------------------------------------
	public static String XKReference(MO mo, String en, long id, long vindex) throws MException
	// ----------------------------------------------------------------------------------------
	{
		StringBuilder sb = new StringBuilder();
		XDBXK.xkref(mo, sb, en, id, vindex);
		return sb.toString();
	} // XKReference(mo,en,id,vindex)

	// ----------------------------------------------------------------------------------------
	private static void xkref(MO mo, StringBuilder sb, String en, long id, long vindex) throws MException
	// ----------------------------------------------------------------------------------------
	{
			// The en used to generate the reference may exist as a synonym to another table.
		String[] mid = mo.mid(en);
		if (!mid[0].equals(en))
			id = mo.queryLong("select "+mo.getIdentity(mid[0]).iName+" from "+mid[0]+
							  " where "+mid[1]+" = "+id);

		sb.append("<xk name="+en+">");

		// With vindex 0 the current row is read once; otherwise each value is looked up per column
		// for that vindex.
		MDataSet ds = (vindex == 0 ? MDataSet.readOnPK(mo,mid[0],id) : null);

		XDBColumn[] xkcs = XDBCode.getCols(mo,mid[0],"XK");
		for (XDBColumn c : xkcs) {
			String v = (vindex == 0 ? ds.getString(c.iName) : MHBV.lookup(mo,mid[0],id,c.iName,vindex));
			// A non-null foreign key nests the referenced row's XK inside this one, giving "<xk
			// name=A><v>x</v><xk name=B>...</xk></xk>". A null foreign key is written as a plain
			// value.
			if (c.iFKTable != null && v != null) {
				xkref(mo, sb, c.iFKTable, Long.parseLong(v), vindex);			// value is a keyed relationship
			} else
				sb.append("<v>"+MDataString.encode(v)+"</v>");					// value is a column
		}

		sb.append("</xk>");
	} // xkref

	// ----------------------------------------------------------------------------------------
	public static String XKEvaluate(MO mo, XO xo) throws MException
	// ----------------------------------------------------------------------------------------
	{
		return xkeval(mo, xo, 0);
	} // XKEvaluate(mo, xo)

	// ----------------------------------------------------------------------------------------
	public static String XKEvaluate(MO mo, XO xo, long vindex) throws MException
	// ----------------------------------------------------------------------------------------
	{
		return xkeval(mo,xo,vindex);
	} // XKEvaluate(mo, xo, vindex)

	// ----------------------------------------------------------------------------------------
	private static String xkeval(MO mo, XO xo, long vindex) throws MException
	// ----------------------------------------------------------------------------------------
	{
		// concatenate the evaluations of all children
		if (xo.getName().equalsIgnoreCase("cat")) {
			String v = "";
			for (XO c : xo)
				v += xkeval(mo,c,vindex);
			return v;
		}

		String en = xo.getArg("Name");

		if (en == null && xo.hasValue())		// a simple value has been interpreted as an XK and can be returned
			return (String) xo.getValue();

		String[] xkvs;

		if (!xo.hasValue()) {
			ArrayList<XO>data = xo.list();
			if (data == null)		//empty
				return null;

			xkvs = new String[data.size()];
			for (int i = 0; i < data.size(); i++) {
				// A child that is neither v nor xk leaves a null entry, which xkselect turns into
				// "is null".
				XO c = data.get(i);
				if (c.getName().equalsIgnoreCase("v"))
					xkvs[i] = (String) c.getValue();
				else if (c.getName().equalsIgnoreCase("xk")) {
					xkvs[i] = xkeval(mo, c, vindex);
					// the referenced row is missing, so this one can't match either
					if (xkvs[i] == null)
						return null;
				}
			}

		} else
			xkvs = new String[]{(String) xo.getValue()};

		String[] mid = mo.mid(en);

		// HBK holds the values decoded, as MDataSet.update writes them
		long id = (vindex == 0 ? xkselect(mo,mid[0],xkvs) : MHBV.lookupHBK(mo,mid[0],Arrays.stream(xkvs).map(MDataString::decode).toArray(String[]::new),vindex));
		// An id of 0 means no row matched the key values, and this is reported as null.
		if (id == 0)
			return null;

		// This is the reverse of the translation in xkref: the base identity is mapped back to the
		// synonym's key column.
		if (!mid[0].equals(en))
			id = mo.queryLong("select "+mid[1]+" from "+mid[0]+
							  " where "+mo.getIdentity(mid[0]).iName+" = "+id);

		return Long.toString(id);
	} // xkeval

	//--------------------------------------------------------------------------
	public static long xkselect(MO mo, String en, String[] xkvs) throws MException
	//--------------------------------------------------------------------------
	{
		XDBColumn[] xkcs = XDBCode.getCols(mo,en,"XK");

		String wc = "";

		// Values are matched to the XK columns by position. For XK columns Code (String) and Seq
		// (numeric) with values "A'B" and "7", the clause is "Code = 'A''B' and Seq = 7".
		for (int i = 0; i < xkvs.length; i++) {
			if (i > 0)
				wc = wc+" and ";
			String v = xkvs[i];
			if (isNull(v))
				wc = wc+xkcs[i].iName+" is null";
			else {
				v = MDataString.decode(v);
				v = toSQL(mo,xkcs[i].iDataType,v);
				wc = wc+xkcs[i].iName+" = "+v;
			}
		}

		String identity = mo.getIdentity(en).iName;
		return mo.queryLong("select "+identity+"  from "+en+" where "+wc);
	} // xkselect

	//--------------------------------------------------------------------------
	private static boolean isNull(String v)
	//--------------------------------------------------------------------------
	{
		// "", "null" and "[null]" are treated the same as a Java null.
		if (v == null || v.equals("") || v.equals("null") || v.equals("[null]"))
			return true;
		return false;
	} // isNull

	//--------------------------------------------------------------------------
	private static String toSQL(MO mo, String dataType, String v) throws MException
	//--------------------------------------------------------------------------
	{
			//Apply quotes to alphanumeric and other non-numeric values and convert date/time values.
		if (dataType.equalsIgnoreCase("String"))
			v = "'"+v.trim().replace("'", "''")+"'";
		else if (dataType.equalsIgnoreCase("Timestamp") || dataType.equalsIgnoreCase("Datetime"))
			v = (isNull(v) ? "null" : MDate.dbToDate(mo, MDateParser.parse(v)));
		else if (!isNull(v) && !isNumber(v))
			v = "'"+v.replace("'", "''")+"'";
		return v;
	} // toSQL

	//--------------------------------------------------------------------------
	private static boolean isNumber(String v)
	//--------------------------------------------------------------------------
	{
		try {
			// BigDecimal syntax decides this, so "1e3" counts as a number and "0x10" does not.
			new BigDecimal(v.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	} // isNumber
} // XDBXK
