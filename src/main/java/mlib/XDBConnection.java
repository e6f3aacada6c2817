package mlib;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class holds the connection arguments to a logical database.
 */
public class XDBConnection {

  /**
   * List of available database products names
   */
  public static enum DBProductName {DB2, Oracle, SQLServer, MySQL, PostgreSQL, HSQLDB, Derby, Sybase, SQLite, H2}

  /**
   * System and dictionary tables that are not managed through metatable
   */
  public static enum M21TableName {sysibm_dual, dual, syscat_tables, syscat_columns, syscat_controls, syscat_triggers,
    user_tables, user_tab_cols, user_sequences, INFORMATION_SCHEMA_TABLES, INFORMATION_SCHEMA_COLUMNS}

  /**
   * XDB metadata tables, handled without a metatable lookup
   */
  public static enum XDBTableName {metaschema, metatable, metacolumn, dual2}

  private static final Logger v8Logger = LogManager.getLogger(XDBConnection.class);

  private DBProductName iDBName;
  private Connection iDBConnection;
  private boolean iExternalConnectionFlag;
  private String iConnect;
  private String iUserName;
  private String iPassword;

  private String iSchemaName;
  
  // connection pool, created on the first subscribe
  private MJDBCConnectionPool iJDBCConnectionPool;	
  
  private Map<Long, Connection> threadSubscriptions = Collections.synchronizedMap(new HashMap<Long, Connection>());

  /**
   * Both caches are keyed by upper-cased table name, stay null until first use, and are reset by
   * clearMetaDataMaps.
   */
  private HashMap<String, XDBTable> iTableMap;
  private HashMap<String, ArrayList<XDBColumn>> iColumnMap;

  public XDBConnection(DBProductName dbName,
                        String schemaName,
                        Connection dbConn,
                        String connect,
                        String username,
                        String password){
	  
	iDBName = dbName;
    iDBConnection = dbConn;
    iConnect = connect;
    iUserName = username;
    iPassword = password;    
    iSchemaName = schemaName;
  }


	// check out a connection
	public synchronized void subscribe(Long threadId) {
		// The pool is created once, on the first subscribe, from the stored connect string, schema
		// and credentials.
		if (iJDBCConnectionPool == null) {
			iJDBCConnectionPool = new MJDBCConnectionPool(iConnect, iSchemaName, iUserName, iPassword);
		}
		// Connections are keyed by the thread id passed in; getDBConn looks up the caller's own
		// thread id, so subscribe must be given that id.
		threadSubscriptions.put(threadId, iJDBCConnectionPool.checkOut());
	}
	
	// return a connection to the pool
	public synchronized void unsubscribe(Long threadId) {
		Connection connection = threadSubscriptions.get(threadId);
		// The connection goes back to the pool before the thread's entry is removed.
		iJDBCConnectionPool.checkIn(connection);
		threadSubscriptions.remove(threadId);
	}
	
	/**
	 * A subscribed thread gets its pooled connection; every other thread shares iDBConnection.
	 */
	public Connection getDBConn() {
		long threadId = Thread.currentThread().getId();
		if (threadSubscriptions.containsKey(threadId)) {			
			return threadSubscriptions.get(threadId);
		}
		return iDBConnection;
	}
	
  public void disconnect() {
    try {
      if (iDBConnection != null) {
        iDBConnection.close();
      }
    } catch (Exception e) {}
    // The field is cleared even when close fails, so reconnect always opens a fresh connection.
    iDBConnection = null;
  }

  public void reconnect() throws MException {
    // Reconnecting repeats the schema setup and turns auto-commit off, like the first connect.
    iDBConnection = dbConn_jdbc(iDBName, iSchemaName, iConnect, iUserName, iPassword);
  }

  public String getDBName() {
    return iDBName.toString();
  }

  public DBProductName getDBProductName() {
    return iDBName;
  }

  public String getConnect() {
    return iConnect;
  }

  public String getUserName() {
    return iUserName;
  }

  public String getPassword() {
    return iPassword;
  }

  public void setExtFlag(boolean b) {
    iExternalConnectionFlag = b;
  }

  public boolean isExternal() {
    return iExternalConnectionFlag;
  }

  public boolean isDB2() {
    if (iDBName == DBProductName.DB2) {
      return true;
    } else {
      return false;
    }
  }

  public boolean isOracle() {
    if (iDBName == DBProductName.Oracle) {
      return true;
    } else {
      return false;
    }
  }

  public boolean isSQLServer() {
    if (iDBName == DBProductName.SQLServer) {
      return true;
    } else {
      return false;
    }
  }

  public boolean isMySQL() {
    if (iDBName == DBProductName.MySQL) {
      return true;
    } else {
      return false;
    }
  }

  public boolean isPostgreSQL() {
    if (iDBName == DBProductName.PostgreSQL) {
      return true;
    } else {
      return false;
    }
  }

  public boolean isHSQLDB() {
    if (iDBName == DBProductName.HSQLDB) {
      return true;
    } else {
      return false;
    }
  }

  public boolean isDerby() {
    if (iDBName == DBProductName.Derby) {
      return true;
    } else {
      return false;
    }
  }

  public boolean isSybase() {
    if (iDBName == DBProductName.Sybase) {
      return true;
    } else {
      return false;
    }
  }

  public boolean isSQLite() {
    if (iDBName == DBProductName.SQLite) {
      return true;
    } else {
      return false;
    }
  }

  public boolean isH2() {
    if (iDBName == DBProductName.H2) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Validate and return the enumerated value for the DBProductName type
   * 
   * @param database The String name of the database product to test
   * @return DBProductName Enumerated value for the named database.
   * @throws MException The name couldn't be mapped to a known DBProductName
   */
  public static DBProductName enumDBName(String database) throws MException {
    // Names are matched ignoring case.
    if (database.equalsIgnoreCase("DB2")) {
      return DBProductName.DB2;
    } else if (database.equalsIgnoreCase("Oracle")) {
      return DBProductName.Oracle;
    } else if (database.equalsIgnoreCase("SQLServer")) {
      return DBProductName.SQLServer;
    } else if (database.equalsIgnoreCase("MySQL")) {
      return DBProductName.MySQL;
    } else if (database.equalsIgnoreCase("PostgreSQL")) {
      return DBProductName.PostgreSQL;
    } else if (database.equalsIgnoreCase("HSQLDB")) {
      return DBProductName.HSQLDB;
    } else if (database.equalsIgnoreCase("Derby")) {
      return DBProductName.Derby;
    } else if (database.equalsIgnoreCase("Sybase")) {
      return DBProductName.Sybase;
    } else if (database.equalsIgnoreCase("SQLite")) {
      return DBProductName.SQLite;
    } else if (database.equalsIgnoreCase("H2")) {
      return DBProductName.H2;
    }

    throw new MException("[MDBConnection] error: unknown database");
  }

  public String getDBCatalog() throws MException{
    try{
      return iDBConnection.getCatalog();
    }catch(SQLException e){
      throw new MException(e);
    }
  }

  public void clearMetaDataMaps() {
    iTableMap = null;
    iColumnMap = null;
  }

  /**
   * Identifies an XDBTable object for a tablename.
   * 
   * @param mo The MO object with DB connection
   * @param en The Name of table to get XDBTable object for.
   * @return XDBTable
   * @throws MException  Cannot complete the DB select query for loading table metadata
   */
  public XDBTable getTable(MO mo, String en) throws MException {
    // XDB metadata tables get an empty XDBTable without any metatable query.
    for (XDBTableName c : XDBTableName.values()) {
      if (c.name().equalsIgnoreCase(en)) {
        return new XDBTable();
      }
    }
    for (M21TableName c : M21TableName.values()) {
      // Dots become underscores before matching, so "syscat.tables" and
      // "INFORMATION_SCHEMA.TABLES" hit syscat_tables and INFORMATION_SCHEMA_TABLES; the match
      // ignores case.
      if (c.name().equalsIgnoreCase(en.replaceAll("\\.", "_"))) {
        return new XDBTable("M21"); // marks tables not managed through metatable
      }
    }

    // Cache keys are upper-cased table names. A miss falls back to a single-row query, and a name
    // not found in metatable is not cached, so it is queried again on every call.
    HashMap<String, XDBTable> m = getTableMap(mo);
    XDBTable xdbt = m.get(en.toUpperCase());
    if (xdbt == null) {
      xdbt = getXDBTable(mo, en);
      if (xdbt != null) {
        m.put(en.toUpperCase(), xdbt);
      }
    }
    return xdbt;
  }

  public HashMap<String, XDBTable> getTableMap(MO mo) throws MException {
    // Any MException from the bulk load is swallowed; the map may be empty or partial and, being
    // non-null, is not rebuilt until clearMetaDataMaps.
    if (iTableMap == null) {
      iTableMap = new HashMap<String, XDBTable>();
      try {
        buildTableMap(mo);
      } catch (MException e) {
      }
    }
    return iTableMap;
  }

  private void buildTableMap(MO mo) throws MException {
    MResultSet rs = mo.select("select name, description, xdbcode, waudit from metatable");
    while (rs.next()) {
      XDBTable xdbt = new XDBTable();
      // Keys are upper-cased to match the lookups in getTable.
      String en = rs.getString(1).toUpperCase();
      xdbt.iDescription = rs.getString(2);
      xdbt.iXDBCode = rs.getString(3);
      xdbt.iWAudit = rs.getInt(4);

      iTableMap.put(en, xdbt);
    }
    rs.close();
  }

  private XDBTable getXDBTable(MO mo, String en) throws MException {
    // Single quotes are doubled so the name fits inside the SQL string literal.
    MResultSet rs = mo.select("select description, xdbcode, waudit from metatable where name = '" + en.toUpperCase().replace("'", "''") + "'");
    XDBTable xdbt = null;
    if (rs.next()) {
      xdbt = new XDBTable();
      xdbt.iDescription = rs.getString(1);
      xdbt.iXDBCode = rs.getString(2);
      xdbt.iWAudit = rs.getInt(3);
    }
    rs.close();

    return xdbt;
  }

  /**
   * Get the column details for a specific table/column name.
   * 
   * @param mo main object
   * @param en entity (table) name
   * @param cn column name
   * @return XDBColumn specific column details.
   * @throws MException Cannot complete the DB select query for loading column metadata
   */
  public XDBColumn getColumn(MO mo, String en, String cn) throws MException {
    ArrayList<XDBColumn> cols = getColumns(mo, en);
    for (Iterator iterator = cols.iterator(); iterator.hasNext();) {
      XDBColumn c = (XDBColumn)iterator.next();
      // Column names are matched ignoring case; null when the table has no such column.
      if (c.iName.equalsIgnoreCase(cn)) return c;
    }

    return null;
  }

  /**
   * Get the Identity details for a table
   * 
   * @param mo Main object
   * @param en entity (tablename)
   * @return XDBColumn Identity column data
   * @throws MException Cannot complete the DB select query for loading column metadata
   */
  public XDBColumn getIdentity(MO mo, String en) throws MException {
    if (en == null) return null;
    // Any five-character name whose third character is 'V' (for example "ABVCD") returns null at
    // once, without loading column metadata.
    if(en.length() == 5 && en.charAt(2) == 'V') return null;// no identity search for 'Audit' tables

    ArrayList<XDBColumn> cols = getColumns(mo, en);
    for (Iterator iterator = cols.iterator(); iterator.hasNext();) {
      XDBColumn c = (XDBColumn)iterator.next();
      // Returns the first identity column in metacolumnseq order.
      if (c.iIsIdentity) {
        return c;
      }
    }

    return null;
  }

  // get the columnmap
  public HashMap<String, ArrayList<XDBColumn>> getColumnMap() {
    if (iColumnMap == null) {
      iColumnMap = new HashMap<String, ArrayList<XDBColumn>>();
    }
    return iColumnMap;
  }

  // Get the column metadata
  public ArrayList<XDBColumn> getColumns(MO mo, String en) throws MException {
    getColumnMap();
    ArrayList<XDBColumn> cols = iColumnMap.get(en.toUpperCase());
    // An empty cached list counts as a miss, so a table with no metacolumn rows is queried again
    // on every call.
    if (cols == null || cols.size() == 0) {
      cols = new ArrayList<XDBColumn>();

      // Rows come in metacolumnseq order, which fixes the order of the returned list.
      MResultSet rs = mo.select("select c.name, c.ident, c.type, c.nullable, "
                              + "      c.domain, c.fktable, c.xdbcode, c.hbcode, c.defaultvalue "
                              + " from metatable t, metacolumn c "
                              + "where t.name = '" + en.toUpperCase().replace("'", "''") + "'"
                              + "  and c.metatableid = t.metatableid"
                              + " order by c.metacolumnseq");
      while (rs.next()) {
        XDBColumn c = new XDBColumn();
        c.iName = rs.getString(1);
        // Only the value 1 marks an identity column; any other value means false.
        c.iIsIdentity = rs.getInt(2) == 1;

        c.iDataType = rs.getString(3);
        setupDataType(c);

        // Only the value 1 marks the column nullable.
        c.iIsNullable = rs.getInt(4) == 1;
        c.iDomain = rs.getString(5);
        c.iFKTable = rs.getString(6);
        c.iXDBCode = rs.getString(7);
        c.iHBCode = rs.getString(8);
        c.iDefault = rs.getString(9);
        cols.add(c);
      }
      rs.close();

      iColumnMap.put(en.toUpperCase(), cols);
    }
    return cols;
  }

  public static void setupDataType(XDBColumn c) {
    if (c.iDataType.toLowerCase().startsWith("varchar(")) {
      // All non-digits are stripped to read the size, so "varchar(255)" gives 255; the declared
      // type must contain digits.
      c.iDataSize = Integer.parseInt(c.iDataType.replaceAll("[^0-9]", ""));
      c.iDataType = "String";
    } else if (c.iDataType.toLowerCase().equals("text")) {
      c.iDataType = "String";
    }

    // The type letter is 'A' for String, 'N' for Integer, BigInt and Float, and 'D' for Timestamp;
    // any other type leaves iDataTypeChar as it was.
    if (c.iDataType.equalsIgnoreCase("String")) {
      c.iDataTypeChar = 'A';
    } else if (c.iDataType.equalsIgnoreCase("Integer") || c.iDataType.equalsIgnoreCase("BigInt")
        || c.iDataType.equalsIgnoreCase("Float")) {
      c.iDataTypeChar = 'N';
    } else if (c.iDataType.equalsIgnoreCase("Timestamp")) {
      c.iDataTypeChar = 'D';
    }
  }

  /**
   * Makes a connection withe control from MO argument values
   * 
   * @param mo Main object, contains query data and results
   * @throws MException Could not connect to database - not one of the supported connect strings. 
   */
  public static void dbConn(MO mo) throws MException {
    String database = mo.getArg("Database");
    // With no "Database" argument no connection is made and no error is raised.
    if (database == null) return;
    DBProductName dbName = enumDBName(database);
    dbConn(mo, dbName, false);
  }

  public static void dbConn(MO mo, DBProductName dbName) throws MException {
    dbConn(mo, dbName, false);
  }

  public static void dbConn(MO mo, boolean alt) throws MException {
    String database = mo.getArg("Database");
    DBProductName dbName = enumDBName(database);
    dbConn(mo, dbName, alt);
  }

  /**
   * Makes a conn control with XDB. Wrapper for dbConn(DBProductName dbp, String schemaName, String connect, String userName, String password)
   * 
   * @param mo Main Object. Contains record data and state.
   * @param dbName Enumerated name of supported (preloaded driver) DB to connect to.
   * @param alt just use default database, or use an alternative.
   * @throws MException Could not connect to database - not one of the supported connect strings.
   */
  public static void dbConn(MO mo, DBProductName dbName, boolean alt) throws MException {
    String[] login = getLogin(mo, alt);
    String db = login[0];
    String connect = login[1];
    String userName = login[2];
    String password = login[3];
    // The schema comes from "xdb-schema-name" and falls back to the default given here.
    String schemaName = mo.getArg("xdb-schema-name", "MAXIMO");

    //we put try/catch here in order to show the real error once it's reported by JDBC
    XDBConnection dbConn = null;
    // The underlying exception is logged with the connect string and user name, then replaced by a
    // generic MException.
    try{
      dbConn = dbConn(dbName, schemaName, connect, userName, password);
    }
    catch(Exception e){
      v8Logger.error("Couldn't connect to "+connect+", username="+userName, e);
    }
    if (dbConn == null) {
      throw new MException("Error: Connection to " + db + " database failed");
    }

    mo.setDBConnection(dbConn);
    mo.setACMSchemaForUse(schemaName, userName);

    String mode = mo.getArg("MSQL-Mode");
    if (mode == null) { return; }

    if (mode.contains("A")) {
      M21Analyser analyser = new M21Analyser(mo);

      String markup = mo.getArg("MSQL-Analyser", "xdb-markup.xml");
      String xkm = mo.getArg("MSQL-XKM", "xdb-tmp-xkm.xml");

      analyser.proc(markup, xkm);
      // The "A1" token is removed from the stored MSQL-Mode after one run, so later dbConn calls
      // with the same MO skip the analyser. The local mode is also updated: "A1X" runs the
      // analyser, stores "X", then runs XDBUpdate.
      if (mode.contains("A1")) {	  
    	  mode = mode.replace("A1", "");
    	  mo.setArg("MSQL-Mode", mode);
      }            
    }

    if (mode.contains("X")) {
      String xdb = mo.getArg("MSQL-XDB", "xdb-xf.xml");
      XDBUpdate.xdbu(mo, xdb);
      if (mode.contains("X1")) {    	  
    	  mode = mode.replace("X1", "");
    	  mo.setArg("MSQL-Mode", mode);
      }            
      // Both metadata caches are dropped after XDBUpdate, so the next lookup reloads from
      // metatable and metacolumn instead of serving entries read before the update.
      mo.getDBConnection().clearMetaDataMaps();
    }
  }

  /**
   * Returns a String array of all values needed to make a DB connection.
   * 
   * @param mo main object containing metadata and state
   * @return String[] full argument list for XDBConnection
   * @throws MException Database missing from query arg list.
   */
  public static String[] getLogin(MO mo) throws MException {
    return getLogin(mo, false);
  }

  /**
   * Extract all needed DB login data from the query arguments
   * 
   * @param mo The main object
   * @param alt just use default database or find an alternate one
   * @return String[] Needed arguments to make and verify a DB connect.
   * @throws MException Arguments missing or unable to connect for supplied arguments.
   */
  public static String[] getLogin(MO mo, boolean alt) throws MException {
    // The alternative login reads "database-alt", then "xdb-login-<db>-alt" and
    // "xdb-connect-<db>-alt"; with db "ora" that is "xdb-login-ora-alt".
    String altdb = alt ? "-alt" : "";
    String db = mo.getArg("database" + altdb);
    if (db == null) {
      throw new MException("[XDBConnection][GetLogin] Error: Database parameter not specified");
    }
    String login = mo.getArg("xdb-login-" + db + altdb);
    if (login == null) {
      throw new MException("[XDBConnection][GetLogin] Error: Login parameter for " + db + " not specified");
    }
    String connect = mo.getArg("xdb-connect-" + db + altdb);
    if (connect == null) {
      throw new MException("[XDBConnection][GetLogin] Error: Connect parameter for " + db + " not specified");
    }

    // The login must contain a slash; it splits at the first one and trims both sides, so "u1 /
    // p/w" gives user "u1" and password "p/w".
    String userName = login.substring(0, login.indexOf("/")).trim();
    String password = login.substring(login.indexOf("/") + 1).trim();

    return new String[] {db, connect, userName, password};
  }

  /**
   * Static User Connection.
   * 
   * @param dbp Database Product name, enumerated.
   * @param schemaName Name of the schema to use
   * @param connect JDBC connection string for db to use.
   * @param userName database user name
   * @param password database password
   * @return XDBConnection. Wrapper for jdbc dbconnection and table/column name resolution
   * @throws MException Unable to open the connection. DB may be down or connection string is not valid.
   */
  public static XDBConnection dbConn(DBProductName dbp, String schemaName, String connect,
                                     String userName, String password) throws MException {
    v8Logger.info("[XDBConnection][DBConn] DBName="+dbp+" JDBC="+connect);
    Connection dbc = dbConn_jdbc(dbp, schemaName, connect, userName, password);
    XDBConnection xdbc = new XDBConnection(dbp, schemaName, dbc, connect, userName, password);
    // getCatalog may return null; the log line then drops the parenthesised catalog.
    String dbcat = xdbc.getDBCatalog();
    v8Logger.info("  >>> Connected to " + xdbc.getDBName().toUpperCase() + " database"
                          + (dbcat != null ? (" (" + dbcat + ")") : "") + " as " + userName.toUpperCase());
    return xdbc;
  }

  /**
   * Makes connection with strict CurrentSchema setting.
   * 
   * @param dbp name of the DB product, enumerated
   * @param schemaName current schema
   * @param connect jdbc string
   * @param userName database user name
   * @param password database password
   * @return Connection
   * @throws MException failed to get a connection. Oracle jdbc not setup? invalid credentials? Incorrect connection string?
   */
  private static Connection dbConn_jdbc(DBProductName dbp, String schemaName, String connect, String userName, String password)
      throws MException {

    // The driver is chosen from the connect string, not from dbp.
    jdbcDriver(connect); //load JDBC driver for this type of DB
    Connection dbConn = null;
    try {
      dbConn = DriverManager.getConnection(connect, userName, password);

      if (dbConn != null) {
        setACMSchemaForUse(dbConn, connect, userName, schemaName);
        // Auto-commit is off on every connection made here, so callers must commit explicitly.
        dbConn.setAutoCommit(false);
      }
    } catch (SQLException e) {
      // Only the text of the SQLException is carried in the MException; the stack trace goes to
      // standard error.
      e.printStackTrace();
      throw new MException(e.toString());
    }
    return dbConn;
  }


	/**
	 * Set-up schema for use
	 * 
	 * @param dbConn open JDBC connection
	 * @param connect jdbc string
	 * @param userName database user name
	 * @param schemaName schema to try first
	 * @throws MException
	 */
	public static void setACMSchemaForUse(Connection dbConn, String connect, String userName, String schemaName)
			throws SQLException, MException {
		
	  // Set or identify the schema name for the database type
      boolean isDB2 = false;
      if (connect.toLowerCase().indexOf("db2")!=-1){
      	isDB2=true;
              try (Statement st = dbConn.createStatement();){
              	v8Logger.debug("set current schema = "+ schemaName);
                  st.execute("set current schema = "+ schemaName);
              }
          }
      else if (connect.toLowerCase().indexOf("oracle")!=-1){
        try(Statement st = dbConn.createStatement(); ResultSet rs = st.executeQuery("select sys_context('USERENV','CURRENT_SCHEMA') from dual");){
                      if (rs.next()){
                  	schemaName = rs.getString(1);
                      }
            }
        
          }
      else if (connect.toLowerCase().indexOf("sqlserver")!=-1){
          schemaName="dbo";
            }
      
      // By here Oracle has replaced schemaName with the session's current schema and SQL Server
      // always uses "dbo"; other products keep the name passed in.
      if (!schemaName.isEmpty()){
          
        v8Logger.debug("Current DB schema: " + schemaName);
        // Only whether this query throws matters; the result of rs.next() is ignored, so an empty
        // maxvars table still counts as a schema with ACM installed.
        try(Statement st = dbConn.createStatement(); ResultSet rs = st.executeQuery ("select 1 from maxvars where varname='DBAVIATION'");) {
                  rs.next();
            } 
        catch (Exception e) {    
            // The schema does not contain ACM installed; on DB2 look for another schema
            if (isDB2){
                v8Logger.debug("Current schema does not contain ACM installed. Looking for another schemas that user "+userName+" is owner...");
                try(ResultSet rs = dbConn.createStatement().executeQuery("select schemaname from syscat.schemata where owner='"+userName.toUpperCase().replace("'", "''")+"'");){
                    boolean found = false;
                    while (rs.next()){
                        try {
                            schemaName = rs.getString(1);
                            try (Statement st = dbConn.createStatement();){
                                v8Logger.debug("set current schema = "+ schemaName);
                                st.execute("set current schema = "+ schemaName);
                                st.execute("select 1 from plusacmbuild");                           
                            }
                            found = true;
                            break;
                        } catch (Exception e1){
                            v8Logger.debug(e1.getMessage());
                        }
                    }
                    if (!found){
                        v8Logger.debug("This may be a MT environment. Let's check all schemas");
                        try(ResultSet rs2 = dbConn.createStatement().executeQuery("select schemaname from syscat.schemata");){
                            while (rs2.next()){
                                try{
                                  schemaName = rs2.getString(1);
                                  try(Statement st2 = dbConn.createStatement();){
                                    v8Logger.debug("set current schema = "+ schemaName);
                                    st2.execute("set current schema = "+ schemaName);
                                    st2.execute("select tenantid from plusacmbuild");
                                  }
                                  found = true;
                                  break;
                                }
                                catch(Exception e1){
                                  v8Logger.debug(e1.getMessage());
                                }
                                
                            }
                            if (!found){
                            	throw new MException("No schema contains ACM installed");
                            }
                        }
                    }
                }
                catch (SQLException e1){
                    throw new MException(e1);                                        
                }
            }
            else{
                // Other products rethrow the original probe failure unchanged.
                throw e;
            }
        }
        // The resolved schema name stays local to this method; the XDBConnection keeps the name it
        // was given.
        v8Logger.info("Using schema "+schemaName+" for user " + userName);
  
      }
  }
      
    private static void jdbcDriver(String connect) throws MException {
      String driverName = null;

      // Checks run in this fixed order and the first substring hit wins, so a URL containing "db2"
      // loads the DB2 driver even if it also contains "h2".
      if (connect.toLowerCase().indexOf("db2") != -1) {
        driverName = "com.ibm.db2.jcc.DB2Driver";
      } else if (connect.toLowerCase().indexOf("oracle") != -1) {
        driverName = "oracle.jdbc.driver.OracleDriver";
      } else if (connect.toLowerCase().indexOf("sqlserver") != -1) {
        driverName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
      } else if (connect.toLowerCase().indexOf("mysql") != -1) {
        driverName = "com.mysql.jdbc.Driver";
      } else if (connect.toLowerCase().indexOf("postgres") != -1) {
        driverName = "org.postgresql.Driver";
      } else if (connect.toLowerCase().indexOf("hsqldb") != -1) {
        driverName = "org.hsqldb.jdbcDriver";
      } else if (connect.toLowerCase().indexOf("derby") != -1) {
        driverName = "org.apache.derby.jdbc.EmbeddedDriver";
      } else if (connect.toLowerCase().indexOf("sybase") != -1) {
        driverName = "com.sybase.jdbc3.jdbc.SybDriver";
      } else if (connect.toLowerCase().indexOf("sqlite") != -1) {
        driverName = "org.sqlite.JDBC";
      } else if (connect.toLowerCase().indexOf("h2") != -1) {
        driverName = "org.h2.Driver";
      }

      // When no substring matches, driverName stays null, Class.forName throws, and this becomes
      // the same MException as a missing driver class.
      try {
        Class.forName(driverName);
      } catch (Exception e) {
        throw new MException("No JDBC driver found for " + connect);
      }
    }
}
