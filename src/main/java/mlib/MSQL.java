package mlib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.TreeMap;

public class MSQL extends MLogic
{
  private String          iMode;

  private XDBConnection   iExt;  // external connection

  /**
   * Create an MSQL object.  This is done as a singleton.  This constructor
   * should not be called directly.
   *
   * @param mo the modal object
   */
  public MSQL(
    MO mo)
    throws MException
  {
    super(mo);
    init();
  }

  /**
   * Return a unique instance of an MSQL object.
   *
   * @param mo The Modal object.
   *
   * @return the unique MSQL instance
   */
  public static MSQL get(
    MO mo)
    throws MException
  {
    MSQL msql = (MSQL)mo.getSessionObject("MSQL");
    if (msql == null)
    {
      msql = new MSQL(mo);
      mo.setSessionObject("MSQL", msql);
    }
    return msql;
  }

  /**
   * Remove the given flags from the MSQL-Mode argument in the Modal Object.
   *
   * @param mo The Modal object.
   * @param modeFlags Flags to remove separated with pipe (|) symbols.
   *   Flags are matched case sensitively.
   */
  public static void removeModeFlags(
    MO     mo,
    String modeFlags)
  {
    String mode = mo.getArg("MSQL-Mode");
    if (mode == null) return;
    String [] parts = modeFlags.split("\\|");
    for (String flag: parts)
    {
      mode = (mode.contains(flag)) ? mode.replace(flag, "") : mode;
    }
    mo.setArg("MSQL-Mode", mode);
  }

  private void init()
    throws MException
  {
    iMode = mo().getArg("MSQL-Mode");
    if (iMode == null)
    {
      return;
    }
    if (iMode.contains("C")) // mapping
    {
      iExt = M21.dbConn(mo());
      iExt.setExtFlag(true);
    }
    else if (iMode.contains("E")) // mapping
    {
      iExt = mo().getDBConnection();
      iExt.setExtFlag(true);
    }
    else if (iMode.contains("R")) // mapping
    {
      iExt = mo().getDBConnection();
      iExt.setExtFlag(true);
    }
  }

  public String getMode()
  {
    return iMode;
  }

  public XDBConnection dbconn()
  {
    return iExt;
  }

  /**
   * Pass a SQL statemment to the MSQL processor.  The MSQL processor uses
   * the MSQL-Mode argument of the MO to control the processing.  The mode
   * must be placed in the MO arguments before the statement is given to MSQL.
   *
   * @param mo The Modal object.
   * @param sql The SQL statement to process.
   *
   * @return The processed version of the SQL statement.
   */
  public static String msql(
    MO     mo,
    String sql)
    throws MException
  {
    if (MSQL.get(mo).getMode() == null)
    {
      return sql;
    }
    else if (sql.startsWith("select "))
    {
      return sql_select(mo, sql);
    }
    else if (sql.startsWith("insert "))
    {
      return sql_insert(mo, sql);
    }
    else if (sql.startsWith("update "))
    {
      return sql_update(mo, sql);
    }
    else if (sql.startsWith("delete "))
    {
      return sql_delete(mo, sql);
    }
    else if (sql.startsWith("drop "))
    {
      return sql_drop_create(mo, sql);
    }
    else if (sql.startsWith("create "))
    {
      return sql_drop_create(mo, sql);
    }
    else if (sql.startsWith("alter "))
    {
      return sql;  // no change
    }
    throw new MException("[MSQL][SQL] Unreadable: " + sql);
  }

  private static String sql_select(
    MO     mo,
    String sql)
    throws MException
  {
    if (!sql.contains(" from ")) return sql;

    MSQLSelectParser msp = new MSQLSelectParser();
    msp.parse(sql);
    XO root = msp.getXO();

    msp.clearFlags();
    msp.initializeMode$F$L();
    msp.trv(root);
    String [] primaryNames = msp.getPrimary();
    boolean meta = (primaryNames == null) ? false : MStringArray.contains(MDataSet.iSysTables, primaryNames[0].toUpperCase());

    boolean global = (primaryNames == null) ? false : MStringArray.contains(MDataSet.iGlobalTables, primaryNames[0].toUpperCase());

    String mode = get(mo).getMode();
    if (!meta && !global && mode.contains("M")) applyTenantFilter(mo, msp);
    if (!meta && mode.contains("V")) applyColorFilter(mo, msp);
    if (mode.contains("C") || mode.contains("E") || mode.contains("R")) applyEntityMapping(mo, msp);
    return msp.reconstruct();
  }

  private static String sql_insert(
    MO     mo,
    String sql)
    throws MException
  {
    MString ms = new MString(sql);
    String s1  = MStringReader.nextWord(ms, false);
    String s2  = MStringReader.nextWord(ms, false);
    String nm1 = MStringReader.nextWord(ms, false);
    String rem = ms.getValue().trim();

    MText mt = new MText(rem);
    mt.breakoutSQLStringLiterals();
    int i = mt.getText().indexOf("select");
    if (i != -1)
    {
      TreeMap<String, String> subs = mt.getSubsMap();
      String s3 = mt.getText().substring(0, i).trim();
      String s4 = mt.getText().substring(i);
      s3 = MText.reconstuct(s3, "&&STR", subs, true);
      s4 = MText.reconstuct(s4, "&&STR", subs, true);
      rem = s3 + " " + sql_select(mo, s4);
    }

    String nm2 = en(mo, nm1);
    return s1+" "+s2+" "+nm2+" "+rem;
  }

  private static String sql_update(
    MO     mo,
    String sql)
    throws MException
  {
    MString ms = new MString(sql);
    String s1  = MStringReader.nextWord(ms, false);
    String nm1 = MStringReader.nextWord(ms, false);
    String rem = ms.getValue().trim();
    String nm2 = en(mo, nm1);
    return s1+" "+nm2+" "+rem;
  }

  private static String sql_delete(
    MO     mo,
    String sql)
    throws MException
  {
    MString ms = new MString(sql);
    String s1  = MStringReader.nextWord(ms, false);
    String s2  = MStringReader.nextWord(ms, false);
    String nm1 = MStringReader.nextWord(ms, false);
    String rem = ms.getValue().trim();

    MText mt = new MText(rem);
    mt.breakoutSQLStringLiterals();
    int i = mt.getText().indexOf("select");
    if (i != -1)
    {
      TreeMap<String, String> subs = mt.getSubsMap();
      String s3 = mt.getText().substring(0, i).trim();
      String s4 = mt.getText().substring(i);
      s4 = s4.substring(0, s4.length() - 1);
      s3 = MText.reconstuct(s3, "&&STR", subs, true);
      s4 = MText.reconstuct(s4, "&&STR", subs, true);
      rem = s3 + sql_select(mo, s4) + ")";
    }

    String nm2 = en(mo, nm1);
    return s1+" "+s2+" "+nm2+" "+rem;
  }

  private static String sql_drop_create(
    MO mo,
    String sql)
    throws MException
  {
    MString ms = new MString(sql);
    String s1  = MStringReader.nextWord(ms, false);
    String s2  = MStringReader.nextWord(ms, false);
    boolean unique = s2.equals("unique");
    if (unique) s2 = MStringReader.nextWord(ms, false);
    String nm1 = MStringReader.nextWord(ms, false);
    String rem = ms.getValue().trim();
    String nm2 = null;

    if (s2.equals("table"))
    {
      nm2 = en(mo, nm1);

    }
    else if (s2.equals("sequence"))
    {
      nm1 = nm1.substring(0, nm1.length()-3);
      nm2 = en(mo, nm1) + "seq";
    }
    else if (s2.equals("index"))
    {
      if (s1.equals("drop"))
      {
        return sql_drop_index(mo, nm1, rem);
      }
      else if (s1.equals("create"))
      {
        return sql_create_index(mo, unique, nm1, rem);
      }
    }
    else if (s2.equals("view"))
    {
      nm2 = en(mo, nm1);

      if (s1.equals("create"))
      {
        int i = rem.indexOf("select");
        String s3 = rem.substring(i);
        rem = " as " + sql_select(mo, s3);
      }
    }
    else
    {
      throw new MException("[MSQL][SQL-Drop-Create] Unrecognized 'drop/create' statement: " + sql);
    }

    if (s1.equals("drop") && mo.getDBConnection().isExternal() && !nm2.startsWith("xf$"))
    {
      System.out.println("[MSQL][SQL-Drop-Create] Error: ###### attempt to drop an external object: " + nm2);
      throw new MException("[MSQL][SQL-Drop-Create] Error: ###### attempt to drop an external object: " + nm2);
    }

    return s1+" "+s2+" "+nm2+" "+rem;
  }

  private static String sql_drop_index(
    MO mo,
    String nm1,
    String rem)
    throws MException
  {
    if (mo.getDBConnection().isMySQL() && rem.contains("on "))
    {
      String [] parts = rem.trim().split(" ");
      String en     = parts[1].trim();
      String prefix = prefix(mo, en);
      prefix        = (prefix == null) ? "" : prefix + "$";

      return "drop index "+nm1+" on "+prefix+en;
    }
    return "drop index "+nm1;
  }

  private static String sql_create_index(
    MO mo,
    boolean unique,
    String nm1,
    String rem)
    throws MException
  {
    int i = rem.indexOf("(");
    String cols = rem.substring(i);
    String [] parts = rem.substring(0, i).trim().split(" ");
    String en = parts[1].trim();
    String prefix = prefix(mo, en);
    prefix = (prefix == null) ? "" : prefix + "$";
    return "create"+((unique) ? " unique" : "")+" index "+nm1+" on "+prefix+en+" "+cols;
  }

  /**
   * Return an externally mapped entity name.
   *
   * @param mo  The Modal Object.
   * @param en  The entity name.
   *
   * @return The referenced entity name. If the entity is to be referenced as is, the return will be the same as the en parameter.
   */
  public static String en(
    MO     mo,
    String en)
    throws MException
  {
    String prefix = prefix(mo, en);
    return (prefix == null) ? en : prefix + "$" + en.toLowerCase();
  }

  /**
   * Get the prefix of an external entity name.
   *
   * @param mo  The Modal Object.
   * @param en  The entity name.
   *
   * @return The table prefix. Null is returned if the entity is to be referenced as is.
   */
  public static String prefix(
    MO       mo,
    String   en)
    throws MException
  {
    if (MSQL.get(mo).getMode() == null || MSQL.get(mo).getMode().contains("N"))
    {
      return null;
    }
    else if (en.startsWith("xdbtmp"))
    {
      return (mo.getDBConnection().isExternal()) ? "xf" : null;
    }

    XDBTable xdbt = mo.getTable(en.toUpperCase());

    if (xdbt == null)
    {
      if ((en.length() > 2)
      &&  (en.charAt(2) == 'v')) // assume it's a view
      {
        return (mo.getDBConnection().isExternal()) ? "xf" : null;
      }
      // can't find the table or view so throw an exception
      throw new MException("[MSQL][Prefix] metadata not found for " + en);
    }

    boolean e1 = mo.getDBConnection().isExternal();
    boolean e2 = (xdbt == null) ? false : xdbt.isExternal();

          if ( e1 && !e2) return "xf";
     else if (!e1 &&  e2) return "m21";
     else                 return null;
  }

  /**
   * Return an non-externally mapped object name given an externally mapped
   * name.
   *
   * @param en  The externally mapped entity name or the internal entity name.
   *
   * @return The entity name without the prepended XDB prefix.
   */
  public static String enx(
    String en)
  {
    return (en.contains("$")) ? en.substring(en.indexOf("$")+1) : en;
  }

  /**
   * Apply a tenant filter to the query.
   */
  private static void applyTenantFilter(
    MO             mo,
    MSQLSelectParser msp)
    throws MException
  {
    long tenantId = mo.getTenantId();
    if ((tenantId == 0) || (tenantId == MDataSet.iSuperUserMTID)) return;

    for (XO p: selects(msp.getXO()))
    {
      applyTenantFilterToPrimary(mo, msp, p, tenantId);
    }
  }

  /**
   * The selects a filter applies to: each branch of a union, or the query itself.
   */
  private static Iterable<XO> selects(
    XO p)
  {
    return p.getName().equals("Union") ? p : Collections.singletonList(p);
  }

  /**
   * Apply a tenant filter to the query.
   */
  private static void applyTenantFilterToPrimary(
    MO               mo,
    MSQLSelectParser msp,
    XO               p,
    long             tenantId)
    throws MException
  {
    String [] primary = msp.getPrimary(p);
    if (primary == null) return;

    String alias = msp.getPrimary(p)[1];
    String s  = (alias != null) ? alias + "." : "";
    s = s + "VMTID = " + tenantId;

    msp.addWhereClause(p, s);
  }

  /**
   * For each entity in the from clause check to see
   * if there are color ids requested. If so, add a
   * join to the MTXCU view.
   */
  private static void applyColorFilter(
    MO             mo,
    MSQLSelectParser msp)
    throws MException
  {
    if (msp.hasDirectives()
    &&  MSQLDirectives.contains(msp.getDirectives(), "*"))
    {
      return;
    }

    HashMap<String, String> dataColorMap = getDataColorMap(mo);
    if ((dataColorMap == null)
    ||  (dataColorMap.size() == 0))
    {
      return;
    }
    for (XO p: selects(msp.getXO()))
    {
      applyColorFilterToPrimary(mo, msp, p, dataColorMap);
    }
  }

  /**
   * Apply the color filter to one select.
   */
  private static void applyColorFilterToPrimary(
    MO                      mo,
    MSQLSelectParser        msp,
    XO                      xo,
    HashMap<String, String> dataColorMap)
    throws MException
  {
    msp.clearFlags();
    msp.initializeMode$F$L();
    msp.trv(xo);

    int mtx = 0;
    ArrayList<String> ens = msp.getENNames();
    for (String en: ens)
    {
      String colors = dataColorMap.get(en);
      if (colors != null)
      {
        mtx++;
        msp.addFromClause(xo, "MTXCU mtx"+mtx);

        String cl = "mtx"+mtx+".UserId = "+mo.getUserId();
        String alias = msp.getENMap2().get(en);
        String identity = mo.getIdentity(en).iName;
        String cn = (alias == null) ? identity : alias+"."+identity;

        // any one of the colours lets a row through
        cl += " and mtx"+mtx+".ColorId in ("+colors.replace(';', ',')+")";
        cl += " and "+cn+" = mtx"+mtx+".fkid";
        msp.addWhereClause(xo, cl);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static HashMap<String, String> getDataColorMap(
    MO mo)
    throws MException
  {
    return (HashMap<String, String>)mo.getSessionObject("DataColorMap");
  }

  /**
   * Apply external entity name mapping to the query.
   */
  private static void applyEntityMapping(
    MO             mo,
    MSQLSelectParser msp)
    throws MException
  {
    XO xo = msp.getXO();
    msp.clearFlags();
    msp.initializeMode$F$L();
    msp.trv(xo);

    HashMap<String, String> map = new HashMap<String, String>();
    ArrayList<String> ens = msp.getENNames();
    for (String en: ens)
    {
      map.put(en, en(mo, en));
    }
    msp.clearFlags();
    msp.initializeMode$F$T(map);
    msp.trv(xo);
  }
}
