/*
 * Builds the xdb-xf.xml schema plus the test schema with XDBUpdate, checks the imported rows and
 * the MetaTable/MetaColumn entries, then reruns the update to show that unchanged tables keep
 * their rows and indexes. It ends by dropping every library table.
 */
package mlib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * The schema job: XDBUpdate started from the M-Shell builds tables and metadata and imports rows.
 */
class XDBSchemaTest {

	/**
	 * Points at the same two schema files that ServicesTest uses, separated by ';'.
	 */
	static String cmd() {
		return "Command=mlib.XDBUpdate:xdb-xf.xml;" + new File("src/test/resources/xdb-test.xml").getAbsolutePath();
	}

	@Test
	void updateCreatesImportsKeepsRowsAndDropsAll() throws Exception {
		MO mo = StandIn.fresh("schema", cmd());
		assertEquals(4, mo.queryInt("select count(*) from Part"));
		assertEquals("Second ~ half", mo.queryString("select Descr from Part where Code = 'P2'"));
		assertEquals("2014-02-05 15:26:47", MDataSet.castToString(mo.queryDate("select Made from Part where Code = 'P1'")));
		// The PartLine row is expected to point at P4's generated key.
		assertEquals(mo.queryLong("select PartId from Part where Code = 'P4'"), mo.queryLong("select PartId from PartLine where Code = 'L1'"));
		assertEquals(4, mo.queryInt("select count(*) from MetaColumn c, MetaTable t where t.MetaTableId = c.MetaTableId and t.Name = 'PART' and c.Name in ('PARTID', 'CODE', 'DESCR', 'MADE')"));
		assertEquals(0, mo.queryInt("select count(*) from VMQueue"));

		// Rows and an index added after the first run, so the second run can show that they
		// survive.
		ServicesTest.queue(mo, "a", new java.util.Date(), 1);
		ServicesTest.queue(mo, "b", new java.util.Date(), 0);
		mo.update("create index VMQueueTask on VMQueue (Task)");
		mo.commit();

		// a second run leaves every unchanged table alone: its rows and the index stay
		MO again = StandIn.start("schema", cmd());
		assertEquals(4, again.queryInt("select count(*) from Part"));
		assertEquals(1, again.queryInt("select count(*) from PartLine"));
		assertEquals(2, again.queryInt("select count(*) from VMQueue"));
		assertEquals(1, MDataSet.readOnVal(again, "VMQueue", "Task", "b").getLong("Interval"));
		assertEquals(1, again.queryInt("select count(*) from information_schema.indexes where index_name = 'VMQUEUETASK'"));

		// A schema file that cannot be found makes xdbc throw.
		assertThrows(MException.class, () -> XDBCreate.xdbc(again, "missing.xml", "drop-create"));

		// After this, Part and MetaTable no longer exist, so queries on them throw.
		XDBCreate.dropAllXFTables(again);
		assertThrows(MException.class, () -> again.queryInt("select count(*) from Part"));
		assertThrows(MException.class, () -> again.queryInt("select count(*) from MetaTable"));
	}
}
