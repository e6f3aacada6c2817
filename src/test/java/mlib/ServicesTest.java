/*
 * Tests the queue daemon, voucher numbering, the tenant, colour and mapping filters, time zones
 * and schema rebuilds. Each test goes through an MO from StandIn. Most tests share the "services"
 * database that schema() builds once, so rows they insert stay for later tests in the class. The
 * mapping and rebuild tests build their own databases. Rows go in through MDataSet and are
 * committed before the code under test reads them.
 */
package mlib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Queue daemon, vouchers, tenant/colour/mapping modes, time zones and schema rebuilds on the
 * stand-in.
 */
class ServicesTest {

	/**
	 * Made absolute so the XDBUpdate command finds the file whatever directory the shell resolves
	 * from. It is joined after xdb-xf.xml with ';'.
	 */
	static String test = new File("src/test/resources/xdb-test.xml").getAbsolutePath();

	@BeforeAll
	static void schema() throws Exception {
		// Runs once for the class. fresh deletes target/testdb files named "services.*", so every
		// test starts on one newly built schema and then shares it.
		StandIn.fresh("services", "Command=mlib.XDBUpdate:xdb-xf.xml;" + test);
	}

	/**
	 * The daemon instantiates this from a queue entry's Task text. The assertions expect the text
	 * after the colon as name, so "mlib.ServicesTest$Task:once" counts under "once".
	 */
	public static class Task {
		/**
		 * Static and never cleared, so counts pile up for as long as the JVM runs. Only the daemon
		 * test reads it, and each of its names is queued once.
		 */
		static HashMap<String, Integer> runs = new HashMap<String, Integer>();
		public Task(MO mo, String name) {
			runs.merge(name, 1, Integer::sum);
		}
	}

	/**
	 * With IntervalCode "D" and Interval 1, a recurring entry is pushed about a day ahead after it
	 * runs. The commit makes the row visible to the daemon.
	 */
	static void queue(MO mo, String task, Date next, int recurring) throws Exception {
		MDataSet ds = new MDataSet(mo, "VMQueue");
		ds.set("Priority", 1);
		ds.set("NextDateTime", next);
		ds.set("Recurring", recurring);
		ds.set("IntervalCode", "D");
		ds.set("Interval", 1);
		ds.set("Task", task);
		ds.insert();
		mo.commit();
	}

	@Test
	void daemonRunsEachDueTaskOnce() throws Exception {
		MO mo = StandIn.start("services");
		// One minute in the past, so the entry is already due when the daemon starts.
		Date past = new Date(System.currentTimeMillis() - 60000);
		queue(mo, "mlib.ServicesTest$Task:once", past, 0);
		queue(mo, "mlib.ServicesTest$Task:daily", past, 1);
		// Due an hour from now, so the daemon must leave it alone.
		queue(mo, "mlib.ServicesTest$Task:later", new Date(System.currentTimeMillis() + 3600000), 0);
		// Names a class that does not exist, so running it fails and its Result is expected to be
		// "F".
		queue(mo, "mlib.NoSuchTask", past, 0);
		new MDaemon(mo).start(0);
		assertEquals(1, Task.runs.get("once"));
		assertEquals(1, Task.runs.get("daily"));
		assertNull(Task.runs.get("later"));
		assertEquals("Complete", mo.queryString("select TransStatus from VMQueue where Task like '%once'"));
		assertEquals("C", mo.queryString("select Result from VMQueue where Task like '%once'"));
		assertNotNull(mo.queryDate("select LastDateTime from VMQueue where Task like '%once'"));
		assertEquals("F", mo.queryString("select Result from VMQueue where Task like '%NoSuchTask'"));
		// A recurring entry gets no TransStatus. It is rescheduled instead of being closed.
		assertNull(mo.queryString("select TransStatus from VMQueue where Task like '%daily'"));
		Date next = mo.queryDate("select NextDateTime from VMQueue where Task like '%daily'");
		// A day ahead of the last run, minus an hour of slack. For example, a run at time t must
		// give a value greater than t + 82,800,000 ms.
		assertTrue(next.getTime() > System.currentTimeMillis() + 23 * 3600000L, next.toString());
		assertNull(mo.queryString("select TransStatus from VMQueue where Task like '%later'"));
	}

	/**
	 * (SEQ) in the format is replaced by the counter, zero-padded to SeqDigits. For example,
	 * "P-(SEQ)" with 4 digits gives "P-0001".
	 */
	static void voucher(MO mo, String prefix, String format, int digits) throws Exception {
		MDataSet v = new MDataSet(mo, "SysVoucher");
		v.set("VoucherPrefix", prefix);
		v.set("VoucherFormat", format);
		v.set("SeqDigits", digits);
		v.insert();
		mo.commit();
	}

	/**
	 * Adds an instance row that has no number yet. The counter treats it as holding the next
	 * number.
	 */
	static void claimed(MO mo, String prefix) throws Exception {
		MDataSet i = new MDataSet(mo, "SysVoucherInst");
		i.set("VoucherPrefix", prefix);
		i.set("VoucherStatus", "other");
		i.insert();
		mo.commit();
	}

	@Test
	void vouchersCountUpPerSession() throws Exception {
		MO mo = StandIn.start("services");
		voucher(mo, "PRO", "P-(SEQ)", 4);
		assertEquals("P-0001", MVoucher.get(mo, "PRO"));
		// The system value "[Voucher:PRO]" draws on the same counter as MVoucher.get, so the
		// sequence continues at 0002.
		assertEquals("P-0002", MSystemValue.get(mo, "[Voucher:PRO]"));
		assertEquals("P-0003", MVoucher.get(mo, "PRO"));
		// rows claimed by callers that have not yet numbered them keep their numbers
		claimed(mo, "PRO");
		// After P-0003, the claimed row holds 0004, so the next number handed out is P-0005.
		assertEquals("P-0005", MVoucher.get(mo, "PRO"));
		voucher(mo, "TWO", "(SEQ)", 1);
		claimed(mo, "TWO");
		// With one digit and one claimed row, the first number returned is "2".
		assertEquals("2", MVoucher.get(mo, "TWO"));
		MException e = assertThrows(MException.class, () -> MVoucher.get(mo, "X"));
		assertTrue(e.toString().contains("SysVoucher Prefix 'X' not found"), e.toString());
	}

	static void part(MO mo, String code) throws Exception {
		MDataSet ds = new MDataSet(mo, "Part");
		ds.set("Code", code);
		ds.insert();
		mo.commit();
	}

	/**
	 * Reads the row back after the commit so that the returned data set carries the generated key
	 * that userLogOn needs.
	 */
	static MDataSet user(MO mo, String name) throws Exception {
		MDataSet u = new MDataSet(mo, "VSUser");
		u.set("LogonName", name);
		u.insert();
		mo.commit();
		return MDataSet.readOnVal(mo, "VSUser", "LogonName", name);
	}

	@Test
	void tenantFilterKeepsToTheUsersTenant() throws Exception {
		// Mode M filters by tenant. Rows inserted while a log-on tenant id is set are expected to
		// take that id, so M6 goes to tenant 6 and M5 to tenant 5.
		MO mo = StandIn.start("services", "MSQL-Mode=M");
		mo.setLogOnTenantId(6);
		part(mo, "M6");
		mo.setLogOnTenantId(5);
		part(mo, "M5");
		mo.userLogOn(user(mo, "tenant5"), "S5");
		assertEquals(5, mo.getTenantId());
		// The count is 1, not 2, because the tenant-6 row is hidden once tenant 5 is logged on.
		assertEquals(1, mo.queryInt("select count(*) from Part where Code = 'M5' or Code = 'M6'"));
		// The filter is expected to apply through a table alias as well.
		assertEquals("M5", mo.queryString("select p.Code from Part p where p.Code = 'M6' or p.Code = 'M5'"));
		MDataSet t = new MDataSet(mo, "MTTenant");
		t.set("Name", "global");
		t.insert();
		mo.commit();
		// MTTenant rows are not narrowed to the tenant, so the new row is counted.
		assertEquals(1, mo.queryInt("select count(*) from MTTenant where Name = 'global'"));
		voucher(mo, "TEN", "T(SEQ)", 2);
		mo.setLogOnTenantId(0);
		mo.userLogOff(false);
		mo.userLogOn(user(mo, "tenant7"), "S7");
		// The voucher that the tenant-5 session defined is still found after another user logs on,
		// and it starts at T01.
		assertEquals("T01", MVoucher.get(mo, "TEN"));
	}

	@Test
	void colourFilterKeepsToTheUsersColour() throws Exception {
		// Mode V filters rows by the colours linked to the user in MTXCU.
		MO mo = StandIn.start("services", "MSQL-Mode=V");
		part(mo, "V1");
		part(mo, "V2");
		mo.userLogOn(user(mo, "painter"), "SV");
		MDataSet x = new MDataSet(mo, "MTXCU");
		x.set("UserId", mo.getUserId());
		x.set("ColorId", 3);
		x.set("FKId", mo.queryLong("select PartId from Part where Code = 'V1'"));
		long v2 = mo.queryLong("select PartId from Part where Code = 'V2'");
		x.insert();
		mo.commit();
		HashMap<String, String> colours = new HashMap<String, String>();
		colours.put("part", "3"); // MO hands MSQL its SQL in lower case
		mo.setSessionObject("DataColorMap", colours);
		// Of V1 and V2, only V1 has colour 3, so V1 comes back even under descending order.
		assertEquals("V1", mo.queryString("select Code from Part where Code like 'V%' order by Code desc"));
		assertEquals(1, mo.queryInt("select count(*) from Part where Code like 'V%'"));
		// Both branches of the union are filtered, so only V1 comes back.
		MResultSet rs = mo.select("select Code from Part where Code = 'V1' union select Code from Part where Code = 'V2'");
		assertTrue(rs.next());
		assertEquals("V1", rs.getString(1));
		assertFalse(rs.next());
		rs.close();
		// either of two colours lets a row through
		x = new MDataSet(mo, "MTXCU");
		x.set("UserId", mo.getUserId());
		x.set("ColorId", 4);
		x.set("FKId", v2);
		x.insert();
		mo.commit();
		// Colours are separated by ';'. A row with either 3 or 4 passes, so both V rows count.
		colours.put("part", "3;4");
		assertEquals(2, mo.queryInt("select count(*) from Part where Code like 'V%'"));
	}

	@Test
	void entityMappingPrefixesTheLibrarysTables() throws Exception {
		// A separate database in mode E, so the mapping does not touch the shared "services"
		// schema.
		MO mo = StandIn.fresh("mapped", "MSQL-Mode=E", "Command=mlib.XDBUpdate:xdb-xf.xml;" + test);
		// Reading xf$part directly shows that the library's Part table is stored under that
		// prefix, with its 4 imported rows.
		assertEquals("4", mo.queryString$("select count(*) from xf$part"));
		part(mo, "E1");
		// The plain name Part is mapped to the prefixed table for queries and for MDataSet reads
		// alike.
		assertEquals(1, mo.queryInt("select count(*) from Part where Code = 'E1'"));
		assertEquals("E1", MDataSet.readOnVal(mo, "Part", "Code", "E1").getString("Code"));
		// In this mode, dropping HostT is refused with a message that mentions "external".
		MException e = assertThrows(MException.class, () -> mo.update("drop table HostT"));
		assertTrue(e.toString().contains("external"), e.toString());
	}

	@Test
	void timeZonesFromTheTableAndTheServerOffset() throws Exception {
		MO mo = StandIn.start("services", "Server-Zulu-Offset=-5");
		// The server offset of -5 hours gives a raw offset of -18,000,000 ms.
		assertEquals(-5 * 3600000, new MTimeZone(mo).getTimeZone().getRawOffset());
		MDataSet z = new MDataSet(mo, "SysTimeZone");
		z.set("UTC", "UTC-05:00");
		z.set("DSTSM", 2); z.set("DSTSD", 8); z.set("DSTSW", -1); z.set("DSTST", 7200000);
		z.set("DSTEM", 10); z.set("DSTED", 1); z.set("DSTEW", -1); z.set("DSTET", 7200000);
		z.insert();
		mo.commit();
		// A data set with no table, carrying only the SysTimeZoneId of the zone row just inserted,
		// for MTimeZone to read.
		MDataSet u = new MDataSet(mo);
		u.set("SysTimeZoneId", mo.currIdentity("SysTimeZone"));
		java.util.TimeZone tz = new MTimeZone(mo, u).getTimeZone();
		assertEquals(-5 * 3600000, tz.getRawOffset());
		assertTrue(tz.useDaylightTime());
		// Month index 6 is July in GregorianCalendar, which lies inside the daylight period, so
		// the offset is -5 h + 1 h = -4 h.
		assertEquals(-4 * 3600000, tz.getOffset(new java.util.GregorianCalendar(2024, 6, 1).getTimeInMillis()));
	}

	@Test
	void rebuildKeepsRowsOfTheChangedTableOnly() throws Exception {
		String still = "<Table Name=\"Still\"><Column Name=\"StillId\" Type=\"BigInt\" Identity=\"Y\"/>"
				+ "<Column Name=\"Born\" Type=\"Date\"/><Column Name=\"Note\" Type=\"Text\"/><Column Name=\"Seen\" Type=\"Timestamp\"/>"
				+ "<Column Name=\"Ratio\" Type=\"Float\"/><Column Name=\"Num\" Type=\"Integer\" Nullable=\"N\"/></Table>"
				+ "<View>create view Still_Nums as select Num from Still</View>";
		// Bare loses its primary key and imports a row shorter than its Cols; a view is made again
		String bare = "<Table Name=\"Bare\"><Column Name=\"BareId\" Type=\"BigInt\" Identity=\"Y\"/>"
				+ "<Column Name=\"Name\" Type=\"Varchar(8)\" XDB=\"XK-XA\"/><Column Name=\"Note\" Type=\"Varchar(8)\" XDB=\"XA\"/></Table>"
				+ "<Imp Table=\"Bare\" Cols=\"NAME,NOTE\"><Row Data=\"b\"/></Imp>";
		// Left unclosed so that v1 and v2 can append different columns before </Table>.
		String grow = "<Table Name=\"Grow\"><Column Name=\"GrowId\" Type=\"BigInt\" Identity=\"Y\"/>"
				+ "<Column Name=\"Name\" Type=\"Varchar(20)\"/>";
		File v1 = File.createTempFile("grow1", ".xml");
		File v2 = File.createTempFile("grow2", ".xml");
		// Version 1 gives Grow a Weight column.
		Files.writeString(v1.toPath(), "<xdb>" + bare + still + grow + "<Column Name=\"Weight\" Type=\"Float\"/></Table></xdb>");
		// Version 2 drops Weight and adds two NOT NULL columns, one without and one with a
		// default, so Grow must be rebuilt.
		Files.writeString(v2.toPath(), "<xdb>" + bare + still + grow
				+ "<Column Name=\"Size\" Type=\"Integer\" Nullable=\"N\"/>"
				+ "<Column Name=\"Kind\" Type=\"Varchar(8)\" Nullable=\"N\" DefaultValue=\"plain\"/></Table></xdb>");
		MO mo = StandIn.fresh("grow", "Command=mlib.XDBUpdate:" + v1.getAbsolutePath());
		mo.update("insert into Grow (GrowId, Name, Weight) values (1, 'kept', 2.5)");
		mo.update("insert into Still (StillId, Num) values (1, 7)");
		mo.update("create index GrowName on Grow (Name)");
		mo.update("create index StillNum on Still (Num)");
		// The imported row gives only Name, so Note stays null.
		assertEquals("b", mo.queryString("select Name from Bare where Note is null"));
		mo.update("alter table Bare drop primary key");
		mo.commit();
		mo = StandIn.start("grow", "Command=mlib.XDBUpdate:" + v2.getAbsolutePath());
		// The Grow row survives the rebuild. Size, NOT NULL with no default, is filled with 0 and
		// Kind with "plain".
		assertEquals("kept 0 plain", String.join(" ", mo.query("select Name, Size, Kind from Grow")));
		// H2 reports index names in upper case. Only STILLNUM remains, because the index on the
		// rebuilt Grow table is lost while Still keeps its own.
		assertEquals("STILLNUM", mo.queryString("select index_name from information_schema.indexes where index_name like 'GROWNAME' or index_name like 'STILLNUM'"));
		// The view over the unchanged table still answers after the update.
		assertEquals(7, mo.queryInt("select Num from Still_Nums"));
		assertEquals("b", mo.queryString("select Name from Bare"));
	}
}
