/*
 * Tests date text round trips through MDataSet and MSystemValue, MCache writing evicted blocks to
 * files and reading them back, and MSQLSelectParser rebuilding the sample statements it is given.
 * Each test builds its own MO and needs no database.
 */
package mlib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the build: dates through MDataSet and MSystemValue, the disk cache, the select parser.
 */
class BuildJobsTest {

	@Test
	void dateWrittenByCastToStringReadsBack() throws Exception {
		Calendar c = Calendar.getInstance();
		c.set(2014, Calendar.FEBRUARY, 5, 15, 26, 47);
		// The text form carries whole seconds only, so leftover milliseconds would make the Date
		// read back unequal.
		c.set(Calendar.MILLISECOND, 0);
		Date d = c.getTime();
		String s = MDataSet.castToString(d);
		assertEquals("2014-02-05 15:26:47", s);
		assertEquals(d, MDataSet.castToDate(s));
	}

	@Test
	void parsedTimeIsShownAsTheSameClockTime() throws Exception {
		// MTimeParser.parse gives milliseconds since midnight. A time column name such as
		// StartTime makes castToString print that value as a clock time. "3.5.6" comes out
		// zero-padded as 03:05:06.
		assertEquals("12:00:13", MDataSet.castToString(MTimeParser.parse("12:00:13"), "StartTime"));
		assertEquals("03:05:06", MDataSet.castToString(MTimeParser.parse("3.5.6"), "StopTime"));
	}

	@Test
	void systemValueDates() throws Exception {
		MO mo = new MO();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, 3);
		// "[Date 3]" resolves to today plus three days, in the same yyyy-MM-dd form that %tF
		// gives.
		assertEquals(String.format("%tF", c), MSystemValue.get(mo, "[Date 3]"));
		assertEquals(String.format("%tY-%<tm-01", new Date()), MSystemValue.get(mo, "[StartOfThisMonth]"));
	}

	/**
	 * A minimal MCacheItem. It is Serializable so that its block can be written to a file, and
	 * lock always succeeds.
	 */
	static class Item implements MCacheItem, java.io.Serializable {
		long id, block;
		Item(long id) { this.id = id; }
		public long getCacheItemId() { return id; }
		public long getCacheBlockId() { return block; }
		public void setCacheBlockId(long b) { block = b; }
		public boolean lock(String pId) { return true; }
		public void release() { }
	}

	@Test
	void cacheEvictsBlocksToDiskAndReadsThemBack(@TempDir Path dir) throws Exception {
		MO mo = new MO();
		MCache cache = new MCache(mo, dir.toString(), "", 2, 2);
		Item[] items = new Item[10];
		for (int i = 0; i < items.length; i++) {
			items[i] = new Item(i);
			cache.add(mo, items[i]);
		}
		// After ten adds with these small settings, the first item's block has been written to a
		// file and is no longer held in memory.
		assertFalse(cache.isBlockLoaded(items[0].getCacheBlockId()));
		assertTrue(new File(cache.cacheBlockFileSpec(items[0].getCacheBlockId())).exists());
		// Fetching by item id and block id loads the block from its file, which the load counter
		// records.
		MCacheItem back = cache.get(mo, 0, items[0].getCacheBlockId());
		assertEquals(0, back.getCacheItemId());
		assertTrue(cache.iBlockLoadCounter > 0);
	}

	static String flat(String s) {
		// Collapses runs of whitespace and the spaces just inside parentheses, so layout
		// differences from reconstruct do not count.
		return s.replaceAll("\\s+", " ").replaceAll("\\( ", "(").replaceAll(" \\)", ")").trim();
	}

	@Test
	void selectParserRebuildsEverySample() throws Exception {
		// the samples MSQLSelectParserTest runs, s1 with a union inside a subquery among them
		String src = java.nio.file.Files.readString(java.nio.file.Path.of("src/main/java/mlib/MSQLSelectParserTest.java"));
		// Captures each `String sN = "...";` line. Group 2 is the literal text, in which only the
		// \n escape is turned into a real newline below.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("String (s\\d+) = \"(.*)\";").matcher(src);
		int n = 0;
		while (m.find()) {
			String sql = m.group(2).replace("\\n", "\n");
			MSQLSelectParser p = new MSQLSelectParser();
			p.parse(sql);
			assertEquals(flat(sql), flat(p.reconstruct()), m.group(1));
			n++;
		}
		// Checks that all twelve samples were found, so a regex that matched fewer would not pass
		// silently.
		assertEquals(12, n);
	}
}
