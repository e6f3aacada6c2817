package mlib;

/**
 * Issues numbered vouchers per prefix, using SysVoucherInst rows as a queue: each caller claims a
 * row, and its sequence follows from its position after the last numbered row.
 */
public class MVoucher extends MLogic {
private String iPrefix ;
private String iFormat ;
private int iSeqDigits ;

public static String get (MO zMO, String zPrefix) throws MException
{
	return new MVoucher (zMO, zPrefix).getVoucher() ;
}

public MVoucher (MO zMO, String zPrefix) throws MException
{
	super (zMO) ;
	// get voucher init info
MDataSet myDS = MDataSet.readOnWhere (mo(), "SysVoucher", "VoucherPrefix = '" + String.valueOf (zPrefix).replace ("'", "''") + "'") ;
	if (myDS == null)
		throw new MException ("Error: SysVoucher Prefix '" + zPrefix + "' not found") ;
	iPrefix = myDS.getString ("VoucherPrefix") ;
	iFormat = myDS.getString ("VoucherFormat") ;
	iSeqDigits = myDS.getInt ("SeqDigits") ;
}

/**
 * The row is claimed before its sequence is computed and written, so concurrent callers get
 * distinct rows and numbers.
 */
public String getVoucher() throws MException
{
	// lock an existing inst row
long myId = lock() ;
// get next sequence
long myNextSeq = calcSeq (myId) ;
	// update voucher inst row 
String mySQL = "update SysVoucherInst set VoucherSeq = '" + myNextSeq + "'"
			+ " where SysVoucherInstId = " + myId ;
	mo().update (mySQL) ;
	mo().commit (false) ;
String myVoucher = iFormat ;
	// Every "(SEQ)" in the format is replaced by the sequence padded to SeqDigits.
	myVoucher = myVoucher.replace ("(SEQ)", MString.lZeroPad (myNextSeq, iSeqDigits)) ;
	// append HB instance
String myVHBId = MHBNet.getHBId (mo()) ;
	// The HB id suffix is left off at the root or when no id is set.
	return (myVoucher + ((myVHBId == null || MHBNet.isRoot (mo())) ? "" : "-"+myVHBId)) ;
}

/**
 * synchronized guards only this instance; other callers are kept off a row by the VoucherStatus
 * stamp. The loop ends only once a row carries this instance's hashCode.
 */
private synchronized long lock() throws MException
{
long myId = 0 ;
	// delete old instance rows
	delete() ;
	do
	{
		// inst row ?
		myId = mo().queryLong ("select SysVoucherInstId"
								+ " from SysVoucherInst" 
								+ " where VoucherPrefix = '" + iPrefix + "'"
								+ " and VoucherStatus is null"
								+ " order by SysVoucherInstId") ;
		if (myId == 0)
			// add inst row
			add() ;
		else
		{	// lock inst row
			// The "is null" condition lets only one claimant stamp the row; a loser's re-select
			// finds nothing and loops on to another free row.
			mo().update ("update SysVoucherInst set VoucherStatus = '" + hashCode() + "'" 
							+ " where SysVoucherInstId = " + myId
							+ "   and VoucherStatus is null") ;
			mo().commit (false) ;
			myId = mo().queryLong ("select SysVoucherInstId " 
									+ " from SysVoucherInst where VoucherPrefix = '" + iPrefix + "'"
									+ "   and VoucherStatus = '" + hashCode() + "'") ;
		}
	}
	while (myId == 0) ;
	return (myId) ;
}

private void add() throws MException
{
MDataSet myDS = new MDataSet (mo(), "SysVoucherInst") ;
	myDS.set ("VoucherPrefix", iPrefix) ;			
	myDS.set ("VoucherDateTime", MDate.dateToday (mo())) ;			
	myDS.insert() ;			
	mo().commit (false) ;			
}	

private void delete() throws MException
{
// Deletes every row of the prefix older than the newest numbered row, which calcSeq counts from.
long myId = mo().queryLong ("select SysVoucherInstId from SysVoucherInst where VoucherPrefix = '" + iPrefix + "'"
							+ "   and VoucherStatus is not null"	
							+ "   and VoucherSeq is not null"
							+ " order by SysVoucherInstId desc") ;
	mo().update ("delete from SysVoucherInst where SysVoucherInstId < " + myId
						+ "   and VoucherPrefix = '" + iPrefix + "'") ;
	mo().commit (false) ;
}

/**
 * Sequence is the last stored sequence plus the rank of zId among later rows: row 10 holds 7, rows
 * 11 and 12 follow, zId 12 gives 9. With no stored sequence it is the rank among all rows of the
 * prefix; zId not found after that row throws.
 */
private long calcSeq (long zId) throws MException
{
long myId = mo().queryLong ("select SysVoucherInstId " 
								+ " from SysVoucherInst where VoucherPrefix = '" + iPrefix + "'"
								+ "   and VoucherSeq is not null"
								+ "   and VoucherStatus is not null"
								+ " order by SysVoucherInstId desc") ;
long myNext = mo().queryLong ("select VoucherSeq from SysVoucherInst where SysVoucherInstId = " + myId) ;
MResultSet myRS = mo().select ("select SysVoucherInstId from SysVoucherInst where SysVoucherInstId > " + myId 
										+ "   and VoucherPrefix = '" + iPrefix + "'"
										+ " order by SysVoucherInstId") ;
	while (myRS.next())
	{
		long myX = myRS.getLong (1) ;
		myNext++ ;
		if (myX == zId)
		{
			myRS.close() ;
			return (myNext) ;
		}
	}
myRS.close() ;
	throw new MException ("Error: Voucher sequencing error from SysVoucherInstId '" + myId + "'") ;
}

}
