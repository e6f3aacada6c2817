package mlib;

import java.util.Date;

public class MDaemon
extends MLogic
{
	// ============================================================ Properties
	// ============================================================ Properties
	// ============================================================ Properties
	public	String	iDaemonId ;
	public	String	iStream ;

	// ============================================================ Constructor
	// ============================================================ Constructor
	// ============================================================ Constructor
	public MDaemon(MO pMO) {
		super(pMO) ;
	}

	// Create a daemon for a particular stream and start processing immediately
	public MDaemon(MO pMO, String pStream) {
		super(pMO) ;
		iStream = pStream ;
		// start() runs on the calling thread, so this constructor returns only when processing
		// stops.
		start() ;
	}


	// ============================================================ Properties
	// ============================================================ Properties
	// ============================================================ Properties
	// Table name 
	public String iTableName = "VMQueue" ;

	// Column names
	public String	iTransColNameId
					,iStreamColName
					,iStatusColName
					,iDaemonColName
					,iPriorityColName
					,iLastColName
					,iNextColName
					,iRecurringColName
					,iIntervalCodeColName
					,iIntervalColName
					,iTaskColName
					,iResultColName ; {
		// Instance initialisers run before the constructor body, so these names are set before
		// start() builds any SQL. Setting a name to null drops its clause from the query.
		iTransColNameId = "QueueId" ;
		iStreamColName = "Stream" ;
		iStatusColName = "TransStatus" ;
		iDaemonColName = "DaemonId" ;
		iPriorityColName = "Priority" ;
		iLastColName = "LastDateTime" ;
		iNextColName = "NextDateTime" ;
		iRecurringColName = "Recurring" ;
		iIntervalCodeColName = "IntervalCode" ;
		iIntervalColName = "Interval" ;
		iTaskColName = "Task" ;
		iResultColName = "Result" ;
	}

	// ============================================================ Modify
	// ============================================================ Modify
	// ============================================================ Modify
	public void start() {
		// 10000 ms means a 10 second pause between tasks.
		start(10000) ;
	}

	// ========== start
	public void start(long pInterval) {

		// Start processing
		iDaemonId = ""+this.hashCode() ;
		boolean p = true ;
		try {
			// The loop ends the first time no pending row is found, or when an exception escapes.
			while (p) {
				p = processQueue() ;
				// The pause comes only after a processed task. An interval of 0 or less processes
				// tasks back to back.
				if ( (p) && (pInterval > 0) )
					Thread.sleep(pInterval) ;
			}

		// Anything that makes it this far ends the daemon
		} catch(Exception e) {
			e.printStackTrace() ;
		}

	}

	// ========== processQueue
	private boolean processQueue()
	throws MException {

		// Query and "lock" the table.  If there isn't one, there is no work to do
		Date now = MDate.dateNow(mo()) ;
		// A null status marks a row as not yet taken.
		String sql = "select * from "+iTableName+" where "+iStatusColName+" is null" ;
		if (iPriorityColName != null)
			sql += " and "+iPriorityColName+" > -1" ;		// Anything with a negative priority is ignored
		if (iNextColName != null) {
			if (iPriorityColName != null) {
				// If this is set to give priority, emergency items get processed immediately
				sql += " and ("+iNextColName+" <= "+MDate.dbToDate(mo(), now)
						+" or "+iPriorityColName+" = 0)" ;
			} else {
				// Anything not set to have priority is processed on schedule only
				sql += " and "+iNextColName+" <= "+MDate.dbToDate(mo(), now) ;
			}
		}

		// If this daemon is assigned a particular stream
		if ( (iStreamColName != null) && (iStream != null) )
			sql += " and "+iStreamColName+" = '"+iStream.replace("'", "''")+"'" ;

		// Sort by priority, then by next date
		if ( (iPriorityColName != null) && (iNextColName != null) )
			sql += " order by "+iPriorityColName+" asc, "+iNextColName+" asc" ;
		else if (iPriorityColName != null)
			sql += " order by "+iPriorityColName+" asc" ;
		else if (iNextColName != null)
			sql += " order by "+iNextColName+" asc" ;

		// Add exclusive lock so no other daemons get this item.  Don't wait for it
		sql += " for update nowait" ;

		// Return if there is no work to do
		MDataSet ds = mo().selectDataSet(iTableName, sql) ;
		// A null result is the only signal that stops the daemon.
		if (ds == null)
			return(false) ;

		// Process the task
		boolean p = processTask(ds) ;
		return(p) ;
	}

	// ========== processTask
	private boolean processTask(MDataSet pDataSet)
	throws MException {
		// Claim this task
		if (iDaemonColName != null)
			pDataSet.set(iDaemonColName,iDaemonId) ;
		
		startTask(pDataSet) ;
		runTask(pDataSet) ;
		stopTask(pDataSet) ;
		// Always true, so only an empty queue or an exception stops start().
		return(true) ;
	}

	// ========== startTask
	private void startTask(MDataSet pDataSet)
	throws MException {
		pDataSet.set(iStatusColName,iDaemonId) ;
		pDataSet.update() ;
		// Committing ends the transaction, so the claim is visible to other sessions before
		// stopTask runs.
		mo().commit() ;
		pDataSet.commit() ;
	}

	// ========== runTask
	private void runTask(MDataSet pDataSet)
	throws MException {
		// The task is an MRun command line, "class:args"; MRun reports a failure by returning null
		Object r = MRun.execute(mo(), pDataSet.getString(iTaskColName)) ;
		pDataSet.set(iResultColName, (r == null) ? "F" : "C") ;
		pDataSet.set(iLastColName, MDate.dateNow(mo())) ;
	}

	// ===== stopTask  
	private void stopTask(MDataSet pDataSet)
	throws MException {
		// A recurring task is scheduled again and released; any other is marked as complete
		if ( (iRecurringColName != null) && pDataSet.getBoolean(iRecurringColName) ) {
			pDataSet.set(iNextColName, MDate.add(MDate.dateNow(mo()), pDataSet.getString(iIntervalCodeColName).charAt(0), pDataSet.getInt(iIntervalColName))) ;
			pDataSet.set(iStatusColName, null) ;
		} else
			pDataSet.set(iStatusColName, "Complete") ;
		
		// Post regardless of result code
		pDataSet.update() ;
		mo().commit() ;
	}
	
	// ============================================================ Utility
	// ============================================================ Utility
	// ============================================================ Utility
	public static String DecodeResult(char pResult) {		
		switch (pResult) {
		case 'A':	return("Task started asynchronously") ;
		case 'C':	return("Task Complete") ;
		case 'F':	return("Task Failed to process") ;
		case 'O':	return("Task passed to the Operating System") ;
		}
		// Any other code, including lowercase letters, decodes as a daemon failure.
		return("Task Daemon Failed") ;
	}
}
