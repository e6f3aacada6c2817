package mlib;

import java.io.File;

/**
 * Starts the M-Shell on a fresh database of the Oracle stand-in, as a user does with
 * Ini=xf.ini, and hands back its MO.
 */
class StandIn {

	static String url(String db) {
		return "jdbc:oracle-standin:./target/testdb/" + db + ";MODE=Oracle;INIT=RUNSCRIPT FROM 'stubs/oracle-standin.sql'";
	}

	static MO fresh(String db, String... args) throws MException {
		File[] old = new File("target/testdb").listFiles((d, n) -> n.startsWith(db + "."));
		if (old != null)
			for (File f : old)
				f.delete();
		return start(db, args);
	}

	static MO start(String db, String... args) throws MException {
		String[] all = new String[args.length + 2];
		all[0] = "Ini=xf.ini";
		all[1] = "xdb-connect-oracle=" + url(db);
		System.arraycopy(args, 0, all, 2, args.length);
		MO mo = new MStart(all).iMO;
		if (!mo.hasDBConnection())
			XDBConnection.dbConn(mo);
		return mo;
	}
}
