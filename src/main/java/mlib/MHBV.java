package mlib;

/**
 *  HB&#174;VO: Extended History Based Object class
 *  <br>
 *  This class defines the structural elements of a HB&#174;VO, a History Based Value Object;
 * A HB&#174;VO has six elements:  
 *  <br>
 *  <ol> 
 * <li> role
 * <li> timestamp (date/time)
 * <li> delete flag
 * <li> source
 * <li> value one
 * <li> value two
 * </ol>
 * <br>
 * The static helpers are called with the class prefix, like:
 * 
 * MHBV.lookup(...), MHBV.supersedes(...)
 *   
 */


public class MHBV 
{
	private String iRole;
	/**
	 * A time of 0 marks an absent value; see isNull.
	 */
	private long   iTime;
	private boolean iIsDelete;
	private String iSource;
  private String iV1;
	private String iV2;


	public MHBV(String role, long timeInMillis, boolean isDelete,  String src)
	{
		iRole = role;
		iTime = timeInMillis;
		iIsDelete = isDelete;
		iSource = src;
	}

	
	public  void setRole(String role)
	{
		iRole = role;
	}
	
	
	public  void setTime(long timeInMillis)
	{
		iTime = timeInMillis;
	}
	
	
	public  void setDeleteFlag(boolean isDelete)
	{
		iIsDelete = isDelete;
	}
	
	
	public  void setSource(String src)
	{
		iSource = src;
	}
	
	
	public  void setV1(String v)
	{
		iV1 = v;
	}
	
	
	public  void setV2(String v)
	{
		iV2 = v;
	}
	
	
	/**
	 *  @return the role for this value object
	 */
	public String getRole() 
	{
		return iRole;
	}

	
	/**
	 * Return whether the given <code>role</code> is contained in the role
	 * of this value object 
	 * 
	 * @param r the role to check for
	 * @return
	 */
	public boolean hasRole(String r)
	{
		if (iRole == null || r == null)
		{
			return false;
		}
		
		// This is a substring match, so a role of "AB" also has role "A".
		if (iRole.contains(r))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
		
		

	/**
	 *  Return the timestamp, in millis, for this value object
	 */
	public long getTime() 
	{
		return iTime;
	}

	public boolean isDelete()
	{
		return iIsDelete;
	}
	
	
	/**
	 * Return the source for this value object
	 * 
	 */
	public String getSource() 
	{
		return iSource;
	}
	
	
	public String getV1() 
	{
		return iV1;
	}
	
	
	public String getV2() 
	{
		return iV2;
	}
	
	
	public static boolean isNull(MHBV v)
	{
		// Both null and a zero time count as absent.
		if (v==null || v.iTime==0)
		{
			return true;
		}
		return false;
	}
	
	
	/**
	 * Expects "role:time:flag", where flag "D" sets the delete flag, so "R:5:D" gives role R, time
	 * 5 and delete true. Null input gives time 0, which isNull treats as absent. Fewer than three
	 * parts throws, and split drops a trailing empty part, as in "R:5:". A non-numeric time also
	 * throws.
	 */
	public static MHBV parse(String v, String src)
	{
		if (v==null)
		{
			return new MHBV("$$",0,false,src);
		}

		String[] s = v.split(":");
		
		return new MHBV(s[0], Long.parseLong(s[1]), s[2].equals("D"), src);
	}
	
	
	
	public static MHBV supersedes(MO mo, String en, String cn, MHBV v1, MHBV v2) throws MException
	{
		if (isNull(v1) && isNull(v2))
		{
			return null;
		}
		if (isNull(v2))
		{
			return v1;
		}
		if (isNull(v1))
		{
			return v2;
		}
		
		// The later time wins; on equal times v2 wins.
		if (v2.getTime() < v1.getTime())
		{
			return v1;
		}
		else
		{
			return v2;
		}
	}

	
	
	public static MHBV lookup(MO mo, String en, long id, String cn)  throws MException
	{
		// A vindex of 0 adds no VIndex bound, so this returns the row with the highest VIndex.
		return lookupHBC(mo, en, id, cn, 0, "desc");
	}

	
	public static String lookup(MO mo, String en, long id, String cn, long vindex) throws MException
	{
		// Order of preference: the nearest change at or before vindex (its V1), then the first
		// change after it (its V2), then the current row value.
		MHBV v = lookupHBC(mo, en, id, cn, vindex, "desc");
		
		if (v != null)
		{
			return v.getV1(); // V1 is the old value for the cn, relative to the changeKey time
		}
		
		v = lookupHBC(mo, en, id, cn, vindex, "asc");
		
		if (v != null)
		{
			return v.getV2(); // V2 is the new value for the cn, relative to the changeKey time 
		}
		
		MDataSet ds = MDataSet.readOnPK(mo, en, id);
		
		if (ds == null)
		{
			return null;
		}
		
		// return the current value if there is no historical value
		return ds.getString(cn);
	}

	
	
	private static MHBV lookupHBC(MO mo, String en, long id, String cn, long vindex, String dir) throws MException
	{
		MHBV v = null;
		
		String sql = 
			"select VRole, VIndex, VDelete, VSource, V1, V2  from HBC where TableName = '"+sqlString(en.toUpperCase())+"'"+
			"   and IdentityId = "+id+
			"   and ColumnName = '"+sqlString(cn.toUpperCase())+"'";
		
		// The desc search uses "<=" and the asc search uses ">", so a change exactly at vindex is
		// found only by the desc search. With vindex 10, desc gives the highest VIndex up to 10
		// and asc gives the lowest above 10.
		sql += (vindex==0)? "" : ( " and VIndex "+(dir.equals("desc")? "<=" : ">") +" " +vindex);
		
		sql += " order by VIndex "+dir;
		
		MResultSet rs = mo.select(sql);
		
		if (rs.next())
		{
			// The VIndex column fills the time field, so a row with VIndex 0 reads as absent to
			// isNull.
			v = new MHBV(rs.getString(1), rs.getLong(2), MBoolean.value(rs.getInt(3)), rs.getString(4));
			v.setV1(rs.getString(5));
			v.setV2(rs.getString(6));
		}
		rs.close();
	
		return v;
	}
	
	
	/**
	 *  Write a column change to the HBC history table
	 * 
	 */
	public static void logHBC (MO mo, String en, long id, String cn, MHBV hbv, long vindex, String v1, String v2) throws MException
	{
		// Nothing is written for a missing value, a zero time, or a table in iExcludedFromHB.
		if (hbv==null ||
			hbv.getTime() == 0 ||
			excludedFromHB(en))
		{
			return;
		}
		
		MDataSet ds = new MDataSet(mo, "HBC");
		ds.set("TableName", en);
		ds.set("IdentityId", id);
		ds.set("ColumnName", cn);
		ds.set("VRole", hbv.getRole());
		ds.set("VIndex", vindex);
		ds.set("VDelete", hbv.isDelete()? 1 : 0);
		ds.set("VSource",hbv.getSource());
		ds.set("V1",v1);
		ds.set("V2",v2);
		ds.insert$();
		
	}
	
	
	/**
	 *  Write a root key to the HBK table
	 * 
	 */
	public static void logHBK(MO mo, String en, String hbk, long id, long vindex) throws MException
	{
		// This runs first so that a record's first key gets a baseline row before the new one.
		logHBK_initialize(mo, en, id);
		MDataSet ds = new MDataSet(mo, "HBK");
		ds.set("TableName", en);
		ds.set("HBK", hbk);
		ds.set("VIndex", vindex);
		ds.set("IdentityId", id);
		ds.insert$();
	}

	
	/**
	 *  Create an initial root key entry for a record if it has none yet
	 */
	public static void logHBK_initialize(MO mo, String en, long id) throws MException
	{
		if (mo.queryLong("select HBKId from HBK where TableName = '"+sqlString(en)+"'" +
				"   and IdentityId = "+id) > 0)
		{
			// if there is an entry, don't create an initial one
			return;
		}
		 
		// create the initial HBK at index 88
		String hbk = getHBK(mo, en, id, 88);
		
		if (hbk == null)
		{
			// IdentityId isn't in the table; do not save a HBK for it
			return;
		}
		
		MDataSet ds = new MDataSet(mo, "HBK");
		
		ds.set("TableName", en);
		ds.set("HBK", getHBK(mo, en,id, 88));
		ds.set("VIndex", 88L);
		ds.set("IdentityId", id);
		ds.insert$();
		
	}

	
	/**
	 *  Return the current root key for the record identified
	 */
	public static String getHBK(MO mo, String en, long id, long vindex) throws MException
	{
		// The key is built from the XK-coded columns in getColumns order, joined by concat with
		// "~": the raw values and foreign-key ids, as MDataSet.update writes them.
		String hbk = "";
		
		for (XDBColumn c:mo.getColumns(en))
		{
			if (c.iXDBCode == null)
			{
				continue;
			}
			
			if (!c.iXDBCode.contains("XK"))
			{
				continue;
			}
			
			if (c.iFKTable == null)
			{
				hbk = concat(hbk, lookup(mo, en, id, c.iName, vindex));
			}
			else
			{
				String v = lookup(mo, en, id, c.iName, vindex);
				if (v == null)
				{
					// the IdentityId isn't in the table; return null
					return null;
				}
				hbk = concat(hbk, v);
			}

		}
		
		return hbk;
	}


	/**
	 *   Use a XK to find a child record in an XKey hierarchy
	 */
	public static MDataSet getHBKDataSet(MO mo, String en, String hbk, long vindex) throws MException
	{
		// The parts must match the XK columns from getCols in count and order; fewer parts than
		// columns throws ArrayIndexOutOfBoundsException.
		String[] hbks = hbk.split("~");
		
		XDBColumn[] xkcs = XDBCode.getCols(mo, en, "XK");
		
		String[] xkvs = new String[xkcs.length];
		
		for (int i=0; i<xkcs.length; i++)
		{
			String fk = xkcs[i].iFKTable;
			if (fk == null)
			{
				String s1 = MDataString.decxml(hbks[i]);
				xkvs[i] = MDataString.decode(s1);
			}
			else
			{
				String s1 = MDataString.decxml(hbks[i]);
				String s2 = MDataString.decode(s1);
				XO xo = XMLReader.parse(mo, s2);
				xkvs[i] = XDBXK.XKEvaluate(mo, xo, vindex);
			}
		}
		
		// 0 means no record was found.
		long id = lookupHBK(mo, en, xkvs, vindex);
		
		if (id == 0)
		{
			return null;
		}
		else
		{
			return MDataSet.readOnPK(mo, en, id);
		}
	}
	
	
	/**
	 *  Lookup a HB key in the HBK table
	 */
	public static long lookupHBK(MO mo, String en, String[] xkvs,  long vindex) throws MException
	{
		// The parts are rejoined with concat, using the same separator and escaping as getHBK.
		String hbk = "";
		for (String xkv:xkvs)
		{
			hbk = concat(hbk, xkv);
		}
		
		// The latest key at or before vindex wins; with no history row, the key is looked up with
		// XDBXK.xkselect.
		MResultSet rs = mo.select("select IdentityId  from HBK where TableName = '"+sqlString(en.toUpperCase())+"'"+
				   "   and HBK = '"+sqlString(hbk)+"'"+
				   "   and VIndex <= "+vindex+
				   " order by VIndex desc");
				
		long id = 0;
		if (rs.next())
		{
			id = rs.getLong(1);
		}
		rs.close();
		
		if (id == 0)
		{
			id = XDBXK.xkselect(mo, en, xkvs);
		}
		return id;
	}

	
	private static String sqlString(String s)
	{
		// Doubles single quotes so the value stays inside its SQL literal, so "a'b" becomes
		// "a''b".
		return s.replace("'", "''");
	}


	/**
	 * "~" goes only between parts, null becomes "[null]", and a "~" inside a value becomes
	 * "&tilde;" so splitting on "~" keeps the part count. For example, concat("A", "b~c") gives
	 * "A~b&tilde;c".
	 */
	public static String concat(String hbk, String v)
	{
		if (!hbk.equals(""))
		{
			hbk += "~";
		}
		
		if (v == null)
		{
			v = "[null]";
		}

		hbk += v.replaceAll("\\~", "&tilde;");
		return hbk;
	}
	
	
    
	public static String[] iExcludedFromHB =
	{
		"MetaTable",
		"MetaColumn",
		"HBC",
		"IATran",
		"IAHist",
		"IAHistUpdate",
		"SysLicense",
		"VSUser",
		"VSUserLogOnHist",
		"VSUserGroup",
		"VSXUser",
		"AccessSet",
		"AccessNode",
		"VSRule"
	};
	
	public static boolean excludedFromHB(String en)
	{
		for (String ex:iExcludedFromHB)
		{
			// The match is case-insensitive, so "hbc" is excluded too.
			if (en.equalsIgnoreCase(ex))
			{
				return true;
			}
		}
		return false;
	}
 
}
