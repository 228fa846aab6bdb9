/*
 * Runs the program once per option case, each run writing into its own subfolder of a fresh
 * temporary folder, and checks the written files and standard error. The key-store test first
 * makes a PKCS#12 key store with the JDK's keytool. The grid test names the grid list in
 * stubs/data through a system property.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The run's options, each through the program and the stand-ins.
class OptionsTest {
	/**
	 * Not static, so each test gets a fresh folder and its a, b and c subfolders start empty.
	 */
	@TempDir Path dir;

	@Test void topChoosesTheOrganizationAndRefusesAnyOtherTuple() throws Exception {
		ProgramRun r = ProgramRun.run("-dir", dir.resolve("a").toString(), "-top", "11");
		assertEquals(0, r.code, r.err);
		assertTrue(ProgramRun.read(dir, "a/index.html").contains("<title>UTLF Directory : 理工学部 Directory (UTLF)</title>"));
		assertTrue(Files.exists(dir.resolve("a/organization/11/personnel.html")));
		// With -top 11 the directory starts at organization 11, so organization 10 gets no folder.
		assertFalse(Files.exists(dir.resolve("a/organization/10")));
		// -top 101 must end with the usage text and write no index page.
		r = ProgramRun.run("-dir", dir.resolve("b").toString(), "-top", "101");
		assertTrue(r.err.contains("Usage: UTLFDirectory -version"), r.err);
		assertFalse(Files.exists(dir.resolve("b/index.html"))); }

	@Test void presentAndPeriodChooseTheMembersByTheirDates() throws Exception {
		ProgramRun r = ProgramRun.run("-dir", dir.resolve("a").toString(), "-present", "20120401");
		assertTrue(r.err.contains("Set to present with 20120401"), r.err);
		String s = ProgramRun.read(dir, "a/organization/12/index.html");
		assertTrue(s.contains(">吉野 三郎</a>"), "a member from 2010 to 2015");
		assertFalse(s.contains("阿波 花子"), "a member from 2022");
		assertTrue(Files.exists(dir.resolve("a/" + ProgramRun.personPage(DirectoryTest.EDB + "EID=104"))));
		// The exit code of this run goes unchecked; the page read next must exist.
		ProgramRun.run("-dir", dir.resolve("b").toString(), "-period", "20100101", "20121231");
		s = ProgramRun.read(dir, "b/organization/12/index.html");
		assertTrue(s.contains(">吉野 三郎</a>") && !s.contains("阿波 花子"), s); }

	@Test void pkcs12KeyStoreOpensOnlyWithItsPassword() throws Exception {
		Path ks = dir.resolve("edb.p12"), pass = dir.resolve("pass"), bad = dir.resolve("bad");
		// keytool takes the store password on its command line; its output is discarded and only
		// its exit code is checked at the next step.
		Process k = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keyalg", "RSA",
				"-alias", "edb", "-dname", "CN=edb", "-storetype", "PKCS12", "-keystore", ks.toString(), "-storepass", "secret123").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(0, k.waitFor());
		Files.writeString(pass, "secret123\n");
		// The wrong password differs only in its last character; both files end with a newline.
		Files.writeString(bad, "secret124\n");
		ProgramRun r = ProgramRun.run("-dir", dir.resolve("a").toString(), "-pkcs12", ks.toString(), "-pass", pass.toString());
		assertTrue(Files.exists(dir.resolve("a/index.html")), r.err);
		// Without -pass the password is read from standard input after a prompt on standard error;
		// ProgramRun writes it and then closes the stream.
		r = ProgramRun.run(List.of(), "secret123\n", "-dir", dir.resolve("b").toString(), "-pkcs12", ks.toString());
		assertTrue(r.err.contains("pkcs12 decryption password: "), r.err);
		assertTrue(Files.exists(dir.resolve("b/index.html")), r.err);
		r = ProgramRun.run("-dir", dir.resolve("c").toString(), "-pkcs12", ks.toString(), "-pass", bad.toString());
		assertTrue(r.err.contains("Cannot connect to EDB") && r.err.contains("Usage: UTLFDirectory -version"), r.err);
		assertFalse(Files.exists(dir.resolve("c/index.html"))); }

	@Test void gridMakesTheListedMachinesOrReportsAnUnknownName() throws Exception {
		List<String> grid = List.of("-Dmedia.grid.url=stubs/data/grid.utlf");
		// The local grid must report two machines, one of them media2 as initialized.
		ProgramRun r = ProgramRun.run(grid, null, "-dir", dir.resolve("a").toString(), "-grid", "local", "-rmi-verbose");
		assertTrue(r.err.contains("MediaGrid UTLFDirectory: 2 machines") && r.err.contains("media2 initialized"), r.err);
		r = ProgramRun.run(grid, null, "-dir", dir.resolve("b").toString(), "-utlfgrid", "nosuch");
		// An unknown grid name surfaces as an exception, yet the directory is still written.
		assertTrue(r.err.contains("UTLFException: No grid named nosuch"), r.err);
		assertTrue(Files.exists(dir.resolve("b/index.html")), "the run goes on without a grid"); }
}
