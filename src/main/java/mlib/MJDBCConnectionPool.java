/*
 * Supplies JDBC connections to the ObjectPool base through its overrides. The constructor loads a
 * driver class chosen from the URL. create opens a connection with the stored credentials, applies
 * the schema setup and turns off auto-commit. validate counts any connection that is still open as
 * usable, and expire closes it.
 */
package mlib;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MJDBCConnectionPool extends ObjectPool<Connection>
{
	
	private static final Logger v8Logger = LogManager.getLogger(MJDBCConnectionPool.class);
    private String url;
    private String schemaName;
    private String userName;
    private String password;
    
    public MJDBCConnectionPool(String url, String schemaName, String usr, String pwd) 
    {
        this.url = url;
        this.userName = usr;
        this.password = pwd;
        this.schemaName = schemaName;
        try 
        {
            // getDriver returns null when the URL names none of the known databases; Class.forName
            // then throws, and the catch lets construction still succeed.
            Class.forName(getDriver()).newInstance();
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }

    @Override
    protected Connection create() 
    {
        try 
        {
            Connection conn = DriverManager.getConnection(url, userName, password);
            try {
				// A schema setup failure is only logged, and the connection is still returned.
				XDBConnection.setACMSchemaForUse(conn, url, userName, schemaName);
			} catch (MException e) {
				v8Logger.error(e);
			}
            // With auto-commit off, users of a pooled connection must commit or roll back
            // themselves.
            conn.setAutoCommit(false);
            return conn;
        }
        catch (SQLException e) 
        {
            e.printStackTrace();
            // A failed connect yields null instead of an exception.
            return null;
        }
    }

    @Override
    public void expire(Connection o) 
    {
        try 
        {
            o.close();
        } 
        catch (SQLException e) 
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean validate(Connection o) 
    {
        try 
        {
            return !o.isClosed();
        } 
        catch (SQLException e) 
        {
            e.printStackTrace();
            return false;
        }
    }

    public String getDriver() throws MException
    {
    	String driverName = null;
   		// Matching is a case-insensitive substring test tried in this order, so a URL containing
   		// both "db2" and "oracle" gets the DB2 driver.
   		if(this.url.toLowerCase().indexOf("db2")!=-1)
    	{
   			driverName="com.ibm.db2.jcc.DB2Driver";
    	}
    	else if(this.url.toLowerCase().indexOf("oracle")!=-1)
    	{
    		driverName="oracle.jdbc.driver.OracleDriver";
    	}
    	else if(this.url.toLowerCase().indexOf("sqlserver")!=-1)
    	{
    		driverName="com.microsoft.sqlserver.jdbc.SQLServerDriver";
    	}
		return driverName;
    }
}
