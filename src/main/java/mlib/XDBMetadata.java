/*
 * Builds the catalog queries that list tables and columns for DB2, Oracle and SQL Server, choosing
 * the text by database product. For any other product the result is null.
 */
package mlib;

public class XDBMetadata {

public static String getTablesSQL (XDBConnection.DBProductName pDPN, String zDBSchemaName)
{
String mySQL = null ;

	// In the escaped LIKE, "L\_" matches a literal "L_" prefix, since a bare underscore would
	// match any character.
	if (pDPN == XDBConnection.DBProductName.DB2)
		mySQL = "select tabname from syscat.tables where tabschema = '" + zDBSchemaName.toUpperCase() + "'"
				+ "   and tabname not like 'L\\_%' escape '\\'"
				+ " order by tabname" ;

	// user_tables lists only the connected user's tables, so the schema name is not used here.
	// Names beginning with "DR$" are also left out.
	if (pDPN == XDBConnection.DBProductName.Oracle)
		mySQL = "select table_name from user_tables where table_name not like 'DR$%'"
				+ "   and table_name not like 'L\\_%' escape '\\'"
				+ " order by table_name" ;

	if (pDPN == XDBConnection.DBProductName.SQLServer)
		mySQL = "select table_name from INFORMATION_SCHEMA.TABLES where table_name not like 'l\\_%' escape '\\' order by table_name" ;

	return (mySQL) ;
}

/**
 * Every query returns the name, type, length and nullability columns, in that order.
 */
public static String getColumnsSQL (MO zMO, String zTable)
{
String mySQL = null ;
XDBConnection.DBProductName myDPN = zMO.getDBConnection().getDBProductName() ;

	if (myDPN == XDBConnection.DBProductName.DB2)
	{
		// DB2 takes the schema from the "XDB-Schema-Name" argument, not from a parameter.
		String myXDBSN = zMO.getArg ("XDB-Schema-Name") ;
		mySQL = "select colname, typename, length, nulls" 
			+ "  from syscat.columns where tabschema = '" + myXDBSN.toUpperCase() + "'"
			+ "   and tabname = '" + zTable.toUpperCase() + "'"
			+ " order by colno" ;
	}
	
	if (myDPN == XDBConnection.DBProductName.Oracle)
	{
		mySQL = "select column_name, data_type, char_length, nullable" 
			+ "  from user_tab_cols where table_name = '" + zTable.toUpperCase() + "'"
			+ "   and column_id is not null"
			+ " order by column_id" ;
	}

	if (myDPN == XDBConnection.DBProductName.SQLServer)
	{
		// Table names are lower-cased here, unlike the other two branches, and columns come back
		// sorted by name rather than by position.
		mySQL = "select column_name, data_type, character_maximum_length, is_nullable" 
			+ "  from INFORMATION_SCHEMA.COLUMNS where table_name = '" + zTable.toLowerCase() + "'"
			+ " order by column_name" ;
	}
	return (mySQL) ;
}

}
