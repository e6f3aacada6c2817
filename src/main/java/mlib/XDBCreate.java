/*
 * Creates database tables and metadata rows, and loads data rows, from XML definitions parsed into
 * XO trees. xdbcproc reads a directive string and runs up to four passes in a fixed order:
 * drop-create, meta, dual and imp. Every pass except dual walks the same tree through imp, which
 * handles each node, recurses into its children and then calls impClose. The drop-create pass
 * builds DROP and CREATE text in shared fields across Table and Column nodes and runs it
 * afterwards. The meta pass inserts metatable and metacolumn rows, and the imp pass inserts or
 * updates data rows using a stack of Imp contexts and a map of values for bracket substitution.
 */
package mlib;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Stack;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XDBCreate extends MLogic {
  private final static Logger logger = LogManager.getLogger(XDBCreate.class);

  /**
   * Name of the current pass; imp, impXO_dbobj and impClose each branch on it.
   */
  private String iMode;
  /**
   * Read from metaschema on each xdbcproc call; if that query fails, the field keeps whatever
   * value it already had, and insertMetaData_MetaSchema generates a serial when it is null.
   */
  private String iSerialCode;
  /**
   * False when "no-updates" appears in the directives; the drop-create statements are then
   * collected but not executed, and the dual step is skipped.
   */
  private boolean iUpdates;
  private boolean iPrintMessages;

  /**
   * XML text of the standard columns, read from xdb-vcols.xml in the Home directory and parsed
   * again for each table, so each table receives its own column nodes.
   */
  private String iViperCols;

  private String iTableName;
  /**
   * Id of the metatable row for the current table; Column nodes that follow use it for their
   * metacolumn rows.
   */
  private long iMetaTableId;
  private ArrayList<String> iDropList;
  private ArrayList<String> iCreateList;

  private boolean iIsExtSchema;
  private String iCreateSQL;
  /**
   * Reset to 0 at each Table and raised for each named Column, so it gives both the comma
   * placement in the CREATE text and the metacolumnseq value.
   */
  private int iColumnSeq;

  /**
   * Nested Imp nodes push a context here and impClose pops it, so data rows always use the
   * innermost Imp.
   */
  private Stack<ImpTable> iImpTableStack;
  /**
   * Uppercased column names and aliases mapped to their last imported value, shared by all rows of
   * the pass so that later values can refer to earlier ones as [NAME].
   */
  private HashMap<String, String> iImpMap;
  private Pattern iImpSelectPattern;
  /**
   * Holds table.column names already reported as short of fields, so each one is logged once per
   * imp pass.
   */
  private ArrayList<String> iImpErrorFields;
  private MProgressLine iImpProgress;

  /**
   * Table name, possibly "table/alias", and an optional column-name-to-field-index map; a null map
   * means fields are taken by position.
   */
  private class ImpTable {
    String iName;
    HashMap<String, Integer> iColumnMap;
    
    ImpTable() {
      iColumnMap = null;
    }
  }

  public XDBCreate(MO mo) {
    super(mo);
  }

  /**
   * Processing runs entirely inside the constructor; the object is not needed afterwards.
   */
  public XDBCreate(MO mo, String xmlList, String directives) throws MException {
    this(mo);
    xdbc(xmlList, directives);
  }

  public static void xdbc(MO mo, String xmlList, String directives) throws MException {
    new XDBCreate(mo, xmlList, directives);
  }

  /**
   * Takes an already parsed tree instead of a list of file names.
   */
  public static void xdbc(MO mo, XO xo, String directives) throws MException {
    new XDBCreate(mo).xdbcproc(xo, directives);
  }

  /**
   * The list is split on ';' and each file is processed in order. The first exception is thrown
   * and the remaining files are skipped.
   */
  protected void xdbc(String xmlList, String directives) throws MException {
    try {
      if (xmlList != null) {
        for (String fn : xmlList.split(";")) {
          xdbcproc(load(fn), directives);
        }
        // A null list returns without doing anything.
        return;
      }
      
    } catch (Exception e) {
      // Non-MException failures are wrapped, so callers only ever see MException from this method.
      throw e instanceof MException ? (MException) e : new MException(e);
    }
  }
 
  /**
   * Drops every metatable-listed table whose xdbcode is null, then the three meta tables; tables
   * with an xdbcode are left alone.
   */
  public static void dropAllXFTables(MO mo) throws MException {
    try {
      // Probes for metatable; if it is missing, the method fails with a plain message instead of a
      // SQL error.
      mo.queryInt("select count(*) from metatable");
    } catch (MException e) {
      throw new MException("Error: No XF MetaTable found.");
    }
    
    MResultSet rs = mo.select("select name from metatable where xdbcode is null " +
        "  and name not in ('METATABLE', 'METACOLUMN')");
    
    while (rs.next()) {
      metaTableNames_drop(mo, rs.getString(1));
    }
    rs.close();
    
    // The meta tables are dropped last because the loop above reads its table names from
    // metatable.
    metaTableNames_drop(mo, "METASCHEMA");
    metaTableNames_drop(mo, "METATABLE");
    metaTableNames_drop(mo, "METACOLUMN");
  }
    
  /**
   * Drop failures are swallowed, so one missing table does not stop the remaining drops.
   */
  private static void metaTableNames_drop(MO mo, String en) throws MException {
    logger.info("--> >>>>>> Deleting " + en);
    try {
      update(mo, "drop table " + en);
    } catch (MException e) {
    }
  }

  /**
   * Resolves the file name to a spec, reads and trims its contents, and parses them into an XO
   * tree.
   */
  protected XO load(String fn) throws MException {
    String fs = MFileSpec.spec(mo(), fn);
    String data = MFileDirectives.contents(mo(), fs, true).trim();
    return XMLReader.parse(mo(), data);
  }

  protected void xdbcproc(XO xo, String directives) throws MException {
    // A null directive string means no pass runs.
    if (directives == null) {
      return;
    }

    try {
      iSerialCode = mo().queryString("select serialcode from metaschema");
    } catch (MException e) {
    }

    // Directives are matched as substrings, so their order in the string has no effect; the passes
    // always run in the order below.
    iUpdates = directives.indexOf("no-updates") == -1;
    iPrintMessages = directives.indexOf("no-messages") == -1;

    iViperCols = MFileDirectives.contents(mo(), mo().getArg("Home") + File.separatorChar + 
                                                "xdb-vcols.xml", true).trim();

    if (directives.contains("drop-create")) {
      iMode = "drop-create";
      logger.debug("[XDBCreate] Step: " + iMode);

      // Fresh lists on each call, so each file gets its own drop and create statements.
      iDropList = new ArrayList<String>();
      iCreateList = new ArrayList<String>();

      imp(xo);
      if (iUpdates) {
        // Drops and creates must run before the metaschema insert, which depends on the metaschema
        // table existing.
        dropCreate(mo(), iDropList, iCreateList);
        insertMetaData_MetaSchema(mo(), iSerialCode);
      }
    }

    if (directives.contains("meta")) {
      iMode = "meta";
      logger.debug("[XDBCreate] Step: " + iMode);
      imp(xo);
    }

    if (directives.contains("dual")) { // Insert after meta.
      iMode = "dual";
      logger.debug("[XDBCreate] Step: " + iMode);

      if (iUpdates) {
        create_dual(mo());
      }
    }

    if (directives.contains("imp")) {
      iMode = "imp";
      logger.debug("[XDBCreate] Step: " + iMode);

      // The stack, map and error list start empty for each imp pass.
      iImpTableStack = new Stack<ImpTable>();

      iImpMap = new HashMap<String, String>();
      iImpSelectPattern = Pattern.compile("select .* from .* where .*");
      iImpErrorFields = new ArrayList<String>();

      // Everything after "rows=" is parsed as an integer, so "imp rows=500" gives 500; any text
      // after the number makes parseInt throw, so rows= must come last.
      int i = directives.indexOf("rows=");
      if (i != -1) {
        String s = directives.substring(i + 5);
        int rows = Integer.parseInt(s);
        iImpProgress = new MProgressLine();
        iImpProgress.setCount(rows);
      }

      imp(xo);
    }
  }

  //////
  // XO Processing
  //

  protected void imp(XO xo) throws MException {
    // The same XO structure is traversed once per mode, each mode responding to its own values.
    if (iMode.equals("drop-create") || iMode.equals("meta")) {
      // Nodes are handled before their children; for a Table this sets iTableName and starts
      // iCreateSQL, which the Column children then extend.
      impXO_dbobj(xo);
    } else if (iMode.equals("imp")) {
      impXO_data(xo);
    }

    if (!xo.isEmpty()) {
      for (XO c : xo) {
        imp(c);
      }
    }

    // Runs after the children, so a Table's CREATE text is closed only once all its columns have
    // been appended.
    impClose(xo);
  }

  //
  // DB Object creation
  //

  private void impXO_dbobj(XO xo) throws MException {
    boolean isTable = xo.getName().equalsIgnoreCase("Table");
    // Because isView is false, only Table nodes enter the branch below; View nodes reach the
    // Index/SQL/View branch further down.
    boolean isView = false;

    if (isTable || isView) {
      iTableName = xo.getArg("Name").toUpperCase();
      iIsExtSchema = isExtSchema(xo);
      iColumnSeq = 0;
      String cacheType = xo.getArg("Cache");
      // Adds " cached" only on HSQLDB, when Cache is missing or "disk"; for example,
      // Cache="memory" gives a plain "create table".
      String cached = (mo().getDBConnection().isHSQLDB()) && (cacheType == null || 
                        cacheType.equalsIgnoreCase("disk")) ? " cached" : "";

      // Sequences are named after the table plus "Seq" and start at 1000; on SQL Server they are
      // emulated with rows in the maxsequence table.
      if (iMode.equals("drop-create") && isTable && !iIsExtSchema) {
        if (mo().getDBConnection().isDB2()) {
          iCreateList.add("create sequence " + iTableName + "Seq start with 1000 no maxvalue");
        } else if (mo().getDBConnection().isOracle()) {
          iCreateList.add("create sequence " + iTableName + "Seq start with 1000 nomaxvalue");
        } else if (mo().getDBConnection().isSQLServer()) {
          String nextSeqId = "(select maxreserved from maxsequence where sequencename='" +
                                       "MAXSEQUENCESEQ')";
          String u = "update maxsequence set maxreserved=(maxreserved+1) where " +
                                       "sequencename='" + "MAXSEQUENCESEQ'";
          String i = "insert into maxsequence " +
                     "(tbname, name, sequencename, maxreserved, maxsequenceid) values ('" +
                      "TABLE_NAME" + "', 'TABLE_NAMEID','" + "TABLE_NAMESEQ" + "', 1000, " +
                       "NEXTSEQUENCEID)";
          // replaceAll fills all three placeholders, so table ORDERS gives ('ORDERS',
          // 'ORDERSID','ORDERSSEQ', 1000, ...), and replaceFirst then puts the maxreserved
          // subquery in place of the sequence id.
          i = i.replaceAll("TABLE_NAME", iTableName.toUpperCase());
          i = i.replaceFirst("NEXTSEQUENCEID", nextSeqId);
          iCreateList.add(i);
          iCreateList.add(u);
        } else if (mo().getDBConnection().isPostgreSQL()) {
          iCreateList.add("create sequence " + iTableName + "Seq no maxvalue start with 1000");
        }

        // Queued for every non-Ext table; drop failures such as a missing table are ignored by
        // drop().
        iDropList.add("drop " + (isTable ? "table" : "view") + " " + iTableName);

        if (mo().getDBConnection().isSQLServer()) {
          iDropList.add("delete from maxsequence where sequencename = '" + iTableName.toUpperCase() + "SEQ'");
        }

        // Opens the CREATE text; Column nodes append to it and impClose adds the closing
        // parenthesis and queues it.
        iCreateSQL = "create" + cached + " " +
                    (isTable ? "table" : "view") + 
                     " \n" +
                     pad(4) + iTableName + " (";
      }

      if (iMode.equals("meta")) {
        iMetaTableId = insertMetaData_MetaTable(mo(),
                                       xo, 
                                       iTableName);
      }

      // The flag is set on the tree itself, so when a meta pass follows drop-create on the same
      // tree the columns are not added twice; the ones already added stay as children and are
      // processed by the meta pass as well. Tables listed in MDataSet.iSysTables get no added
      // columns.
      if (isTable && (iMode.equals("drop-create") || iMode.equals("meta")) && !iIsExtSchema &&
          xo.getArg("ViperColsAdded", "N").equals("N") && 
          !MStringArray.contains(MDataSet.iSysTables, iTableName.toUpperCase())) {
        for (XO vc : XMLReader.parse(mo(), iViperCols)) {
          xo.add(vc);
          vc.setParent(xo);
        }
        xo.setArg("ViperColsAdded", "Y");
        return; // The added columns are processed as children by imp.
      }

    } else if (xo.getName().equalsIgnoreCase("Column")) {
      String cn = xo.getArg("Name");
      // A Column without a Name is skipped and is not counted in iColumnSeq.
      if (cn == null) {
        return;
      }
      cn = cn.toUpperCase();

      String xfdb = xo.getArg("Type");
      boolean identity = xo.getArg("Identity") != null && xo.getArg("Identity").equals("Y");

      // Identity columns are never nullable; otherwise a missing Nullable attribute means
      // nullable.
      boolean nullable = !identity && (xo.getArg("Nullable") == null || xo.getArg("Nullable").equals("Y"));
      String defaultvalue = xo.getArg("DefaultValue"); 
      iColumnSeq++;

      // For identity columns the default value recorded in metacolumn is the sequence name, for
      // example ORDERSSeq; the CREATE text does not use it.
      if (identity && defaultvalue == null) {
        defaultvalue = iTableName + "Seq";
      }
     
      if (iMode.equals("drop-create")) {
        if (!iIsExtSchema) {
          // A comma goes before every column except the first; the name is padded to 45 characters
          // so the types line up.
          iCreateSQL += (iColumnSeq > 1 ? "," : "");
          iCreateSQL += "\n" + pad(8);
          iCreateSQL += MString.rPad(cn, 45) + " ";
          iCreateSQL += XDBType.convert_XFDB_to_database(mo(), xfdb);
          // Identity columns get their not-null and key syntax from the per-database branch below
          // instead of this line.
          iCreateSQL += (!nullable && !identity ? " not null" : "");
    
          if (identity) {
            if (mo().getDBConnection().isDB2()) {
              iCreateSQL += " not null, primary key(" + cn + ")";
            } else if (mo().getDBConnection().isOracle()) {
              iCreateSQL += " primary key";
            } else if (mo().getDBConnection().isMySQL()) {
              iCreateSQL += " not null primary key auto_increment";
            } else if (mo().getDBConnection().isPostgreSQL()) {
              iCreateSQL += " integer primary key";
            } else if (mo().getDBConnection().isHSQLDB()) {
              iCreateSQL += " generated by default as identity (start with 1000)";
            } else if (mo().getDBConnection().isDerby()) { 
              iCreateSQL += " primary key generated by default as identity (start with 1000)";
            } else if (mo().getDBConnection().isSQLite()) { 
              iCreateSQL += " primary key";
            } 
          }

          if (mo().getDBConnection().isMySQL() && xfdb.equalsIgnoreCase("Timestamp") && 
              nullable && !identity) {
            iCreateSQL += " null"; // Nullable timestamps need an explicit null on MySQL.
          }
        }
 
      } else { // Meta
        insertMetaData_MetaColumn(mo(),
                         xo,
                         iMetaTableId,
                         iColumnSeq,
                         cn,
                         identity ? 1 : 0,
                         xfdb,
                         nullable ? 1 : 0,
                         defaultvalue);
      }

    } else if ((xo.getName().equalsIgnoreCase("Index") || xo.getName().equalsIgnoreCase("SQL") || 
                xo.getName().equalsIgnoreCase("View")) && iMode.equals("drop-create")) {
      if (!iIsExtSchema) {
        iCreateSQL = (String) xo.getValue();
      }
    }
  }

  protected boolean isExtSchema(XO xo) {
    // Only the Schema value "Ext", in any case, marks a table whose objects this code does not
    // create or drop.
    if (xo.getArg("Schema") != null && xo.getArg("Schema").equalsIgnoreCase("Ext")) {
      return true;
    }
    return false;
  }

  //
  // Data Insert
  //

  private void impXO_data(XO xo) throws MException {
    String name = xo.getName();
    if (name.equalsIgnoreCase("Imp")) {
      ImpTable imp = new ImpTable();

      String en = xo.getArg("Table");
      // An Imp node without a Table attribute inherits the table of the enclosing Imp.
      if (en == null && iImpTableStack.size() > 0) {
        en = (iImpTableStack.peek()).iName;
      }

      String alias = xo.getArg("Alias");
      if (en != null && alias != null) {
        // The alias travels as "table/alias" and is split apart again in impXO_data_row.
        en += "/" + alias;
      }

      imp.iName = en;
      String cols = xo.getArg("Cols");
      if (cols != null) {
        imp.iColumnMap = new HashMap<String, Integer>();
        int i = 0;
        // Cols="A,B,C" maps A to 0, B to 1 and C to 2; names are not uppercased or trimmed, while
        // lookups use uppercase column names, so Cols must be written in uppercase without spaces.
        for (String cn : cols.split(",")) {
          imp.iColumnMap.put(cn, i++);
        }
      }

      iImpTableStack.push(imp);

    } else if (name.equalsIgnoreCase("SQL")) {
      // SQL nodes are executed as they are met, with no bracket substitution.
      String sql = (String) xo.getValue();
      update(mo(), sql);
      
    } else if (name.equalsIgnoreCase("Row")) {
      impXO_data_row(xo, "v1", null, null);
    } else if (name.equalsIgnoreCase("Data")) {
      // Data nodes default to the "v2" format unless xkp names another, and may carry hbr/hbk sync
      // attributes.
      impXO_data_row(xo, xo.getArg("xkp", "v2"), xo.getArg("hbr"), xo.getArg("hbk"));
    }
  }

  private void impXO_data_row(XO xo, String vn, String hbr, String hbk) throws MException {
    // Rows must sit inside an Imp node; with an empty stack, peek throws EmptyStackException.
    ImpTable imp = iImpTableStack.peek();
    String en = imp.iName;
    if (en == null) {
      return;
    }

    String alias = null;
    if (en.indexOf("/") != -1) {
      alias = en.substring(en.indexOf("/") + 1);
      en = en.substring(0, en.indexOf("/"));
    }

    HashMap<String, Integer> columnMap = imp.iColumnMap;

    String[] fields = (String[]) null;
    String[] hbcs = (String[]) null;
   
    if (vn.equals("v1")) {
      String data = xo.getArg("Data");
      // split drops trailing empty strings, so "a;b;;" gives two fields, and the missing ones are
      // handled later as absent values.
      fields = data.split(";");

    } else if (vn.equals("v2")) {
      String data = (String) xo.getValue();
      fields = data.split("~");

    } else if (vn.equals("v3")) {
      ArrayList<XO> data = xo.list();
      fields = new String[data.size()];
      for (int i = 0; i < data.size(); i++) {
        XO c = data.get(i);
        if (c.hasValue()) {
          fields[i] = (String) c.getValue();
        } else if (c.size() > 0) {
          fields[i] = XDBXK.XKEvaluate(mo(), c.list().get(0));
        }
      }

    } else if (vn.equals("v3m")) { // Support sync.
      ArrayList<XO> data = xo.list();
      fields = new String[data.size()];
      hbcs = new String[data.size()];
      
      for (int i = 0; i < data.size(); i++) {
        XO c = data.get(i);
        String v = MDataString.decxml((String) c.getValue());
        // Values decoded to an inline xk element are evaluated instead of being stored as text.
        if (v != null && v.startsWith("<xk name=")) {
          XO xk = XMLReader.parse(mo(), v);
          v = XDBXK.XKEvaluate(mo(), xk);
        }
        fields[i] = v;
        hbcs[i] = c.getArg("hbc");
      }
    }

    boolean sync = vn.equals("v3m");
    String[] pk = impXO_data_row_mdsio(en, hbr, hbk, columnMap, fields, hbcs, sync);

    if (iImpProgress != null) {
      iImpProgress.print();
    }

    if (alias != null) {
      // With an alias, the new row's id is stored under the alias instead of the identity column
      // name, so later values can refer to it as [ALIAS].
      pk[0] = alias;
    }

    iImpMap.put(pk[0].toUpperCase(), pk[1]); // Track pk on temporary mapped imp field.
  }

  private String[] impXO_data_row_mdsio(String en, String hbr, String hbk, 
    HashMap<String, Integer> columnMap, String[] fields, String[] hbcs, boolean sync) 
      throws MException {

    // If we've got sync attrs then split them here.
    long hbrdt = 0;
    long vludt = 0;
    String vhbid = "";
    if (hbr != null) {
      String[] hbrs = hbr.split(":");
      // hbr has the form "id:time:time", and "[-]" means no id; "H7:100:200" gives vhbid H7, hbrdt
      // 100 and vludt 200. Fewer than three parts throws.
      vhbid = hbrs[0].equals("[-]") ? null : hbrs[0];
      hbrdt = Long.parseLong(hbrs[1]);
      vludt = Long.parseLong(hbrs[2]);
    }

    MDataSet cds = null;
    if (hbk != null) { // Existing XO driven sync.
      cds = MHBV.getHBKDataSet(mo(), en, hbk, hbrdt);
    }

    // Fields are taken in column order, but only columns with XA or SEQ, or XK together with XA,
    // consume a field. With columns ID (identity), NAME (XA), CODE (XK only) and QTY (XA) and the
    // fields "a;5", NAME gets a and QTY gets 5.
    ArrayList<XDBColumn> cols = mo().getColumns(en);
    ArrayList<String> xac = new ArrayList<String>(); // Commit variables.
    ArrayList<String> xav = new ArrayList<String>();
    ArrayList<MHBV> xai = new ArrayList<MHBV>();
    ArrayList<String> xad = new ArrayList<String>(); // XDB data type.
    ArrayList<String> xkv = new ArrayList<String>(); // Unique keys.

    boolean insertOnlyMode = false;

    int count = 0;
    String pk = null;
    for (XDBColumn c : cols) {
      String cn = c.iName.toUpperCase();
      if (c.iIsIdentity) { // Id always generated/inserted.
        pk = cn; // Also need to use identity in tracking map.
        continue;
      }
    
      String v = null;
      if (c.iXDBCode != null && (c.iXDBCode.contains("XA") || c.iXDBCode.contains("XK") ||
            c.iXDBCode.contains("SEQ"))) { 
        // A column with XK but not XA consumes no field and switches the row to insert-only, which
        // skips the key lookup.
        if (!c.iXDBCode.contains("XA") && c.iXDBCode.contains("XK")) {
          insertOnlyMode = true;
          continue;
        }

        int i = count++;
        if (columnMap == null) {
          if (i >= fields.length) {
            String fieldName = en + "." + cn;
            if (!iImpErrorFields.contains(fieldName)) {
              logger.info("    Imp insufficient fields error on " + fieldName);
              iImpErrorFields.add(fieldName);
              // The first shortfall for a column logs a column-by-column listing of the fields
              // received.
              insuffreport(mo(), en, cols, fields);
            }
          } else {
            v = fields[i];
          }
        } else {
          Integer mapIndex = columnMap.get(cn);
          if (mapIndex != null) {
            i = mapIndex.intValue();
            if (i < fields.length) v = fields[i];
          }
        }

        if (v == null) {
          if (c.iXDBCode.contains("SEQ")) {
            // Missing SEQ values come from nextVal on the text after "SEQ" and one more character,
            // so a code "SEQ:FOO" draws from FOO.
            v = "" + mo().nextVal(c.iXDBCode.substring(c.iXDBCode.indexOf("SEQ") + 4));
          } else {
            v = "null";
          }
        } else {
          v = subs(mo(), v);

          // After substitution, a value that looks like "select ... from ... where ..." is run as
          // a query and replaced by its result.
          if (iImpSelectPattern.matcher(v.toLowerCase().trim()).find()) { // Quick test.
            v = mo().queryString(v);
          }

          if (v == null) {
            v = "null";
          } else if (v.equalsIgnoreCase("null")) {
            v = "null";
          }
        }

        // Only XA and SEQ values are written to the record; XK values serve only as lookup keys.
        if (c.iXDBCode.contains("XA") || c.iXDBCode.contains("SEQ")) {
          // A per-field hbc is used if present, otherwise "HB/" plus the row's hb id.
          MHBV hbv = MHBV.parse(hbcs != null && i < hbcs.length ? hbcs[i] : null, 
                                "HB/" + vhbid);
          if (hbv.getTime() == 0) {
            // No field specific time, so use the line's update time instead.
            hbv.setTime(vludt);
          }

          xac.add(cn);
          xav.add(v);
          xai.add(hbv);
          xad.add(c.iDataType);
        }

        if (c.iXDBCode.contains("XK")) {
          // Keys are collected only when no dataset was found through hbk, since the lookup is
          // then unnecessary.
          if (cds == null) { 
            xkv.add(v);
          }
        }
        
        // Keep the value for later field substitutions.
        iImpMap.put(cn, v);
      }
    }

    // Normal just-value goes like this:
    //   1. Read/find this record. Create if needed.
    //   2. Insert/update.

    long pkv = 0;
    if (cds != null) { // Dataset found through hbk, use its id directly.
      pkv = cds.getId();
    } else if (insertOnlyMode) {
      pkv = 0; // Skip xkselect.
    } else {
      // xkselect matches the collected key values and gives the existing id, or 0 when no row
      // matches.
      pkv = XDBXK.xkselect(mo(), en, xkv.toArray(new String[xkv.size()]));
    }
      
    if (cds == null) {
      if (pkv == 0) {
        cds = new MDataSet(mo(), en); // New record.
      } else {
        cds = MDataSet.readOnPK(mo(), en, pkv);
      }
    }

    for (int c = 0; c < xac.size(); c++) { // Normal all-columns processing.
      String cn = xac.get(c);

      Object obj = null;
      MHBV hbv = xai.get(c);
      // For delete markers obj stays null, so the column is set to null; a value of "null" instead
      // skips the column, leaving it unchanged on update or at its default on insert.
      if (hbv == null || !hbv.isDelete()) {
        String v = xav.get(c);
        if (v.equals("null")) {
          continue;
        }

        v = MDataString.decode(v);

        // Date and TimeStamp are both parsed by MDateParser; any type not listed aborts the row
        // with an exception.
        String type = xad.get(c);
        if (type.equalsIgnoreCase("String")) {
          obj = (Object) v;
        } else if (type.equalsIgnoreCase("Integer")) {
          obj = new Integer(Integer.parseInt(v));
        } else if (type.equalsIgnoreCase("BigInt")) {
          obj = new Long(Long.parseLong(v));
        } else if (type.equalsIgnoreCase("Float")) {
          obj = new Double(Double.parseDouble(v));
        } else if (type.equalsIgnoreCase("Date")) {
          obj = (Object) MDateParser.parse(v);
        } else if (type.equalsIgnoreCase("TimeStamp")) {
          obj = (Object) MDateParser.parse(v);
        } else {
          throw new MException("[XDBCreate] Error: Unrecognized XFDB Type '" + type + "'");
        }
      }

      if (!sync) {
        cds.set(cn, obj);
      } else {
        cds.set(cn, obj, hbv); // Hb values tracked line by line in sync.
      }
    }
    
    if (!sync) {
      if (pkv == 0) {
        cds.insert();
      } else {
        cds.update();
      }

    } else {
      // In sync mode the audit fields take the line's update time, and new records are replicated
      // while existing ones are merged under the hb id.
      cds.set("VLUDT", new Date(vludt));
      cds.set("VLUUR", null);
      if (pkv == 0) {
        cds.set("VCRDT", new Date(vludt));
        cds.set("VCRUR", null);
        cds.replicate(vhbid);
      } else {
        cds.merge(vhbid);
      }
    }

    if (pkv == 0) { // Pick up the id generated for the new record.
      pkv = mo().currIdentity(en);
    }

    // Returns the identity column name, or null if the table has none, and the row's id as text.
    return new String[] { pk, String.valueOf(pkv) };
  }

  private String subs(MO mo, String v) throws MException {
    // Bracket names are resolved first, then the result is decoded.
    v = mappedSubs(mo, iImpMap, v);
    v = MDataString.decode(v);
    return v;
  }

  /**
   * Replaces the leftmost [name] again and again, scanning from the start each time. System values
   * win; otherwise the uppercase name is looked up in the map. With NAME mapped to Bob, "hi [name]
   * [x]" becomes "hi Bob [x]" when x is unknown, because the first unresolved name stops the loop
   * and leaves the rest as it is.
   */
  public static String mappedSubs(MO mo, HashMap<String, String> map, String v) throws MException {
    while (true) {
      int i = v.indexOf("[");
      if (i < 0) { // If there's not even one.
        break;
      }
    
      int j = v.indexOf("]", i);
      if (j < 0) { // Catch error condition - SQL could fail with [someval].
        break;
      }

      String rep = v.substring(i + 1, j);
      String sub = null;

      // System values take priority over mapped values.
      String iv = MSystemValue.get(mo, "[" + rep + "]");

      if (!iv.equals("[" + rep + "]")) { // If we match one of the env settings. 
        sub = iv;
      } else {
        // String.valueOf turns a missing key into "null", so a missing name and a stored "null"
        // value both end substitution.
        sub = String.valueOf(map.get(rep.toUpperCase())); // Otherwise get map value.
      }

      if (sub.equals("null")) {
        break;
      }

      v = v.substring(0, i) + sub + v.substring(j + 1);
    }
    return v;
  }

  protected void impClose(XO xo) {
    // Nodes without a name are ignored.
    if (xo.getName() == null) {
      return;
    }

    // Ext-schema tables queue nothing; for others, a Table closes and queues its CREATE text, and
    // an Index queues its own SQL.
    if (iMode.equals("drop-create") && !iIsExtSchema) {
      if (xo.getName().equalsIgnoreCase("Table")) {
        iCreateSQL += ")";
        iCreateList.add(iCreateSQL);
      } else if (xo.getName().equalsIgnoreCase("Index")) {
        iCreateList.add(iCreateSQL);
      }

    } else if (iMode.equals("imp") && xo.getName().equalsIgnoreCase("Imp")) {
      iImpTableStack.pop();
    }
  }

  //
  // Service Methods
  //

  private String pad(int i) {
    // Gives a string of i spaces for indenting the CREATE text.
    return MString.lPad("", i);
  }

  private static void insertMetaData_MetaSchema(MO mo, String serialCode) throws MException {
    // Inserts the single metaschema row only when the table is empty.
    if (mo.queryInt("select count(*) from metaschema") > 0) {
      return;
    }

    String schemaName = mo.getArg("XDB-Schema-Name");

    String serial = serialCode;
    if (serial == null)  {
      // Without a stored serial, the last eight digits of the current time in milliseconds are
      // passed through MEncrypt.scramble.
      serial = Long.toString(MDate.dateNow(mo).getTime());
      serial = serial.substring(serial.length() - 8, serial.length());
      serial = MEncrypt.scramble("1234567890", serial);
    }

    String sql = "insert into MetaSchema (MetaSchemaId, Name, SerialCode) values (" +
                                                         mo.nextIdentity("MetaSchema") + ", " + "'" + 
                                               schemaName + "', " + "'" + 
                                               serial + "')";
    update(mo, sql);
  }

  /**
   * Attribute values go straight into the SQL text; the new row's id is read back with
   * currIdentity, and Audit="Y" stores 1, anything else 0.
   */
  private static long insertMetaData_MetaTable(MO mo, XO xo, String en) throws MException {
    String sql = "insert into metatable (metatableid, name, description, xdbcode, waudit) " +
                 "values (" + mo.nextIdentity("metatable") + ", " +
                              "'" + en.toUpperCase() + "', " + 
                              "'" + (xo.getArg("Description") == null ? "" : xo.getArg("Description")) +
                               "', " + 
                              "'" + (xo.getArg("XDB") == null ? "" : xo.getArg("XDB")) +
                               "', " + 
                              (xo.getArg("Audit", "N").equals("Y") ? 1 : 0) + ")";

    update(mo, sql);
    
    return mo.currIdentity("metatable");
  }

  /**
   * Optional attributes that are absent are stored as SQL null rather than as empty strings.
   */
  private static void insertMetaData_MetaColumn(MO mo,
                                       XO xo, 
                                       long metaTableId,
                                       int seq,
                                       String cn,
                                       int identity,
                                       String xfdb,
                                       int nullable,
                                       String defaultValue) throws MException {
    String sql = "insert into metacolumn " +
                 "(metacolumnid, metatableid, metacolumnseq, name, ident, " +
                  "type, nullable, domain, fktable, xdbcode, hbcode, defaultvalue, description) " +
                  "values (" + mo.nextIdentity("metacolumn") + 
                  ", " + metaTableId + ", " + seq + ", " + 
                                "'" + cn.toUpperCase() + "', " + identity + ", " + 
                                "'" + xfdb + "', " + nullable + ", " + 
                (xo.getArg("Domain")      == null ? "null" : "'" + xo.getArg("Domain")      + "'") + ", " +
                (xo.getArg("FK")          == null ? "null" : "'" + xo.getArg("FK")          + "'") + ", " +
                (xo.getArg("XDB")         == null ? "null" : "'" + xo.getArg("XDB")         + "'") + ", " +
                (xo.getArg("HB")          == null ? "null" : "'" + xo.getArg("HB")          + "'") + ", " +
                (defaultValue             == null ? "null" : "'" + defaultValue             + "'") + ", " +
                (xo.getArg("Description") == null ? "null" : "'" + xo.getArg("Description") + "'") + ")";

    update(mo, sql);
  }

  // Processing SQL
  //

  private static void dropCreate(MO mo, ArrayList<String> dropList, 
                                 ArrayList<String> createList) throws MException {
    // All drops run before any create; on Derby the xdb schema is recreated in between.
    drop(mo, dropList);
    
    if (mo.getDBConnection().isDerby()) { // Derby: recreate the xdb schema.
      try {
        // "restrict" fails if the schema still holds objects, and that failure is ignored.
        update(mo, "drop schema xdb restrict");
      } catch (Exception e) {
      }
      
      update(mo, "create schema xdb");
    }

    create(mo, createList);
  }

  private static void drop(MO mo, ArrayList<String> dropList) throws MException {
    for (String sql : dropList) {
      try {
        update(mo, sql);
      } catch (Exception e) {
        // Likely dropping a non-existent object.
        // Ignore and continue working on the rest.
      }
    }
  }

  /**
   * Unlike drops, a failing create stops the remaining statements and propagates.
   */
  private static void create(MO mo, ArrayList<String> createList) throws MException {
    for (String sql : createList) {
      update(mo, sql);
    }
  }

  /**
   * Failures of "create sequence" statements are ignored, and on SQL Server so are failures of
   * maxsequence statements, which go through update$; all other failures propagate before the
   * commit.
   */
  protected static void update(MO mo, String sql) throws MException {
    if (sql.startsWith("create sequence")) {
      try {
        mo.update(sql);
      } catch (Exception e) {
        // Sequence may already exist.
      }

    } else if ((sql.startsWith("insert into maxsequence") ||
                sql.startsWith("update maxsequence") || 
                sql.startsWith("delete from maxsequence")) &&
               mo.getDBConnection().isSQLServer()) { 
      // Failures on maxsequence statements are ignored on SQL Server.
      try {
        mo.update$(sql);
      } catch (Exception e) {
      }
    } else {
      mo.update(sql);
    }
    
    mo.commit(false); // Commit each statement on its own.
  }

  /**
   * All failures are swallowed, for example when dual already exists.
   */
  private static void create_dual(MO mo) {
    try {
      _create_dual(mo);
    } catch (Exception e) {
    }
  }

  /**
   * HSQLDB and PostgreSQL get a one-row dual table and a genseq sequence, Derby an identity-only
   * dual, and MySQL a Dual2 table; other databases get nothing.
   */
  private static void _create_dual(MO mo) throws MException {
    if (mo.getDBConnection().isHSQLDB() || mo.getDBConnection().isPostgreSQL()) {
      update(mo, "create table dual (x integer)");
      update(mo, "insert into dual (x) values (1)");
      update(mo, "create sequence genseq start with 1000");
    } else if (mo.getDBConnection().isDerby()) {
      update(mo, "create table dual (x integer generated by default as identity (start with 1000))");
    } else if (mo.getDBConnection().isMySQL()) {
      update(mo, "create table Dual2 (X Integer not null primary key auto_increment)");
    }
  }

  /**
   * Logs each column with the field it would receive, using the same counting as impXO_data_row:
   * "[pk]" for identity, "[skip-XK]" for XK-only columns, "[skip]" for columns without a code, and
   * null past the end of the fields.
   */
  private static void insuffreport(MO mo, 
                                 String en, 
                                 ArrayList<XDBColumn> cols,
                                 String[] fields) throws MException {
    int count = 0;
    for (XDBColumn c : cols) {
      String cn = c.iName.toUpperCase();
      String fieldName = en + "." + cn;
      String v = null;
      if (c.iIsIdentity) {
        v = "[pk]";
      } else if (c.iXDBCode != null && (c.iXDBCode.contains("XA") || c.iXDBCode.contains("XK") || 
          c.iXDBCode.contains("SEQ"))) { 
        if (!c.iXDBCode.contains("XA") && c.iXDBCode.contains("XK")) {
          v = "[skip-XK]";
        } else {
          v = count < fields.length ? fields[count] : null;
          count++;
        }
      } else {
        v = "[skip]";
      }

      logger.info("    " + MString.lPad(fieldName, 32) + " - " + v);
    }
  }
}
