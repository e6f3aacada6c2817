/*
 * Holds one table row in memory as a map from upper-cased column names to values, beside a
 * baseline map of the values last loaded or committed, and turns the difference between the two
 * into insert, update and delete SQL text built from the column metadata that mo() returns. Each
 * set records an MHBV entry per column, and a merge update compares these with stored entries to
 * decide which changed columns are written. The usual order is to load or construct, call set,
 * then save (which picks delete, insert or update), then commit to make the current values the new
 * baseline. Static castTo helpers convert driver and string values into the types the SQL builders
 * need.
 */
package mlib;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.sql.TIMESTAMP;

/**
 * Besides the two value maps, an instance carries a per-column MHBV map, a client object and
 * flags. Insert, update and delete raise the commit-pending flag, and commit reads it to decide
 * whether to rebase or clear.
 */
public class MDataSet extends MLogic
{
  /**
   * Written into VMTID by insert when the entity is MTTenant, in place of the tenant id that mo()
   * returns.
   */
  public static long iSuperUserMTID = -88888;

  /**
   * Columns in this list are left out of the string maps when includeVCols is false and are
   * skipped by update's column loop, which appends several of them itself.
   */
  public static String[]  iVCols = { "VSTAT", "VMTID", "VTRID", "VCRDT", "VCRUR", "VLUDT", "VLUUR", "VHBID", "VATTC", "VRWID" };

  public static String[]  iSysTables = { "METASCHEMA", "METATABLE", "METACOLUMN", "HBC", "HBCC", "HBJA", "DUAL" };

  public static String[]  iGlobalTables = { "MTTENANT", "SYSVOUCHER", "SYSVOUCHERINST" };

  /**
   * The constructors upper-case this name, while setEntityName stores it exactly as given.
   */
  private String                    iEntityName;

  /**
   * Baseline for change detection. It is null until load, init, init_reset or init_from_updates
   * creates it, and getOld reads null while it is null.
   */
  private HashMap<String, Object>   iInitValues;
  /**
   * Current values. Every writer in this class upper-cases the key, so lookups through get are
   * case-insensitive.
   */
  private HashMap<String, Object>   iValues;
  /**
   * Per-column MHBV entries written by set. getHB creates the map lazily, and each init method
   * drops it back to null.
   */
  private HashMap<String, MHBV>     iHB;
  private Object                    iClientObject;
  private boolean                   iHasCommitPending;
  private boolean                   iIsMarkedForDeletion;
  private boolean                   iIsMarkedAsStored;
  /**
   * When false, IATrace returns at once; init_clear sets it back to true.
   */
  private boolean                   iTracing;
  
  // Merge Support
  private long                      iHBVLUDT;
  /**
   * iHBVLUDT, iHBVLUUR, iHBVHBID and iHBSource are zeroed by merge_initialize at the start of
   * every update, then filled by merge_isColumnModified and merge_finalize, and are read only on
   * the merge path of update.
   */
  private long                      iHBVLUUR;
  private String                    iHBVHBID;
  private String                    iHBSource;

  /**
   * Starts with an empty value map and no baseline. Because iEntityName is null, any method that
   * calls getEntityName(true) throws until a name is set.
   */
  public MDataSet( MO mo )
  {
    super( mo );
    init_clear();
  }

  public MDataSet( MO mo,
                   String en )
  {
    // Same as the first constructor, except that a non-null name is stored upper-cased.
    super( mo );
    init_clear();
    if( en != null ) iEntityName = en.toUpperCase();
  }
  
  /**
   * Reads the result set's current row and makes it the baseline, so the new dataset starts out
   * unmodified.
   */
  public MDataSet( MO mo,
                   MResultSet rs )
      throws MException
  {
    super( mo );
    init_clear();
    load( rs );
  }

  public MDataSet( MO mo,
                   String en,
                   MResultSet rs )
      throws MException
  {
    super( mo );
    init_clear();
    if( en != null ) iEntityName = en.toUpperCase();
    load( rs );

    // The repair runs only when VRWID was not selected, the fourth character of en is not '$', en
    // does not start with "meta", and mo() knows the table and it is not external. The charAt(3)
    // test requires en to have at least four characters.
    if( !iValues.containsKey( "VRWID" ) &&
        en.charAt( 3 ) != '$' &&
        !en.toLowerCase().startsWith( "meta") &&
        mo.getTable( iEntityName ) != null &&
        !mo.getTable( iEntityName ).isExternal() )
    {
      System.out.println( "WARNING: VRWID column missing from select for " + en );
      // Hack to automatically repair select statement

      String idcn = mo.getIdentity( en ).iName;

      // An identity value of 0 is taken to mean the identity column was not selected, so the row
      // cannot be found again.
      long id = castToLong( mo, rs.getColumn( idcn ) );
      if( id == 0 )
      {
        throw new MException( "Error: MDataSet - Identity column missing from select for " + en );
      }

      // Through init the fetched VRWID goes into both the baseline and the current values, so it
      // does not count as a change.
      long rowId = mo().queryLong( "select VRWID from " + en + " where " + idcn + " = " + id );

      init( "VRWID", rowId );
    }
  }

  /**
   * Copies each column of the current row, using 1-based JDBC-style indexes, under its upper-cased
   * label. Keys already in the map that the row lacks are kept. Finally the whole map becomes the
   * baseline, and the MHBV entries and flags are cleared.
   */
  public void load( MResultSet rs )
      throws MException
  {
    int columnCount = rs.getColumnCount();

    for( int i = 0; i < columnCount; i++ )
    {
      String name  = rs.getColumnLabel( i + 1 );
      Object value = rs.getColumn( i + 1 );

      // A direct put, not set, so loading records no MHBV entry.
      iValues.put( name.toUpperCase(), value );
    }
    
    init_reset();
  }

  /**
   * Unlike the constructors, this does not upper-case the name.
   */
  public void setEntityName( String en )
  {
    iEntityName = en;
  }

  /**
   * Returns the dataset to an empty, unstored state. The baseline goes back to null, so getOld
   * returns null for every column.
   */
  public void init_clear()
  {
    iInitValues = null;
    iValues = new HashMap<String, Object>();
    iHB = null;
    iHasCommitPending = false;
    iIsMarkedForDeletion = false;
    iIsMarkedAsStored = false;
    iTracing = true;
  }

  public void init_reset()
  {
    // Copies the current map, so later set calls do not touch the baseline. The values themselves
    // are shared, not copied.
    iInitValues = new HashMap<String, Object>( iValues );
    iHB = null;
    iHasCommitPending = false;
    iIsMarkedForDeletion = false;
    iIsMarkedAsStored = false;
  }

  /**
   * Writing the value to the baseline as well as to the current values keeps the column from
   * reading as modified. The call to set still records an MHBV entry for it.
   */
  public void init( String cn,
                    Object obj )
  {
    if( iInitValues == null ) iInitValues = new HashMap<String, Object>();
    iInitValues.put( cn.toUpperCase(), obj );
    set( cn, obj );
  }

  /**
   * Overwrites current values with baseline values. Keys present only in the current map keep
   * their values.
   */
  public void init_from_initvalues()
  {
    if( iInitValues == null ) return;

    for( Map.Entry<String, Object> e : getInitValues().entrySet() )
    {
      iValues.put( e.getKey(), e.getValue() );
    }

    iHB = null;
    iHasCommitPending = false;
    iIsMarkedForDeletion = false;
    iIsMarkedAsStored = false;
  }

  /**
   * Copies every non-null current value into the baseline. A column set to null keeps its old
   * baseline value, so it still reads as modified afterwards.
   */
  public void init_from_updates()
  {
    if( iInitValues == null ) iInitValues = new HashMap<String, Object>();

    for( Map.Entry<String, Object> e : getValues().entrySet() )
    {
      if( e.getValue() != null ) iInitValues.put( e.getKey(), e.getValue() );
    }

    iHB = null;
    iHasCommitPending = false;
    iIsMarkedForDeletion = false;
    iIsMarkedAsStored = false;
  }

  /**
   * The entity name must be set, because getIdentityColumnName throws otherwise. The new dataset
   * has no baseline, so each copied non-null column reads as modified and isStored is false
   * without the identity value, which means save on the clone inserts a new row.
   */
  public MDataSet clone( boolean cloneInitValues )
    throws MException
  {
    MDataSet ds2 = new MDataSet( mo(), getEntityName( false ) );

    String identity = getIdentityColumnName();

    HashMap<String, Object> vs = cloneInitValues ? getInitValues() : getValues();

    for( Map.Entry<String, Object> e : vs.entrySet() )
    {
      // The identity column is not copied
      if( !e.getKey().equals( identity ) ) ds2.set( e.getKey(), e.getValue() );
    }

    return ds2;
  }

  /**
   * Stores under the upper-cased key first. putHB then reads the new value to decide whether the
   * MHBV entry marks a deletion.
   */
  public void set( String cn,
                   Object obj )
  {
    iValues.put( cn.toUpperCase(), obj );
    putHB( cn );
  }

  /**
   * Attaches the given MHBV entry to the column, which may be null, in place of one built from the
   * current user.
   */
  public void set( String cn,
                   Object obj,
                   MHBV hbv )
  {
    iValues.put( cn.toUpperCase(), obj );
    putHB( cn, hbv );
  }

  public void set( String cn,
                   double d )
  {
    iValues.put( cn.toUpperCase(), new Double( d ) );
    putHB( cn );
  }

  public void set( String cn,
                   long l )
  {
    iValues.put( cn.toUpperCase(), new Long( l ) );
    putHB( cn );
  }

  /**
   * A null name returns null rather than throwing.
   */
  public Object get( String cn )
  {
    return cn == null ? null : iValues.get( cn.toUpperCase() );
  }

  /**
   * Returns null when no entry was recorded for the column. It also creates the MHBV map if it
   * does not exist yet.
   */
  public MHBV getHBValue( String cn )
  {
    return getHB().get( cn.toUpperCase() );
  }

  /**
   * Requires an existing baseline; while iInitValues is null this call has no map to write into.
   */
  public void setOld( String cn,
                      Object obj )
  {
    iInitValues.put( cn.toUpperCase(), obj );
  }

  public Object getOld( String cn )
  {
    return iInitValues == null ? null : iInitValues.get( cn.toUpperCase() );
  }

  public void markForDeletion( boolean b )
  {
    iIsMarkedForDeletion = b;
  }

  public void markAsStored( boolean b )
  {
    iIsMarkedAsStored = b;
  }

  /**
   * True only when the map has no keys. A column holding a null value still makes this false.
   */
  public boolean isNull()
  {
    if( iValues.size() == 0 ) return true;
    return false;
  }

  public boolean isMarkedForDeletion()
  {
    return iIsMarkedForDeletion;
  }

  public boolean isMarkedAsStored()
  {
    return iIsMarkedAsStored;
  }
  
  /**
   * The Boolean argument is unboxed, so passing null throws a NullPointerException.
   */
  public void setTracing( Boolean b )
  {
    iTracing = b;
  }

  public HashMap<String, Object> getInitValues()
  {
    return iInitValues;
  }

  public HashMap<String, Object> getValues()
  {
    return iValues;
  }

  /**
   * Lazily creates the map, so callers get an empty map rather than null.
   */
  public HashMap<String, MHBV> getHB()
  {
    if( iHB == null ) iHB = new HashMap<String, MHBV>();
    return iHB;
  }

  /**
   * Builds the MHBV entry from the user's HBRole, defaulting to "$$" when there is no user or no
   * role, from the current time, from whether the stored value is null, and from the user's
   * LogonName as the source.
   */
  private void putHB( String cn )
  {
    MDataSet user = mo().getUser();

    String role = user == null ? null : user.getString( "HBRole" );
    if( role == null ) role = "$$";

    long time   = 0;
    try
    {
      // Any failure in dateNow is swallowed and the entry is stamped with time 0.
      time = MDate.dateNow( null ).getTime();
    }
    catch( Exception e )
    {
    }

    // Relies on set having stored the value before calling this method, so a column set to null is
    // recorded as a delete.
    boolean isDelete = get( cn ) == null;

    String src = user == null ? null : user.getString( "LogonName" );

    MHBV hbv = new MHBV( role, time, isDelete, src );

    putHB( cn, hbv );
  }

  private void putHB( String cn,
                      MHBV hbv )
  {
    getHB().put( cn.toUpperCase(), hbv );
  }

  /**
   * Requires a non-null baseline. VCols are matched against upper-cased keys, so they are filtered
   * whatever case the caller used.
   */
  public HashMap<String, String> getInitValuesAsStrings( boolean includeVCols )
  {
    HashMap<String, String> newMap = new HashMap<String, String>();

    for( Map.Entry<String, Object> map : iInitValues.entrySet() )
    {
      String cn = map.getKey();
      if( !includeVCols && MStringArray.contains( iVCols, cn ) ) continue;
      newMap.put( map.getKey(), castToString( map.getValue(), cn ) );
    }

    return newMap;
  }

  public HashMap<String, String> getValuesAsStrings( boolean includeViperCols )
  {
    return getValuesAsStrings( includeViperCols, false );
  }

  /**
   * With modifiedOnly set, only columns whose string form differs from the baseline are included.
   * Values are formatted by column name, for example date-only for TIMESTAMPs in columns whose
   * names end in "date".
   */
  public HashMap<String, String> getValuesAsStrings( boolean includeVCols,
                                                     boolean modifiedOnly )
  {
    HashMap<String, String> newMap = new HashMap<String, String>();

    for( Map.Entry<String, Object> map : iValues.entrySet() )
    {
      String cn = map.getKey();
      if( !includeVCols && MStringArray.contains( iVCols, cn ) ) continue;
      if( modifiedOnly && !isColumnModified( cn ) ) continue;
      newMap.put( map.getKey(), getString( map.getKey() ) );
    }

    return newMap;
  }

  /**
   * Checks the table's column metadata, not the values held here, so a column that was never
   * loaded can still return true.
   */
  public boolean hasColumn( String cn )
      throws MException
  {
    ArrayList<XDBColumn> cols = mo().getColumns( getEntityName( true ) );

    for( Iterator<XDBColumn> itr = cols.iterator(); itr.hasNext(); )
    {
      XDBColumn col = itr.next();
      if( col.iName.equalsIgnoreCase( cn ) ) return true;
    }

    return false;
  }

  public String getEntityName( boolean entityNameMustBeSet )
      throws MException
  {
    // Callers pass false when a missing name should simply yield null.
    if( iEntityName == null && entityNameMustBeSet )
    {
      throw new MException( "MDataSet#01 - entity name not set" );
    }

    return iEntityName;
  }

  public String getIdentityColumnName()
      throws MException
  {
    String en = getEntityName( true );
    return mo().getIdentity( en ).iName;
  }

  /**
   * Returns 0 when the identity value is missing or cannot be converted.
   */
  public long getId()
      throws MException
  {
    return getLong( getIdentityColumnName() );
  }

  /**
   * A dataset counts as stored when it was marked as stored or when its identity column holds a
   * non-null value. For example, a new dataset for a known table with no id set returns false, so
   * save inserts it.
   */
  public boolean isStored()
      throws MException
  {
    if( iIsMarkedAsStored ) return true;

    String en = getEntityName( false );
    if( en == null ) return false;

    XDBColumn xdbCol = mo().getIdentity( en );
    if( xdbCol == null ) return false;

    if( get( xdbCol.iName ) != null ) return true;

    return false;
  }

  /**
   * Compares the castToString forms, so Integer 5, Long 5 and the string "5" are equal. A column
   * that is null on both sides is unmodified.
   */
  public boolean isColumnModified( String cn )
  {
    String v1 = castToString( get( cn ), cn );
    String v2 = castToString( getOld( cn ), cn );
    return diff( v1, v2 );
  }

  /**
   * Null-safe inequality: both null gives false, exactly one null gives true.
   */
  public static boolean diff( String v1,
                              String v2 )
  {
    if( v1 == null && v2 == null )
    {
      return false;
    }
    if( v1 == null || v2 == null )  
    {
      return true;
    }
    return !v1.equals( v2 );
  }

  /**
   * Only keys in the current map are scanned, so a column present only in the baseline is never
   * seen. A change to VATTC alone does not make the dataset modified.
   */
  public boolean isModified()
  {
    if( iIsMarkedForDeletion ) return true;

    for( Iterator itr = iValues.entrySet().iterator(); itr.hasNext(); )
    {
      Map.Entry<String, Object> e = (Map.Entry)itr.next();
      if( isColumnModified( e.getKey() ) )
      {
        if( e.getKey().equalsIgnoreCase( "VATTC" ) ) continue;
        return true;
      }
    }

    return false;
  }

  public boolean hasClientObject()
  {
    if( iClientObject != null ) return true;

    return false;
  }

  public void setClientObject( Object obj )
  {
    iClientObject = obj;
  }

  public Object getClientObject()
  {
    return iClientObject;
  }

  public String getString( String col )
  {
    return castToString( get( col ), col );
  }

  /**
   * Null and empty text both fall to the null rules. Any other value is escaped by
   * MDataString.toSQL and wrapped in single quotes.
   */
  public String getSQLValueString( String col,
                                   boolean nullable,
                                   String defaultValue )
  {
    String s = castToString( get( col ), col );

    if( s == null || s.equals( "" ) ) return getSQLNull_alphanumeric( nullable, defaultValue );

    s = MDataString.toSQL( s );
    return "'" + s + "'";
  }

  public static String castToString( Object obj )
  {
    return castToString( obj, null );
  }

  /**
   * Picks a format from the runtime type and, for some types, from the column-name suffix.
   * TIMESTAMPs in columns whose names end in "date" give only the date, and integers in columns
   * whose names end in "time" or "mins" are formatted as a time or as whole minutes. Booleans
   * become "1" or "0", and unknown types are logged and give null.
   */
  public static String castToString( Object obj,
                                     String name )
  {
    if( obj == null ) return null;

    if( obj instanceof String ) return (String)obj;

    if( obj instanceof Date )
    {
      return MDate.userDateTime( (Date)obj );
    }

    if( obj instanceof TIMESTAMP )
    {
      try
      {
        Date d = ((TIMESTAMP)obj).timestampValue();

        if( name != null && name.toLowerCase().endsWith( "date" ) )
        {
          return MDate.userDate( d );
        }
        else
        {
          return MDate.userDateTime( d );
        }
      }
      catch( Exception e )
      {
        System.out.println( "[MDataSet][CastToString] Error casting Oracle TIMESTAMP to a Date" );
        return null;
      }
    }

    if( obj instanceof Long )
    {
      if( name != null && name.toLowerCase().endsWith( "time" ) )
      {
        return MDate.userTime( ((Long)obj).longValue() );
      }
      else if( name != null && name.toLowerCase().endsWith( "mins" ) )
      {
        // Integer division by 60000 milliseconds; for example, 150000 becomes "2".
        return ((Long)obj).longValue() / 60000 + "";
      }
      else
      {
        return ((Long)obj).toString();
      }
    }

    if( obj instanceof Integer )
    {
      if( name != null && name.toLowerCase().endsWith( "time" ) )
      {
        return MDate.userTime( ((Integer)obj).intValue() );
      }
      else if( name != null && name.toLowerCase().endsWith( "mins" ) )
      {
        return ((Integer)obj).intValue() / 60000 + "";
      }
      else
      {
        return ((Integer)obj).toString();
      }
    }

    if( obj instanceof BigDecimal ) return ((BigDecimal)obj).toString();

    if( obj instanceof Double ) return ((Double)obj).toString();

    if( obj instanceof Float ) return ((Float)obj).toString();

    if( obj instanceof Boolean ) return ((Boolean)obj).booleanValue() ? "1" : "0";

    if( obj instanceof Short ) return ((Short)obj).toString();

    // Reads the first eight bytes as a big-endian long. An array shorter than eight bytes throws a
    // BufferUnderflowException.
    if( obj instanceof byte[] ) return String.valueOf( ByteBuffer.wrap( (byte[])obj ).getLong() );

    System.out.println( "[MDataSet][CastToString] Unexpected Class: " + obj.getClass().getCanonicalName() );
    return null;
  }

  /**
   * Returns 0 for a missing or unconvertible value.
   */
  public double getDouble( String col )
  {
    Double v = castToDouble( get( col ) );
    if( v == null ) return 0;
    return v;
  }

  public String getSQLValueDouble( String col,
                                   boolean nullable,
                                   String defaultValue )
  {
    Double d = castToDouble( get( col ) );
    if( d == null ) return getSQLNull_numeric( nullable, defaultValue );
    return d.doubleValue() + "";
  }

  /**
   * Strings are parsed by MDollar.parse, not by Double.parseDouble.
   */
  public static Double castToDouble( Object obj )
  {
    if( obj == null ) return null;

    if( obj instanceof Integer ) return new Double( ((Integer)obj).intValue() );

    if( obj instanceof Short ) return new Double( ((Short)obj).intValue() );

    if( obj instanceof Long ) return new Double( ((Long)obj).longValue() );

    if( obj instanceof Double ) return (Double)obj;

    if( obj instanceof Float ) return new Double( ((Float)obj).doubleValue() );

    if( obj instanceof BigDecimal ) return new Double( ((BigDecimal)obj).doubleValue() );

    if( obj instanceof String ) return new Double( MDollar.parse( (String)obj ).doubleValue() );

    System.out.println( "[MDataSet][CastToDouble] Unexpected Class: " + obj.getClass() );
    return null;
  }
  
  /**
   * Narrows the long with a plain cast, so values outside the int range wrap around.
   */
  public int getInt( String col )
  {
    Long v = castToLong( mo(), get( col ) );
    if( v == null ) return 0;
    return (int)v.longValue();
  }

  public long getLong( String col )
  {
    Long v = castToLong( mo(), get( col ) );
    if( v == null ) return 0;
    return v;
  }

  public String getSQLValueLong( String col,
                                 boolean nullable,
                                 String defaultValue )
  {
    Long l = castToLong( mo(), get( col ) );
    if( l == null ) return getSQLNull_numeric( nullable, defaultValue );
    return l + "";
  }

  /**
   * Returns 0, not null, when the value is missing or unconvertible.
   */
  public static Integer castToInteger( MO mo,
                                       Object obj )
  {
    Long v = castToLong( mo, obj );
    return v == null ? 0 : v.intValue();
  }

  /**
   * Booleans and boolean-like words map to 1 or 0. The strings "[timestamp]" and "[date]" are
   * replaced by the current instant or today's date in milliseconds. Other strings are parsed as
   * doubles and rounded, so "2.5" gives 3 and "-2.5" gives -2. BigDecimal drops its fractional
   * part.
   */
  public static Long castToLong( MO mo,
                                 Object obj )
  {
    if( obj == null ) return null;

    if( obj instanceof Integer ) return new Long( ((Integer)obj).intValue() );

    if( obj instanceof Short ) return new Long( ((Short)obj).intValue() );

    if( obj instanceof Long ) return (Long)obj;

    if( obj instanceof BigDecimal ) return new Long( ((BigDecimal)obj).longValue() );

    if( obj instanceof Boolean ) return new Long( ((Boolean)obj).booleanValue() ? 1 : 0 );

    if( obj instanceof String )
    {
      String s = ((String)obj).toLowerCase();

      // The string is lower-cased first, so "YES" and "True" also give 1.
      if( s.equals( "yes" ) || s.equals( "y" ) || s.equals( "true" ) || s.equals( "t" ) || s.equals( "1" ) ) return new Long( 1 );
      if( s.equals( "no" ) || s.equals( "n" ) || s.equals( "false" ) || s.equals( "f" ) || s.equals( "0" ) ) return new Long( 0 );
      if( s.equals( "[timestamp]" ) )
      {
        try
        {
          return new Long( MDate.dateNow( mo ).getTime() );
        }
        catch( MException e )
        {
          return null;
        }
      }
      if( s.equals( "[date]" ) )
      {
        try
        {
          return new Long( MDate.dateToday( mo ).getTime() );
        }
        catch( MException e )
        {
          return null;
        }
      }

      try
      {
        // A string that does not parse, such as "abc", gives null.
        return Math.round( Double.parseDouble( s ) );
      }
      catch( NullPointerException e )
      {
        return null;
      }
      catch( NumberFormatException e )
      {
        return null;
      }
    }

    System.out.println( "[MDataSet][CastToLong] Unexpected Class: " + obj.getClass() );
    return null;
  }

  public Date getDate( String col )
    throws MException
  {
    return castToDate( get( col ) );
  }

  /**
   * Conversion errors are printed and then treated as a missing value, so the null-date rules
   * decide the text.
   */
  public String getSQLValueDate( String col,
                                 boolean nullable,
                                 String defaultValue )
    throws MException
  {
    Date d = null;
    try
    {
      d = castToDate( get( col ) );
    }
    catch( Exception e )
    {
      System.out.println( ">>>>>> " + e );
    }
    if( d == null ) return getSQLNull_date( mo(), nullable, defaultValue );
    return MDate.dbToDate( mo(), d );
  }

  /**
   * Long values are taken as epoch milliseconds, and strings go through MDateParser.
   */
  public static Date castToDate( Object obj )
    throws MException
  {
    if( obj == null ) return null;

    if( obj instanceof Date ) return (Date)obj;

    if( obj instanceof TIMESTAMP )
    {
      try
      {
        return ((TIMESTAMP)obj).timestampValue();
      }
      catch( Exception e )
      {
        System.out.println( "[MDataSet][CastToDate] Error casting Oracle TIMESTAMP to a Date" );
        return null;
      }
    }

    if( obj instanceof Long ) return new Date( ((Long)obj).longValue() );

    if( obj instanceof String ) return MDateParser.parse( (String)obj );

    System.out.println( "[MDataSet][CastToDate] Unexpected Class: " + obj.getClass() );
    return null;
  }

  public long getTime( String col )
    throws MException
  {
    Long v = castToTime( get( col ) );
    if( v == null ) return 0;
    return v;
  }

  public String getSQLValueTime( String col,
                                 boolean nullable,
                                 String defaultValue )
    throws MException
  {
    Long l = castToTime( get( col ) );
    if( l == null ) return getSQLNull_numeric( nullable, defaultValue );
    return l + "";
  }

  /**
   * Strings are parsed by MTimeParser; numbers are passed through as a long.
   */
  public static Long castToTime( Object obj )
    throws MException
  {
    if( obj == null ) return null;

    if( obj instanceof Integer ) return new Long( ((Integer)obj).longValue() );

    if( obj instanceof Short ) return new Long( ((Short)obj).longValue() );

    if( obj instanceof Long ) return (Long)obj;

    if( obj instanceof String ) return MTimeParser.parse( (String)obj );

    System.out.println( "[MDataSet][CastToTime] Unexpected Class: " + obj.getClass() );
    return null;
  }

  /**
   * True only for "1", "Y" or "T", ignoring case. "yes" and "true" give false, while a Boolean
   * true gives true through its "1" form.
   */
  public boolean getBoolean( String col )
    throws MException
  {
    String s = getString( col );

    if( s != null && (s.equals( "1" ) || s.equalsIgnoreCase( "Y" ) || s.equalsIgnoreCase( "T" )) ) return true;

    return false;
  }
  public static Boolean castToBoolean( Object obj ) throws MException
  {
    String s = castToString( obj, null );

    if( s != null && (s.equals( "1" ) || s.equalsIgnoreCase( "Y" ) || s.equalsIgnoreCase( "T" )) ) return true;

    return false;
  }


  // Static Helpers

  public static MDataSet readOnPK( MO mo,
                                   String en,
                                   long pk )
      throws MException
  {
    // Looks up the identity column name and reads the first row whose identity equals pk.
    return readOnVal( mo, en, mo.getIdentity( en ).iName, pk );
  }

  public static MDataSet readOnPK( MO mo,
                                   String en,
                                   String pk )
      throws MException
  {
    return readOnVal( mo, en, mo.getIdentity( en ).iName, pk );
  }

  /**
   * Reads only the first matching row and closes the result set. Returns null when no row matches.
   */
  public static MDataSet readOnVal( MO mo,
                                    String en,
                                    String col,
                                    long val )
      throws MException
  {
    MDataSet result = null;

    MResultSet rs = mo.select( "select * from " + en + " where " + col + " = " + val );
    if( rs.next() )
    {
      result = new MDataSet( mo, en, rs );
    }
    rs.close();

    return result;
  }

  public static MDataSet readOnVal( MO mo,
                                    String en,
                                    String col,
                                    String val )
      throws MException
  {
    MDataSet result = null;

    // The value is escaped with MDataString.toSQL and quoted.
    MResultSet rs = mo.select( "select * from " + en + " where " + col + " = '" + ( val == null ? null : MDataString.toSQL( val ) ) + "'" );
    if( rs.next() )
    {
      result = new MDataSet( mo, en, rs );
    }
    rs.close();

    return result;
  }

  /**
   * The where text is appended as given, without escaping.
   */
  public static MDataSet readOnWhere( MO mo,
                                      String en,
                                      String where )
      throws MException
  {
    MDataSet result = null;

    MResultSet rs = mo.select( "select * from " + en + " where " + where );
    if( rs.next() )
    {
      result = new MDataSet( mo, en, rs );
    }
    rs.close();

    return result;
  }

  /**
   * Returns the first row the query yields, or null for an empty table.
   */
  public static MDataSet read( MO mo,
                               String en )
      throws MException
  {
    MDataSet result = null;

    MResultSet rs = mo.select( "select * from " + en );
    if( rs.next() )
    {
      result = new MDataSet( mo, en, rs );
    }
    rs.close();

    return result;
  }

  /**
   * Inserts with every sync enabled and with vhbid taken from MHBNet.
   */
  public void insert()
      throws MException
  {
    insert( true, true, true, true, 1, false, null, null );
  }

  public void insert$()
      throws MException
  {
    // Don't sync with VIAF, VMSync, or WorkFlow
    insert( false, false, false, false, 1, false, null, null );
  }

  /**
   * Builds the insert text without executing it, but the system columns are still written into
   * this dataset by set. Returns null when the built text is empty.
   */
  public String insert_getSQL()
      throws MException
  {
    MString getSQL = new MString();

    insert( false, false, false, false, 1, false, null, getSQL );
    return getSQL.getValue().equals( "" ) ? null : getSQL.getValue();
  }

  /**
   * Keeps any VCRDT and VCRUR already present and takes the caller's vhbid. Only the VMSync step
   * runs afterwards.
   */
  public void replicate( String vhbid )
      throws MException
  {
    insert( false, false, true, false, 1, true, vhbid, null );
  }

  /**
   * Fills the system columns, builds one column list and one value list from the table metadata,
   * then either returns the text through getSQL or executes it. After executing it reads back the
   * generated identity and runs the requested syncs.
   */
  public void insert( boolean iasync,
                      boolean avsync,
                      boolean vmsync,
                      boolean wfsync,
                      int lvl,
                      boolean replicate,
                      String vhbid,
                      MString getSQL )
      throws MException
  {
    if( vhbid == null ) vhbid = MHBNet.getHBId( mo() );

    String en = getEntityName( true );

    XDBTable xdbt = mo().getTable( en.toUpperCase() );
    // A table that mo() does not know counts as not external, so it receives system columns.
    boolean ext = xdbt == null ? false : xdbt.isExternal();

    // Add system columns if needed

    if( !ext ) set( "VMTID", en.equalsIgnoreCase( "MTTenant" ) ? iSuperUserMTID : mo().getTenantId() );
    // A replicated row keeps the creation values it arrived with.
    if( !replicate && !ext ) set( "VCRDT", MDate.dateNow( mo() ) );
    if( !replicate && !ext ) set( "VCRUR", mo().getUserId() );
    if( !ext ) set( "VHBID", vhbid );

    // Get column information and construct insert statement

    ArrayList<XDBColumn> cols = mo().getColumns( en );
    // With no column metadata nothing is written and the commit-pending flag stays unchanged.
    if( cols.isEmpty() ) return;
    XDBColumn id = mo().getIdentity( en );

    StringBuilder columns = new StringBuilder();
    StringBuilder values  = new StringBuilder();

    int count = 0;

    for( XDBColumn c : cols )
    {
      if( ++count > 1 )
      {
        columns.append( ", " );
        values.append( ", " );
      }

      columns.append( c.iName );

      // For the identity column getSQLValue uses the held id, or mo().nextIdentity when the id is
      // 0.
      String v = getSQLValue( en, c.iName, c.iIsIdentity, c.iDataType, c.iIsNullable, c.iDefault );

      // TEXT LENGTHS
      if( c.iDataType.equalsIgnoreCase( "String" ) )
      {
        // Text over the declared size is cut by trunc; for example, 15 characters in a column of
        // size 10 become the first 7 characters followed by "...".
        if( !v.equals( "null" ) )
        {
          String s = getString( c.iName );
          if( c.iDataSize > 0 && s != null && s.length() > c.iDataSize )
          {
            v = trunc( s, c.iDataSize );
          }
        }
      }

      values.append( v );
    }

    StringBuilder sql = new StringBuilder();

    sql.append( "insert into " );
    sql.append( en );
    sql.append( " (" );
    sql.append( columns.toString() );
    sql.append( ") values (" );
    sql.append( values.toString() );
    sql.append( ")" );

    // In getSQL mode the method returns here, so no identity readback, sync or commit-pending flag
    // happens.
    if( getSQL != null )
    {
      getSQL.setValue( sql.toString() );
      return;
    }

    mo().update( sql.toString() );

    // Get current id and write back

    long prid = 0;
    // The id from currIdentity is written back, so isStored becomes true after the insert.
    if( id != null )
    {
      prid = mo().currIdentity( en );
      set( id.iName, prid );
    }

    // VMSync is passed the VCRDT set above, or for a replicate the VCRDT carried over.
    if( vmsync && !ext ) VMSync( "Insert", getDate( "VCRDT" ) );

    // Synchronize with external application if needed

    if( iasync && !ext ) IASync( en, prid, 0, lvl, vhbid );

    // Synchronize with WorkFlow if needed

    if( wfsync && !ext ) WFSync( en, prid );

    // Take note

    iHasCommitPending = true;
  }

  public void update()
      throws MException
  {
    // Updates with every sync enabled and with vhbid taken from MHBNet.
    update( true, true, true, 1, false, null, null );
  }

  public void update$()
      throws MException
  {
    // Don't sync with VIAF, VMSync, or WorkFlow
    update( false, false, false, 1, false, null, null );
  }
  
  /**
   * Returns the update text without running it, or null when no column changed. In that mode a new
   * VRWID is still set in memory.
   */
  public String update_getSQL()
      throws MException
  {
    MString getSQL = new MString();
    
    update( false, false, false, 1, false, null, getSQL );
    return getSQL.getValue().equals( "" ) ? null : getSQL.getValue();
  }

  /**
   * A merge update: a changed column is written only when its MHBV comparison also lets it win.
   */
  public void merge( String vhbid )
      throws MException
  {
    update( false, true, true, 1, true, vhbid, null );
  }

  /**
   * Writes only changed non-system columns, logs each one with MHBV.logHBC, checks the row
   * version, then sets the system columns and a new VRWID. When nothing changed no SQL is run, but
   * the sync steps still follow.
   */
  public void update( boolean iasync,
                      boolean avsync,
                      boolean vmsync,
                      int lvl,
                      boolean merge,
                      String vhbid,
                      MString getSQL )
      throws MException
  {
    if( vhbid == null ) vhbid = MHBNet.getHBId( mo() );

    Date now = MDate.dateNow( mo() );

    String en = getEntityName( true );

    XDBTable xdbt = mo().getTable( en.toUpperCase() );
    boolean ext = xdbt == null ? false : xdbt.isExternal();

    ArrayList<XDBColumn> cols = mo().getColumns( en );
    XDBColumn id = mo().getIdentity( en );

    // The table must have identity metadata, because id.iName is read here.
    long prid = getLong( id.iName );

    // Send MERGE initialize signal

    merge_initialize();

    // Get column information and construct update statement

    String sql = "update " + en + " set ";

    int count = 0;
    
    boolean logHBK = false;
    String hbk = "";

    for( XDBColumn c : cols )
    {
      String cn = c.iName;

      // The identity column and VCols are never set from held values; the system columns among
      // them are appended after the loop.
      if( cn.equalsIgnoreCase( getIdentityColumnName() ) || MStringArray.contains( iVCols, cn ) ) continue;

      boolean XK = c.iXDBCode != null && c.iXDBCode.contains( "XK" );
      
      // In a merge, both conditions must hold: the column differs from the baseline, and
      // merge_isColumnModified lets the local MHBV entry win.
      if( merge ? isColumnModified( cn ) && merge_isColumnModified( cn, vhbid ) : isColumnModified( cn ) )
      {
        if( ++count > 1 ) sql += ", ";

        String v = getSQLValue( en, cn, false, c.iDataType, c.iIsNullable, null );

        // TEXT LENGTHS
        if( c.iDataType.equalsIgnoreCase( "String" ) )
        {
          if( !v.equals( "null" ) )
          {
            String s = getString( cn );
            if( c.iDataSize > 0 && s != null && s.length() > c.iDataSize )
            {
              v = trunc( s, c.iDataSize );
            }
          }
        }

        sql += ( cn + " = " + v );
        
        String v1 = castToString( get( cn ), cn );
        String v2 = castToString( getOld( cn ), cn );

        if( vhbid != null )
        {
          // a merged value is logged at its own HB time, which the next merge compares against
          MHBV hbv = getHBValue( cn );
          // A merged value is logged with its MHBV time when it has one; otherwise, and for every
          // non-merge update, with the current time.
          MHBV.logHBC( mo(), en, prid, cn, hbv, merge && hbv != null ? hbv.getTime() : now.getTime(), v1, v2 );

          logHBK = XK || logHBK;
        }
      }
      
      // The key text joins the values of every XK column, changed or not, in metadata order.
      hbk = !XK ? hbk : MHBV.concat( hbk, castToString( get( cn ), cn ) );
    }

    if( count > 0 )
    {
      // Lock Check

      String v = getSQLValue( en, id.iName, false, id.iDataType, false, null );
      // Runs before the statement is sent, so a row whose VRWID changed in the database throws
      // instead of being overwritten.
      lockCheck( en, id.iName, v );

      // Hookup record for versioning

      if( merge && !ext )
      {
        // Must run after the column loop, because that loop is what gathered the time and source
        // read here.
        merge_finalize( vhbid );

        sql += ( ", VLUDT = " + MDate.dbToDate( mo(), iHBVLUDT ) );
        // An iHBVLUUR of 0, which is what remains when the source starts with "HB/", writes VLUUR
        // as null.
        sql += ( ", VLUUR = " + ( iHBVLUUR == 0 ? "null" : iHBVLUUR ) );
        sql += ( ", VHBID = '" + ( iHBVHBID == null ? null : MDataString.toSQL( iHBVHBID ) ) + "'" );

        set( "VRWID", mo().uniqueId() );
        // A fresh VRWID goes into both memory and the statement, so the next lockCheck compares
        // against this value.
        sql += ( ", VRWID = " + getLong( "VRWID" ) );
      }
      else if( !ext )
      {
        sql += ( ", VLUDT = " + MDate.dbToDate( mo(), now ) );
        sql += ( ", VLUUR = " + mo().getUserId() );
        sql += ( ", VHBID = '" + MHBNet.getHBId( mo() ) + "'" );

        set( "VRWID", mo().uniqueId() );
        sql += ( ", VRWID = " + getLong( "VRWID" ) );
      }

      sql += ( " where " + id.iName + " = " + v );

      if( getSQL != null )
      {
        getSQL.setValue( sql );
        return;
      }

      mo().update( sql );
      
      if( logHBK && !MHBV.excludedFromHB( en ) )
      {
        // v is the identity's SQL text, which for a numeric identity parses back to the id.
        MHBV.logHBK( mo(), en, hbk, Long.parseLong( v ), now.getTime() );
      }
    }

    // Runs even when no column changed. It is skipped when the third character of the entity name
    // is 'X', and it reads VTRID from the database.
    if( iasync && !ext && en.charAt( 2 ) != 'X' )
    {
      IASync( en, prid, mo().queryLong( "select VTRID from " + en + " where " + id.iName + " = " + prid ), lvl, vhbid );
    }

    // Synchronize with VMStatus if needed

    if( vmsync && !ext ) VMSync( "Update", now );

    iHasCommitPending = true;
  }

  private void merge_initialize()
  {
    iHBVLUDT  = 0;
    iHBVLUUR  = 0;
    iHBVHBID  = null;
    iHBSource = null;
  }

  /**
   * Compares the local MHBV entry (v1) with the stored one (v2) through MHBV.supersedes. A null
   * result lets the update through. Otherwise the latest winning time and its source are kept for
   * merge_finalize. The result is true only when the local entry wins.
   */
  public boolean merge_isColumnModified( String cn,
                                         String vhbid )
      throws MException
  {
    MHBV v1 = getHBValue( cn );

    String en = getEntityName( true );
    long id = getLong( mo().getIdentity( en ).iName );
    MHBV v2 = MHBV.lookup( mo(), en, id, cn );

    MHBV v3 = MHBV.supersedes( mo(), en, cn, v1, v2 );

    // No superseding value, so go with the update

    if( v3 == null ) return true;

    // Across columns, the latest superseding time and its source win.
    if( v3.getTime() > iHBVLUDT )
    {
      iHBVLUDT  = v3.getTime();
      iHBSource = v3.getSource();
    }

    // The comparison is by reference, so it tests which of the two entry objects supersedes
    // returned.
    if( v3 == v2 )
    {
      iHBVHBID = getString( "VHBID" );
    }
    else if( v3 == v1 )
    {
      // The first locally winning column fixes iHBVHBID to the caller's vhbid, unless a stored
      // winner already set it.
      if( iHBVHBID == null ) iHBVHBID = vhbid;
    }

    if( v3 == v1 ) return true;

    return false;
  }

  /**
   * If no column produced a superseding entry, iHBSource is still null and the merge fails here. A
   * source that does not start with "HB/" is taken as a logon name and mapped to a UserId through
   * VSUser.
   */
  private void merge_finalize( String vhbid )
     throws MException
  {
    // Source determines which UserId must be used

    if( iHBSource == null ) throw new MException( "Error: MDataSet: merge-finalize step found no source" );

    // Sources starting with HB/ need no user lookup

    if( !iHBSource.startsWith( "HB/" ) )
    {
      iHBVLUUR = mo().queryLong( "select UserId from VSUser where LogonName = '" + MDataString.toSQL( iHBSource ) + "'" );
    }
  }

  /**
   * Returns a complete quoted literal of exactly size characters. For size 8, "abcdefghij" becomes
   * 'abcde...'. Below 3, only dots are returned, so size 2 gives '..'.
   */
  private String trunc( String s,
                        int size )
  {
    if( size < 3 ) return "'" + MString.chars( ".", size ) + "'";
    return "'" + MDataString.toSQL( s.substring( 0, size-3 ) ) + "...'";
  }

  /**
   * Compares the VRWID held in memory with the one stored for the row. Every non-external update
   * writes a new VRWID, so a dataset loaded before another writer's update fails here.
   */
  private void lockCheck( String en,
                          String id,
                          String v )
      throws MException
  {
    // User tables are not lock-checked

    if( en.equalsIgnoreCase( "VSUser" ) || en.equalsIgnoreCase( "VSUserLogOnHist" ) ) return;

    long rowId1 = getLong( "VRWID" );

    // No row id known, nothing to check

    if( rowId1 == 0 ) return;

    // v is already SQL text, so it is spliced in unquoted.
    long rowId2 = mo().queryLong( "select vrwid from " + en + " where " + id + " = " + v );

    if( rowId1 != rowId2 )
    {
      throw new MException( "Lock Error: Another user has modified this data since you started making changes." );
    }
  }

  /**
   * Dispatches on the declared data type to the typed SQL builders. Integer columns whose names
   * end in "time" are read as times. A Timestamp column named rowstamp on SQL Server uses the
   * keyword default. Types not listed give null.
   */
  private String getSQLValue( String en,
                              String cn,
                              boolean identity,
                              String dataType,
                              boolean nullable,
                              String defaultValue )
      throws MException
  {
    if( identity ) return getLong( cn ) == 0 ? mo().nextIdentity( en ) : getLong( cn ) + "";

    String sql = null;

    if( dataType.equalsIgnoreCase( "Integer" ) )
    {
      if( cn.toLowerCase().endsWith( "time" ) ) sql = getSQLValueTime( cn, nullable, defaultValue );
      else sql = getSQLValueLong( cn, nullable, defaultValue );
    }
    else if( dataType.equalsIgnoreCase( "String" ) ||
    		   dataType.equalsIgnoreCase( "Text" ) ||
    		   dataType.equalsIgnoreCase( "VarChar" ) ||
    		   dataType.equalsIgnoreCase( "CLOB" ) )
    {
      sql = getSQLValueString( cn, nullable, defaultValue );
    }
    else if( dataType.equalsIgnoreCase( "Double" ) || dataType.equalsIgnoreCase( "Float" ) )
    {
      sql = getSQLValueDouble( cn, nullable, defaultValue );
    }
    else if( dataType.equalsIgnoreCase( "Long" ) || dataType.equalsIgnoreCase( "BigInt" ) || dataType.equalsIgnoreCase( "SmallInt" ) )
    {
      sql = getSQLValueLong( cn, nullable, defaultValue );
    }
    else if( dataType.equalsIgnoreCase( "Timestamp" ) )
    {
      if( cn.equalsIgnoreCase( "rowstamp" ) && mo().getDBConnection().isSQLServer() ) sql = "default";
      else sql = getSQLValueDate( cn, nullable, defaultValue );
    }
    else if( dataType.equalsIgnoreCase( "Date" ) )
    {
      sql = getSQLValueDate( cn, nullable, defaultValue );
    }

    return sql;
  }

  /**
   * A default is quoted but not escaped. A non-nullable column with no default gets the literal
   * '[NULL]'.
   */
  public static String getSQLNull_alphanumeric( boolean nullable,
                                                String defaultValue )
  {
    if( defaultValue != null ) return "'" + defaultValue + "'";
    if( nullable ) return "null";
    return "'[NULL]'";
  }

  /**
   * A default is spliced in as raw text. Non-nullable columns with no default get 0.
   */
  public static String getSQLNull_numeric( boolean nullable,
                                           String defaultValue )
  {
    if( defaultValue != null ) return defaultValue;
    if( nullable ) return "null";
    return "0";
  }

  /**
   * A default is resolved through MSystemValue, then parsed as a date. A nullable column on MySQL
   * gets a zero date literal instead of null. A non-nullable column gets the current time.
   */
  public static String getSQLNull_date( MO mo,
                                        boolean nullable,
                                        String defaultValue )
      throws MException
  {
    if( defaultValue != null )
    {
      String iv = MSystemValue.get( mo, defaultValue );
      Date d = MDateParser.parse( iv );
      return MDate.dbToDate( mo, d );
    }
    if( nullable )
    {
      if( mo.getDBConnection().isMySQL() ) return "'0000-00-00'";
      return "null";
    }
    return MDate.dbToDate( mo, MDate.dateNow( mo ) );
  }

  private void IATrace( String s )
      throws MException
  {
    if( !iTracing ) return;
    
    // Tracing does nothing unless the session holds an IAVIAF object.
    Object obj = mo().getSessionObject( "IAVIAF" );
    if( obj != null ) ((MIA)obj).trace( s );
  }

  private void IASync( String tc,
                       long prid,
                       long trid,
                       int lvl,
                       String vhbid )
      throws MException
  {
    // Passes this dataset along with its VCRDT and the current time.
    Object obj = mo().getSessionObject( "IAVIAF" );
    if( obj != null ) ((MIA)obj).proc( tc, prid, trid, getDate( "VCRDT" ), MDate.dateNow( mo() ), this, lvl, vhbid );
  }

  /**
   * True means the session object handled the deletion, so delete sends no SQL of its own.
   */
  private boolean IADelete( String en,
                            long id )
      throws MException
  {
    Object obj = mo().getSessionObject( "IAVIAF" );
    if( obj != null ) return ((MIA)obj).cascadingDelete( en, id );
    return false;
  }

  /**
   * Sync errors are printed and not rethrown, so the insert or update still completes.
   */
  private void VMSync( String action,
                       Date d )
      throws MException
  {
    Object obj = mo().getSessionObject( "VMStatus" );
    if( obj != null )
    {
      try
      {
        ((MSync)obj).sync( mo(), action, this, d );
      }
      catch( MException e )
      {
        System.out.println( ">>> WARNING: VMStatus Synchronization Error <<<" );
        e.printStackTrace();
      }
    }
  }
  
  private void WFSync( String en,
                       long prid )
      throws MException
  {
    Object obj = mo().getSessionObject( "WorkFlow" );
    // The entity name and id arguments are not passed on; only this dataset and the action "Start"
    // are.
    if( obj != null ) ((MSync)obj).sync( mo(), "Start", this, null );
  }

  public void save()
      throws MException
  {
    save( true, true, true, true, 1, null );
  }

  /**
   * The checks run in order: a stored row marked for deletion is deleted, an unstored one marked
   * for deletion is ignored, an unmodified row is ignored, an unstored row is inserted, and
   * anything else is updated. The avsync flag is passed on but is not read by insert or update.
   */
  public void save( boolean iasync,
                    boolean avsync,
                    boolean vmsync,
                    boolean wfsync,
                    int lvl,
                    String vhbid )
      throws MException
  {
    if( isMarkedForDeletion() && isStored() )
    {
      delete();
    }
    else if( isMarkedForDeletion() )
    {
      return;
    }
    else if( !isModified() )
    {
      return;
    }
    else if( !isStored() )
    {
      insert( iasync, avsync, vmsync, wfsync, lvl, false, vhbid, null );
    }
    else
    {
      update( iasync, avsync, vmsync, lvl, false, vhbid, null );
    }
  }

  /**
   * Does nothing unless an insert, update or delete ran since the last reset. A deleted row is
   * cleared; any other row has its current values made the new baseline.
   */
  public void commit()
  {
    if( iHasCommitPending )
    {
      if( !iIsMarkedForDeletion )
      {
        init_reset();
      }
      else
      {
        init_clear();
      }
    }
  }

  /**
   * Only drops the pending flag. Values and baseline stay as they are, so a later commit will not
   * rebase.
   */
  public void rollback()
  {
    iHasCommitPending = false;
  }

  /**
   * Lets the session's IAVIAF object do a cascading delete first and sends a plain delete only
   * when it declines. The raw identity value is spliced into the SQL text.
   */
  public void delete()
      throws MException
  {
    String en = getEntityName( true );

    // Allow any cascading deletes to be done at an IA

    String identity = mo().getIdentity( en ).iName;
    // The long form of the id is used only for IADelete; the SQL uses the raw value.
    long id = getLong( identity );;
    boolean cascadingDelete = IADelete( en, id );
    
    if( !cascadingDelete )
    {
      String sql = "delete from " + en + " where " + identity + " = " + get( identity );
      mo().update( sql );
      
      IATrace( "### " + sql );
    }

    iHasCommitPending = true;
  }

  /**
   * Copies every value except the identity from mds2 into this dataset, attaching the stored MHBV
   * entry for each column so a later merge compares against the database's record, not the current
   * user's.
   */
  public void HBMerge( MDataSet mds2 )
      throws MException
  {
    String en = mds2.getEntityName( true );
    String identity = mo().getIdentity( en ).iName;
    long id = mds2.getLong( identity );

    for( Map.Entry<String, Object> e : mds2.getValues().entrySet() )
    {
      String cn = e.getKey();
      if( cn.equalsIgnoreCase( identity ) ) continue;
      MHBV v = MHBV.lookup( mo(), en, id, cn );
      Object obj = e.getValue();
      set( cn, obj, v );
    }
  }

  /**
   * Reloads the row by its identity value. init_clear runs first, so an id of 0 leaves an empty
   * dataset, and a missing row throws with the dataset already cleared.
   */
  public void refresh()
    throws MException
  {
    if( iEntityName == null ) return;

    String identity = mo().getIdentity( iEntityName ).iName;
    long id = getLong( identity );

    init_clear();

    if( id == 0 ) return;

    MResultSet rs = mo().select( "select * from " + iEntityName + " where " + identity + " = " + id );
    if( rs.next() )
    {
      // load makes the fresh row the baseline.
      load( rs );
    }
    else
    {
      throw new MException( "Read failed refreshing entity " + iEntityName + " on id = " + id );
    }
    rs.close();
  }
}
