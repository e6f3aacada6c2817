/*
 * Runs the database setup for the M21 tool and gathers helpers that other tools in the package
 * call. main loads "ini=v8.ini" through MStart, connects, and builds an M21, whose constructor
 * picks an initializer by the connected product. The static helpers dbConn and autokey take an MO
 * and need no M21 instance, and M21Install calls dbConn. addRowStampIndex depends on mo() already
 * holding a DB2, Oracle or SQL Server connection.
 */
package mlib;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class M21 extends MLogic {
	private static final Logger v8Logger = LogManager.getLogger(M21.class);

	public static void main(String[] args) {
		try {
			m21start("ini=v8.ini");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void m21start(String ini) throws MException {
		// The argument goes to MStart in name=value form, so "ini=v8.ini" loads as arg "ini" with
		// value "v8.ini".
		MO mo = new MStart(new String[] { ini }).iMO;
		XDBConnection.dbConn(mo);
		
		new M21(mo);
	}
	
	public M21(MO mo) throws MException {
		super(mo);
		initialize();
	}
	
	private void initialize() throws MException {
		v8Logger.info("Initializing...");
		
		// Any connection that is not DB2, Oracle or SQL Server stops construction with an
		// MException.
		if (mo().getDBConnection().isDB2()) initialize_DB2();
		else if (mo().getDBConnection().isOracle()) initialize_Oracle();
		else if (mo().getDBConnection().isSQLServer()) initialize_SQLServer();
		else throw new MException("Error: unsupported database connection");
		
		v8Logger.info("Initalization Complete");
	}
	
	private void initialize_DB2() throws MException {
	}
	private void initialize_Oracle() throws MException {
	}
	private void initialize_SQLServer() throws MException {
	}
	/**
	 * Resets rowstamps whose lengths differ from seqChars and then creates a descending rowstamp
	 * index. For example, with seqChars 19, a min length of 10 and a max length of 19, the
	 * mismatch triggers a restamp before the index is built.
	 */
	public void addRowStampIndex(String en, int seqChars) throws MException {
		if (mo().getDBConnection().isSQLServer() && !en.equalsIgnoreCase("plusalfevent")) return; // on SQL Server only plusalfevent gets a rowstamp index
		if (mo().getDBConnection().isDB2()) return; // no rowstamp index on DB2
		
		String s1 = null;
		String s2 = null;
		if (mo().getDBConnection().isSQLServer() && en.equalsIgnoreCase("plusalfevent")) {
			
			// For plusalfevent on SQL Server the caller's seqChars is ignored, and the lengths of
			// v8rowstamp are measured instead of rowstamp.
			seqChars = 19;
			s1 = mo().queryString("select min(len(v8rowstamp)) from " + en);
			s2 = mo().queryString("select max(len(v8rowstamp)) from " + en);
		}
		else {
			s1 = mo().queryString("select min(length(rowstamp)) from " + en);
			s2 = mo().queryString("select max(length(rowstamp)) from " + en);
		}
		
		// A null min or max skips the restamp but still goes on to create the index.
		if (s1 != null && s2 != null) {
			int cs1 = Integer.parseInt(s1);
			int cs2 = Integer.parseInt(s2);
			if (cs1 != seqChars || cs2 != seqChars) {
				v8Logger.info("Restamping RowStamp on " + en);
				
				if (mo().getDBConnection().isSQLServer() && en.equalsIgnoreCase("plusalfevent"))	{
				
					// Dropping the index first means the rows are rewritten without it, and a
					// missing index is not an error because the exception is swallowed.
					try { mo().update("drop index M21$" + en + " on " + en.toLowerCase()); } 
					catch (Exception e) { }
					try { 
						mo().update$("update plusalfevent set plusalfeventid=plusalfeventid");
						mo().commit();
					} 
					catch (Exception e) { v8Logger.error(e); }
				}
				else {
					// update rowstamp
					try { mo().update("drop index M21$" + en); } 
					catch (Exception e) { }
					// Only rows whose length differs are set to '0', so rows that already have
					// seqChars characters keep their stamps.
					mo().update$("update "+en+" set RowStamp = '0' where length(rowstamp) <> "+seqChars);
				}
			}
		}
		// Any failure to create the index is swallowed, so this method does not report it.
		try {
			mo().update$("create index M21$"+en+" on "+en.toLowerCase()+" (rowstamp desc)");
		} catch (Exception e) {}
	}
	/**
	 * Builds a connection from the args m21-database, m21-connect and m21-login (user/password)
	 * and xdb-schema-name (default MAXIMO). A value other than DB2 or Oracle leaves dbp null, and
	 * a failed connect is logged and returns null.
	 */
	public static XDBConnection dbConn(MO mo) throws MException {
		XDBConnection.DBProductName dbp = null;
		String db = mo.getArg("m21-database"); // must be Oracle or DB2
		if (db.equalsIgnoreCase("DB2")) 
			dbp = XDBConnection.DBProductName.DB2;
		else if (db.equalsIgnoreCase("Oracle")) 
			dbp = XDBConnection.DBProductName.Oracle;
		String connect = mo.getArg("m21-connect");
		String login = mo.getArg("m21-login");
		// The login is split at its first "/", so "scott/tiger" gives user "scott" and password
		// "tiger". A login without "/" makes substring throw.
		String username = login.substring(0, login.indexOf("/")).trim();
		String password = login.substring(login.indexOf("/")+1).trim();
		String schemaName = mo.getArg("xdb-schema-name", "MAXIMO");
		XDBConnection dbConn = null;
		try {
			dbConn = XDBConnection.dbConn(dbp, schemaName, connect, username, password);
		} catch (Exception e) {
			v8Logger.error("Error Connecting to Database", e);
			v8Logger.error("Couldn't connect to "+connect+", username="+username);
		}
		return dbConn;
	}

	/**
	 * Increments the seed and commits before reading, so the returned value already reflects this
	 * call's increment.
	 */
	public static String autokey (MO mo, String name, String orgId) throws MException {
		mo.update("update AutoKey set Seed = Seed + 1 where AutoKeyName = '"+sqlQuote(name)+"' and OrgId = '"+sqlQuote(orgId)+"'");
		mo.commit();
		return mo.queryString("select [concat] nvl(Prefix, '') [+] Seed [end] from AutoKey where AutoKeyName = '"+sqlQuote(name)+"' and OrgId = '"+sqlQuote(orgId)+"'");
	}

	// doubles single quotes so the value stays inside its SQL string literal
	private static String sqlQuote(String s) {
		return s == null ? null : s.replace("'", "''");
	}
	
	
}
