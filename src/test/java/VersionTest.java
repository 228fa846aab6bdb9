/*
 * Checks that -version prints 1.0 and exits 0, and that a run whose edb.data property names an
 * absent file reports that it cannot connect to EDB and prints the usage.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class VersionTest {
	@Test void versionPrintsOnePointZero() throws Exception {
		ProgramRun r = ProgramRun.run("-version");
		assertEquals(0, r.code);
		assertEquals("1.0", r.out.trim()); }

	@Test void missingDatabaseEndsWithUsage() throws Exception {
		ProgramRun r = ProgramRun.run(List.of("-Dedb.data=missing.utlf"), null, "-dir", "target/never");
		assertTrue(r.err.contains("Cannot connect to EDB"), r.err);
		assertTrue(r.err.contains("Usage: UTLFDirectory -version"), r.err); }
}
