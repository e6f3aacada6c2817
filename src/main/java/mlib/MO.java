/*
 * Holds one session's state: its arguments, named session objects, the logged-on user and the
 * database connection, through which all SQL of the session runs. Selects pass through
 * sql_preprocess, MSQL translation and a DB2 read-only suffix, and are tracked in a map of open
 * statements until closed. Updates and executes follow the same preprocessing, are passed to the
 * auditor held in the "WAudit" session object and roll back the connection on failure. Unique ids
 * and identities come from database-specific sequences; on SQL Server they are rows in a
 * maxsequence table reserved by read-then-update. A connection must be set before any SQL,
 * sequence or preprocessing method is called.
 */
package mlib;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sql.TIMESTAMP;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MO implements MArgsInterface
{
  private static final Logger v8Logger = LogManager.getLogger(MO.class);

  /**
   * When true, each successful update or execute hands its translated SQL to audit; defaults to
   * true.
   */
  private boolean              iAudit = true;
  /**
   * Created on the first setSessionObject; keys are stored upper-cased, so every lookup ignores
   * case.
   */
  private HashMap<String,Object> iSessionObjects;
  /**
   * Created by the first setter that needs it; while null, the getters return null, false, 0 or
   * the given default.
   */
  private MArgs                iArgs;
  /**
   * Read only by commit(boolean), which sets checksums on it before a conditional commit when it
   * is non-null.
   */
  private MAuditor             iAuditor;
  private XDBConnection        iXDBConnection;
  /**
   * The logged-on user's row, set by userLogOn and cleared by userLogOff; it drives getUserId,
   * getTenantId, the role checks and the "(ro)" rule in commit.
   */
  private MDataSet             iUser;
  /**
   * Tenant returned by getTenantId while no user is logged on.
   */
  private long                 iLogOnTenantId;

  /**
   * Synchronized on this MO and forwarded to the connection, which must already be set.
   */
  public synchronized void subscribe(Long threadId){
    iXDBConnection.subscribe(threadId);
  }

  public synchronized void unsubscribe(Long threadId){
    iXDBConnection.unsubscribe(threadId);
  }

  /**
   * True for any os.name that contains "win" in any case, since the name is lower-cased first.
   */
  public static boolean isWindowsOS()
  {
    String OS = System.getProperty("os.name").toLowerCase();
    
    if (OS.indexOf("win") != -1)
    {
      return true;
    }
    return false;
  }

  public void setAudit(boolean b)
  {
    iAudit = b;
  }

  /**
   * Builds a new MO with a duplicate of this one's args, so later arg changes on either side do
   * not reach the other, then passes it to XDBConnection.dbConn. This method itself copies only
   * the args, and iArgs must be non-null here.
   */
  public MO spawn() throws MException
  {
    MO mo = new MO();
    mo.iArgs = iArgs.duplicate();
    XDBConnection.dbConn(mo);
    return mo;
  }

  /**
   * Upper-casing makes "Foo" and "FOO" the same key, so setting either when the other exists
   * throws. replaceSessionObject is the way to overwrite a name.
   */
  public void setSessionObject(String    name,Object  obj) throws MException
  {
    if (iSessionObjects == null)
    {
      iSessionObjects = new HashMap<String,Object>();
    }
    if (iSessionObjects.containsKey(name.toUpperCase()))
    {
      throw new MException("MO: Session Object '"+name+"' already exists");
    }
    iSessionObjects.put(name.toUpperCase(),obj);
  }
  
  /**
   * A null map means nothing has been stored yet, so the answer is false.
   */
  public boolean hasSessionObject(String name) throws MException
  {
	if (iSessionObjects == null)
	{
		return false;
	}
	return iSessionObjects.containsKey(name.toUpperCase());
  }

  public Object getSessionObject(String name) throws MException
  {
    if (iSessionObjects == null)
    {
      return null;
    }
    return iSessionObjects.get(name.toUpperCase());
  }
  
  /**
   * Returns the removed object, or null when the name was absent or nothing was ever stored.
   */
  public Object removeSessionObject(String name) throws MException
  {
    if (iSessionObjects == null)
    {
      return null;
    }
    return iSessionObjects.remove(name.toUpperCase());
  }
  
  /**
   * Removing first lets setSessionObject's duplicate check pass, whether or not the name existed.
   */
  public void replaceSessionObject(String    name,Object  obj) throws MException
  {
    removeSessionObject(name);
    setSessionObject(name,obj);
  }

  /**
   * Writes the map's size and each key/value pair to standard output.
   */
  public void printSessionObjects()
  {
    if (iSessionObjects != null)
    {
      System.out.println("[MO][PrintSessionObjects] iSessionObjects size = "+iSessionObjects.size());
      for (Map.Entry<String,Object> e : iSessionObjects.entrySet()){
        System.out.println("[MO][PrintSessionObjects] "+e.getKey()+" -> "+e.getValue());
      }
    }else{
      System.out.println("[MO][PrintSessionObjects] iSessionObjects is null");
    }
  }
  
	public void setCaseSensitiveArgs(boolean b)
	{
	  if (iArgs == null)
		  iArgs = new MArgs();
	  iArgs.setCaseSensitiveArgs(b);
	}
  
  public void setArg(String    name,String  value)
  {
  	if (iArgs == null)
  		iArgs = new MArgs();
    iArgs.setArg(name,value);
  }

  /**
   * An existing value is kept; the default goes in only when hasArg reports the name missing.
   */
  public void setDefaultArg(String    name,String  value)
  {
  	if (iArgs == null)
  		iArgs = new MArgs();
  	if (!(hasArg(name)))
  	  iArgs.setDefaultArg(name,value);
  }

  public void addArg(String    name,String  value)
  {
  	if (iArgs == null)
  		iArgs = new MArgs();
    iArgs.addArg(name,value);
  }

  /**
   * A null or empty name returns null without touching the args.
   */
  public String removeArg(String    name)throws MException
  {
    if (name == null || name.equals("")){
      return null;
    }
    if (iArgs == null)
      return null;
    return iArgs.removeArg(name);
  }


  public boolean hasArg(String name)
  {
    if (iArgs == null)
      return false;
    return iArgs.hasArg(name);
  }

  public String getArg(String name)
  {
    if (iArgs == null)
      return null;
    return iArgs.getArg(name);
  }

  public String getArg(String name,String defaultValue)
  {
    if (iArgs == null)
      return defaultValue;
    return iArgs.getArg(name,defaultValue);
  }

  public void mergeArgs(MArgs args)
  {
  	if (iArgs == null)
  		iArgs = new MArgs();
  	iArgs.mergeArgs(args);
  }

  /**
   * True only when args exist and hold at least one entry.
   */
  public boolean hasArgs()
  {
    if (iArgs != null && iArgs.size() > 0)
      return true;
    return false;
  }

  public int argsSize()
  {
    return iArgs == null ? 0 : iArgs.size();
  }

  public MArgs getArgs()
  {
    return iArgs;
  }

  /**
   * Detaches the args, so later getters act as if none were set. Calling it while iArgs is null
   * throws a NullPointerException.
   */
  public MListMap removeArgs()
  {
    MArgs args = iArgs;
    iArgs = null;
    return args.getArgs();
  }

	public void setLogOnTenantId(long id)
	{
		iLogOnTenantId = id;
	}

  /**
   * The user is stored before any database work. Each save is followed by commit(false), which
   * skips the "(ro)" rollback and the auditor checksums, so the log-on is always committed. After
   * the user row is saved, a VSUserLogOnHist row is inserted with the user's id and the current
   * time and committed the same way.
   */
  public void userLogOn(MDataSet ds,String sessionId) throws MException
  {
    iUser = ds;
    ds.set("LastLoginDateTime",MDate.dateNow(this));
    ds.set("SessionIdentifier",sessionId);
    ds.update();
    this.commit(false);
    ds.commit();
    // we need to create a VSUserLogOnHist
    MDataSet hist = new MDataSet(this,"VSUserLogOnHist");
    hist.set("UserId",ds.getLong("UserId"));
    hist.set("LogOnDateTime",MDate.dateNow(this));
    hist.insert();
    this.commit(false);
    hist.commit();
  }

  /**
   * Without a logged-on user nothing happens. Otherwise the session identifier is cleared and
   * saved, then the newest history row for the user is read, since the rows are ordered by
   * descending id. iUser is cleared only after the history row is handled, and the "UserTimeZone"
   * session object is dropped last.
   */
  public void userLogOff(boolean timedOut) throws MException
  {
    if (iUser == null)
    {
      return;
    }
    iUser.set("SessionIdentifier",null);
    iUser.update();
    this.commit(false);
    iUser.commit();
    MDataSet hist = MDataSet.readOnWhere(this,"VSUserLogOnHist","UserId = "+iUser.getLong("UserId")+" order by UserLogOnHistId desc");
    if (hist != null)
    {
      if (!timedOut)
      {
        hist.set("LogOffDateTime",MDate.dateNow(this));
      }else{
        // On a time-out, a log-off time that is already set is kept, so a user who logged off
        // earlier is not marked as timed out.
        boolean userLoggedOff = hist.get("LogOffDateTime") != null ? true : false;
        if (!userLoggedOff)
        {
          hist.set("LogOffDateTime",MDate.dateNow(this));
          hist.set("TimedOut",true);
        }
      }
      hist.update();
      this.commit(false);
      hist.commit();
    }
    iUser = null;
    // erase this value from session handler
    removeSessionObject("UserTimeZone");
  }

  public MDataSet getUser()
  {
    return iUser;
  }

  /**
   * 0 stands for "no user logged on"; hasAdminPrivileges relies on this.
   */
  public long getUserId()
  {
    return iUser == null ? 0L : iUser.getLong("UserId");
  }

  public long getTenantId()
  {
    // Uses the user's VMTID column when a user is logged on, else the tenant given to
    // setLogOnTenantId.
    return iUser == null ? iLogOnTenantId : iUser.getLong("VMTID");
  }

  public boolean isSuperUser() throws MException
  {
    if (iUser != null && iUser.getBoolean("SuperUser"))
    {
      return true;
    }
    return false;
  }

  public boolean isReadOnlyUser() throws MException
  {
    if (iUser != null && iUser.getBoolean("ReadOnlyUser"))
    {
      return true;
    }
    return false;
  }

  /**
   * Without a user, the answer is false with no query. Otherwise the user's xuser rows are joined
   * to the group named 'administrator', and a returned id other than 0 counts as membership.
   */
  public boolean hasAdminPrivileges() throws MException
  {
    long userId = getUserId();
    if (userId == 0L)
    {
      return false;
    }
    if (queryLong("select x.xuserid "+
                   " from vsxuser x, vsusergroup g"+
                  " where x.userid = "+userId +
                    "   and g.usergroupid = x.usergroupid"+
                    "   and g.name = 'administrator'") != 0L)
    {
      return true;
    }
    return false;
  }

  /**
   * Reads only the first row and turns each column into text with MDataSet.castToString. Returns
   * null when there is no row. The result set is closed before returning.
   */
  public String[] query(String sql) throws MException
  {
    MResultSet rs = select(sql);
    String[] r = (String[]) null;
    if (rs.next())
    {
      int c = rs.getColumnCount();
      r = new String[c];
      for (int i = 0; i < c; i++)
      {
        r[i] = MDataSet.castToString(rs.getColumn(i+1));
      }
    }
    rs.close();
    return r;
  }

  /**
   * Like query but keeps column objects; BigDecimal values become Long by truncation, e.g. 12.7
   * becomes 12.
   */
  public Object[] queryObjects(String sql) throws MException
  {
    MResultSet rs = select(sql);
    Object[] r = (Object[]) null;
    if (rs.next())
    {
      int c = rs.getColumnCount();
      r = new Object[c];
      for (int i = 0; i < c; i++)
      {
        r[i] = rs.getColumn(i+1);
        if (r[i] != null && r[i] instanceof BigDecimal)
        {
          r[i] = new Long(((BigDecimal)r[i]).longValue());
        }
      }
    }
    rs.close();
    return r;
  }

  /**
   * The statement is prepared from selectSQL(sql), so it gets the same preprocessing, translation
   * and read-only suffix as a plain select. params are bound 1-based in array order, so {5, "A"}
   * fills the first and second placeholders. On any failure both resources are closed and an
   * MException is thrown. On success the returned MResultSet takes over the statement and result
   * set and must be closed by the caller.
   */
  public MResultSet select(String sql, Object[] params) throws MException{
    PreparedStatement st = dbPreparedStatement(selectSQL(sql));
    ResultSet rs = null;

    try{
      int index=1;
      for (Object param : params){
        st.setObject(index, param);
        ++index;
      }
      rs = select(st,sql);
    }catch (Exception e){
      // ensure db resources are closed
      close(rs, st);
      v8Logger.warn("This SQL failed: "+sql);
      throw new MException("Couldn't fetch ResultSet: " + e);
    }
    return new MResultSet(this, st, rs);
  }

  /**
   * Same contract as the parameterised form; preprocessing happens inside the private select.
   */
  public MResultSet select(String sql) throws MException
  {
    Statement st = dbStatement();
    ResultSet rs = null;
    try
    {
      rs = select(st,sql);
    }
    catch (Exception e)
    {
      // ensure db resources are closed
      close(rs, st);
      v8Logger.warn("This SQL failed: "+sql);
      throw new MException("Couldn't fetch ResultSet: " + e);
    }
    return new MResultSet(this, st, rs);
  }

  /**
   * Builds a dataset from the first row only; null when the query returns no rows.
   */
  public MDataSet selectDataSet(String sql) throws MException
  {
    MDataSet ds = null;
    MResultSet rs = select(sql);
    if (rs.next())
    {
      ds = new MDataSet(this,rs);
    }
    rs.close();
    return ds;
  }

  public MDataSet selectDataSet(String en,String sql) throws MException
  {
    MDataSet ds = null;
    MResultSet rs = select(sql);
    if (rs.next())
    {
      ds = new MDataSet(this,en,rs);
    }
    rs.close();
    return ds;
  }

  public HashMap<String, XDBTable> getTableMap() throws MException
  {
    return getDBConnection().getTableMap(this);
  }

  public XDBTable getTable(String en) throws MException
  {
    return getDBConnection().getTable(this,en);
  }

  public HashMap<String, ArrayList<XDBColumn>> getColumnMap()
  {
    return getDBConnection().getColumnMap();
  }

  public ArrayList<XDBColumn> getColumns(String en) throws MException
  {
    return getDBConnection().getColumns(this,en);
  }

  public XDBColumn getColumn(String en, String cn) throws MException
  {
    return getDBConnection().getColumn(this,en,cn);
  }

  public XDBColumn getIdentity(String en) throws MException
  {
    return getDBConnection().getIdentity(this, en);
  }

  /**
   * An en holding "-" is split, e.g. "Order-OrderNo" gives {"Order","OrderNo"}. A third part after
   * another "-" is dropped. Without "-", the second element is the name of en's identity column.
   */
  public String[] mid(String en) throws MException
  {
    String id = null;
    if (en.contains("-")){
      String[] ss = en.split("-");
      en = ss[0];
      id = ss[1];
    }else{
      id = getIdentity(en).iName;
    }
    return new String[]{en,id};
  }

  public boolean hasDBConnection()
  {
    if (iXDBConnection != null)
      return true;
    return false;
  }

  public void setDBConnection(XDBConnection dbc)
  {
    iXDBConnection = dbc;
  }

  public XDBConnection getDBConnection()
  {
    return iXDBConnection;
  }

  /**
   * Errors of the first attempt are swallowed. A null statement leads to one reconnect and retry,
   * and only a failure of the retry throws. A missing connection fails both attempts and so ends
   * in the MException.
   */
  public Statement dbStatement() throws MException{
    Statement st = null;
    try {
      st = getDBConnection().getDBConn().createStatement();
    } catch (Exception e) {}
    if(st==null){
      try {
        getDBConnection().reconnect();
        st = getDBConnection().getDBConn().createStatement();
      } catch (Exception e) {
        throw new MException("[MO] Couldn't create database statement: " + e);
      }
    }
    return st;
  }

  /**
   * Same single reconnect-and-retry as dbStatement, for a prepared statement of the given SQL.
   */
  public PreparedStatement dbPreparedStatement(String sql) throws MException{
    PreparedStatement st = null;
    try {
      st = getDBConnection().getDBConn().prepareStatement(sql);
    } catch (Exception e) {}
    if(st==null){
      try {
        getDBConnection().reconnect();
        st = getDBConnection().getDBConn().prepareStatement(sql);
      } catch (Exception e) {
        throw new MException("[MO] Couldn't create database statement: " + e);
      }
    }
    return st;
  }

  /**
   * Runs the SQL exactly as given: no preprocessing, no MSQL translation, no read-only suffix and
   * no open-statement tracking. With no row it returns "" rather than null, and the SQL Server
   * sequence methods rely on that with isEmpty. A SQL NULL in the first column comes back as null.
   */
  public String queryString$(String sql) throws MException
  {
    Statement st = dbStatement();
    try (ResultSet rs = st.executeQuery(sql)){
      if (rs.next())
      {
        return rs.getString(1);
      }
    }catch (Exception e){
      throw new MException("Couldn't execute SQL: "+e+"\n"+sql);
    }finally{
      closeQuietly(st);
    }
    v8Logger.warn("No result returned from SQL: "+sql);
    return "";
  }
  
  /**
   * Null both for no row and for a SQL NULL; any other value is turned into text with
   * String.valueOf.
   */
  public String queryString(String sql) throws MException
  {
    Object obj = queryObject(sql);
    if (obj == null)
    {
      return null;
    }
    return String.valueOf(obj);
  }
  
	public double queryDouble(String sql) throws MException
	{
		return MDouble.value(queryObject(sql));
	}
  
  public int queryInt(String sql) throws MException
  {
    return MInteger.value(queryObject(sql));
  }
  
  public int queryInt(String sql,Object[] params) throws MException
  {
    return MInteger.value(queryObject(sql,params));
  }

  public long queryLong(String sql) throws MException
  {
    return MLong.value(queryObject(sql));
  }
  
  public long queryLong(String sql,Object[] params) throws MException
  {
    return MLong.value(queryObject(sql,params));
  }
  
	/**
	 * Oracle TIMESTAMP values are converted to a java.sql.Timestamp, which is a Date. A failed
	 * conversion prints the trace and returns null. Any other non-Date value throws
	 * ClassCastException.
	 */
	public Date queryDate(String sql) throws MException
	{
		Object obj = queryObject(sql);
		if (obj == null)
		{
			return null;
		}
		if (obj instanceof TIMESTAMP)
		{
			try
			{
				return (((TIMESTAMP)obj).timestampValue());
			}catch(SQLException e)
			{
				e.printStackTrace();
				return null;
			}
		}
		return (Date)obj;
	}
	
  /**
   * Returns the first column of the first row, or null when there is no row. close(rs, st) also
   * removes the statement from the open-statement map. On failure the resources are closed before
   * the exception is wrapped.
   */
  public Object queryObject(String sql) throws MException
  {
    Statement st = null;
    ResultSet rs = null;

    try
    {
      st = dbStatement();
      rs = select(st, sql);
      Object result = null;

      if (rs.next())
      {
        result = rs.getObject(1);
      }

      rs.close();
      close(rs, st);
      return result;
    }
    catch (Exception e)
    {
      // ensure database resources are closed
      close(rs, st);
      throw new MException("Couldn't execute query: " + e + "\n" + sql);
    }
  }  
  
  /**
   * Parameters are bound 1-based as in select(sql, params). The finally block closes and
   * unregisters the statement on success and on failure alike.
   */
  public Object queryObject(String sql,Object[] params) throws MException
  {
	PreparedStatement st = null;
	ResultSet rs = null;
    try
    {
    	st = dbPreparedStatement(selectSQL(sql));
		int index=1;
		for (Object param : params)
		{
			st.setObject(index, param);
			++index;
		}
		rs = select(st, sql);
		Object result = null;
		if (rs.next())
		{
			result = rs.getObject(1);
		}
		return result;
    }
    catch (Exception e)
    {
    	throw new MException("Couldn't execute query: " + e + "\n" + sql);
    }
    finally
    {
    	// ensure database resources are closed
    	close(rs, st);
    }
  } 
  
  /**
   * The order matters: the SQL is preprocessed first, and that text is what the open-statement map
   * records. MSQL translation follows, then the DB2 read-only suffix is appended just before
   * execution. For SQL errors, the error code and state are logged only at debug level.
   */
  private ResultSet select(Statement st,String sql) throws MException{
    sql = sql_preprocess(sql);
    ResultSet rs = null;
    try
    {
      addOpenStatement(st,sql);
      sql = MSQL.msql(this,sql);
      
      // make select statements cursor 'READ ONLY'
      sql = sql + readOnlySelect();
      
      rs = st.executeQuery(sql);
    }
    catch(Exception e)
    {
      if (v8Logger.isDebugEnabled()){
        if (e instanceof SQLException){
          SQLException sqlE = (SQLException) e;
          v8Logger.debug("Error code: " + sqlE.getErrorCode() );
          v8Logger.debug("SQL state: " + sqlE.getSQLState() );
        }
      }
      throw new MException("Couldn't fetch ResultSet: " + e);
    }
    return rs;
  }

  /**
   * The select as it is sent: preprocessed, translated by MSQL and made read only.
   */
  private String selectSQL(String sql) throws MException{
    return MSQL.msql(this,sql_preprocess(sql)) + readOnlySelect();
  }

  /**
   * The SQL was already built by selectSQL when the statement was prepared, so here it is only
   * recorded and executed. The map keeps the untranslated text passed in.
   */
  private ResultSet select(PreparedStatement st,String sql) throws MException{
    ResultSet rs = null;
    try
    {
      addOpenStatement(st,sql);
      rs = st.executeQuery();
    }
    catch(Exception e)
    {
      if (v8Logger.isDebugEnabled()){
        if (e instanceof SQLException){
          SQLException sqlE = (SQLException) e;
          v8Logger.debug("Error code: " + sqlE.getErrorCode() );
          v8Logger.debug("SQL state: " + sqlE.getSQLState() );
        }
      }
      throw new MException("Couldn't fetch ResultSet: " + e);
    }
    return rs;
  }
  
  /**
   * Empty on every database but DB2, so only DB2 selects get the suffix.
   */
  private String readOnlySelect(){
    return getDBConnection().isDB2() ? " for fetch only" : "";
  }

  /**
   * Both closes swallow errors. The statement is removed from the open map only when its close
   * succeeds, because closeStatement runs after st.close in the same try.
   */
  private void close (ResultSet rs, Statement st)
  {
    try
    {
      if (rs != null)
      {
        rs.close();
      }
    }catch(Exception e){}
    
    try
    {
      if (st != null)
      {
        st.close();
      }
    	closeStatement(st);
    }catch(Exception e){}
  }

  /**
   * Closes the statement on success and failure, and rethrows the MException from update(st, sql)
   * unchanged.
   */
  public void update(String sql) throws MException
  {
    Statement st = dbStatement();
    try
    {
      update(st, sql);
      try
      {
        st.close();
      }
      catch (Exception e)
      {}
    }
    catch (MException e)
    {
      // ensure db resources are closed
      try
      {
        if (st != null)
        {
          st.close();
        }
      }
      catch (Exception ignore)
      {}
      throw e;
    }
  }

  /**
   * The caller owns the statement and must close it. The SQL is preprocessed and translated by
   * MSQL before executeUpdate. An audit failure is thrown inside the try as well, so it also leads
   * to the rollback below.
   */
  public void update(Statement st, String sql) throws MException
  {
    if (st == null)
    {
      throw new MException("[MO] Null database statement");
    }
    sql = sql_preprocess(sql);
    try
    {
      sql = MSQL.msql(this,sql);
      st.executeUpdate(sql);
      if (iAudit){
        audit(sql);
      }
    }
    catch (Exception ex)
    {
      // this is for show the mysql error in a more friendly way
      if (this.getDBConnection().isMySQL()){
        // A MySQL integrity constraint violation leaves early with only the duplicate value as the
        // message, before the rollback step is reached.
        if (ex.toString().contains("MySQLIntegrityConstraintViolationException")){
          throw new MException("Error: "+duplicateEntry(ex.toString()));
        }
      }
      // ensure that the database is ok
      try
      {
    	  // Rolls back the whole transaction on the statement's connection, so earlier uncommitted
    	  // work in this session is undone too.
    	  st.getConnection().rollback();
      }
      catch (Exception ignore)
      {}
      v8Logger.debug(ex.getStackTrace());
      throw new MException("[MO] Couldn't execute update: " + ex.toString()+" "+sql);
    }
  }

  /**
   * Same statement handling as update(String), built on execute(Statement, String).
   */
  public void execute(String sql) throws MException
  {
    Statement st = dbStatement();
    try
    {
      execute(st,sql);
      try
      {
        st.close();
      }
      catch (Exception e)
      {}
    }
    catch (MException e)
    {
      // ensure db resources are closed
      try
      {
        if (st != null)
        {
          st.close();
        }
      }
      catch (Exception ignore)
      {}
      throw e;
    }
  }

  /**
   * Same flow as update(Statement, String), but with st.execute, so it also accepts statements
   * that return results or no row count.
   */
  public void execute(Statement st, String sql) throws MException
  {
    if (st == null)
    {
      throw new MException("[MO] Null database statement");
    }
    sql = sql_preprocess(sql);
    try
    {
      sql = MSQL.msql(this,sql);
      st.execute(sql);
      if (iAudit){
        audit(sql);
      }
    }
    catch (Exception ex)
    {
      // this is for show the mysql error in a more friendly way
      if (this.getDBConnection().isMySQL()){
        if (ex.toString().contains("MySQLIntegrityConstraintViolationException")){
          throw new MException("Error: "+duplicateEntry(ex.toString()));
        }
      }
      // ensure that the database is ok
      try
      {
    	  st.getConnection().rollback();
      }
      catch (Exception ignore)
      {}
      throw new MException("[MO] Couldn't perform execute: " + ex.toString()+" "+sql);
    }
  }

  /**
   * Runs the raw SQL with no preprocessing, no MSQL, no audit and no rollback, and returns the
   * affected row count. The SQL Server sequence code reads a count of 1 as a won reservation.
   */
  public int update$(String sql) throws MException
  {
    Statement st = dbStatement();
    if (st == null)
    {
      throw new MException("[MO] Null database statement");
    }
    try
    {
      int result = st.executeUpdate(sql);
      try
      {
        st.close();
      }
      catch (Exception e)
      {}
      return result;
    }catch (Exception ex)
    {
      try
      {
        if (st != null)
        {
          st.close();
        }
      }catch (Exception e){}
      throw new MException(ex);
    }
  }

  /**
   * Prepared from the raw SQL, which gets no preprocessing either. Parameters are bound 1-based,
   * and a failure while closing after a successful update still returns the count.
   */
  public int update$(String sql, Object[] params) throws MException
  {
    PreparedStatement st = dbPreparedStatement(sql);
    if (st == null)
    {
      throw new MException("[MO] Null database statement");
    }
    try
    {
      int index=1;
      for (Object param : params){
         st.setObject(index, param);
         ++index;
      }
      int result = st.executeUpdate();
      try{
          st.close();
          return result;
      } catch (Exception ex) {
          return result;
      }
    }catch (Exception ex)
    {
      try
      {
        if (st != null)
        {
          st.close();
        }
      }
      catch (Exception e)
      {}
      throw new MException(ex);
    }
  }

  /**
   * The lazy match stops at the first closing quote. substring(17, ...) strips the 17-character
   * prefix "Duplicate entry '" and the trailing quote, so "Duplicate entry 'abc'" gives "abc". The
   * value is wrapped in <b> tags for HTML display.
   */
  private String duplicateEntry(String text){
    Pattern p = Pattern.compile("Duplicate entry '.*?'");
    Matcher m = p.matcher(text);
    if(!m.find()){
      return "[MO][DuplicateEntry] couldn't parse Integrity Constraint Violation Exception";
    }
    // look for spaces to cut is not reliable in case key contains a space
    // p.e. existing value: ORAC DEL: 100000000000000001 
    String v = m.group().substring(17, m.group().length()-1);
    return "duplicate value: <b>"+v+"</b>";
  }
  
  /**
   * Nothing happens when no "WAudit" session object is stored. Any auditor failure, including a
   * ClassCastException, is wrapped as an MException.
   */
  private void audit(String sql) throws MException
  {
  	Object obj = getSessionObject("WAudit");
    if (obj != null)
    {
    	try {
    	  ((MAuditor) obj).audit(sql);
    	} catch (Exception e) {
    	  throw new MException("Auditor Error: "+e);
    	}
    }
  }

  /**
   *  Commits to the database.
   *  Rolls back instead for read-only ("(ro)") log-on names.
   */
  public void commit() throws MException
  {
    commit(true);
  }
  
  /**
   * When conditional and the user's LogOnName ends in "(ro)" in any case, e.g. "ops(RO)", the work
   * is rolled back and the call returns. Otherwise a conditional commit sets the auditor's
   * checksums first. commit(false) skips both steps and always commits.
   */
  public void commit(boolean conditional) throws MException {
    
    MDataSet mds = getUser();
    
    if(conditional && mds!=null && mds.getString("LogOnName").toLowerCase().endsWith("(ro)")){
      rollback();
      return;
    }
    
    try {
    	
    	if(conditional && iAuditor!=null)
    		iAuditor.setChecksums();
    	
      getDBConnection().getDBConn().commit();
    } catch (Exception e) {
      throw new MException("[MO][Commit] Error: " + e);
    }
  }
  
  /**
   * A plain commit: never rolls back and never sets auditor checksums.
   */
  public void commit$() throws MException {
    try {
      getDBConnection().getDBConn().commit();
    } catch (Exception e) {
      throw new MException("[MO][Commit$] Error: " + e);
    }
  }

  /**
   * Holdability is switched to close cursors for this one commit, then set back to hold them. If
   * the commit throws, the reset is skipped and the connection keeps CLOSE_CURSORS_AT_COMMIT.
   */
  public void commitAndCloseCursors() throws MException
  {
    try
    {
      // close all open cursors
      getDBConnection().getDBConn().setHoldability(ResultSet.CLOSE_CURSORS_AT_COMMIT);
      getDBConnection().getDBConn().commit();
      // reset the value back
      getDBConnection().getDBConn().setHoldability(ResultSet.HOLD_CURSORS_OVER_COMMIT);
    }
    catch (Exception e)
    {
      throw new MException("Could't commit & close cursors: " + e);
    }
  }

  public void rollback() throws MException
  {
    try
    { 
      getDBConnection().getDBConn().rollback();   
    }
    catch (Exception e)
    {
      throw new MException("Couldn't rollback: " + e);
    }
  }

  //--------------------------------------------------------------------------
  //
  // The following methods generate sequential values
  //
  //--------------------------------------------------------------------------

  public long uniqueId() throws MException
  {
    // DB2, Oracle and SQL Server read the "MaxSeq" sequence directly, without the name mapping in
    // seq. MySQL and Derby instead insert a row so the database generates an identity, then read
    // it back with currIdentity. PostgreSQL uses the sequence that seq makes of "Gen", HSQLDB uses
    // GenSeq, and other databases return 0.
    if (getDBConnection().isDB2() || getDBConnection().isOracle() || getDBConnection().isSQLServer())
    {
      return nextVal("MaxSeq");
    }
    else if (getDBConnection().isMySQL())
    {
      update("insert into Dual2 (X) values (" + nextIdentity("Dual2")+")");
      return currIdentity("Dual2");
    }
    else if (getDBConnection().isPostgreSQL())
    {
      return nextSeq("Gen");
    }
    else if (getDBConnection().isHSQLDB())
    {
      return queryLong("select next value for GenSeq from Dual");
    }
    else if (getDBConnection().isDerby())
    {
      update("insert into Dual (X) values ("+nextIdentity("Dual")+")");
      return currIdentity("Dual");
    }
    // shouldn't do this
    return 0L;
  }

  /**
   * Returns an SQL fragment for the value list of an insert. DB2 gets "next value for <seq>";
   * Oracle and PostgreSQL get "<seq>.nextval"; Derby gets "default"; others get "null", which
   * MySQL's uniqueId insert relies on. On SQL Server a value is reserved right away and returned
   * as literal text.
   */
  public String nextIdentity(String en) throws MException
  {
    if (getDBConnection().isDB2())
    {
      return "next value for "+seq(en);
    }
    else if (getDBConnection().isOracle() || getDBConnection().isPostgreSQL())
    {
      return seq(en) + ".nextval";
    }
    else if (getDBConnection().isSQLServer()) {
      return getNextIdentityForSQLServer(en);
    }
    else if (getDBConnection().isDerby())
    {
      return "default";
    }
    return "null";
  }

  /**
   * Everything up to and including the first "$" is dropped, so "xf$metatable" looks up
   * "METATABLESEQ". The value read is returned, and the stored maxreserved is raised by one with
   * an unconditional update. A missing row makes queryString$ return "", and parseLong then throws
   * NumberFormatException.
   */
  private String getNextIdentityForSQLServer(String en) throws MException{
    String fixedEN = en.toUpperCase();
    int index = fixedEN.indexOf("$");
    if(index>-1){
      fixedEN = fixedEN.substring(index+1, fixedEN.length());
    }
    String sql = "(select maxreserved from maxsequence where sequencename='"+fixedEN+"SEQ')";      
    String nextIdentity = queryString$(sql);
    long maxreserved = Long.parseLong(nextIdentity);
    maxreserved++;
    update$("update maxsequence set maxreserved="+maxreserved+" where sequencename='"+fixedEN+"SEQ'");
    return nextIdentity;
  }
  
  /**
   * Reads back the value the last insert generated: sequence current values on DB2, Oracle, SQL
   * Server and PostgreSQL, and the session's last identity elsewhere. Other databases return 0.
   */
  public long currIdentity(String en) throws MException
  {
    if (getDBConnection().isDB2() || getDBConnection().isOracle() || getDBConnection().isSQLServer() || getDBConnection().isPostgreSQL())
    {
      return currSeq(en);
    }
    else if (getDBConnection().isMySQL())
    {
      return queryLong("select last_insert_id()");
    }
    else if (getDBConnection().isHSQLDB())
    {
      return queryLong("call identity()");
    }
    else if (getDBConnection().isDerby())
    {
      return queryLong("values identity_val_local()");
    }
    else if (getDBConnection().isSybase())
    {
      return queryLong("select @@identity");
    }
    // shouldn't get here
    return 0L;
  }

  public long nextSeq(String en) throws MException
  {
    return nextVal(seq(en));
  }

  public long currSeq(String en) throws MException
  {
    return currVal(seq(en));
  }

  /**
   * "MasterPM" in any case maps to a fixed name; any other en becomes its MSQL.en form plus "Seq".
   */
  public String seq(String en) throws MException
  {
    if (en.equalsIgnoreCase("MasterPM"))
    {
      return "MASTERPMUSEQ";
    }
    return MSQL.en(this,en)+"Seq";
  }

  /**
   * Databases other than these four return 0.
   */
  public long nextVal(String seq) throws MException{
    if (getDBConnection().isDB2()){
      return queryLong("select next value for "+seq+" from SysIBM.Dual");
    }else if (getDBConnection().isOracle()){
      return queryLong("select "+seq+".nextval from Dual");
    }else if (getDBConnection().isSQLServer()){
      return getNextValForSQLServer(seq);
    }else if (getDBConnection().isPostgreSQL()){
      return queryLong("select nextval('"+seq+"')");
    }
    return 0L;
  }
  
  /**
   * Optimistic reservation: read maxreserved, then raise it only where it still equals the value
   * read. A count of 1 means this call won. E.g. reading 41 sets 42 and returns 41, so a freshly
   * created sequence hands out 0 first. A missing row is created at 0. Zero counts and update
   * failures retry, and the call gives up with an exception after 101 attempts.
   */
  private long getNextValForSQLServer(String seq) throws MException{
    String fixedSEQ = seq.toUpperCase();
    int index = fixedSEQ.indexOf("$");
    if(index>-1){
      fixedSEQ = fixedSEQ.substring(index+1, fixedSEQ.length());
    }
    String sql = "select maxreserved from maxsequence where sequencename='"+fixedSEQ+"'";
    int count = 0;
    while(true){
      if(count > 100){
        // this should never happen
        v8Logger.debug("SQLServer Deadlock on sequence"+seq);
        throw new MException("SQL Server deadlock");
      }
      // read the current value, then reserve it with a conditional update
      String nextVal = queryString$(sql);
      if(nextVal.isEmpty()){
        nextVal = createSequenceForSQLServer(fixedSEQ); 
      }
      long maxreserved = Long.parseLong(nextVal);
      long newmaxreserved = maxreserved + 1;
      try{
        int result = update$("update maxsequence set maxreserved="+newmaxreserved+" where sequencename='"+fixedSEQ+"' and maxreserved="+maxreserved);
        if(result == 1){
          return Long.parseLong(nextVal);
        }
      }catch(Exception e){
        // a failed update is retried
      }
      count++;
    }
  }

  /**
   * On DB2 and Oracle, reading the current value fails before the sequence has been used in the
   * session, so nextVal is called once and the read retried; this consumes one value. PostgreSQL
   * has no such fallback, and any other database throws.
   */
  public long currVal(String seq) throws MException
  {
    if (getDBConnection().isDB2()){
      try
      {
        return queryLong("select previous value for "+seq+" from SysIBM.Dual");
      }
      catch (Exception e)
      {
        // if the sequence isn't 'set'
        nextVal(seq);
        return queryLong("select previous value for "+seq+" from SysIBM.Dual");
      }
    }else if (getDBConnection().isOracle()){
      try
      {
        return queryLong("select "+seq+".currval from Dual");
      }
      catch (Exception e)
      {
        // if the sequence isn't 'set'
        nextVal(seq);
        return queryLong("select "+seq+".currval from Dual");
      }
    }else if (getDBConnection().isSQLServer()){
       return getCurrValForSQLServer(seq);
    }else if (getDBConnection().isPostgreSQL()){
      return queryLong("select currval('"+seq+"')");
    }else{
      throw new MException("[MO][CurrVal] logical sequence error");
    }
  }
  
  /**
   * Unlike the other SQL Server helpers, this one does not read maxreserved. It looks up the table
   * and column names in the sequence's row, maps the three meta names to their xf$ tables, and
   * returns the largest value in that column. An empty answer creates the sequence and returns 0.
   */
  private long getCurrValForSQLServer(String seq) throws MException{
    String fixedSEQ = seq.toUpperCase();
    int index = fixedSEQ.indexOf("$");
    if(index>-1){
      fixedSEQ = fixedSEQ.substring(index+1, fixedSEQ.length());
    }
    
    String sql = "select tbname from maxsequence where sequencename='"+fixedSEQ+"'";     
    String tbName = queryString$(sql);
    tbName = tbName.equals("METASCHEMA")?"xf$metaschema":
      tbName.equals("METATABLE")?"xf$metatable":
        tbName.equals("METACOLUMN")?"xf$metacolumn":
          tbName;
    
    sql = "select name from maxsequence where sequencename='"+fixedSEQ+"'";     
    String name = queryString$(sql);
    
    sql = "select max("+name.toLowerCase()+") from "+tbName.toLowerCase();     
    String currVal = queryString$(sql);
    
    if(currVal.isEmpty()){
      currVal = createSequenceForSQLServer(fixedSEQ); 
    }
    
    return Long.parseLong(currVal);
  }
  
  /**
   * DB2 and PostgreSQL restart the sequence at v directly. On SQL Server, a missing row is created
   * at 0 and v is ignored; otherwise maxreserved becomes v, which getNextValForSQLServer hands out
   * next. Unlike the SQL Server helpers, this path upper-cases seq but keeps any "$" prefix.
   */
  public void restartSeq(String seq,long v) throws MException{
    if (getDBConnection().isDB2())
    {
      update("alter sequence "+seq+" restart with "+v);
    }else if (getDBConnection().isOracle()){
      long current = currVal(seq);
      // E.g. current 10 and v 20 give an increment of 9: the next nextval yields 19, then the
      // increment goes back to 1 so the following nextval yields 20.
      long increment = v - current - 1; // for this moment: the next nextval gives v
      if (increment == 0) return; // v is already the next value
      update("alter sequence "+seq+" increment by "+increment);
      queryLong("select "+seq+".nextval from Dual"); // this is for decreasing by the increment
      update("alter sequence "+seq+" increment by 1"); // put back the right value
    }else if (getDBConnection().isSQLServer()){
      String sql = "select 1 from maxsequence where sequencename='"+seq.toUpperCase()+"'"; 
      if(queryString$(sql).isEmpty()){
        createSequenceForSQLServer(seq.toUpperCase());
      }
      else{
        update$("update maxsequence set maxreserved = "+v+" where sequencename='"+seq.toUpperCase()+"'");
      }
    }else if (getDBConnection().isPostgreSQL()){
      update("alter sequence "+seq+" restart with "+v);
    }     
  }
  
  /**
   * Registers a new sequence row in the maxsequence table
   * @param seq the sequence name
   * @return the initial value "0"
   * @throws MException
   */
  public String createSequenceForSQLServer(String seq) throws MException{
    // The new row's id is the current maxreserved of the MAXSEQUENCESEQ row. The new row gets
    // tbname 'DUMMY_TABLE', name seq+"ID" and maxreserved 0. MAXSEQUENCESEQ is then raised by one
    // with a plain update rather than the conditional update used in getNextValForSQLServer.
    long nextMaxsequenceID = Long.parseLong(queryString$("select maxreserved from maxsequence where sequencename='MAXSEQUENCESEQ'"));   
    StringBuilder sql = new StringBuilder();
    sql.append("insert into maxsequence (tbname, name, sequencename, maxreserved, maxsequenceid) values (");
    sql.append("'DUMMY_TABLE', ");
    sql.append("'"+seq+"ID"+"', ");
    sql.append("'"+seq+"', ");
    sql.append("0, "+nextMaxsequenceID+")");
    update$(sql.toString());
    update$("update maxsequence set maxreserved= "+(nextMaxsequenceID+1)+" where sequencename='MAXSEQUENCESEQ'");
    v8Logger.warn("Sequence not found. Created: "+seq);
    return "0";
  }
  
  /**
   * Preprocess an SQL statement before executing it:
   * removes sql comments, processes backslashes, concatenation
   * markers and SQL Server specific names
   * @param s the SQL statement
   * @return the processed statement
   */
  public String sql_preprocess(String s) throws MException{
    // trim output to get ready for sql_comment's cheap trick
    s = s.trim();
    // Comments are removed before the other steps, so markers or backslashes inside comments are
    // never rewritten.
    s = sql_comments(s);
    s = sql_backslashes(s);
    s = sql_concat(s);
    s = sql_sqlserverpreprocess(s);
    return s;
  }

  /**
   * MText breaks out the string literals first, so comment markers inside quotes are not touched,
   * and puts them back afterwards. "." does not match a line break, so "#" and "--" comments stop
   * at the line end: "select 1 -- x\nfrom t" becomes "select 1 \nfrom t".
   */
  public String sql_comments(String sql){
    MText mt = new MText(sql);
    mt.breakoutSQLStringLiterals(true);
    sql = mt.getText();
    sql = sql.replaceAll("/\\*[\\s\\S]+?\\*/","");  // /* */
    sql = sql.replaceAll("#.*",""); // #
    sql = sql.replaceAll("--.*",""); // --
    sql = mt.reconstructSQLStringLiterals(sql);
    return sql;
  }

  public String sql_backslashes(String sql){
    String result = sql;
    if (this.getDBConnection().isPostgreSQL() ||
        this.getDBConnection().isMySQL()){
      // Only on PostgreSQL and MySQL, each backslash is doubled, so a\b becomes a\\b. The
      // replacement string is written with eight backslashes because both Java and the regex
      // replacement syntax escape them.
      result = result.replaceAll("\\\\","\\\\\\\\");
    }
    return result;
  }
  
  public String sql_concat(String sql){ 
    String result = sql;
    // quick remove comparison
    if (result.indexOf("[concat]")==-1){
      return result;
    }
    if (result.indexOf(" [+] ")==-1){
      return result;
    }
    if (result.indexOf("[end]")==-1){
      return result;
    }
    // "[concat]a [+] b[end]" becomes "a concat b" on DB2, "a || b" on Oracle, "a + b" on SQL
    // Server and "concat(a, b)" on MySQL. On other databases the markers are left in place.
    if (this.getDBConnection().isDB2()){
      result = result.replaceAll("\\[concat\\]", "");
      result = result.replaceAll(" \\[\\+\\] ", " concat ");
      result = result.replaceAll("\\[end\\]", "");
    }else if (this.getDBConnection().isOracle()){
      result = result.replaceAll("\\[concat\\]", "");
      result = result.replaceAll(" \\[\\+\\] ", " || ");
      result = result.replaceAll("\\[end\\]", "");
    }else if (this.getDBConnection().isSQLServer()){
      result = result.replaceAll("\\[concat\\]", "");
      result = result.replaceAll(" \\[\\+\\] ", " + ");
      result = result.replaceAll("\\[end\\]", "");
    }else if (this.getDBConnection().isMySQL()){
      result = result.replaceAll("\\[concat\\]", "concat(");
      result = result.replaceAll(" \\[\\+\\] ", ", ");
      result = result.replaceAll("\\[end\\]", ")");
    }
    return result;
  }
  
  public String sql_sqlserverpreprocess(String sql){ 
    String result = sql;
      // Only exact lower-case spellings are upper-cased, and the "." in each pattern is a regex
      // wildcard.
      if (this.getDBConnection().isSQLServer()){
        result = result.replaceAll("information_schema.columns", "INFORMATION_SCHEMA.COLUMNS");
        result = result.replaceAll("information_schema.tables", "INFORMATION_SCHEMA.TABLES");
      }
    return result;
  }
  
  // Keep an eye on open statements
  private HashMap<java.sql.Statement,String> iOpenStatementMap = new HashMap<java.sql.Statement,String>();

  private void addOpenStatement(java.sql.Statement st,String sql){
    iOpenStatementMap.put(st, sql);
  }
  
  public void closeStatement(Statement st){
    iOpenStatementMap.remove(st);
  }

  /**
   * Skipped on DB2, so there only an explicit close unregisters a statement. The loop walks a copy
   * of the keys so entries can be removed without a ConcurrentModificationException, and an
   * isClosed failure is printed and leaves its entry in place.
   */
  private void openStatementMapFlush(){
    // if DB2 database return
    if (this.getDBConnection().isDB2()) return;
    ArrayList<java.sql.Statement> list = new ArrayList<java.sql.Statement>(iOpenStatementMap.keySet());
    for (java.sql.Statement st : list){
      try {
        if(st.isClosed()){
          iOpenStatementMap.remove(st);
        }
      } catch (Exception e) {
        System.out.println("[MO][Open-Statements-Map-Flush] "+e);
      }
    }
  }

 /**
  * Flushes closed statements, then returns the live map itself, not a copy.
  */
 public HashMap<java.sql.Statement,String> getOpenStatements(){
   this.openStatementMapFlush();
   return iOpenStatementMap;
 }
  
  /**
   * Prints the timestamp, the "SessionId" session object and the count between two lines of 80
   * dashes, then each SQL with runs of whitespace collapsed to single spaces.
   */
  public void printOpenStatements(boolean skipWhenZero) throws MException{
    if (skipWhenZero && iOpenStatementMap.size() == 0) return;
    System.out.println(MString.chars("-",80));
    System.out.println("  "+MDate.userDateTime(MDate.dateNow(this)) 
      +" -- Open SQL Statements for Session #"+getSessionObject("SessionId")
      +" -- Count: "+iOpenStatementMap.size());
    int i=0;
    for (Map.Entry<java.sql.Statement,String> map : iOpenStatementMap.entrySet()){
      System.out.println("  ["+(++i)+"] >>> "+map.getValue().replaceAll("\\s+", " "));
    }
    System.out.println(MString.chars("-",80));
  }

  /**
   * hook to the setACMSchemaForUse method in XDBConnection
   * @param schemaName ID of the OM
   * @param username username of the tenant DB
   */
  public void setACMSchemaForUse(String schemaName,String username) throws MException{
    Connection con = this.getDBConnection().getDBConn();
    // DB2 maps to "db2", Oracle to "oracle", and every other database to "sqlserver".
    String connect = this.getDBConnection().isDB2() ? "db2" : (this.getDBConnection().isOracle() ? "oracle":"sqlserver");
    try {
      XDBConnection.setACMSchemaForUse(con,connect,username,schemaName);
    } catch (SQLException e) {
      throw new MException(e);
    }
  }
  
  /**
   * Null-tolerant helpers: a null argument is ignored, and close failures propagate.
   */
  public static void close(ResultSet rs) throws SQLException {
    if (rs != null) {
      rs.close();
    }
  }
  
  // to close MResultSet
  public static void close(MResultSet rs) throws MException {
    if (rs != null) {
      rs.close();
    }
  }

  public static void close(Statement stmt) throws SQLException {
    if (stmt != null) {
      stmt.close();
    }
  }

  /**
   * The result set is closed first; the finally block still closes the statement if that throws an
   * unchecked exception.
   */
  public static void closeQuietly(Statement stmt, ResultSet rs) {
    try {
      closeQuietly(rs);
    } finally {
      closeQuietly(stmt);
    }
  }

  /**
   * Swallows SQLException, so callers can use it in cleanup without further handling.
   */
  public static void closeQuietly(ResultSet rs) {
    try {
      close(rs);
    } catch (SQLException ignore) {
    }
  }
  
  // to close MResultSet
  public static void closeQuietly(MResultSet rs) {
    try {
      close(rs);
    } catch (MException ignore) {
    }
  }
  
  public static void closeQuietly(Statement stmt) {
    try {
      close(stmt);
    } catch (SQLException ignore) {
    }
  }
}
