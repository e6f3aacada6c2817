/*
 * Declares one sync call, which may throw MException, for implementations.
 */
package mlib;

import java.util.Date;

public interface MSync {
	
	public void sync(MO o, String tableName, MDataSet dataSet, Date syncDT) throws MException;

}
