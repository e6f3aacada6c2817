package mlib;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XDBUpdate extends XDBCreate
{
/*
** Updates a database to the table definitions found in the given files. New tables are created,
** tables whose structure differs from the meta data are recreated when empty, or rebuilt through
** a temporary table when they contain data.
*/

	private static final Logger v8Logger = LogManager.getLogger(XDBUpdate.class);

	private String iSchemaName;
	private ArrayList<String> iImps;
	private int iUpdates;

	//------------------------------------------------------------------------------------
	public XDBUpdate(MO mo) throws MException
	//------------------------------------------------------------------------------------
	{
		super(mo);
		xdbu(null);
		mo.commit();
	} // XDBUpdate

	//--------------------------------------------------------------------------
	public XDBUpdate(MO mo, String directives) throws MException
	//--------------------------------------------------------------------------
	{
		super(mo);
		String[] dirlist = (String[]) null;
		if (directives != null)
			dirlist = directives.split(";");
		// Failed drops are ignored so that the update still runs.
		try {pre_deletes(mo, dirlist);} catch (MException e1) { } // failures are ignored
	    xdbu(dirlist);
	    mo.commit();
	} // XDBUpdate(mo, directives)
	//--------------------------------------------------------------------------
	public static void xdbu(MO mo, String directives) throws MException
	//--------------------------------------------------------------------------
	{
		new XDBUpdate(mo, directives);
		// The constructor has already committed; this commit is repeated.
		mo.commit();
	} // xdbu(mo, directives)

	//--------------------------------------------------------------------------
	private static void pre_deletes(MO mo, String[] dirlist) throws MException
	//--------------------------------------------------------------------------
	{
		// - - - - -
		// -- single-purpose pre-processing routines
		// - - -
		if (dirlist == null)
			return;

		// Only a leading DropAllXF directive on Oracle triggers the drops; the entry is then set
		// to null so xdbu skips it instead of loading it as a file.
		if (dirlist[0].equalsIgnoreCase("DropAllXF") && mo.getDBConnection().isOracle()) {
			pre_drops_oracle_sequences(mo);
			pre_drops_oracle_tables(mo);
			dirlist[0] = null;
			return;
		}
	} // pre_deletes

	//--------------------------------------------------------------------------
	private static void pre_drops_oracle_sequences(MO mo) throws MException
	//--------------------------------------------------------------------------
	{
		String seq;
		MResultSet rs = mo.select("select sequence_name from user_sequences where sequence_name like 'XF$%' order by sequence_name");
		while (rs.next()) {
			// The sequence name is split at '$', and only the part after the first '$' is dropped.
			seq = rs.getString(1).split("\\$")[1];
			v8Logger.info("dropping sequence "+seq);
			mo.update("drop sequence "+seq);
		}
		rs.close();
		mo.commit();
	} // pre_drops_oracle_sequences

	//--------------------------------------------------------------------------
	private static void pre_drops_oracle_tables(MO mo) throws MException
	//--------------------------------------------------------------------------
	{
		String en;
		MResultSet rs = mo.select("select table_name from user_tables where table_name like 'XF$%' order by table_name");
		while (rs.next()) {
			en = rs.getString(1).split("\\$")[1];
			v8Logger.info("dropping table "+en);
			mo.update("drop table "+en);
		}
		rs.close();
		mo.commit();
	} // pre_drops_oracle_tables

	//--------------------------------------------------------------------------
	private void xdbu(String[] dirlist) throws MException
	//--------------------------------------------------------------------------
	{
		iSchemaName = mo().getArg("XDB-Schema-Name");
		iImps = new ArrayList<String>();

		// The meta definitions are processed first so that MetaTable and MetaColumn hold current
		// definitions before any table is compared against them.
		xdbcproc(load("xdb-meta.xml"),"drop-create|meta|dual");		// process metastuff

		if (dirlist != null) {
			for (String fn : dirlist) {									// now process requested files, if provided
				if (fn == null) continue;
				xdbuproc(load(fn));
			}
		}

		v8Logger.info(MString.chars("- ",24));
		v8Logger.info("XDBUpdate - complete");
		v8Logger.info(iUpdates+" update"+(iUpdates==1 ? "":"s"));
	} // xdbu

	//--------------------------------------------------------------------------
	private void xdbuproc(XO xo) throws MException
	//--------------------------------------------------------------------------
	{
		try {
			boolean isTable = updateTable(xo);
			if (isTable)
				return;
			if (!xo.isEmpty())
				for (XO c : xo)
					xdbuproc(c);
		} catch (SQLException e1) { throw new MException(e1); }
	} // xdbuproc

    //--------------------------------------------------------------------------
    private boolean updateTable(XO xo) throws MException, SQLException
    //--------------------------------------------------------------------------
	{
		if (xo.getName().equalsIgnoreCase("Index")) {
			String sql = (String) xo.getValue();

			String in = null;		// index name
			String en = null;		// table name

			// " index " is 7 characters and " on " is 4. For "create index IX1 on T1 (a)", m1
			// yields "IX1" and m2 yields "T1".
			Matcher m1 = Pattern.compile(" index .* on ").matcher(sql);
			if (m1.find())
				in = m1.group().substring(7,m1.group().length()-4);

			Matcher m2 = Pattern.compile(" on [^(]*").matcher(sql);
			if (m2.find())
				en = m2.group().substring(4).trim();

			if (in != null && en != null) {
				try {update(mo(),"drop index "+in+" on "+en);} catch (Exception e) { }
				update(mo(),sql);
			}

			return false;
		}

		if (xo.getName().equalsIgnoreCase("SQL")) {
			String sql = (String) xo.getValue();
			v8Logger.info("    SQL: "+sql);
			update(mo(),sql);
			return false;
		}

		if (xo.getName().equalsIgnoreCase("View")) {
			String sql = (String) xo.getValue();
			// This is normalised to "create view" so that the pattern below can find the view
			// name, which is dropped and then recreated.
			if (sql.startsWith("create or replace view "))
				sql = "create view " + sql.substring("create or replace view ".length());

			String vn = null;

			// The name is found only if it is followed by a space.
			Matcher m1 = Pattern.compile("^create view [\\w$#.]+ ").matcher(sql);
			if (m1.find())
				vn = m1.group().substring("create view ".length(),m1.group().length() - 1);

			try {update(mo(),"drop view "+vn);} catch (Exception e) { }
			update(mo(),sql);

			return false;
		}

		if (xo.getName().equalsIgnoreCase("Imp")) {
			if (xo.getParent("Imp") != null)		// Logically, this should never be the case
				return false;							// (i.e Imp under an Imp) but it could be

			String en = xo.getArg("Table");			// Table Name
			boolean imp = xo.getArg("ImportOnUpdate","N").equalsIgnoreCase("Y");
			boolean rewrite = xo.getArg("RewriteOnUpdate","N").equalsIgnoreCase("Y");
			boolean skipErrors = xo.getArg("SkipErrorsOnUpdate","N").equalsIgnoreCase("Y");

			// Import if specified to import or rewrite; otherwise only into tables flagged as (re)created.
			if (imp || rewrite) {
				try {
					if (imp)
						xdbcproc(xo,"no-messages|imp");
					else if (rewrite) {
						// Rewrite empties the table before importing; plain import leaves existing
						// rows in place.
						mo().update("delete from "+en);
						xdbcproc(xo,"no-messages|imp");
					}
				} catch (MException e1) {
					// With SkipErrorsOnUpdate=Y a failed import is dropped and the commit below
					// still runs.
					if (!skipErrors)
						throw e1;
				}

			} else if (iImps.contains(en)) {		// import only those hitherto flagged
				v8Logger.info("    >>>>>> Importing data for "+en+"...");
				xdbcproc(xo,"no-messages|imp");
			}

			mo().commit();

			return false;
		}

		// A Row is not a table, so false lets xdbuproc walk its children.
		if (xo.getName().equalsIgnoreCase("Row"))
			return false;

		if (!xo.getName().equalsIgnoreCase("Table"))
			return false;

		String en = xo.getArg("Name"); 				// table name

		// Meta data for this table is written before the comparison, because compare,
		// createTmpTable and the copy lists all read MetaTable and MetaColumn.
		xdbcproc(xo,"no-messages|meta");			// create meta data

		v8Logger.info("  >>> Table "+en);

		// Returning true stops xdbuproc from descending into the table's children.
		if (isExtSchema(xo))						// if external schema, then return
			return true;

		if (!isTableAlreadyCreated(en)) {			// this is a new table
			v8Logger.info("    >>>>>> NEW Table "+en+" <<<<<<");
			xdbcproc(xo,"no-messages|drop-create");
			iImps.add(en);
			iUpdates++;
		} else										// otherwise, validate it
			this.validateTable(xo,en);

		return true;
	} // updateTable

    //--------------------------------------------------------------------------
    private boolean isTableAlreadyCreated(String en)
    //--------------------------------------------------------------------------
	{
		try {
			// Any failure of this query is taken to mean that the table does not exist.
			mo().queryInt("select count(*) from "+en);
			return true;
		} catch (Exception e1) {}
		return false;
	} // isTableAlreadyCreated

    //--------------------------------------------------------------------------
    private void validateTable(XO xo, String en) throws MException, SQLException
    //--------------------------------------------------------------------------
	{
		// compare the actual table with its meta data
		boolean match = compare(en);
		if (match)
			return;

	    v8Logger.info("    >>>>>> MODIFIED Table "+MSQL.en(mo(), en).toUpperCase()+" <<<<<<");

	    int count = mo().queryInt("select count(*) from "+en);
	    // A table with rows is rebuilt through a temp table to keep its data; an empty one is
	    // simply recreated and flagged for import.
	    if (count > 0) {
	    	v8Logger.info("    "+MSQL.en(mo(), en).toUpperCase()+" contains "+count+" row"+(count==1 ? "":"s")+"...");
		    fix(xo,en);
	    } else {
	    	v8Logger.info("    "+MSQL.en(mo(), en).toUpperCase()+" is empty... recreating");
			xdbcproc(xo,"no-messages|drop-create");
			iImps.add(en);
	    }
	 } // validateTable

	private boolean compare(String en) throws MException, SQLException
	{
		long metaTableId = mo().queryLong("select MetaTableId from MetaTable where Name = '"+en.toUpperCase()+"'");
		// --------------------------------------------------
		// get meta table information from actual database
		MetaDataColumns mdc = getMetaDataColumns(en);
		int metaColumnCount = mo().queryInt("select count(*) from MetaColumn where MetaTableId = "+metaTableId);

		// --------------------------------------------------
		// only one thing real quick: does the number of columns match?
		if (metaColumnCount != mdc.size()) {
			return false;
		}

		// --------------------------------------------------
		// validate that primary key matches one defined in DB
		String pk = getMetaDataPrimaryKey(en);
		// Only the first primary key column from the database is compared with the identity column
		// in meta data.
		String metaIdentityName = mo().queryString("select Name from MetaColumn where MetaTableId = "+metaTableId+
		                                           "   and Ident = 1");
		if (pk == null ? metaIdentityName != null : !pk.equalsIgnoreCase(metaIdentityName)) {
			return false;
		}

		// now compare every column
		for (int i = 0; i < metaColumnCount; i++) {
			// Need to compare:
			//		1. Name
			//		2. nullable
			//		3. TYPE and width (COLUMN_SIZE)

			// --------------------------------------------------
			// Validate Column Name
			String cn = mdc.get(i)[0].toUpperCase();
			String metaColumnName = mo().queryString("select Name from MetaColumn where MetaTableId = "+metaTableId+
			                                         " and MetaColumnSeq = "+(i+1));
			if (!cn.equals(metaColumnName)) {
				v8Logger.info("    Column Name:"+cn+" -> "+metaColumnName);
				return false;
			}

			// --------------------------------------------------
			// Validate nullable
			int nullable = Integer.parseInt(mdc.get(i)[1]);
			int metaNullable = mo().queryInt("select Nullable from MetaColumn where MetaTableId = "+metaTableId+
			                                       " and MetaColumnSeq = "+(i+1));
			if (nullable != metaNullable) {
				v8Logger.info("    Nullable: "+cn+": "+nullable+" -> "+metaNullable);
				return false;
			}

			// --------------------------------------------------
			// Validate type - database types are converted to XFDB, width included
			String type = mdc.get(i)[2].toUpperCase();
			int prec = Integer.parseInt(mdc.get(i)[3]);										// size
			String xfdb = XDBType.convert_database_to_XFDB(mo(), type, prec);
			// get type from MetaData and width
			String metaType = mo().queryString("select Type from MetaColumn where MetaTableId = "+metaTableId+
								    " and MetaColumnSeq = "+(i+1));

			// A column declared Text is accepted when the converter returns the database type with
			// its size appended, e.g. type T with size 10 converting to "T(10)".
			if (metaType.equalsIgnoreCase("Text") && xfdb.equalsIgnoreCase(type+"("+prec+")"))
				continue;

			if (!xfdb.equalsIgnoreCase(metaType)) {
				v8Logger.info("    Type: "+cn+": "+xfdb+" -> "+metaType);
				return false;
			}

		}  //end of for each column
		return true;
	}  //end compare function

	private void fix(XO xo, String en) throws MException, SQLException
	{
		String tmpTableName = "XDBTMP"+en.toUpperCase();

		// drop tmp table if exists
		try {update(mo(),"drop table "+tmpTableName);} catch (Exception e1) {}

		// Order matters: the temp table keeps every row while drop-create rebuilds the table from
		// its definition, and the rows are then mapped back by column name. An exception after
		// this point leaves the temp table behind, because the final drop is never reached.
		createTmpTable(xo, en, tmpTableName);
		copyData1(en,tmpTableName);
		xdbcproc(xo,"no-messages|drop-create");
		copyData2(tmpTableName,en);
		// drop the no longer needed temp table
		try {update(mo(),"drop table "+tmpTableName);} catch (Exception e1) {}

		iUpdates++;
	}  //end fix function

	private void createTmpTable(XO xo, String en1, String en2) throws MException, SQLException
	{
		long metaTableId = mo().queryLong("select metatableid from metatable where name = '"+en1.toUpperCase()+"'");

		// get column names
		MetaDataColumns mdc = getMetaDataColumns(en1);

		// build up the create table SQL
		String sql = "create table "+en2+" (";
		for (int i = 0; i < mdc.size(); i++) {
			// name, type and size of the actual column; the type from meta data is preferred

			String cn = mdc.get(i)[0].toUpperCase();
			// The column type comes from meta data when a meta column with this name exists;
			// otherwise the converted actual type is used.
			String type = mdc.get(i)[2].toUpperCase();
			int prec = Integer.parseInt(mdc.get(i)[3]);

			String xfdb1 = XDBType.convert_database_to_XFDB(mo(), type, prec);	// datatype from actual table
			String xfdb2 = mo().queryString("select type from metacolumn where metatableid = "+metaTableId+
										   " and name = '"+cn+"'");				// datatype from metadata spec.
			xfdb1 = (xfdb2 != null ? xfdb2 : xfdb1);								// default to metadata
			String dbtype = XDBType.convert_XFDB_to_database(mo(), xfdb1);	// datatype to create

			sql += cn + " " + dbtype + (i < mdc.size() - 1 ? ", " : "");
		}
		sql += ")";

		update(mo(),sql);
	}

	private void copyData1(String t1, String t2) throws MException
	{
		// select * works only because createTmpTable built the temp table with the same columns in
		// the same order as the source.
		update(mo(),"insert into "+t2+" select * from "+t1);
		int count = mo().queryInt("select count(*) from "+t2);
		v8Logger.info("    "+count+" row"+(count==1 ? "":"s")+" copied from "+t1+" to "+t2);
	}

	private void copyData2(String t1, String t2) throws MException, SQLException {
		String l1 = copyData_L1(t1,t2);
		String l2 = copyData_L2(t2);
		// Both lists follow MetaColumnSeq 1..n, so positions line up. Example: meta A, B, C and
		// temp A, C, D give "insert into T (A, B, C) select A, <typed null>, C from XDBTMPT";
		// column D is lost.
		update(mo(),"insert into "+t2+" ("+l2+") select "+l1+" from "+t1);
		int count = mo().queryInt("select count(*) from "+t2);
		v8Logger.info("    "+count+" row"+(count==1 ? "":"s")+" copied back from "+t1+" to "+t2);
	}

	/**
	 * string l1 (select list of the insert statement)
	 * if column exists in table t1 use that name, otherwise a null value of the column's type
	 */
	private String copyData_L1(String t1, String t2) throws MException, SQLException
	{
		// get info about table t1 (columnar data)
		ResultSetMetaData rsmd = mo().select("select * from "+t1).getMetaData();

		String l1 = "";
		// get info about table t2 (metadata)
		long metaTableId = mo().queryLong("select metatableid from metatable where name = '"+t2.toUpperCase()+"'");
		int metaColumnCount = mo().queryInt("select count(*) from metacolumn where metatableid = "+metaTableId);

		for (int i = 1; i <= metaColumnCount; i++) {
			String metaColumnName = mo().queryString("select name from metacolumn where metatableid = "+metaTableId+
													  " and metacolumnseq = "+i);
			if (!l1.equals(""))
				l1 += ", ";
			// check if table t1 has a column with name metaColumnName
			// if yes, use it. If no, substitute a null value
			l1 += mapName(metaTableId, metaColumnName, rsmd);
		}

		return l1;
	}

	private String copyData_L2(String t2) throws MException {
		// get info about table t2 (metadata)
		String l2 = "";
		long metaTableId = mo().queryLong("select metatableid from metatable where name = '"+t2.toUpperCase()+"'");
		int metaColumnCount = mo().queryInt("select count(*) from metacolumn where metatableid = "+metaTableId);

		for (int i = 1; i <= metaColumnCount; i++) {
			String metaColumnName = mo().queryString("select name from metacolumn where metatableid = "+metaTableId+
													 " and metacolumnseq = "+i);
			if (!l2.equals(""))
				l2 += ", ";
			l2 += metaColumnName;
		}

		return l2;
	}

    /**
     * Columns of an actual database table: name, nullable, type name and size.
     */
	private class MetaDataColumns extends ArrayList<String[]>
    {} // MetaDataColumns

    /**
     * Get columns of actual database table from the database meta data
     * @param en Table name
     * @throws MException
     */
    private MetaDataColumns getMetaDataColumns(String en) throws MException
    {
		DatabaseMetaData dmd;
		MetaDataColumns mdc = new MetaDataColumns();

		try {
			dmd = mo().getDBConnection().getDBConn().getMetaData();
		    // The table name is resolved through MSQL.en and upper-cased. A null schema name means
		    // the schema does not narrow the search.
		    ResultSet rs = dmd.getColumns(null, iSchemaName, MSQL.en(mo(), en).toUpperCase(),"%");
		    String cn, nullable, type, prec;
		    while (rs.next()) {
		       cn = rs.getString("COLUMN_NAME");
		       // NULLABLE is the JDBC code (0 no nulls, 1 nullable, 2 unknown), kept as a string
		       // and compared with MetaColumn.Nullable.
		       nullable = String.valueOf(rs.getInt("NULLABLE"));
		       type = rs.getString("TYPE_NAME");
		       prec = String.valueOf(rs.getInt("COLUMN_SIZE"));
		       mdc.add(new String[]{cn, nullable, type, prec});
		    }
		    rs.close();
		} catch (Exception e) {
			throw new MException(e);
		}
		return mdc;
    }

    /**
     * Get primary key column of actual database table from the database meta data
     * @param en Table name
     * @throws MException
     */
    private String getMetaDataPrimaryKey(String en) throws MException
    {
		DatabaseMetaData dmd;
		String pk = null;
		try {
    	   dmd = mo().getDBConnection().getDBConn().getMetaData();
		   ResultSet rs = dmd.getPrimaryKeys(null, iSchemaName, MSQL.en(mo(), en).toUpperCase());
		   // Only the first row is read, and getPrimaryKeys orders by column name; the result is
		   // null when the table has no primary key.
		   if (rs.next()) {
			   pk = rs.getString("COLUMN_NAME");
		   }
		} catch (Exception e) {
			throw new MException(e);
		}
		return pk;
    }

    /**
     * Given a metatable ID and columnname iterate through rsmd and check for matches.
     * If found return columnname from rsmd, if not found return a null value for this column
     * @return
     */
    private String mapName(long metaTableId, String metaColumnName, ResultSetMetaData rsmd) throws MException, SQLException {
    	String columnName = null;
		int columnCount = rsmd.getColumnCount();
		for (int i = 1; i <= columnCount; i++) {
			// Temp-table names are upper-cased but the meta column name is compared exactly as
			// stored.
			columnName = rsmd.getColumnName(i).toUpperCase();
			if (columnName.equals(metaColumnName))
				return columnName;
		}

		return SQLNullValue(metaTableId, metaColumnName);
    }

    /**
     * Null value of the column's type
     * @return
     */
    private String SQLNullValue(long metaTableId, String metaColumnName) throws MException
    {
		// get type, nullable and default of metacolumn
		String[] tnd = mo().query("select type, nullable, defaultvalue from metacolumn where metatableid = "+metaTableId+
								  " and name = '"+metaColumnName+"'");
		String type = (tnd == null) ? null : tnd[0];
		// A column missing from meta data cannot be given a typed null, so the copy back fails.
		if (type == null)
			throw new MException("Column Name '"+metaColumnName+"' not found in meta data");

		// the column's default, else the null form its Nullable allows
		boolean nullable = "1".equals(tnd[1]);

		// figure out what we are dealing with type-wise and return appropriate NULL-sub
		if (type.toLowerCase().startsWith("varchar") || type.toLowerCase().equals("text"))
			return MDataSet.getSQLNull_alphanumeric(nullable, tnd[2]);
		if (type.equalsIgnoreCase("timestamp"))
			return MDataSet.getSQLNull_date(mo(),nullable,tnd[2]);

		// assume the field has data type of a number
		return MDataSet.getSQLNull_numeric(nullable, tnd[2]);
    }
} // XDBUpdate
