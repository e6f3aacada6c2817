/*
 * Supplies the current time, preferring the database clock reached through an MO handle and
 * falling back to the local clock when there is no handle or the query yields nothing.
 */
package mlib;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MDateSQL {
	
	private static final Logger v8Logger = LogManager.getLogger(MDateSQL.class);

	public static Date now(MO mo) throws MException {
		
		Date now = null;
		
		if (mo != null)
			now = selectTimeStamp(mo);
			
		if (now != null)
			return now;
	
		// return the best representation
		return new Date(System.currentTimeMillis());
	}

	/**
	 * Any failure, including a null timestamp column that makes getTime throw, is logged and
	 * leaves null, so now falls back to the local clock.
	 */
	private static Date selectTimeStamp(MO mo) throws MException {

		Date ts = null;
		
		try {
			Statement stmt = mo.dbStatement();
			ResultSet rs = null;
			try {
				rs = stmt.executeQuery("select current_timestamp from dummy_table");
				if (rs.next())
					ts = new Date(rs.getTimestamp(1).getTime());
			} finally {
				MO.closeQuietly(stmt, rs);
			}
		} catch(Exception e) {
			v8Logger.error(e);
		}
		
		return ts;
		
	}

}
