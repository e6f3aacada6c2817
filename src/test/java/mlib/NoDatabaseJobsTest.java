/*
 * Exercises the utilities that need no database through the calls a user makes: parsers, readers
 * and writers of files, encryption, directives, zip, CSV, SQL parsers, scripting, images and mail.
 * out captures what a call prints by swapping System.out. file writes a text file under the
 * per-test temporary folder. A GreenMail SMTP server registered as an extension receives the mail
 * that mailIsSent sends.
 */
package mlib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;
import javax.imageio.ImageIO;
import javax.script.Bindings;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * The jobs that need no database, through the calls a user makes.
 */
class NoDatabaseJobsTest {

	@TempDir
	Path dir;

	/**
	 * System.out is restored in finally, so a failing call does not leave later output captured.
	 * The bytes are decoded with the default charset.
	 */
	static String out(Runnable r) {
		PrintStream old = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b));
		try {
			r.run();
		} finally {
			System.setOut(old);
		}
		return b.toString();
	}

	/**
	 * Creates any missing parent folders and returns the full path, ready to pass to the readers.
	 */
	String file(String name, String text) throws Exception {
		Path p = dir.resolve(name);
		Files.createDirectories(p.getParent());
		Files.writeString(p, text);
		return p.toString();
	}

	@Test
	void listMergeZipKeepsTheOrderOfBothLists() {
		// Each merged row is a value, then its index in the left list, then its index in the right
		// list, with X where it is absent. For example, 2001 appears only on the right, at index
		// 2, giving "2001 X 2". 1003 sits on opposite sides of 1012 in the two lists, so it
		// appears twice, once for each side.
		String[] left = { "1000", "1100", "1100", "1001", "1002", "1002", "1003", "1012", "1004", "1005" };
		String[] right = { "1100", "1100", "2001", "1002", "1002", "1012", "1003", "1004", "1006" };
		StringBuilder sb = new StringBuilder();
		for (String[] r : MListMerge.merge("Zip", left, right))
			sb.append(r[0] + " " + r[1] + " " + r[2] + ", ");
		assertEquals("1000 0 X, 1100 1 0, 1100 2 1, 1001 3 X, 2001 X 2, 1002 4 3, 1002 5 4, 1003 6 X, "
				+ "1012 7 5, 1003 X 6, 1004 8 7, 1005 9 X, 1006 X 8, ", sb.toString());
	}

	@Test
	void dateParserReadsEveryForm() throws Exception {
		// Every form gives the same date at midnight. Spaces and surrounding single or double
		// quotes are stripped, and two-digit years land in the same century as the four-digit
		// ones.
		for (String s : new String[] { "3-Feb-99", "03-Feb-1999", "03-February-99", "2/3/99", "02-3-1999",
				"02-3-1999 0:0:0", "19990203", "  990203", " \"  990203 \" ", " '  990203 ' " })
			assertEquals("1999-02-03 00:00:00", MDate.userDateTime(MDateParser.parse(s)), s);
		assertEquals("1999-02-03 10:20:30", MDate.userDateTime(MDateParser.parse("2/3/99 10:20:30")));
		// A time without seconds is read with seconds set to 00.
		assertEquals("1999-02-03 10:20:00", MDate.userDateTime(MDateParser.parse("2/3/1999 10:20")));
	}

	@Test
	void osExecReturnsTheWholeOutput() throws Exception {
		// The call is repeated so that output is shown to come back complete on every run. The
		// array holds the exit code, stdout with <br> for line breaks, and stderr.
		for (int i = 0; i < 5; i++)
			assertArrayEquals(new Object[] { 0, "hello<br>", "" }, MOSExec.cmd("echo hello"));
	}

	@Test
	void encryptedIniValueReadsBack() throws Exception {
		// The value marked with && is stored encrypted, so its plain text is absent from the file
		// and readIniFile returns it decrypted.
		String ini = MIniFile.encrypt("user = scott\npassword = &&a-twenty-char-secret");
		assertFalse(ini.contains("secret"));
		MArgs args = MIniFile.readIniFile(file("e.ini", ini));
		assertEquals("scott", args.getArg("user"));
		assertEquals("a-twenty-char-secret", args.getArg("password"));
		// written without the closing marker
		args = MIniFile.readIniFile(file("o.ini", "p = ==" + MEncrypt.encrypt("short")));
		assertEquals("short", args.getArg("p"));
	}

	@Test
	void iniWithCommentsAndArgs() throws Exception {
		// All four comment styles are skipped, leaving only Name. Keys are looked up without
		// regard to case, and the value keeps everything after the first '='.
		MArgs args = MIniFile.readIniFile(file("c.ini", "/* block\n a = 0 */\n// x = 1\n# y = 2\n; z = 3\nName = a=b\n"));
		assertEquals(1, args.size());
		assertEquals("a=b", args.getArg("name"));
		assertNull(args.getArg("x"));
		String ends = file("d.ini", "a = x*/y\n/* c */\nb = 2\n");
		args = assertTimeoutPreemptively(java.time.Duration.ofSeconds(5), () -> MIniFile.readIniFile(ends));
		assertEquals("x*/y", args.getArg("a"));
		assertEquals("2", args.getArg("b"));
	}

	@Test
	void zipOfAFolderExtractsWithSubfoldersAndEmptyFolders() throws Exception {
		file("src/sub/a.txt", "A");
		Files.createDirectories(dir.resolve("src/empty"));
		MZip z = new MZip();
		z.openZipForWriting(dir.resolve("t.zip").toString());
		// The folder is stored under the entry name "name", including its subfolders and the empty
		// folder.
		z.add(dir.resolve("src").toString(), "name");
		z.close();
		z = new MZip();
		z.openZipForReading(dir.resolve("t.zip").toString());
		Path to = Files.createDirectories(dir.resolve("out"));
		while (z.getNext(to.toString()) != null);
		z.close();
		assertEquals("A", Files.readString(to.resolve("name/sub/a.txt")));
		assertTrue(Files.isDirectory(to.resolve("name/empty")));
	}

	@Test
	void fileDirectivesChooseTheFirstTrueBranch() throws Exception {
		MO mo = new MO();
		mo.setArg("a", "1");
		mo.setArg("b", "2");
		// The first true branch wins: a = 9 is false and a = 1 is true, so the result is "first"
		// even though the b = 2 branch is also true.
		String t = "[#if a = 9]if[#elseif a = 1]first[#elseif b = 2]second[#else]else[#endif]";
		assertEquals("first", MFileDirectives.proc(mo, ".", t));
		// && binds tighter than ||, and doubled parentheses reach the condition
		assertEquals("yes", MFileDirectives.proc(mo, ".", "[#if a = 1 && b = 9 || ((b = 2))]yes[#else]no[#endif]"));
		// a = 9 is false, so the && is false whatever the parenthesised part gives.
		assertEquals("no", MFileDirectives.proc(mo, ".", "[#if a = 9 && (b = 9 || b = 2)]yes[#else]no[#endif]"));
		// Including a missing file throws an MException whose message names the resource.
		MException e = assertThrows(MException.class, () -> MFileDirectives.proc(mo, ".", "[#include nofile.txt#]"));
		assertTrue(e.getMessage().contains("Resource nofile.txt not found"), e.getMessage());
	}

	@Test
	void booleanEvalKeepsQuotedLiteralsWhole() throws Exception {
		ArrayList<String> blocks = new ArrayList<>();
		// The callback gets each operand in turn, and a quoted literal with a space inside stays
		// one block, quotes included.
		new MBooleanEval(b -> blocks.add(b)).eval("T && \"x y\"");
		assertEquals("[T, \"x y\"]", blocks.toString());
	}

	@Test
	void badXmlTagNamesItsText() {
		// The message quotes the bad tag text.
		MException e = assertThrows(MException.class, () -> new XMLTag(new MString("</a/>"), false));
		assertEquals("Tag </a/> has an invalid format", e.getMessage());
	}

	@Test
	void syncSetSerializes() throws Exception {
		MSyncSet set = new MSyncSet();
		set.add("k", "v");
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Round trips through Java serialization in memory.
		new java.io.ObjectOutputStream(b).writeObject(set);
		MSyncSet back = (MSyncSet) new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(b.toByteArray())).readObject();
		assertEquals("v", back.get("k"));
	}

	@Test
	void xoCopyKeepsValues() throws Exception {
		XO xo = XMLReader.parse(null, "<a x=\"1\"><b>text</b><c><d>deep</d></c></a>");
		// The copy writes the same XML as the original, nested values included.
		assertEquals(XMLWriter.write(xo), XMLWriter.write(XO.copy(xo)));
		assertTrue(XMLWriter.write(XO.copy(xo)).contains("deep"));
	}

	@Test
	void insertParserRebuildsTheInsert() throws Exception {
		MSQLInsertParser p = new MSQLInsertParser();
		p.parse("insert INTO table1 (cn1, cn2) values ('1', '2')");
		// Keywords come back in lower case and column names in upper case, while values are left
		// as written.
		assertEquals("insert into table1 (CN1, CN2) values ('1', '2')", p.reconstruct());
		p.parse("insert into t (a, b) values (upper('x'), 2)");
		// A function call is rebuilt with spaces inside its parentheses.
		assertEquals("insert into t (A, B) values (upper ( 'x' ), 2)", p.reconstruct());
	}

	@Test
	void sqlParsersReadEveryPart() throws Exception {
		// The table prefix "a." is dropped from the column name.
		assertEquals("[id, total]", MSQLSelectParser.getColumnNames("select a.id, total from t").toString());
		MSQLDeleteParser d = new MSQLDeleteParser();
		d.parse("delete from t");
		// A statement without a where clause gives null, not an empty string.
		assertNull(d.getWhereClause());
		MSQLUpdateParser u = new MSQLUpdateParser();
		u.parse("update t set a = 1");
		assertNull(u.getWhereClause());
		// Only the exact column id matches, not parent_id, so the result is 7.
		assertEquals(7, MSQLWhereClauseParser.getLongValue("parent_id = 5 and id = 7", "id"));
		// The <v> values after the "<p>" marker fill the ? marks in order. The string is quoted
		// and the number is not, and the ? inside "why?" is not replaced again.
		assertEquals("insert into t (a, b) values ('why?', 5)", MSQLPreparedStatement.resolveParams(
				"insert into t (a, b) values (?, ?)<p><v>why?</v><v>5</v></p>", "<p>"));
		u.parse("update t set d = to_date('2015', 'YYYY'), b = 2");
		// The set map keeps the whole function expression, comma included, as the value of D.
		assertEquals("to_date('2015', 'YYYY')", u.getSetMap().getObject("D"));
		// An unclosed directive leaves the text unchanged.
		assertEquals("select a from t ![msql[*", new MSQLDirectives().parse("select a from t ![msql[*"));
	}

	static String select(String sql) throws Exception {
		MSQLSelectParser p = new MSQLSelectParser();
		p.parse(sql);
		return p.reconstruct().replaceAll("\\s+", " ").trim();
	}

	@Test
	void selectParserReadsUnionsFunctionsJoinsAndAliases() throws Exception {
		assertEquals("select a from t union all select b from u", select("select a from t union all select b from u"));
		assertEquals("select a from t union select b from u", select("select a from t UNION select b from u"));
		assertEquals("select extract(year from d) from t group by upper(a) order by upper(a)",
				select("select extract(year from d) from t group by upper(a) order by upper(a)"));
		MSQLSelectParser p = new MSQLSelectParser();
		p.parse("select a from t1, t2 x INNER JOIN t3 as y on x.a = y.a");
		// Mode F$L followed by a traversal collects the table names and maps alias y to t3.
		p.initializeMode$F$L();
		p.trv(p.getXO());
		assertEquals("[t1, t2, t3]", p.getENNames().toString());
		assertEquals("t3", p.getENMap1().get("y"));
		java.util.HashMap<String, String> map = new java.util.HashMap<String, String>();
		for (String en : p.getENNames())
			map.put(en, "x$" + en);
		// Flags are cleared before the traversal reruns in F$T mode, which renames each table
		// through the map while keeping the aliases.
		p.clearFlags();
		p.initializeMode$F$T(map);
		p.trv(p.getXO());
		assertTrue(p.reconstruct().contains("from x$t1, x$t2 x INNER JOIN x$t3 as y"), p.reconstruct());
	}

	@Test
	void csvKeepsQuotedLineBreaksAndTrailingEmptyFields() throws Exception {
		// A quoted CRLF stays inside its field, a doubled quote becomes one quote, a trailing
		// comma yields an empty last field, and a last line without a newline is still read.
		String[][] r = MCSV.read(file("t.csv", "a,\"line1\r\nline2\",c\r\nx,\"q\"\"\",\nu,v,"));
		assertArrayEquals(new String[] { "a", "line1\r\nline2", "c" }, r[0]);
		assertArrayEquals(new String[] { "x", "q\"", "" }, r[1]);
		assertArrayEquals(new String[] { "u", "v", "" }, r[2]);
	}

	@Test
	void csvRejectsAQuoteInsideAnUnquotedField() throws Exception {
		// A quote inside a field that does not start with a quote is rejected.
		assertThrows(MException.class, () -> MCSV.read(file("bad.csv", "a,b\"c")));
	}

	@Test
	void textBreaksOutSqlStringLiterals() {
		MText t = new MText("UPDATE Pub SET Name = 'The King''s Arms' WHERE Id = 'X'");
		// Each literal becomes a numbered placeholder starting at STR000001, and the remaining
		// text is lower-cased.
		t.breakoutSQLStringLiterals(true);
		assertEquals("update pub set name = &&STR000001 where id = &&STR000002", t.getText());
		t.reconstructSQLStringLiterals();
		// Only the literals come back as written, doubled quote included, while the rest of the
		// text stays lower case.
		assertEquals("update pub set name = 'The King''s Arms' where id = 'X'", t.getText());
	}

	@Test
	void stringsAndReadersOnEdgeInput() throws Exception {
		assertEquals(0, new MArgs().duplicate().size());
		// An unclosed parenthesis comes back as given, and the timeout turns a loop in the reader
		// into a failure.
		assertTimeoutPreemptively(java.time.Duration.ofSeconds(5),
				() -> assertEquals("f(a", new MStringReader().breakoutParenthesisBlocks("f(a")));
		// An unterminated literal survives the breakout and rebuild unchanged.
		MText t = new MText("select 'abc");
		t.breakoutSQLStringLiterals(true);
		t.reconstructSQLStringLiterals();
		assertEquals("select 'abc", t.getText());
		assertEquals(".def", new MString("abc.def").cutTailAtIndexOf("."));
		assertTrue("a+b".matches(MString.regex_escape("a+b")));
		// Digits are removed only inside the bracketed matches.
		assertEquals("a [$]", MString.replaceRX2("a [$1]", "\\[.*?\\]", "\\d", ""));
		assertEquals("", MStringReader.nextWord(new MString(" ")));
		assertEquals("\"ab", MStringReader.getWordAt(new MString("x \"ab"), 2));
		assertNull(MStringReader.nextWord_commaDelimitedList(new MString(",")));
		assertEquals("\\\"", MStringReader.nextToken(new MString("\\\"a b")));
		MO mo = new MO();
		mo.setArg("a", "1");
		mo.setArg("b", "2");
		// Each [Arg:name] is replaced by that argument's value.
		assertEquals("12", MSystemValue.reps(mo, null, "[Arg:a][Arg:b]"));
	}

	@Test
	void timeParserGivesTheTimeOfDay() throws Exception {
		// Twelve hours plus thirteen seconds, in milliseconds since midnight.
		assertEquals(12 * 3600000L + 13000, MTimeParser.parse("12:00:13"));
		assertEquals(20 * 3600000L, MTimeParser.parse("8 PM"));
		// An 8 PM offset is printed back as the 24-hour clock time.
		assertEquals("20:00:00", MDate.userTime(MTimeParser.parse("8 PM")));
	}

	@Test
	void encryptDecrypt() {
		String e = MEncrypt.encrypt("Hello World!");
		assertNotEquals("Hello World!", e);
		assertEquals("Hello World!", MEncrypt.decrypt(e));
	}

	@Test
	void javaScriptSum() throws Exception {
		MJavaScript js = new MJavaScript();
		Bindings b = js.createBindings();
		b.put("a", 1);
		b.put("b", 2);
		// The script calls add before declaring it, which works because function declarations are
		// hoisted. The sum comes back as a Number.
		assertEquals(3.0, ((Number) js.eval("add(a, b); function add(n1, n2) { return n1 + n2; }", b)).doubleValue());
	}

	@Test
	void iconMakerDrawsTextOnAPng() throws Exception {
		java.awt.image.BufferedImage bi = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_ARGB);
		ImageIO.write(bi, "png", new File(dir.toFile(), "in.png"));
		// The image is blank, so any pure red pixel found afterwards must come from the drawn
		// text.
		MIconMaker.make(dir + "/in.png", dir + "/out.png", new MIconMakerText("Hi", "#FF0000", java.awt.Font.BOLD, 30, -1, 40));
		java.awt.image.BufferedImage out = ImageIO.read(new File(dir.toFile(), "out.png"));
		boolean red = false;
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 64; y++)
				red |= (out.getRGB(x, y) & 0xFFFFFF) == 0xFF0000;
		assertTrue(red);
	}

	@Test
	void wsUtilReplacesHostsAndDeletesLogs() throws Exception {
		String xml = file("ws/a/server.xml", "<host>old.example</host>");
		String cfg = file("ws/b.config", "url=old.example:80");
		String log = file("ws/a/x.log", "log");
		String txt = file("ws/c.txt", "old.example");
		// The argument holds the old and new host joined by '-'. The .xml and .config files are
		// rewritten, the .txt file is left alone, and with --delete-logs the .log file is removed.
		out(() -> WSUtil.main(new String[] { dir.resolve("ws").toString(), "old.example-new.example", "--delete-logs" }));
		assertEquals("<host>new.example</host>", Files.readString(Path.of(xml)));
		assertEquals("url=new.example:80", Files.readString(Path.of(cfg)));
		assertEquals("old.example", Files.readString(Path.of(txt)));
		assertFalse(new File(log).exists());
	}

	@Test
	void countSlocCountsTheFoldersGiven() throws Exception {
		file("s/A.java", "a\nb\nc\n");
		file("s/sub/B.xml", "x\ny");
		file("s/C.txt", "n\nn");
		String o = out(() -> new MCountSLOC(dir.resolve("s").toString() + ";"));
		// The total of 5 is the 3 lines of A.java plus the 2 of B.xml. The .txt file is not
		// counted.
		assertTrue(o.trim().matches("(?s).*\\s5\\s+\\d+ -- .*"), o);
		assertFalse(o.contains("C.txt"));
	}

	@RegisterExtension
	static GreenMailExtension mail = new GreenMailExtension(ServerSetupTest.SMTP);

	@Test
	void mailIsSent() throws Exception {
		mail.setUser("me@localhost", "me", "pw");
		MMail.send("127.0.0.1", ServerSetupTest.SMTP.getPort(), "Me Too", "me", "pw", false, "to@localhost",
				new String[] { "cc@localhost" }, "me@localhost", "Subject 1", "<b>Body</b>");
		MimeMessage[] m = mail.getReceivedMessages();
		// One message is stored per recipient, giving two for the to address and the cc address.
		assertEquals(2, m.length);
		assertEquals("Subject 1", m[0].getSubject());
		assertEquals("<b>Body</b>", GreenMailUtil.getBody(m[0]));
		assertEquals("to@localhost", m[0].getRecipients(Message.RecipientType.TO)[0].toString());
		assertEquals("cc@localhost", m[0].getRecipients(Message.RecipientType.CC)[0].toString());
	}

	@Test
	void tabFilesRoundTrip() throws Exception {
		String f = dir.resolve("m.txt").toString();
		String[][] m = { { "a", "bb", "c" }, { "dd", "e", "ff" } };
		MTabWriter.write(f, m);
		// Writing and loading gives back the same matrix, including empty cells at the start of a
		// row.
		assertArrayEquals(m, MMatrix.load(f));
		String[][] gaps = { { "", "b" }, { "", "d" } };
		MTabWriter.write(f, gaps);
		assertArrayEquals(gaps, MMatrix.load(f));
		// A missing file raises an MException.
		assertThrows(MException.class, () -> MMatrix.load(dir.resolve("none.txt").toString()));
	}

	@Test
	void filesAndXmlOnEdgeInput() throws Exception {
		// A missing folder gives an empty list. A bare name gets .txt added, and a tag without
		// arguments gives null from removeArgs.
		assertEquals(0, MFileView.sortedView(dir.resolve("none").toString()).length);
		assertEquals("log.txt", MFileSpec.spec("log"));
		assertNull(new XMLTag(new MString("<a>"), false).removeArgs());
		// A backslash before '<' keeps it as text. The timeout guards against the reader looping.
		XO xo = assertTimeoutPreemptively(java.time.Duration.ofSeconds(5), () -> XMLReader.parse(null, "<a>x \\<y</a>"));
		assertEquals("x \\<y", xo.getValue());
		StringBuilder sb = new StringBuilder();
		for (String[] r : MListMerge.merge("BDI", new String[] { "a", "b" }, new String[] { "a" }))
			sb.append(String.join(" ", r) + ", ");
		// In BDI mode, b exists only on the left, giving "b 1 X".
		assertEquals("a 0 0, b 1 X, ", sb.toString());
		file("r/empty.txt", "");
		file("r/two.txt", "x\ny");
		file("r/three.txt", "z");
		MFileReader r = new MFileReader(dir.resolve("r").toString(), new String[] { "empty.txt", "two.txt", "three.txt" });
		StringBuilder lines = new StringBuilder();
		for (String l; (l = r.nextLine()) != null;)
			lines.append(l + ",");
		// The empty file yields no lines, and reading continues across the files in the order
		// given.
		assertEquals("x,y,z,", lines.toString());
	}
}
