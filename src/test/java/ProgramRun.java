/*
 * Starts the program as a separate JVM, feeds it optional input and waits for it, keeping its exit
 * code and its standard output and error as text for the tests.
 */
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

// Runs UTLFDirectory.main in a child JVM (main ends with System.exit) on the tests' own class path.
class ProgramRun {
	final int code;
	final String out, err;
	ProgramRun(int c, String o, String e) { code = c; out = o; err = e; }

	static ProgramRun run(List<String> props, String input, String... args) throws Exception {
		// Same Java home and class path as the tests, so the child finds the program.
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path")));
		// Placed before the main class name, so entries such as -Dname=value set the child's
		// system properties.
		cmd.addAll(props);
		cmd.add("UTLFDirectory");
		cmd.addAll(Arrays.asList(args));
		File o = File.createTempFile("utlfdir", ".out"), e = File.createTempFile("utlfdir", ".err");
		Process p = new ProcessBuilder(cmd).redirectOutput(o).redirectError(e).start();
		// Standard input is closed even without input, so a read from it ends instead of waiting.
		try ( OutputStream in = p.getOutputStream() ) {
			if ( input != null ) in.write(input.getBytes(StandardCharsets.UTF_8)); }
		// A child still running after 180 seconds is killed and the test fails.
		if ( !p.waitFor(180, TimeUnit.SECONDS) ) { p.destroyForcibly(); throw new AssertionError("the program did not end"); }
		return new ProgramRun(p.exitValue(), Files.readString(o.toPath()), Files.readString(e.toPath())); }
	static ProgramRun run(String... args) throws Exception { return run(List.of(), null, args); }

	static String read(Path dir, String name) throws Exception { return Files.readString(dir.resolve(name)); }
	// the file name of a person's page, as UTLFPerson names it
	static String personPage(String id) { return "person/" + java.net.URLEncoder.encode(id, StandardCharsets.UTF_8) + ".html"; }
}
