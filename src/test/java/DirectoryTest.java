/*
 * Runs the program once before all tests on the personnel and school-affairs lists under
 * stubs/data, writing the whole directory into one temporary folder. It then checks the HTML, UTLF
 * and xlsx files and the standard error of that run. The tests only read the shared run and
 * folder, so they may run in any order.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UReference;

// One directory run on stubs/data, as the README gives it.
class DirectoryTest {
	/**
	 * Base IDs of the three record sources; a key such as EID=101 appended to one of them names
	 * one record.
	 */
	static final String EDB = "utlf://EDB.db.tokushima-u.ac.jp/", PA = "utlf://PA.jim.tokushima-u.ac.jp/", SA = "utlf://SA.jim.tokushima-u.ac.jp/";
	@TempDir static Path dir;
	static ProgramRun run;

	@BeforeAll static void runDirectory() throws Exception {
		// One list file is given for both personnel options.
		run = ProgramRun.run("-dir", dir.toString(), "-personnel-list", "stubs/data/personnel-list.utlf",
				"-personnel-all-list", "stubs/data/personnel-list.utlf", "-sastaff-all-list", "stubs/data/sastaff-list.utlf");
		// A nonzero exit fails every test, with the program's error output as the message.
		assertEquals(0, run.code, run.err); }

	static String read(String name) throws Exception { return ProgramRun.read(dir, name); }
	static List<String> refs(String file, String key) throws Exception {
		// Parses a written UTLF file, takes its content dict and returns the text of each
		// reference under key; the tests expect an empty list where nothing is paired.
		return new UTLF(dir.resolve(file).toFile()).getContentDict().getNodeObjectList(UReference.class, new UPath(key)).stream().map(UReference::getText).toList(); }

	@Test void indexLinksEveryListAndTheTopOrganization() throws Exception {
		String s = read("index.html");
		assertTrue(s.contains("<title>UTLF Directory : サンプル大学 Directory (UTLF)</title>"), s);
		// Each list must be linked from the index twice, as its page and as its UTLF file.
		for ( String f : new String[] { "user", "personnel", "personnel-all", "sastaff-all", "sastaff2eid", "eid2sastaff" } ) {
			assertTrue(s.contains("href=\"" + f + ".html\""), f);
			assertTrue(s.contains("href=\"" + f + ".utlf\""), f); }
		assertTrue(s.contains("href=\"organization/10/index.html\""), s); }

	@Test void userListHoldsTheUsersWithTheirEdbAffiliation() throws Exception {
		String s = read("user.html");
		for ( String n : new String[] { "徳島 太郎", "阿波 花子", "鳴門 次郎" } ) assertTrue(s.contains(">" + n + "</a>"), n);
		assertFalse(s.contains("吉野 三郎"), "not a user");
		// the 所属(EDB) column: filled from the organization pages, made before the lists
		assertTrue(s.contains("<td>理工学部</td>"), s);
		String u = read("user.utlf");
		// The UTLF list must reference both the EDB record and the personnel record of a user.
		assertTrue(u.contains("<reference>" + EDB + "EID=101</reference>") && u.contains("<reference>" + PA + "PID=1002</reference>"), u); }

	@Test void personnelListJoinsEachRecordToItsPerson() throws Exception {
		String s = read("personnel.html");
		assertTrue(s.contains("href=\"" + ProgramRun.personPage(EDB + "EID=101") + "\""), s);
		assertTrue(s.contains("href=\"" + ProgramRun.personPage(PA + "PID=1009") + "\""), "a record with no EID has a page of its own");
		assertTrue(s.contains("(旧氏名: 吉野 花子)"), s);
		assertTrue(s.contains("<td>理工学部</td>"), "the 所属(EDB) column");
		String u = read("personnel.utlf");
		for ( String id : new String[] { "PID=1001", "PID=1002", "PID=1003", "PID=1009" } ) assertTrue(u.contains(PA + id), id); }

	@Test void aRecordExpressedByAnotherListsThatPersonOnce() throws Exception {
		// PID=1012 is expressed by PID=1002, and the list names it after 阿波 花子's page is made
		String s = read("personnel.html");
		// Counts occurrences by splitting: limit -1 keeps trailing empty pieces, so a page holding
		// the old name once splits into 2 pieces and gives 1, even where the name ends the text.
		assertEquals(1, s.split("旧氏名: 吉野 花子", -1).length - 1, s);
		assertFalse(Files.exists(dir.resolve(ProgramRun.personPage(PA + "PID=1012")))); }

	@Test void staffListHoldsTheSchoolAffairsRecords() throws Exception {
		String s = read("sastaff-all.html");
		for ( String n : new String[] { "徳島 太郎", "鳴門 次郎", "勝浦 五月" } ) assertTrue(s.contains(">" + n + "</a>"), n);
		assertTrue(s.contains(">5009</a>") && s.contains("非常勤講師"), s);
		assertTrue(read("sastaff-all.utlf").contains(SA + "StaffID=5009")); }

	@Test void staffAndEidMapsPairOnlyStaffWithAnEid() throws Exception {
		// sastaff2eid maps a staff record to EID references and eid2sastaff the reverse: 5001 and
		// EID=101 pair exactly in both directions, 5003 must include EID=103, and 5009 pairs with
		// nothing.
		assertEquals(List.of(EDB + "EID=101"), refs("sastaff2eid.utlf", SA + "StaffID=5001"));
		assertTrue(refs("sastaff2eid.utlf", SA + "StaffID=5003").contains(EDB + "EID=103"));
		assertEquals(List.of(), refs("sastaff2eid.utlf", SA + "StaffID=5009"));
		assertEquals(List.of(SA + "StaffID=5001"), refs("eid2sastaff.utlf", EDB + "EID=101"));
		assertFalse(read("eid2sastaff.html").contains("勝浦 五月")); }

	@Test void organizationPageChartsItsPresentMembers() throws Exception {
		String s = read("organization/11/index.html");
		// The dated organization 11 must show its start date and link to its EDB record.
		assertTrue(s.contains("(期間限定: 2004年4月1日〜)"), s);
		assertTrue(s.contains("edb_browse?EID=11"), s);
		assertTrue(s.contains(">徳島 太郎</a>") && s.contains(">阿波 花子</a>"), s);
		assertTrue(s.contains(">鳴門 次郎</a> @情報センター長"), "a member through a personification");
		assertTrue(s.contains(" (3名)"), s);
		String top = read("organization/10/index.html");
		// Links from the top page go up two folders from organization/10 to reach another
		// organization's index.
		assertTrue(top.contains("../../organization/11/index.html") && top.contains("../../organization/12/index.html"), top);
		String past = read("organization/12/index.html");
		assertTrue(past.contains(">阿波 花子</a>"), past);
		assertFalse(past.contains("吉野 三郎"), "a member only in the past"); }

	@Test void organizationMembersAreListedAsPageUtlfAndSheet() throws Exception {
		String s = read("organization/11/personnel.html");
		for ( String n : new String[] { "徳島 太郎", "阿波 花子", "鳴門 次郎" } ) assertTrue(s.contains(">" + n + "</a>"), n);
		// Three dicts, one per member; the check on get(0) needs the record with 学務教員ID 5001 to
		// come first.
		List<UDict> l = new UTLF(dir.resolve("organization/11/person.utlf").toFile()).getObjectList(UDict.class);
		assertEquals(3, l.size());
		assertEquals("5001", l.get(0).getText(new UPath("学務教員ID"), null));
		try ( XSSFWorkbook wb = new XSSFWorkbook(dir.resolve("organization/11/person.xlsx").toFile()) ) {
			// Row 0 holds the headers: 氏名 in column 0 and the EDB main affiliation in column 21,
			// which is read again for the first member at row 1.
			Sheet sh = wb.getSheet("person");
			assertEquals("氏名", sh.getRow(0).getCell(0).getStringCellValue());
			assertEquals("所属.EDB(本務)", sh.getRow(0).getCell(21).getStringCellValue());
			Set<String> names = new HashSet<>();
			// Only rows after the header give names, gathered in a set so that row order does not
			// matter.
			for ( Row r : sh ) if ( r.getRowNum() > 0 ) names.add(r.getCell(0).getStringCellValue());
			assertEquals(Set.of("徳島 太郎", "阿波 花子", "鳴門 次郎"), names);
			assertEquals("理工学部", sh.getRow(1).getCell(21).getStringCellValue()); } }

	@Test void personPageJoinsEdbPersonnelAndSchoolAffairs() throws Exception {
		// One person page must join all three sources, its organization and a researcher-number
		// reference.
		String s = read(ProgramRun.personPage(EDB + "EID=101"));
		assertTrue(s.contains("とくしま たろう"), "EDB");
		assertTrue(s.contains("トクシマ タロウ") && s.contains(">1001</a>"), "personnel");
		assertTrue(s.contains(">5001</a>"), "school affairs");
		assertTrue(s.contains("<li>@理工学部"), "its organization");
		assertTrue(s.contains("utlf://E-RAD.go.jp/RID=10000001"), "its researcher number"); }

	@Test void listEntryTheRepositoryLacksIsReportedAndLeftOut() throws Exception {
		// An ID on a list but not in the repository must be reported on standard error and left
		// out of the UTLF lists and the person pages.
		assertTrue(run.err.contains("Not found : " + PA + "PID=1999"), run.err);
		assertTrue(run.err.contains("Not found : " + SA + "StaffID=5999"), run.err);
		assertFalse(read("personnel.utlf").contains("PID=1999"));
		assertFalse(read("sastaff-all.utlf").contains("StaffID=5999"));
		assertFalse(Files.exists(dir.resolve(ProgramRun.personPage(PA + "PID=1999")))); }
}
