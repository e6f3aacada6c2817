// Stand-in for Oracle's JDBC driver (stubs/, not part of mlib): it opens the H2 database that
// stands in for Oracle (MODE=Oracle with oracle-standin.sql) and hands every call through to H2,
// except DatabaseMetaData.getColumns, which it answers as Oracle's driver does: TYPE_NAME NUMBER
// with its precision as COLUMN_SIZE, VARCHAR2 with its length, CLOB, BINARY_DOUBLE, DATE (a DATE
// column, which H2 keeps as TIMESTAMP(0)), TIMESTAMP(6), and NULLABLE as the JDBC code.
// URL: jdbc:oracle-standin: followed by the rest of an H2 URL.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleStandInDriver implements Driver {

	static final String PREFIX = "jdbc:oracle-standin:";

	static final String COLUMNS = "select TABLE_CATALOG TABLE_CAT, TABLE_SCHEMA TABLE_SCHEM, TABLE_NAME, COLUMN_NAME,"
			+ " case DATA_TYPE when 'CHARACTER VARYING' then 'VARCHAR2' when 'CHARACTER LARGE OBJECT' then 'CLOB'"
			+ " when 'DOUBLE PRECISION' then 'BINARY_DOUBLE' when 'NUMERIC' then 'NUMBER'"
			+ " when 'TIMESTAMP' then case DATETIME_PRECISION when 0 then 'DATE' else 'TIMESTAMP(' || DATETIME_PRECISION || ')' end"
			+ " else DATA_TYPE end TYPE_NAME,"
			+ " case DATA_TYPE when 'CHARACTER VARYING' then CHARACTER_MAXIMUM_LENGTH else coalesce(NUMERIC_PRECISION, 0) end COLUMN_SIZE,"
			+ " case IS_NULLABLE when 'YES' then 1 else 0 end NULLABLE, ORDINAL_POSITION"
			+ " from INFORMATION_SCHEMA.COLUMNS"
			+ " where TABLE_SCHEMA like coalesce(?, '%') and TABLE_NAME like coalesce(?, '%') and COLUMN_NAME like coalesce(?, '%')"
			+ " order by TABLE_SCHEMA, TABLE_NAME, ORDINAL_POSITION";

	static {
		try {
			DriverManager.registerDriver(new OracleStandInDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		Connection h2 = DriverManager.getConnection("jdbc:h2:" + url.substring(PREFIX.length()), info);
		return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class },
				(p, m, a) -> m.getName().equals("getMetaData") ? metaData(h2) : call(m, h2, a));
	}

	static DatabaseMetaData metaData(Connection h2) throws SQLException {
		DatabaseMetaData md = h2.getMetaData();
		return (DatabaseMetaData) Proxy.newProxyInstance(OracleStandInDriver.class.getClassLoader(),
				new Class<?>[] { DatabaseMetaData.class }, (p, m, a) -> {
					if (!m.getName().equals("getColumns"))
						return call(m, md, a);
					PreparedStatement ps = h2.prepareStatement(COLUMNS);
					for (int i = 1; i <= 3; i++)
						ps.setString(i, (String) a[i]);
					ps.closeOnCompletion();
					return ps.executeQuery();
				});
	}

	static Object call(Method m, Object target, Object[] a) throws Throwable {
		try {
			return m.invoke(target, a);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
