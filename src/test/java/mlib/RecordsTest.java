/*
 * Exercises records, history, references, sessions, sequences and pools through one MO shared by
 * all tests. Its database is built once by XDBUpdate from xdb-test.xml, so rows from earlier tests
 * stay, and each test uses its own codes. part inserts and commits a Part row, and most tests
 * start from one.
 */
package mlib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.sql.Connection;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Records, sessions and pools on the stand-in, through MDataSet and MO as the programs use them.
 */
class RecordsTest {

	static MO mo;

	@BeforeAll
	static void schema() throws Exception {
		// Runs once for the class, so tests must not rely on empty tables or on the order in which
		// tests run.
		mo = StandIn.fresh("records", "Command=mlib.XDBUpdate:xdb-xf.xml;" + new File("src/test/resources/xdb-test.xml").getAbsolutePath());
	}

	static MDataSet part(String code, String descr) throws Exception {
		MDataSet ds = new MDataSet(mo, "Part");
		ds.set("Code", code);
		ds.set("Descr", descr);
		// The row is inserted, then the MO and the data set are each committed, and the data set
		// is returned holding the inserted values.
		ds.insert();
		mo.commit();
		ds.commit();
		return ds;
	}

	@Test
	void dataSetLifeCycle() throws Exception {
		MDataSet ds = part("R1", "Round");
		// currIdentity gives the last identity issued for the table, and identities start at 1000
		// or above.
		long id = mo.currIdentity("Part");
		assertTrue(id >= 1000);
		MDataSet read = MDataSet.readOnPK(mo, "Part", id);
		assertEquals("Round", read.getString("Descr"));
		// The insert fills VCRDT and leaves VMTID at 0.
		assertNotNull(read.getDate("VCRDT"));
		assertEquals(0, read.getLong("VMTID"));
		assertEquals(id, MDataSet.readOnVal(mo, "Part", "Code", "R1").getId());
		assertEquals(id, MDataSet.readOnWhere(mo, "Part", "Code = 'R1' and Descr like 'Ro%'").getId());

		read.set("Descr", "Square");
		// The initial values still hold the read value after set, and their keys are in upper
		// case.
		assertEquals("Round", read.getInitValuesAsStrings(true).get("DESCR"));
		read.update();
		mo.commit();
		read.commit();
		assertEquals("Square", mo.queryString("select Descr from Part where PartId = " + id));

		// stale is read before another update succeeds, so its own update must fail the row check
		// with a Lock Error.
		MDataSet stale = MDataSet.readOnPK(mo, "Part", id);
		read.set("Descr", "Oblong");
		read.update();
		mo.commit();
		read.commit();

		stale.set("Descr", "Oval");
		MException e = assertThrows(MException.class, stale::update);
		assertTrue(e.toString().contains("Lock Error"), e.toString());

		// refresh reloads the current values, after which save succeeds.
		stale.refresh();
		assertEquals("Oblong", stale.getString("Descr"));
		stale.set("Descr", "Oval");
		stale.save();
		assertEquals("Oval", mo.queryString("select Descr from Part where PartId = " + id));

		// clone(false) saves as a new row with its own identity.
		MDataSet copy = stale.clone(false);
		copy.set("Code", "R2");
		copy.save();
		assertEquals("Oval", mo.queryString("select Descr from Part where Code = 'R2'"));
		assertNotEquals(id, copy.getId());

		stale.delete();
		mo.commit();
		// Reading a deleted key gives null.
		assertNull(MDataSet.readOnPK(mo, "Part", id));
	}

	@Test
	void hotBoxHistory() throws Exception {
		// With HotBox-Id set, changes are recorded as history. It is removed in finally so tests
		// sharing this MO do not record.
		mo.setArg("HotBox-Id", "HB7");
		try {
			MDataSet ds = part("H1", "Before");
			long id = ds.getId() == 0 ? mo.currIdentity("Part") : ds.getId();
			ds = MDataSet.readOnPK(mo, "Part", id);
			long before = new Date().getTime();
			// The sleep puts before strictly earlier than the time the update is recorded, so the
			// lookup at before sees the old value.
			Thread.sleep(5);
			ds.set("Descr", "After");
			assertNotNull(ds.getHBValue("Descr"));
			ds.set("Code", "H2");
			ds.update();
			mo.commit();
			// One history row is kept for DESCR, and the key change to H2 is stored in HBK.
			assertEquals(1, mo.queryInt("select count(*) from HBC where TableName = 'PART' and IdentityId = " + id + " and ColumnName = 'DESCR'"));
			assertEquals("H2", mo.queryString("select max(HBK) from HBK where TableName = 'PART' and IdentityId = " + id + " and VIndex > 88"));
			assertEquals("After", MHBV.lookup(mo, "PART", id, "DESCR", new Date().getTime()));
			assertEquals("Before", MHBV.lookup(mo, "PART", id, "DESCR", before));
		} finally {
			mo.getArgs().removeArg("HotBox-Id");
		}
	}

	@Test
	void xkReferenceRoundTrip() throws Exception {
		// The code holds '<', '&' and '~' to check that they are escaped as entities inside the
		// reference.
		part("X<&~1", "Key with markup");
		long partId = mo.currIdentity("Part");
		MDataSet line = new MDataSet(mo, "PartLine");
		line.set("PartId", partId);
		line.set("Code", "A&B");
		line.insert();
		mo.commit();
		long lineId = mo.currIdentity("PartLine");
		String xk = XDBXK.XKReference(mo, "PartLine", lineId);
		assertTrue(xk.startsWith("<xk name=PartLine><xk name=Part><v>X&lt;&amp;&tilde;1</v>"), xk);
		// Evaluating the reference leads back to the line's id.
		assertEquals(Long.toString(lineId), XDBXK.XKEvaluate(mo, XMLReader.parse(mo, xk)));
		// a line without a part doesn't match a reference to a part that is missing
		line = new MDataSet(mo, "PartLine");
		line.set("Code", "N1");
		line.insert();
		mo.commit();
		// When the referenced part does not exist, evaluation gives null.
		assertNull(XDBXK.XKEvaluate(mo, XMLReader.parse(mo, "<xk name=PartLine><xk name=Part><v>gone</v></xk><v>N1</v></xk>")));
	}

	@Test
	void xkReferenceAtAnEarlierTime() throws Exception {
		mo.setArg("HotBox-Id", "HB8");
		try {
			part("T<&1", "Special");
			long partId = mo.currIdentity("Part");
			part("TP1", "Plain");
			MDataSet line = new MDataSet(mo, "PartLine");
			line.set("PartId", mo.currIdentity("Part"));
			line.set("Code", "T1");
			line.insert();
			mo.commit();
			long lineId = mo.currIdentity("PartLine");
			long[] times = new long[3];
			// Each time sample sits between sleeps, so it falls strictly between two rounds of
			// changes. The third sample is taken after the last change and ends the loop.
			for (int i = 0; i < 3; i++) {
				Thread.sleep(5);
				times[i] = new Date().getTime();
				Thread.sleep(5);
				if (i == 2)
					break;
				MDataSet p = MDataSet.readOnPK(mo, "Part", partId);
				// The new codes contain '~', ';' and '&', which must still resolve at every
				// earlier time.
				p.set("Code", i == 0 ? "T~;2" : "T&3");
				p.update();
				MDataSet l = MDataSet.readOnPK(mo, "PartLine", lineId);
				l.set("Code", "T" + (i + 2));
				l.update();
				mo.commit();
			}
			for (long t : times) {
				// A reference built at time t must evaluate back to the same id at t, for both the
				// part and the line.
				assertEquals(Long.toString(partId), XDBXK.XKEvaluate(mo, XMLReader.parse(mo, XDBXK.XKReference(mo, "Part", partId, t)), t));
				assertEquals(Long.toString(lineId), XDBXK.XKEvaluate(mo, XMLReader.parse(mo, XDBXK.XKReference(mo, "PartLine", lineId, t)), t));
			}
		} finally {
			mo.getArgs().removeArg("HotBox-Id");
		}
	}

	@Test
	void quotedTextIsMeasuredByItsValue() throws Exception {
		part("Bob's shelf of books", "fits");
		MDataSet ds = MDataSet.readOnVal(mo, "Part", "Code", "Bob's shelf of books");
		assertNotNull(ds);
		ds.set("Code", "abcdefghijklmnop'qrstu");
		ds.update();
		mo.commit();
		// The stored value is cut to 20 characters ending in "...". The quote counts as one
		// character of the value, not the two it takes in SQL.
		assertEquals("abcdefghijklmnop'...", mo.queryString("select Code from Part where PartId = " + ds.getId()));
	}

	@Test
	void mergeKeepsTheNewestHotBoxValue() throws Exception {
		MDataSet ds = part("G1", "start");
		long id = mo.currIdentity("Part"), now = new Date().getTime();
		// Values dated 120, 60 and 90 minutes ago are merged in that order. The newest, 60, stays
		// even though 90 is merged last.
		for (long age : new long[] { 120, 60, 90 }) {
			ds = MDataSet.readOnPK(mo, "Part", id);
			ds.set("Descr", age + " minutes", new MHBV("$$", now - age * 60000, false, "HB/remote"));
			ds.merge("HB9");
			mo.commit();
		}
		assertEquals("60 minutes", mo.queryString("select Descr from Part where PartId = " + id));
	}

	@Test
	void restartSeqToTheNextValueOrHigher() throws Exception {
		mo.update("create sequence RestartSeq start with 10");
		assertEquals(10, mo.nextVal("RestartSeq"));
		// Restarting at the value that would come next anyway still gives 11, while restarting at
		// 20 jumps ahead.
		mo.restartSeq("RestartSeq", 11);
		assertEquals(11, mo.nextVal("RestartSeq"));
		mo.restartSeq("RestartSeq", 20);
		assertEquals(20, mo.nextVal("RestartSeq"));
	}

	@Test
	void logOnLogOffAdminAndReadOnlyUsers() throws Exception {
		MDataSet group = new MDataSet(mo, "VSUserGroup");
		group.set("Name", "administrator");
		group.insert();
		MDataSet admin = new MDataSet(mo, "VSUser");
		admin.set("LogonName", "boss");
		admin.insert();
		MDataSet ro = new MDataSet(mo, "VSUser");
		ro.set("LogonName", "viewer(ro)");
		ro.insert();
		mo.commit();
		long adminId = MDataSet.readOnVal(mo, "VSUser", "LogonName", "boss").getId();
		MDataSet x = new MDataSet(mo, "VSXUser");
		x.set("UserId", adminId);
		x.set("UserGroupId", mo.currIdentity("VSUserGroup"));
		x.insert();
		mo.commit();

		// Logging on stores the session id. Membership in the group named administrator gives
		// admin rights.
		mo.userLogOn(MDataSet.readOnPK(mo, "VSUser", adminId), "S1");
		assertTrue(mo.hasAdminPrivileges());
		assertEquals("S1", mo.queryString("select SessionIdentifier from VSUser where UserId = " + adminId));
		// Logging off clears the session id and stamps LogOffDateTime in the history.
		mo.userLogOff(false);
		assertNull(mo.queryString("select SessionIdentifier from VSUser where UserId = " + adminId));
		assertNotNull(mo.queryDate("select LogOffDateTime from VSUserLogOnHist where UserId = " + adminId));

		// A user whose logon name ends in "(ro)" gets no admin rights, and the update below is not
		// kept after commit.
		mo.userLogOn(MDataSet.readOnVal(mo, "VSUser", "LogonName", "viewer(ro)"), "S2");
		assertFalse(mo.hasAdminPrivileges());
		mo.update("update Part set Descr = 'changed' where 1 = 1");
		mo.commit();
		mo.userLogOff(false);
		assertEquals(0, mo.queryInt("select count(*) from Part where Descr = 'changed'"));
	}

	@Test
	void queriesWithParameters() throws Exception {
		part("Q1", "Param");
		// Parameters are bound by position, and a trailing SQL comment does not stop the select.
		assertEquals("Param", mo.queryObject("select Descr from Part where Code = ?", new Object[] { "Q1" }));
		MResultSet rs = mo.select("select Code from Part where Descr = ? -- a comment", new Object[] { "Param" });
		assertTrue(rs.next());
		assertEquals("Q1", rs.getString(1));
		rs.close();
	}

	@Test
	void pooledConnectionsPerThread() throws Exception {
		XDBConnection dbc = mo.getDBConnection();
		long me = Thread.currentThread().getId();
		// Subscribing the thread id gives it a pooled connection with autocommit off. After
		// unsubscribe, getDBConn gives a different one, and resubscribing gets the same pooled
		// connection back.
		dbc.subscribe(me);
		Connection pooled = dbc.getDBConn();
		assertFalse(pooled.getAutoCommit());
		assertEquals(1, mo.queryInt("select count(*) from dummy_table"));
		dbc.unsubscribe(me);
		assertNotSame(pooled, dbc.getDBConn());
		dbc.subscribe(me);
		assertSame(pooled, dbc.getDBConn());
		dbc.unsubscribe(me);
	}

	/**
	 * Public, with an (MO, String) constructor, because the pool is given the class by name and
	 * the constructor argument "w".
	 */
	public static class Pooled implements MObjectPoolInterface {
		String id, name;
		boolean reset, destroyed;
		public Pooled(MO mo, String name) { this.name = name; }
		public void setUniqueId(String id) { this.id = id; }
		public void initialize(MO mo) { }
		public void resetForReuse() { reset = true; }
		public void destroy() { destroyed = true; }
	}

	@Test
	void objectPoolAcquireReleaseDestroy() throws Exception {
		MObjectPool pool = new MObjectPool(mo, "mlib.RecordsTest$Pooled", new String[] { "w" }, 1, 2);
		Pooled a = (Pooled) pool.acquire(false, 0);
		Pooled b = (Pooled) pool.acquire(false, 0);
		assertEquals("w", a.name);
		assertNotEquals(a.id, b.id);
		// With two objects out, a third acquire returns null.
		assertNull(pool.acquire(false, 0));
		pool.release(a);
		assertTrue(a.reset);
		// release resets the object and makes it the next one handed out.
		assertSame(a, pool.acquire(false, 0));
		pool.destroy(b);
		assertTrue(b.destroyed);
		// After b is destroyed, a new object is made, and it receives i3.
		assertEquals("i3", ((Pooled) pool.acquire(false, 0)).id);
	}

	@Test
	void databaseTime() throws Exception {
		Date now = MDateSQL.now(mo);
		// The database time must be within a minute of the local clock.
		assertTrue(Math.abs(now.getTime() - System.currentTimeMillis()) < 60000);
	}
}
