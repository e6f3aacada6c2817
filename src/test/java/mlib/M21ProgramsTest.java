/*
 * Runs the M21 programs with v8.ini, each test on a freshly reset database named after it. args
 * points both connections at the same URL, so the library's tables and the target tables share one
 * database. start builds an MO through MStart and connects it. run calls a program's main through
 * MRun and returns what it printed.
 */
package mlib;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The M21 programs with config/v8.ini, each on a fresh host database of the stand-in.
 */
class M21ProgramsTest {

	@TempDir
	Path dir;

	static String[] args(String db) {
		// Both connection arguments get the same URL, so the programs read and write a single
		// database.
		return new String[] { "ini=v8.ini", "xdb-connect-oracle=" + StandIn.url(db), "m21-connect=" + StandIn.url(db) };
	}

	static MO fresh(String db) throws Exception {
		// Resets the database before starting, so no test sees another test's rows or sequences.
		StandIn.fresh(db);
		return start(db);
	}

	static MO start(String db) throws Exception {
		MO mo = new MStart(args(db)).iMO;
		XDBConnection.dbConn(mo);
		return mo;
	}

	static String run(String program, String db) {
		return NoDatabaseJobsTest.out(() -> {
			try {
				MRun.main("mlib." + program, args(db));
			} catch (MException e) {
				// Runnable cannot throw the checked MException, so it is wrapped and still fails
				// the test.
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	void m21CreatesTheLibrarysTablesAndTheXkm() throws Exception {
		MO mo = fresh("m21");
		new M21(mo);
		// The M21 constructor writes this file relative to the working directory, not to the
		// temporary folder.
		assertTrue(Files.readString(Path.of("config/xdb-tmp-xkm.xml")).contains("<table name=PLUSACACAT schema=ext xdb=MX>"));
		assertEquals("0", mo.queryString$("select count(*) from xf$vmqueue"));
		assertEquals(1, mo.queryInt("select count(*) from MetaTable where Name = 'PLUSACACAT' and XDBCode = 'MX'"));
		assertEquals("PLUSACACATID", mo.getIdentity("PLUSACACAT").iName);
	}

	@Test
	void installListsTheNonIdentityColumns() throws Exception {
		fresh("install");
		String out = run("M21Install", "install");
		// Each non-identity column is printed after " -> " in this order, and the identity column
		// PLUSACACATID is left out.
		assertTrue(out.contains(" -> CATEGORY\n -> DESCRIPTION\n -> LANGCODE\n -> ROWSTAMP\n"), out);
		assertFalse(out.contains("PLUSACACATID"));
	}

	@Test
	void resetSeqsRestartsALaggingSequence() throws Exception {
		StandIn.fresh("reset");
		String out = run("M21ResetSeqs", "reset");
		// The expected line shows the table and column, 1003, another number and the reset marker.
		// Afterwards the next value is 1004, and a second run finds nothing left to reset.
		assertTrue(out.matches("(?s).*PLUSACACAT.PLUSACACATID\\s+1003\\s+\\d+ --- reset ---.*"), out);
		assertEquals(1004, start("reset").nextSeq("PLUSACACAT"));
		assertFalse(run("M21ResetSeqs", "reset").contains("--- reset ---"));
	}

	@Test
	void weaselFlagsATableWhoseRowStampRose() throws Exception {
		MO mo = fresh("weasel");
		// Home is pointed at the temporary folder, so v8weasel.dat is written there.
		mo.setArg("Home", dir.toString());
		assertFalse(NoDatabaseJobsTest.out(() -> weasel(mo)).contains("modified"));
		// Raising one row's RowStamp above the recorded value makes the next run flag the table
		// and record 30000.
		mo.update("update PLUSACACAT set RowStamp = 30000 where PlusACACatId = 1001");
		mo.commit();
		String out = NoDatabaseJobsTest.out(() -> weasel(mo));
		assertTrue(out.contains("Table Name: PLUSACACAT <<< ------ modified ------"), out);
		assertFalse(out.contains("AUTOKEY <<<"));
		assertTrue(Files.readString(dir.resolve("v8weasel.dat")).contains("PLUSACACAT = 30000"));
	}

	static void weasel(MO mo) {
		try {
			// The connection is saved and put back after M21Weasel runs, so later queries in the
			// test use the connection the MO had before.
			XDBConnection c = mo.getDBConnection();
			new M21Weasel(mo);
			mo.setDBConnection(c);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	void autokeyCountsUp() throws Exception {
		MO mo = fresh("autokey");
		// Each call returns the prefix followed by the next number, so consecutive calls give 1001
		// and then 1002.
		assertEquals("WO1001", M21.autokey(mo, "WORKORDERNUM", "EAGLENA"));
		assertEquals("WO1002", M21.autokey(mo, "WORKORDERNUM", "EAGLENA"));
	}

	@Test
	void rowStampIndexRestampsAndIndexes() throws Exception {
		MO mo = fresh("rowstamp");
		// Afterwards row 1003 has RowStamp 0, row 1001 has 2001, and an index named M21$PLUSACACAT
		// exists.
		new M21(mo).addRowStampIndex("PLUSACACAT", 4);
		assertEquals("0", mo.queryString$("select RowStamp from PLUSACACAT where PlusACACatId = 1003"));
		assertEquals("2001", mo.queryString$("select RowStamp from PLUSACACAT where PlusACACatId = 1001"));
		assertEquals("1", mo.queryString$("select count(*) from information_schema.indexes where index_name = 'M21$PLUSACACAT'"));
	}

	@Test
	void analyserOutputOfALongColumnReadsBack() throws Exception {
		MO mo = fresh("analyser");
		String longName = "A_COLUMN_NAME_OF_30_CHARACTERS";
		// Guards that the column name really has 30 characters.
		assertEquals(30, longName.length());
		mo.update$("create table LONGCOLS (LONGCOLSID NUMBER(19) primary key, " + longName + " VARCHAR2(10))");
		Files.writeString(dir.resolve("markup.xml"), "<markup><table Name=\"LONGCOLS\"/></markup>");
		String home = mo.getArg("Home");
		// Home is switched so the analyser writes its output into the temporary folder, then
		// restored for the rest of the test.
		mo.setArg("Home", dir.toString());
		new M21Analyser(mo).proc(dir.resolve("markup.xml").toString(), "long-xkm.xml");
		mo.setArg("Home", home);
		XDBUpdate.xdbu(mo, "xdb-xf.xml;" + dir.resolve("long-xkm.xml"));
		// Cached metadata is cleared so getColumn reads the newly loaded definition of LONGCOLS.
		mo.getDBConnection().clearMetaDataMaps();
		assertEquals("String", mo.getDBConnection().getColumn(mo, "LONGCOLS", longName).iDataType);
	}
}
