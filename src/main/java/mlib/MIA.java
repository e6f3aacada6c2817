package mlib;

import java.util.Date;

/**
 *  Interface for an external processing (IA) implementation.
 *  
 */

public interface MIA
{
	
	void trace(String msg);
	
	/**
	 * proc reports failure by throwing MException.
	 */
	MDataSet proc(String en, long id, long vindex, Date dt1, Date dt2, MDataSet ds, int procName, String pcs) throws MException;

	boolean cascadingDelete(String en, long id) throws MException;


}
