package mlib;

/**
 * Utilities for handling Cross-Database (X-DB) types
 *
 * There is a X-DB Database Type naming protocol where the DB type can be referenced
 * in a consistent manner no matter the underlying DB type (such as DB2 vs. Oracle
 * vs. SQL Server vs. MySQL). These methods handle converting the names across db's
 */
public class XDBType {

    /**
     * Converts from a X-DB Database type to the underlying db type.
     * @param mo the current MO
     * @param xfdb the X-DB database type (e.g. "Text", "Integer", "Timestamp", etc)
     * @return the database specific type
     * @throws MException on error
     */
    public static String convert_XFDB_to_database(MO mo, String xfdb) throws MException
    {
        // Exactly one converter is chosen by connection type. If none of the four checks match, an
        // MException is thrown and no conversion is attempted.
        if ( mo.getDBConnection().isDB2() )
            return convert_XFDB_to_DB2(xfdb);
        if ( mo.getDBConnection().isOracle() )
            return convert_XFDB_to_Oracle(xfdb);
        if ( mo.getDBConnection().isSQLServer() )
            return convert_XFDB_to_SQLServer(xfdb);
        if ( mo.getDBConnection().isMySQL() )
            return convert_XFDB_to_MySQL(xfdb);
        throw new MException("[XDBType] Error: Unsupported Database '" +
                             mo.getDBConnection().getDBName() + "'");
    }
    public static String convert_XFDB_to_DB2(String xfdb) throws MException
    {
        xfdb = validate_XFDB(xfdb);
        // VARCHAR keeps its "(len)" suffix unchanged, since DB2 uses the same spelling.
        if (xfdb.equals("TEXT"))
            return "CLOB";
        else if (xfdb.equals("FLOAT"))
            return "DOUBLE";
        else
            return xfdb; // must be INTEGER,BIGINT,DATE,TIMESTAMP,VARCHAR
    }
    public static String convert_XFDB_to_Oracle(String xfdb) throws MException
    {
        xfdb = validate_XFDB(xfdb);
        // Oracle's spelling is VARCHAR2, and substring(7) keeps the length suffix, so
        // "VARCHAR(20)" becomes "VARCHAR2(20)".
        if (xfdb.startsWith("VARCHAR"))
            return "VARCHAR2" + xfdb.substring(7);
        else if (xfdb.equals("TEXT"))
            return "CLOB";
        else if (xfdb.equals("FLOAT"))
            return "BINARY_DOUBLE";
        else if (xfdb.equals("INTEGER"))
            return "NUMBER(11)";
        else if (xfdb.equals("BIGINT"))
            return "NUMBER(38)";
        else
            return xfdb; // must be DATE,TIMESTAMP
    }
    public static String convert_XFDB_to_SQLServer(String xfdb) throws MException
    {
        xfdb = validate_XFDB(xfdb);
        // All other types are lower-cased, so "VARCHAR(20)" becomes "varchar(20)" and "FLOAT"
        // becomes "float".
        if (xfdb.equals("INTEGER"))
            return "int";
        else if (xfdb.equals("DATE"))
            return "datetime";
        else
            return xfdb.toLowerCase();
    }
    public static String convert_XFDB_to_MySQL(String xfdb) throws MException
    {
        xfdb = validate_XFDB(xfdb);
        // FLOAT maps to DOUBLE, and the reverse method maps Double back to Float.
        if (xfdb.equals("FLOAT"))
            return "DOUBLE";
        else
            return xfdb;
    }

    // check XFDB for proper name. raise exception if not
    // return the upper-cased XFDB
    public static String validate_XFDB(String xfdb) throws MException
    {
        // Upper-casing lets callers pass mixed case such as "Text" or the "Varchar(20)" produced
        // by the *_to_XFDB methods. Every converter compares against the upper-case form this
        // returns.
        xfdb = xfdb.toUpperCase();
        // Any name starting with VARCHAR is accepted, whatever follows the prefix.
        if (xfdb.startsWith("VARCHAR"))
        {
            // the length inside "VARCHAR(len)" is extracted but not checked
            xfdb.substring(8, xfdb.length()-1);
        }
        else if (xfdb.equals("TEXT") | xfdb.equals("FLOAT") | xfdb.equals("INTEGER") | xfdb.equals("BIGINT") | xfdb.equals("DATE") | xfdb.equals("TIMESTAMP"))
            ; // expected
        else
            throw new MException("[XDBType] Error: Unrecognized XFDB Type '" + xfdb + "'");
        // The upper-cased name is returned so the converters can compare with equals() and not
        // equalsIgnoreCase().
        return xfdb;
    }

   /**
     * Converts from a database type to the equivalent X-DB database type.
     * For example, DB2's INTEGER and Oracle's NUMBER both map to Integer
     * (or BigInt for precisions above 11).
     *
     * This method is the conversion from the database type TO the X-DB type.
     * To convert from the X-DB type to the database type, use convert_XFDB_to_database()
     *
     * @param mo the current MO
     * @param dbtype the database material type (e.g. "NUMBER")
     * @param prec the precision (for numeric whole number types) or length (for varchar types)
     * @return the X-DB type (e.g. "Integer")
     * @throws MException on error
     */
    public static String convert_database_to_XFDB(MO mo, String dbtype, int prec) throws MException
    {
        // This mirrors convert_XFDB_to_database. The precision decides Integer versus BigInt for
        // whole-number types and supplies the length for varchar types.
        if ( mo.getDBConnection().isDB2() )
            return convert_DB2_to_XFDB(dbtype, prec);
        if ( mo.getDBConnection().isOracle() )
            return convert_Oracle_to_XFDB(dbtype, prec);
        if ( mo.getDBConnection().isSQLServer() )
            return convert_SQLServer_to_XFDB(dbtype, prec);
        if ( mo.getDBConnection().isMySQL() )
            return convert_MySQL_to_XFDB(dbtype, prec);
        throw new MException("[XDBType] Error: Unsupported Database '" +
                             mo.getDBConnection().getDBName() + "'");
    }

    /**
     * Converts from DB2 type to the equivalent X-DB DB type.
     * For example, DB2's INTEGER returns Integer (or BigInt for precisions above 11)
     * and DECIMAL returns Float.
     *
     * @param dbtype the DB2 material type (e.g. "INTEGER")
     * @param prec the precision or length
     * @return the X-DB type (e.g. "Integer")
     */
    public static String convert_DB2_to_XFDB(String dbtype, int prec)
    {
        // DATE and TIMESTAMP both come back as Timestamp, so a DB2 column created as DATE reads
        // back as Timestamp rather than Date.
        if (dbtype.equalsIgnoreCase("Varchar") | dbtype.equalsIgnoreCase("Vargraphic"))
            return "Varchar(" + prec + ")";
        else if (dbtype.equalsIgnoreCase("CLOB"))
            return "Text";
        else if (dbtype.equalsIgnoreCase("Decimal") | dbtype.equalsIgnoreCase("Double"))
            return "Float";
        else if (dbtype.equalsIgnoreCase("Integer") | dbtype.equalsIgnoreCase("Int"))
            return (prec > 11) ? "BigInt" : "Integer";
        else if (dbtype.equalsIgnoreCase("BigInt"))
            return "BigInt";
        else if (dbtype.equalsIgnoreCase("Date") | dbtype.equalsIgnoreCase("Timestamp"))
            return "Timestamp";
        else
            return dbtype;
    }

    /**
     * Converts from Oracle type to the equivalent X-DB DB type.
     * For example, Oracle's NUMBER returns Integer (or BigInt for precisions above 11).
     *
     * @param dbtype the Oracle material type (e.g. "NUMBER")
     * @param prec the precision or length
     * @return the X-DB type (e.g. "Integer")
     */
    public static String convert_Oracle_to_XFDB(String dbtype, int prec)
    {
        // The reverse of the Oracle mapping: NUMBER(11) has precision 11 and comes back as
        // Integer, while NUMBER(38) exceeds 11 and comes back as BigInt. DATE is not matched here
        // and is returned unchanged.
        if (dbtype.equalsIgnoreCase("Varchar2"))
            return "Varchar(" + prec + ")";
        else if (dbtype.equalsIgnoreCase("CLOB"))
            return "Text";
        else if (dbtype.equalsIgnoreCase("Binary_Double"))
            return "Float";
        else if (dbtype.equalsIgnoreCase("Integer") | dbtype.equalsIgnoreCase("Int") |
            dbtype.equalsIgnoreCase("Number"))
            return (prec > 11) ? "BigInt" : "Integer";
        else if (dbtype.toLowerCase().startsWith("timestamp"))
            return "Timestamp";
        else
            return dbtype;
    }

    /**
     * Converts from SQL Server type to the equivalent X-DB DB type.
     * For example, SQL Servers's INT and DB2's INTEGER are the same , so this
     * returns INTEGER. Datetime is same as Date.
     *
     * @param dbtype the SQL Server material type (e.g. "int")
     * @param prec the precision or length (unused)
     * @return the X-DB type (e.g. "INTEGER")
     */
    public static String convert_SQLServer_to_XFDB(String dbtype, int prec)
    {
        // The precision is ignored. Only int and datetime are renamed (to upper case); every other
        // name is returned exactly as given, without a length.
        switch (dbtype.toLowerCase())
        {
            case "int":
                return "INTEGER";
            case "datetime":
                return "DATE";
            default:
                return dbtype;
        }
    }

    /**
     * Converts from MySQL type to the equivalent X-DB DB type.
     * For example, MySQL Varchar returns "Varchar(len)" using the passed length,
     * and Double returns "Float".
     *
     * @param dbtype the MySQL material type (e.g. "Varchar", "Double", "Integer")
     * @param prec the precision or length
     * @return the X-DB type (e.g. "Varchar(20)")
     */
    public static String convert_MySQL_to_XFDB(String dbtype, int prec)
    {
        // Names not listed here, including BigInt, Text and Timestamp, are returned as given.
        if (dbtype.equalsIgnoreCase("Varchar"))
            return "Varchar(" + prec + ")";
        else if (dbtype.equalsIgnoreCase("Double"))
            return "Float";
        else if (dbtype.equalsIgnoreCase("Integer") | dbtype.equalsIgnoreCase("Int"))
            return (prec > 11) ? "BigInt" : "Integer";
        else
            return dbtype;
    }
}
