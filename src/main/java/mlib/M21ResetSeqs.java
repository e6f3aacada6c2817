/*
 * For every identity column listed in metatable/metacolumn, compares the column's max value with
 * the table's current identity or sequence value. It restarts the sequence past the max when the
 * sequence lags behind, printing one padded report line per column.
 */
package mlib;

public class M21ResetSeqs extends MLogic {
	public static void main(String[] args) {
		try {
			MO mo = new MStart(args).iMO;
			XDBConnection.dbConn(mo);
			M21ResetSeqs m = new M21ResetSeqs(mo);
			System.out.println("M21ResetSeqs starting...");
			m.start();
			System.out.println("------ ended ------");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public M21ResetSeqs(MO mo) {
		super(mo);
	}
	public void start() throws MException {
		int i = 0;
		MResultSet rs = mo().select("select mt.name, mc.name "
		+" from metatable mt, metacolumn mc"
		+" where mc.metatableid = mt.metatableid "
		+"  and mc.ident = 1"
		+" order by mt.metatableid");
		while (rs.next()) {
			String en = rs.getString(1);
			String cn = rs.getString(2);
			System.out.print("  "+MString.lZeroPad(++i, 4)+" --> "+MString.lPad(en+"."+cn, 48));
			// v1 is the highest id already used in the table.
			long v1 = mo().queryLong("select max("+cn+") from "+en);
			System.out.print(MString.lPad(""+v1, 8));
			long v2 = 0;
			// If the table has no readable identity, nextSeq supplies the value to compare
			// instead.
			try { v2 = mo().currIdentity(en); } 
			catch (MException e) { v2 = mo().nextSeq(en); }
			
			System.out.print(MString.lPad(""+v2, 8));
			
			// For example, max 120 with sequence 100 restarts the sequence at 121. Each reset is
			// committed at once, so earlier resets survive a later failure.
			if (v2 < v1) {
				String seq = mo().seq(en);
				mo().restartSeq(seq, v1+1);
				mo().commit();
				System.out.print(" --- reset ---");
			}
			System.out.println();
		}
		rs.close();
	}
}
