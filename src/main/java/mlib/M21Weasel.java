/*
 * Detects tables whose maximum RowStamp grew since the last run. It loads prior maxima from
 * v8weasel.dat under the Home arg, queries each table listed by the metadata for schema "Maximo",
 * flags any growth, and writes the new maxima back. loadHistory, buildMap and saveHistory share
 * iMap and must run in that order within the constructor.
 */
package mlib;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class M21Weasel extends MLogic {
	/**
	 * This initializer runs after super(mo) returns, so mo() is already set when the connection is
	 * fetched.
	 */
	private XDBConnection iM21Conn = MSQL.get(mo()).dbconn();
	private HashMap<String, Long> iMap; 
	private String iFileSpec;
	
	public static void main(String[] args) {
		try {
			System.out.println("------ M21 Weasel ------");
			MO mo = new MStart(args).iMO;
			XDBConnection.dbConn(mo);
			long start = MDate.dateNow(mo).getTime();
			new M21Weasel(mo);
			long stop = MDate.dateNow(mo).getTime();
			System.out.println("### "+((stop-start)/1000L)+" seconds");
			System.out.println("------ ended ------");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public M21Weasel(MO mo) throws MException, SQLException {
		super(mo);
		
		mo().setDBConnection(iM21Conn);
		
		iMap = new HashMap<String, Long>();
		iFileSpec = mo().getArg("Home") + File.separatorChar + "v8weasel.dat";
		
		loadHistory();
		buildMap();
		saveHistory();
		
	}
	
	private void loadHistory() throws MException {
		String hist = null;
		// An unreadable or absent file is treated as an empty history, for example on a first run.
		try { hist = MFile.read(mo(), iFileSpec); } catch (Exception e) { }
		if (hist == null) return;
		MString ms = new MString(hist.trim());
		while (!ms.isEmpty()) {
			String line = MStringReader.nextLine(ms).trim();
			String[] ss = line.split("=");
			
			// Lines are "name = value", and both sides are trimmed. A line without "=" or with a
			// non-numeric value throws.
			iMap.put(ss[0].trim(), Long.parseLong(ss[1].trim()));
		}
	}
	
	private void buildMap() throws MException {
		// using MetaData
		String sql = XDBMetadata.getTablesSQL(iM21Conn.getDBProductName(), "Maximo");
		MResultSet rs = mo().select(sql);
		while (rs.next()) {
			String en = rs.getString(1);
			System.out.print("[V8Weasel] Table Name: "+en);
			String max = null;
			try {
				max = mo().queryString("select max(RowStamp) from "+en);
			} catch (Exception e) { }
			// A table whose query fails or returns null counts as max 0.
			long maxl = max == null ? 0 : Long.parseLong(max);
			long h1 = iMap.get(en) == null ? 0 : iMap.get(en);
			// A table is flagged only if it had a positive stored max below the current one, such
			// as 500 then 650. Tables seen for the first time are never flagged.
			if (h1 > 0 && h1 < maxl) {
				System.out.print(" <<< ------ modified ------");
			}
			System.out.println();
			iMap.put(en, maxl);
		}
		rs.close();
	}
	
	private void saveHistory() throws MException {
		StringBuilder sb = new StringBuilder();
		// Entries loaded from history for tables no longer listed are kept and written back
		// unchanged.
		for (Map.Entry<String, Long> e : iMap.entrySet()) {
			sb.append(e.getKey()+" = "+e.getValue()+"\r\n");
		}
		MFile.write(iFileSpec, sb.toString());
	}
}
