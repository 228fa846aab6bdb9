/*
 * Builds a static directory of organization and person pages from EDB, written as HTML pages, UTLF
 * files and spreadsheets. main parses the options and connects to EDB, with a PKCS12 key file or
 * without one and optionally through an RMI media grid. It then prefetches organizations and
 * persons and opens index.html. makeOrganizationPage walks the organization tree down from the top
 * organization, caching pages in made_organization_pages, merging member persons upward and
 * writing each reached organization's personnel page, person.utlf and spreadsheet. The list
 * builders then write one HTML table and one UTLF file per list. All of this shares the static edb
 * connection and its worker pool, and main waits for those workers and for the spreadsheet saver
 * before it ends the session.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.NotBoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.ac.tokushima_u.db.common.IOUtility;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.logistics.Person;
import jp.ac.tokushima_u.db.logistics.pa.PersonnelBook;
import jp.ac.tokushima_u.db.media.EdbDocUSS;
import jp.ac.tokushima_u.db.media.Media;
import jp.ac.tokushima_u.db.media.USS;
import jp.ac.tokushima_u.db.media.grid.MediaGrid;
import jp.ac.tokushima_u.db.media.grid.MediaMachine;
import jp.ac.tokushima_u.db.media.grid.MediaMachineImpl;
import jp.ac.tokushima_u.db.rmi.RMI;
import jp.ac.tokushima_u.db.rmi.impl.RMSSLClientSocketFactory;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFContent;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFFactory;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.content.UArray;
import jp.ac.tokushima_u.db.utlf.content.UDate;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UReference;
import jp.ac.tokushima_u.db.utlf.content.UString;
import jp.ac.tokushima_u.db.utlf.repository.UTLFRepositoryClient;
import jp.ac.tokushima_u.db.utlf.repository.UTLFRepositoryResolver;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbCaption;
import jp.ac.tokushima_u.edb.EdbCatalogue;
import jp.ac.tokushima_u.edb.EdbDate;
import jp.ac.tokushima_u.edb.EdbDatum;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbEID;
import jp.ac.tokushima_u.edb.EdbFile;
import jp.ac.tokushima_u.edb.EdbPrint;
import jp.ac.tokushima_u.edb.EdbTuple;
import jp.ac.tokushima_u.edb.doc.HTML;
import jp.ac.tokushima_u.edb.tuple.EdbOrganization;
import jp.ac.tokushima_u.edb.tuple.EdbPerson;
import jp.ac.tokushima_u.edb.tuple.EdbPersonification;

/************************************************************************************************************************
 * UTLFDirectory class creates the directory of the UTLF contents of EDB
 ************************************************************************************************************************/
public class UTLFDirectory {

	/*======================================================================*
	 * Version
	 *======================================================================*/
	private final static double	UTLFDirectory_VERSION = 1.00;

	/*======================================================================*
	 * Usage
	 *======================================================================*/
	private static String[] usage = {
		"Usage: UTLFDirectory -version"
	};

	/*======================================================================*
	 * Exit with usage message.
	 *======================================================================*/
	private static void usage_and_exit() {
		// Prints every usage line to stderr and ends the process with status 1; main calls it when
		// the connection fails, the top organization is not found or index.html cannot be opened.
		for ( int i = 0; i < usage.length; ++i ) {
			System.err.println(usage[i]); }
		System.exit(1); }

	/*======================================================================*
	 * EDB Connection
	 *======================================================================*/
	static EDB edb;
	/**
	 * Both overloads replace the shared static edb with a fresh EDB object, so they must run
	 * before anything else touches edb; the return value only reports whether connect succeeded.
	 */
	private static boolean edb_connect() {
		edb = new EDB();
		if ( !edb.connect() ) {
			System.err.println("Cannot connect to EDB");
			return false; }
		return true; }
	/**
	 * Connects with a PKCS12 file and the password characters read in main, either from the first
	 * line of the -pass file or from the stdin prompt.
	 */
	private static boolean edb_connect(String pkcs12file, char[] pas) {
		edb = new EDB();
		if ( !edb.connect(pkcs12file, pas) ) {
			System.err.println("Cannot connect to EDB");
			return false; }
		return true; }

	/*======================================================================*
	 * Directory variables
	 *======================================================================*/
	static EdbEID topEID = EDB.EID_MyOrganizationTop;
	/**
	 * Parent directory for every .utlf file and spreadsheet written through new File(topDir, ...);
	 * set by -dir. The HTML pages themselves are opened relative to ".".
	 */
	static String topDir = "";
	/**
	 * Filled in main from the "person" catalogue after prefetching; its order fixes the row order
	 * on every organization personnel page and spreadsheet.
	 */
	static EdbCatalogue ca_all_person;
	/**
	 * Holds only the persons from ca_all_person whose isUser() is true; it feeds the "user" list.
	 */
	static EdbCatalogue ca_all_user = new EdbCatalogue();
	/**
	 * The three list files stay null unless their option is given, and main builds the matching
	 * HTML/UTLF lists only for those that are set.
	 */
	static File personnel_list;
	static File personnel_all_list;
	static File sastaff_all_list;
	/**
	 * Zero means "not given"; any other value from -present is passed to edb.setPresent before the
	 * catalogues are read.
	 */
	static int presentDate = 0;
	/**
	 * Chooses the member filter used by makechart and makeOrganizationPage: with -period, members
	 * whose period overlaps periodFrom..periodTo are kept; otherwise only members valid at present
	 * are kept.
	 */
	static boolean pickupPeriod = false; // if true, periodFrom/periodTo are used
	static int periodFrom = 0;
	static int periodTo = 0;

	/*======================================================================*
	 * UTLF data support
	 *======================================================================*/
	static UTLFRepositoryClient makeRepositoryClient() {
		// Reads rmiSSL, so it is only called from main after the options have been parsed.
		return Logistics.createRepositoryClient(true, rmiSSL); }
	/**
	 * Created once in main with the repository client; this file only assigns it.
	 */
	static UTLFRepositoryResolver resolver;

	/*======================================================================*
	 * USS SaverMgr
	 *======================================================================*/
	static USS.SaverMgr ussSaverMgr;

	/*======================================================================*
	 * Major page data
	 *======================================================================*/
	final static String SHEET_NAME = "person";

	/*======================================================================*
	 * Person Page
	 *======================================================================*/
	static void makePersonPages(List<UReference> ua) {
		// Prints the count in parentheses before the progress dots, so the console line reads like
		// "(1500)....1024.".
		System.out.print("(" + ua.size() + ")");
		// Prints a dot every 256 pages and the running count every 1024 pages.
		TextProgress progress = new TextProgress(System.out, 256, 1024);
		for ( UReference o : ua ) {
			// Each reference gets its own worker running UTLFPerson.makePage; the loops that
			// follow call makePage again on the calling thread for every reference.
			edb.startWorker(UTLFPerson::makePage, edb, o);
			progress.increment(); }
		// Blocks until every started page job has finished, so the callers read pages only after
		// the parallel pass is complete.
		edb.waitForWorkers();
		progress.terminate(); }

	/*======================================================================*
	 * Grid of Media.Machine data
	 *======================================================================*/
	private static boolean rmiVerbose = false;
	/**
	 * Set by -utlfgrid or -grid; when it stays null, no media grid is created.
	 */
	private static String gridName = null;
	/**
	 * Kept non-null only when the grid ended up with at least one machine, which decides whether
	 * main vacuums it at the end.
	 */
	private static MediaGrid<MediaMachine> mediaGrid = null;
	final static String UTLFDirectory_Codebase = "http://cms.edb.example/dist/EDB/Java/UTLFDirectory/UTLFDirectory.jar";
	/**
	 * Reads the grid dictionary for the given mode, builds a remote machine spec with SSL taken
	 * from the dictionary's "SSL" key (false when absent), names it after this class and creates
	 * the machines with GridInitializer. Any listed exception is printed and the run goes on
	 * without a grid.
	 */
	private static void setupMediaGrid(String mode) {
		try {
			RMI.setVerbose(rmiVerbose);
			// The mode string picks which grid entry of the server configuration is returned.
			UDict gridDict = Media.getRemoteMachineGrid(new URI("http://cms.edb.example/dist/EDB/Java/lib/rmi/config/servers.utlf").toURL(), mode);
			// The null second argument is passed as it stands; only the SSL flag comes from the
			// dictionary.
			UTLFFactory.RemoteMachineSpec spec = Media.getRemoteMachineSpec(gridDict.getBoolean("SSL", false), null);
			spec.setName(UTLFDirectory.class.getName());
			spec.setImplCodebase(UTLFDirectory_Codebase);
			// The grid must exist before createMachines fills it, and it is registered with Media
			// only after the size check below.
			mediaGrid = new MediaGrid<MediaMachine>(true);
			mediaGrid.createMachines(gridDict, spec, new GridInitializer());
			// A grid with no machines is dropped to null so that the cleanup at the end of main is
			// skipped.
			if ( mediaGrid != null && mediaGrid.size() > 0 )
				Media.setMediaGrid(mediaGrid);
			else
				mediaGrid = null; }
		catch ( UTLFException | URISyntaxException | IOException | NotBoundException ex ) {
			System.err.println(ex); } }

	/**
	 * Shared by every GridInitializer run in this JVM; it starts false.
	 */
	private static AtomicBoolean gridInitialized = new AtomicBoolean();
	public static class GridInitializer extends MediaMachineImpl.Initializer {
		/**
		 * getAndSet makes only the first execute call in this JVM run the base initializer; every
		 * later call returns TRUE at once.
		 */
		@Override public Boolean execute(PrintWriter err) throws Exception {
			boolean inited = gridInitialized.getAndSet(true);
			if ( inited )
				return Boolean.TRUE;
			// Only a false result from the base initializer turns into FALSE; all other paths
			// report TRUE.
			if ( !super.execute(err) )
				return Boolean.FALSE;
			return Boolean.TRUE; } }

	/*======================================================================*
	 * Main Program
	 *======================================================================*/
	private static Set<File> pkiCACerts = new HashSet<File>();
	/**
	 * The SSL socket factory is set up only when both sets are non-empty and both -pkcs12 and
	 * -pass are given.
	 */
	private static Set<File> pkiCRLURLs = new HashSet<File>();
	private static String pkcs12file = null;
	/**
	 * Holds a file path, not the password itself: main reads the password from the first line of
	 * that file.
	 */
	private static String pkcs12pass = null;
	/**
	 * Set by -rmi-ssl and read later by makeRepositoryClient.
	 */
	private static boolean rmiSSL = false;
	/**
	 * Order of work: parse options, optionally set up the SSL socket factory, connect, set up the
	 * grid, create the resolver, saver and workers, begin the session, prefetch, write index.html
	 * and the organization tree, write the optional lists, then wait for the workers and the saver
	 * and close.
	 */
	public static void main(String[] args) throws Exception {
		// Reopens stdout and stderr as autoflushing UTF-8 streams, so the Japanese titles and the
		// progress dots appear as they are printed.
		System.setOut(new PrintStream(System.out, true, "UTF-8"));
		System.setErr(new PrintStream(System.err, true, "UTF-8"));
		// Each option that takes a value checks the argument count first; an option given without
		// its value, or any unknown argument, matches no branch and is skipped silently.
		for ( int i = 0; i < args.length; ++i ) {
			if ( "-version".equals(args[i]) ) {
				System.out.println(Double.toString(UTLFDirectory_VERSION));
				System.exit(0); }
			else if ( "-dir".equals(args[i]) && i+1 < args.length ) topDir = args[++i];
			else if ( "-top".equals(args[i]) && i+1 < args.length )
				topEID = new EdbEID(TextUtility.textToInteger(args[++i]));
			else if ( "-personnel-list".equals(args[i]) && i+1 < args.length ) personnel_list = new File(args[++i]);
			else if ( "-personnel-all-list".equals(args[i]) && i+1 < args.length ) personnel_all_list = new File(args[++i]);
			else if ( "-sastaff-all-list".equals(args[i]) && i+1 < args.length ) sastaff_all_list = new File(args[++i]);
			else if ( "-present".equals(args[i]) && i+1 < args.length ) presentDate = TextUtility.textToInteger(args[++i]);
			else if ( "-period".equals(args[i]) && i+2 < args.length ) {
				// -period takes two numbers, so the guard is i+2 < args.length; both values go
				// through TextUtility.textToInteger.
				pickupPeriod = true;
				periodFrom = TextUtility.textToInteger(args[++i]);
				periodTo = TextUtility.textToInteger(args[++i]); }
			else if ( "-pki-ca-crt".equals(args[i]) && i+1 < args.length ) pkiCACerts.add(new File(args[++i]));
			else if ( "-pki-crl-url".equals(args[i]) && i+1 < args.length ) pkiCRLURLs.add(new File(args[++i]));
			else if ( args[i].equals("-pkcs12") && i+1 < args.length ) pkcs12file = args[++i];
			else if ( args[i].equals("-pass") && i+1 < args.length ) pkcs12pass = args[++i];
			else if ( args[i].equals("-rmi-ssl") ) rmiSSL = true;
			else if ( ( args[i].equals("-utlfgrid") || args[i].equals("-grid") ) && i+1 < args.length ) gridName = args[++i];
			else if ( args[i].equals("-rmi-verbose") ) rmiVerbose = true;
			}
		// All four PKI inputs must be present; with any of them missing the factory is not
		// initialized and the -pkcs12 branch below still runs.
		if ( pkiCACerts.size() > 0 &&  TextUtility.textIsValid(pkcs12file) &&
			 TextUtility.textIsValid(pkcs12pass) && pkiCRLURLs.size() > 0 ) {
			// The -pass path is handed over as a File here, the same file main reads the password
			// from below.
			RMSSLClientSocketFactory.initialize(pkiCACerts.toArray(new File[0]), new File(pkcs12file), new File(pkcs12pass), pkiCRLURLs.toArray(new File[0])); }
		// With -pkcs12 the key-file connection is used; without it main falls back to the plain
		// connect().
		if ( pkcs12file != null ) {
			String s = null;
			// Only the first line of the password file is used.
			if ( TextUtility.textIsValid(pkcs12pass) ) {
				BufferedReader sin = new BufferedReader(new InputStreamReader(EdbFile.openForRead(new File(pkcs12pass))));
				s = sin.readLine();
				sin.close(); }
			// Falls back to prompting on stderr and reading one line from stdin when no password
			// file was given or the file was empty.
			if ( s == null ) {
				BufferedReader sin = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
				System.err.print("pkcs12 decryption password: ");
				s = sin.readLine(); }
			// A failed connection ends the process through usage_and_exit with status 1.
			if ( !edb_connect(pkcs12file, s.toCharArray()) ) usage_and_exit(); }
		else if ( !edb_connect() ) usage_and_exit();
		// The grid is set up after connecting and before the session begins.
		if ( gridName != null ) setupMediaGrid(gridName);
		edb.ca_omitCaption = new EdbCatalogue(edb);
		// The 1 passed with the new repository client is kept as the code gives it.
		resolver = new UTLFRepositoryResolver(makeRepositoryClient(), 1);
		// Spreadsheets are saved through this manager; main waits on it before ending the session
		// so that pending saves finish.
		ussSaverMgr = new USS.SaverMgr(64);
		// Up to 32 workers with keep-alive serve every startWorker call in makePersonPages and
		// make_user_list.
		edb.setWorkers(32);
		edb.setWorkerKeepAlive(true);
		// Everything from here to egEnd runs inside one session; the present date must be set
		// inside it and before the catalogues are read.
		edb.egBegin();
		if ( presentDate != 0 ) {
			edb.setPresent(presentDate);
			System.err.println("Set to present with " + presentDate); }
		// Prefetching organizations and persons up front fills EDB's objects before the tree walk
		// and the lists look them up one by one.
		EdbCatalogue ca = edb.egLook("organization");
		ca.prefetchObjects(edb);
		ca_all_person = edb.egLook("person");
		ca_all_person.prefetchObjects(edb);
		// Persons that cannot be loaded or are not users are skipped, so ca_all_user is a subset
		// of ca_all_person in the same order.
		for ( EdbEID eid : ca_all_person.eidList() ) {
			EdbPerson person = edb.getPerson(eid);
			if ( person == null || !person.isUser() ) continue;
			ca_all_user.add(eid, person); }
		System.out.println("Number of users : " + ca_all_user.size());
		// An unknown -top EID gives null here and ends the run before any page is written.
		EdbOrganization top = edb.getOrganization(topEID);
		if ( top == null ) usage_and_exit();
		EdbCaption cap = top.getCaption();
		String title = cap.getMainJapanese() + " Directory (UTLF)";
		// The index page lives in the current directory; it links to every list and to the top
		// organization's page.
		HTMLPage page = new HTMLPage(edb, null, ".", "index.html");
		if ( !page.open(title) ) usage_and_exit();
		page.contentsBegin();
		EdbPrint ep = page.ep;
		// Sets up the script the on/off blocks need on the organization pages.
		Misc.setupJavaScript(ep);
		ep.puts("<ul>\n");
		// Builds the whole organization tree before any list, so that the affiliations attached
		// through addAffiliation are in place when the list builders print cpage.affiliation.
		UTLFOrganization opage = makeOrganizationPage(top);
		// The user list is always written; the other lists depend on their options.
		make_user_list("user", "EDBユーザリスト", ca_all_user);
		ep.print(EdbDoc.createListItem().add(new EdbDoc.Text("EDBユーザリスト").linkTo("user.html", EdbDoc.TextWeight.Bold, HTML.Attr.Target_blank), EdbDoc.Text.Space, new EdbDoc.Text("("), new EdbDoc.Text("UTLF").linkTo("user.utlf", EdbDoc.TextWeight.Bold, HTML.Attr.Target_blank), new EdbDoc.Text(")")));
		// Each optional list writes fn.html and fn.utlf, and the list item added to index.html
		// links to both under the same base name.
		if ( personnel_list != null ) {
			make_personnel_list("personnel", "教職員(現職)(人事)リスト", personnel_list);
			ep.print(EdbDoc.createListItem().add(new EdbDoc.Text("教職員(現職)(人事)リスト").linkTo("personnel.html", EdbDoc.TextWeight.Bold, HTML.Attr.Target_blank), EdbDoc.Text.Space, new EdbDoc.Text("("), new EdbDoc.Text("UTLF").linkTo("personnel.utlf", EdbDoc.TextWeight.Bold, HTML.Attr.Target_blank), new EdbDoc.Text(")"))); }
		if ( personnel_all_list != null ) {
			make_personnel_list("personnel-all", "教職員(全て)(人事)リスト", personnel_all_list);
			ep.print(EdbDoc.createListItem().add(new EdbDoc.Text("教職員(全て)(人事)リスト").linkTo("personnel-all.html", EdbDoc.TextWeight.Bold, HTML.Attr.Target_blank), EdbDoc.Text.Space, new EdbDoc.Text("("), new EdbDoc.Text("UTLF").linkTo("personnel-all.utlf", EdbDoc.TextWeight.Bold, HTML.Attr.Target_blank), new EdbDoc.Text(")"))); }
		// One -sastaff-all-list file drives three outputs: the staff list, the staff-to-EID map
		// and the EID-to-staff map.
		if ( sastaff_all_list != null ) {
			make_sastaff_list("sastaff-all", "教員(全て)(学務)リスト", sastaff_all_list);
			ep.print(EdbDoc.createListItem().add(new EdbDoc.Text("教員(全て)(学務)リスト").linkTo("sastaff-all.html", EdbDoc.TextWeight.Bold, HTML.Attr.Target_blank), EdbDoc.Text.Space, new EdbDoc.Text("("), new EdbDoc.Text("UTLF").linkTo("sastaff-all.utlf", EdbDoc.TextWeight.Bold, HTML.Attr.Target_blank), new EdbDoc.Text(")")));
			make_sastaff2eid_list("sastaff2eid", "教員(全て)(学務) vs. EIDリスト", sastaff_all_list);
			ep.print(EdbDoc.createListItem().add(new EdbDoc.Text("教員(全て)(学務) vs. EIDリスト").linkTo("sastaff2eid.html", EdbDoc.TextWeight.Bold, HTML.Attr.Target_blank), EdbDoc.Text.Space, new EdbDoc.Text("("), new EdbDoc.Text("UTLF").linkTo("sastaff2eid.utlf", EdbDoc.TextWeight.Bold, HTML.Attr.Target_blank), new EdbDoc.Text(")")));
			make_eid2sastaff_list("eid2sastaff", "EID vs. 教員(全て)(学務)リスト", sastaff_all_list);
			ep.print(EdbDoc.createListItem().add(new EdbDoc.Text("EID vs. 教員(全て)(学務)リスト").linkTo("eid2sastaff.html", EdbDoc.TextWeight.Bold, HTML.Attr.Target_blank), EdbDoc.Text.Space, new EdbDoc.Text("("), new EdbDoc.Text("UTLF").linkTo("eid2sastaff.utlf", EdbDoc.TextWeight.Bold, HTML.Attr.Target_blank), new EdbDoc.Text(")"))); }
		// The last index entry links to the top organization's own page at the path
		// makeOrganizationPage gave it.
		ep.print(EdbDoc.createListItem().add(ep.createContent(top).linkTo(opage.getPath().toString(), HTML.Attr.Target_blank, EdbDoc.TextWeight.Bold)));
		ep.puts("</ul>\n");
		page.contentsEnd();
		page.close();
		// Waits for every worker and every spreadsheet save before egEnd, so no job is still using
		// the session when it closes.
		edb.waitForWorkers();
		ussSaverMgr.waitForWorkers();
		edb.egEnd();
		edb.egClose();
		// The grid is vacuumed only when one was kept, and its statistics are printed only in RMI
		// verbose mode.
		if ( mediaGrid != null ) {
			mediaGrid.vacuum();
			if ( RMI.getVerbose() )
				mediaGrid.showStatistics(System.err); }
		// Exits explicitly with status 0 once all output is written.
		System.exit(0); }

	/*======================================================================*
	 * Utility
	 *======================================================================*/
	final static String getBGC(int n) { return n % 2 == 0 ? "#e0ffe0" : "#e0e0ff"; }
	/**
	 * Console progress counter: increment prints a dot every step1 items and "n." every step2
	 * items, with step2 taking precedence. With 256/1024, item 256 prints ".", item 1024 prints
	 * "1024." and item 1280 prints ".".
	 */
	static class TextProgress {
		PrintStream out;
		int n = 0;
		int step1 = 256;
		int step2 = 1024;
		TextProgress(PrintStream os, int s1, int s2) {
			out = os;
			step1 = s1;
			step2 = s2; }
		/**
		 * Returns the new count, which the list builders also use as the row number and for
		 * alternating row colors.
		 */
		public int increment() {
			++n;
			// step2 is checked first, so a multiple of both, such as 2048, prints the count rather
			// than a plain dot.
			if ( n % step2 == 0 )
				out.print(n + ".");
			else if ( n % step1 == 0 )
				out.print(".");
			return n; }
		public void terminate() { out.println(); }
		/**
		 * Resets only the counter and prints nothing; make_user_list uses it between its parallel
		 * pass and its table pass.
		 */
		public void reset() { n = 0; } }

	/*======================================================================*
	 * User list
	 *======================================================================*/
	static void make_user_list(String fn, String title, EdbCatalogue ca_users) {
		// Two passes over the same users: the first starts a page job per user on the workers and
		// waits; the second calls makePage on this thread and builds the table rows and the UTLF
		// reference array. Exceptions are printed and end only this list.
		try {
			HTMLPage page = new HTMLPage(edb, null, ".", fn + ".html");
			if ( !page.open(title) ) return;
			page.contentsBegin();
			EdbPrint ep = page.ep;
			ep.tableStart(0, 0);
			EdbDoc.Container row = EdbDoc.createTableRow(EdbDoc.TextSize.p95);
			// A "\n" in a header label becomes a second line in the header cell.
			for ( String s : new String[] { "#", "氏名(EDB)", "氏名\n氏名(読)", "職員番号", "生年月日", "肩書", "所属\n年月日", "所属(EDB)" } )
				row.add(EdbDoc.createCell(s));
			ep.print(row.enclosedBy(EdbDoc.CT.TableHead));
			TextProgress progress = new TextProgress(System.out, 256, 1024);
			// Collects one getDictIDArray entry per user who has a page; it becomes the content of
			// fn.utlf.
			UArray id_reference = new UArray();
			UTLFPerson.UContext uctxt = new UTLFPerson.UContext();
			String name = null;
			UDate today = UDate.today();
			// Users that cannot be loaded are skipped in both passes, so the two passes walk the
			// same persons.
			for ( EdbEID eid : ca_users.eidList() ) {
				EdbPerson person = edb.getPerson(eid);
				if ( person == null )
					continue;
				edb.startWorker(UTLFPerson::makePage, edb, eid);
				progress.increment(); }
			edb.waitForWorkers();
			progress.terminate();
			progress.reset();
			// The counter is reset, so n numbers the table rows from 1 in the second pass.
			for ( EdbEID eid : ca_users.eidList() ) {
				EdbPerson person = edb.getPerson(eid);
				if ( person == null )
					continue;
				int n = progress.increment();
				// Called again on this thread for the result; the page may be null, in which case
				// the row has only the number and name cells.
				UTLFPerson cpage = UTLFPerson.makePage(edb, eid);
				// rows is the row span of the number, name and EDB affiliation cells: one row per
				// PID record, and at least 1 so that a user without records still gets one row.
				int rows = 0;
				if ( cpage != null )
					rows = cpage.utlf_PIDs.size();
				// A user with no PID records still needs a span of 1.
				if ( rows == 0 )
					rows = 1;
				String bgc = getBGC(n);
				EdbDoc.Container template_row = EdbDoc.createTableRow();
				template_row = template_row.add(EdbDoc.TextAlign.Top, EdbDoc.TextAlign.Left, EdbDoc.TextSize.p95).bgc(bgc);
				// Each person's rows are copied from one template so that all of them share the
				// alignment, text size and background.
				row = template_row.duplicate();
				// The number cell spans every PID row of this person; with three records it covers
				// three table rows.
				row.add(EdbDoc.createCell(rows, 1, n + ".", EdbDoc.TextAlign.Right));
				EdbCaption cap = person.getCaption();
				row.add(EdbDoc.createCell(rows, 1, new EdbDoc.Text(cap.getMainJapanese()).linkTo("https://web.edb.example/cgi-bin/edb_browse?EID=" + eid.get(), HTML.Attr.Target_blank, EdbDoc.TextWeight.Bold)));
				if ( cpage != null ) {
					// With no PID records a five-column cell fills the personnel columns and the
					// EDB affiliation cell follows.
					if ( cpage.utlf_PIDs.size() == 0 ) {
						row.add(EdbDoc.createCell(1, 5).bgc("#ffc0c0"));
						StringBuilder cs = new StringBuilder();
						for ( String org : cpage.affiliation ) {
							if ( TextUtility.textIsValid(cs) ) cs.append("\n");
							cs.append(org); }
						row.add(EdbDoc.createCell(rows, 1, cs)); }
					else {
						// onStage becomes true when any record's 退職等/DATE is later than today; a
						// record without that date defaults to 9999-99-99, which counts as still
						// on stage.
						boolean onStage = false;
						for ( UTLF u : cpage.utlf_PIDs ) {
							UDict dict = u.getContentDict();
							String s = dict.getText(new UPath("退職等", "DATE"), "9999-99-99");
							if ( today.compareTo(s) < 0 ) onStage = true; }
						// Only the personnel affiliation cell takes the changed color; the other
						// cells keep the template color.
						bgc = ( onStage ? bgc : "#ffc0c0" );
						int pids = 0;
						UArray pronounce = null;
						// One table row per PID record; later rows show "↑" instead of repeating
						// the name and add the record title in parentheses when it differs from
						// the first title.
						for ( UTLF u : cpage.utlf_PIDs ) {
							UDict dict = u.getContentDict();
							// Before the second and later records the current row is printed and a
							// fresh copy of the template starts, so the spanned cells appear only
							// in the first row.
							if ( pids > 0 ) {
								ep.print(row);
								row = template_row.duplicate(); }
							if ( dict != null ) {
								EdbDoc.Container cell = EdbDoc.createCell();
								// name holds the first record's title and is compared with each
								// later title.
								if ( pids > 0 ) {
									String s = u.getTitle();
									if ( s != null ) {
										cell.addText("↑");
										if ( name != null && !name.equals(s) )
											cell.addText("(" + s + ")"); } }
								else
									cell.add(new EdbDoc.Text(name = u.getTitle()).enclosedBy(EdbDoc.CT.Block, EdbDoc.TextWeight.Bold).linkTo(cpage.getPathForURL(), HTML.Attr.Target_blank));
								cell.add(HTML.Text.NewLine, HTML.RawText.NBSpace);
								// p is the list of name-reading objects of this record; it is
								// compared with the previous record's list so that an identical
								// reading prints as "↑".
								UArray p = new UArray(dict.getNodeObjectList(UObject.class, PersonnelBook.Path_NamePr));
								// equivalentTo compares the readings by content, so a reading
								// equal to the previous record's shows the arrow instead of the
								// same text again.
								if ( pronounce != null && pronounce.equivalentTo(p) ) cell.addText("↑");
								else cell.add(UTLFPerson.createDetailSub(dict, Person.Path_NamePr, false));
								pronounce = p;
								if ( dict.getNodeObject(Person.Path_OldName) != null ) {
									cell.addText("\n(旧氏名: ");
									cell.add(UTLFPerson.createDetailSub(dict, Person.Path_OldName, false));
									cell.addText(")").add(EdbDoc.RawText.NewLine); }
								row.add(cell);
								// The personnel number cell shows the ID derived from the record's
								// About reference and links to the repository print script with
								// the full reference.
								row.add(EdbDoc.createCell(new EdbDoc.Text(Misc.referenceToID(u.getAbout().toString())).linkTo("/cgi-bin/rep-print?ID=" + u.getAbout().toString(), HTML.Attr.Target_blank)));
								row.add(EdbDoc.createCell(UTLFPerson.personDetailSub2(dict, Person.Path_Birthdate, uctxt, pids, false)));
								row.add(EdbDoc.createCell(UTLFPerson.createDetailSub(dict, new UPath("職名"), false)));
								// The affiliation cell carries the background chosen from onStage,
								// so it stands out for users whose records all have past 退職等
								// dates.
								cell = EdbDoc.createCell().bgc(bgc);
								cell.add(UTLFPerson.createDetailSub(dict, new UPath("所属"), false));
								cell.addText("\n");
								cell.add(UTLFPerson.createDetailSub(dict, new UPath("所属", "DATE"), false));
								cell.addText("〜");
								cell.add(UTLFPerson.createDetailSub(dict, new UPath("退職等", "DATE"), false));
								row.add(cell);
								// The EDB affiliation cell is added once, on the first record row,
								// with the row span computed above.
								if ( pids == 0 ) {
									StringBuilder cs = new StringBuilder();
									for ( String org : cpage.affiliation ) {
										if ( TextUtility.textIsValid(cs) ) cs.append("\n");
										cs.append(org); }
									row.add(EdbDoc.createCell(rows, 1, cs)); } }
							++pids; } } }
				// Prints the last row still pending: the only row for a single record, or the
				// final row for several.
				ep.print(row);
				// Only users with a page add an entry to the UTLF array, so its length can be
				// smaller than the number of table rows.
				if ( cpage != null )
					id_reference.addObject(cpage.getDictIDArray()); }
			ep.tableEnd();
			page.contentsEnd();
			page.close();
			progress.terminate();
			// The list's UTLF file gets the list title, the current date and the collected array,
			// and is saved as fn.utlf under topDir.
			UTLF utlf = new UTLF();
			utlf.setTitle(title);
			utlf.setDateNow();
			utlf.setContent(new UTLFContent(id_reference));
			utlf.save(new File(topDir, fn + ".utlf")); }
		catch ( UTLFException | IOException ex ) {
			System.err.println(ex); } }

	/*======================================================================*
	 * Person list
	 *======================================================================*/
	static void make_personnel_list(String fn, String title, File list) {
		// Reads a UTLF list of references to persons, builds their pages in parallel, then prints
		// one row per PID record of each distinct person and collects their ID arrays into
		// fn.utlf.
		try {
			// Guards against printing the same person twice when several references in the list
			// lead to the same page object.
			Set<UTLFPerson> printed = new HashSet<UTLFPerson>();
			HTMLPage page = new HTMLPage(edb, null, ".", fn + ".html");
			// The loaded list object is reused at the end as the output: its title, date and
			// content are replaced before it is saved under a new name.
			UTLF utlf = new UTLF(list);
			if ( !page.open(title) ) return;
			page.contentsBegin();
			EdbPrint ep = page.ep;
			// Only the UReference objects in the list are used; each one names a person to look
			// up.
			List<UReference> ua = utlf.getObjectList(UReference.class);
			ep.tableStart(0, 0);
			EdbDoc.Container row = EdbDoc.createTableRow(EdbDoc.TextSize.p95);
			for ( String s : new String[] { "#", "氏名\n氏名(読)", "職員番号", "生年月日", "肩書", "所属\n年月日", "所属(EDB)" } )
				row.add(EdbDoc.createCell(s));
			ep.print(row.enclosedBy(EdbDoc.CT.TableHead));
			UArray id_reference = new UArray();
			UTLFPerson.UContext uctxt = new UTLFPerson.UContext();
			String name = null;
			// Pages for every reference are built on the workers before the rows are written.
			makePersonPages(ua);
			TextProgress progress = new TextProgress(System.out, 256, 1024);
			for ( UReference o : ua ) {
				UDict dict = null;
				UTLFPerson cpage = UTLFPerson.makePage(edb, o);
				// References with no page are skipped and do not use up a row number.
				if ( cpage == null ) continue;
				// n advances once per distinct person, so the numbering counts persons, not PID
				// records.
				if ( !printed.contains(cpage) ) {
					int n = progress.increment();
					EdbDoc.Container template_row = EdbDoc.createTableRow();
					template_row.add(EdbDoc.TextAlign.Top, EdbDoc.TextAlign.Left);
					// A page without utlf_EID gets one of a second pair of alternating colors, so
					// persons not linked to EDB stand out; the others use getBGC.
					if ( cpage.utlf_EID == null )
						template_row = n % 2 == 0 ? template_row.bgc("#80ff80") : template_row.bgc("#8080ff");
					else
						template_row = template_row.bgc(getBGC(n));
					template_row.add(EdbDoc.TextSize.p95);
					int pids = 0;
					UArray pronounce = null;
					// A person with no PID records adds no rows but still adds an entry to the
					// UTLF array.
					for ( UTLF u : cpage.utlf_PIDs ) {
						dict = u.getContentDict();
						// Every PID record prints its own row with the same person number.
						row = template_row.duplicate();
						row.add(EdbDoc.createCell(n + ".", EdbDoc.TextAlign.Right));
						if ( dict != null ) {
							EdbDoc.Container cell = EdbDoc.createCell();
							if ( pids > 0 ) {
								String s = u.getTitle();
								if ( s != null ) {
									cell.addText("↑");
									if ( name != null && !name.equals(s) )
										cell.addText("(" + s + ")"); } }
							else
								cell.add(new EdbDoc.Text(name = u.getTitle()).enclosedBy(EdbDoc.CT.Block, EdbDoc.TextWeight.Bold).linkTo(cpage.getPathForURL(), HTML.Attr.Target_blank));
							cell.add(HTML.Text.NewLine, HTML.RawText.NBSpace);
							UArray p = new UArray(dict.getNodeObjectList(UObject.class, Person.Path_NamePr));
							// Same arrow rule as the user list: a reading equal to the previous
							// record's prints "↑".
							if ( pronounce != null && pronounce.equivalentTo(p) ) cell.addText("↑");
							else cell.add(UTLFPerson.createDetailSub(dict, Person.Path_NamePr, false));
							pronounce = p;
							if ( dict.getNodeObject(Person.Path_OldName) != null ) {
								cell.addText("\n(旧氏名: ");
								cell.add(UTLFPerson.createDetailSub(dict, Person.Path_OldName, false));
								cell.addText(")").add(EdbDoc.RawText.NewLine); }
							row.add(cell);
							row.add(EdbDoc.createCell(new EdbDoc.Text(Misc.referenceToID(u.getAbout().toString())).linkTo("/cgi-bin/rep-print?ID=" + u.getAbout().toString(), HTML.Attr.Target_blank)));
							row.add(EdbDoc.createCell(UTLFPerson.personDetailSub2(dict, Person.Path_Birthdate, uctxt, pids, false)));
							row.add(EdbDoc.createCell(UTLFPerson.createDetailSub(dict, new UPath("職名"), false)));
							cell = EdbDoc.createCell();
							cell.add(UTLFPerson.createDetailSub(dict, new UPath("所属"), false));
							cell.addText("\n");
							cell.add(UTLFPerson.createDetailSub(dict, new UPath("所属", "DATE"), false));
							cell.addText("〜");
							cell.add(UTLFPerson.createDetailSub(dict, new UPath("退職等", "DATE"), false));
							row.add(cell);
							if ( pids == 0 ) {
								StringBuilder cs = new StringBuilder();
								for ( String org : cpage.affiliation ) {
									if ( TextUtility.textIsValid(cs) ) cs.append("\n");
									cs.append(org); }
								// The EDB affiliation cell spans all PID rows of this person and
								// is added only on the first one.
								row.add(EdbDoc.createCell(cpage.utlf_PIDs.size(), 1, cs)); } }
						ep.print(row);
						++pids; }
					// Added once per distinct person, inside the duplicate check.
					id_reference.addObject(cpage.getDictIDArray()); }
				printed.add(cpage); }
			ep.tableEnd();
			page.contentsEnd();
			page.close();
			progress.terminate();
			// Overwrites the input list's title and content in memory; the input file itself is
			// not rewritten, since the result is saved as fn.utlf under topDir.
			utlf.setTitle(title);
			utlf.setDateNow();
			utlf.setContent(new UTLFContent(id_reference));
			utlf.save(new File(topDir, fn + ".utlf")); }
		catch ( UTLFException | IOException ex ) {
			System.err.println(ex); } }

	/*======================================================================*
	 * Staff ID list
	 *======================================================================*/
	static void make_sastaff_list(String fn, String title, File list) {
		try {
			Set<UTLFPerson> printed = new HashSet<UTLFPerson>();
			HTMLPage page = new HTMLPage(edb, null, ".", fn + ".html");
			UTLF utlf = new UTLF(list);
			if ( !page.open(title) ) return;
			page.contentsBegin();
			EdbPrint ep = page.ep;
			// Same flow as make_personnel_list, with one row per staff ID record (utlf_StaffIDs)
			// instead of one per PID record.
			List<UReference> ua = utlf.getObjectList(UReference.class);
			ep.tableStart(0, 0);
			EdbDoc.Container row = EdbDoc.createTableRow(EdbDoc.TextSize.p95);
			for ( String s : new String[] { "#", "氏名\n氏名(読)", "教員ID", "職名", "所属", "所属(EDB)" } )
				row.add(EdbDoc.createCell(s));
			ep.print(row.enclosedBy(EdbDoc.CT.TableHead));
			makePersonPages(ua);
			TextProgress progress = new TextProgress(System.out, 256, 1024);
			UArray id_reference = new UArray();
			// Duplicate persons reached through several references are printed only once.
			for ( UReference o : ua ) {
				UDict dict = null;
				UTLFPerson cpage = UTLFPerson.makePage(edb, o);
				if ( cpage == null ) continue;
				if ( !printed.contains(cpage) ) {
					int n = progress.increment();
					EdbDoc.Container template_row = EdbDoc.createTableRow();
					template_row.add(EdbDoc.TextAlign.Top, EdbDoc.TextAlign.Left);
					if ( cpage.utlf_EID == null )
						template_row = n % 2 == 0 ? template_row.bgc("#80ff80") : template_row.bgc("#8080ff");
					else
						template_row = template_row.bgc(getBGC(n));
					template_row.add(EdbDoc.TextSize.p95);
					int staffids = 0;
					// Each staff ID record gives a row; later records show "↑" followed by their
					// own title.
					for ( UTLF u : cpage.utlf_StaffIDs ) {
						dict = u.getContentDict();
						row = template_row.duplicate();
						row.add(EdbDoc.createCell(n + ".", EdbDoc.TextAlign.Right));
						if ( dict != null ) {
							EdbDoc.Container cell = EdbDoc.createCell();
							if ( staffids > 0 ) {
								// Unlike the personnel list, the title is always shown after the
								// arrow, even when it equals the first one.
								cell.addText("↑ " + u.getTitle()); }
							else
								cell.add(new EdbDoc.Text(u.getTitle()).enclosedBy(EdbDoc.CT.Block, EdbDoc.TextWeight.Bold).linkTo(cpage.getPathForURL(), HTML.Attr.Target_blank));
							cell.addText("\n");
							cell.add(UTLFPerson.createDetailSub(dict, Person.Path_NamePr, false));
							row.add(cell);
							row.add(EdbDoc.createCell(new EdbDoc.Text(Misc.referenceToID(u.getAbout().toString())).linkTo("/cgi-bin/rep-print?ID=" + u.getAbout().toString(), HTML.Attr.Target_blank)));
							row.add(EdbDoc.createCell(UTLFPerson.createDetailSub(dict, new UPath("職種", "職名"), false)));
							row.add(EdbDoc.createCell(UTLFPerson.createDetailSub(dict, new UPath("所属", "FACULTY"), false)));
							if ( staffids == 0 ) {
								StringBuilder cs = new StringBuilder();
								for ( String org : cpage.affiliation ) {
									if ( TextUtility.textIsValid(cs) ) cs.append("\n");
									cs.append(org); }
								// The EDB affiliation cell spans all staff ID rows of this person.
								row.add(EdbDoc.createCell(cpage.utlf_StaffIDs.size(), 1, cs)); } }
						ep.print(row);
						++staffids; }
					id_reference.addObject(cpage.getDictIDArray()); }
				printed.add(cpage); }
			ep.tableEnd();
			page.contentsEnd();
			page.close();
			progress.terminate();
			utlf.setTitle(title);
			utlf.setDateNow();
			utlf.setContent(new UTLFContent(id_reference));
			utlf.save(new File(topDir, fn + ".utlf")); }
		catch ( UTLFException | IOException ex ) {
			System.err.println(ex); } }

	/*======================================================================*
	 * Staff ID list vs. EID list
	 *======================================================================*/
	static void make_sastaff2eid_list(String fn, String title, File list) {
		try {
			Set<UTLFPerson> printed = new HashSet<UTLFPerson>();
			HTMLPage page = new HTMLPage(edb, null, ".", fn + ".html");
			UTLF utlf = new UTLF(list);
			if ( !page.open(title) ) return;
			page.contentsBegin();
			EdbPrint ep = page.ep;
			List<UReference> ua = utlf.getObjectList(UReference.class);
			ep.tableStart(0, 0);
			EdbDoc.Container row = EdbDoc.createTableRow(EdbDoc.TextSize.p95);
			for ( String s : new String[] { "#", "氏名\n氏名(読)", "教員ID", "職名", "所属", "所属(EDB)" } )
				row.add(EdbDoc.createCell(s));
			ep.print(row.enclosedBy(EdbDoc.CT.TableHead));
			// Maps the text of each list reference to the EDB IDs of the person it resolves to,
			// and becomes the content of fn.utlf.
			UDict id_dict = new UDict();
			makePersonPages(ua);
			TextProgress progress = new TextProgress(System.out, 256, 1024);
			for ( UReference o : ua ) {
				UDict dict = null;
				UTLFPerson cpage = UTLFPerson.makePage(edb, o);
				// Persons without any EID records, or for whom hasEID() is false, are left out of
				// both the table and the map.
				if ( cpage == null ||
					 cpage.utlf_EIDs == null || cpage.utlf_EIDs.size() == 0 ||
					 !cpage.hasEID() )
					continue;
				// The duplicate check covers only the table rows; the ID loop below runs for every
				// reference that passes the filter.
				if ( !printed.contains(cpage) ) {
					int n = progress.increment();
					EdbDoc.Container template_row = EdbDoc.createTableRow();
					template_row.add(EdbDoc.TextAlign.Top, EdbDoc.TextAlign.Left);
					if ( cpage.utlf_EID == null )
						template_row = n % 2 == 0 ? template_row.bgc("#80ff80") : template_row.bgc("#8080ff");
					else
						template_row = template_row.bgc(getBGC(n));
					template_row.add(EdbDoc.TextSize.p95);
					int staffids = 0;
					for ( UTLF u : cpage.utlf_StaffIDs ) {
						dict = u.getContentDict();
						row = template_row.duplicate();
						row.add(EdbDoc.createCell(n + ".", EdbDoc.TextAlign.Right));
						if ( dict != null ) {
							EdbDoc.Container cell = EdbDoc.createCell();
							if ( staffids > 0 ) {
								cell.addText("↑ " + u.getTitle()); }
							else
								cell.add(new EdbDoc.Text(u.getTitle()).enclosedBy(EdbDoc.CT.Block, EdbDoc.TextWeight.Bold).linkTo(cpage.getPathForURL(), HTML.Attr.Target_blank));
							cell.addText("\n");
							cell.add(UTLFPerson.createDetailSub(dict, Person.Path_NamePr, false));
							row.add(cell);
							row.add(EdbDoc.createCell(new EdbDoc.Text(Misc.referenceToID(u.getAbout().toString())).linkTo("/cgi-bin/rep-print?ID=" + u.getAbout().toString(), HTML.Attr.Target_blank)));
							row.add(EdbDoc.createCell(UTLFPerson.createDetailSub(dict, new UPath("職種", "職名"), false)));
							row.add(EdbDoc.createCell(UTLFPerson.createDetailSub(dict, new UPath("所属", "FACULTY"), false)));
							if ( staffids == 0 ) {
								StringBuilder cs = new StringBuilder();
								for ( String org : cpage.affiliation ) {
									if ( TextUtility.textIsValid(cs) ) cs.append("\n");
									cs.append(org); }
								row.add(EdbDoc.createCell(cpage.utlf_StaffIDs.size(), 1, cs)); } }
						ep.print(row);
						++staffids; }}
				// Only IDs that Misc.isEDBID accepts go into the map; repeated keys go through
				// addNodeObject with its third argument true.
				for ( UTLFId id : cpage.IDs ) {
					// Key is the reference text from the list and value is a reference to the EDB
					// ID, so one list entry can map to several IDs.
					if ( Misc.isEDBID(id) )
						id_dict.addNodeObject(o.getText(), new UReference(id), true); }
				printed.add(cpage); }
			ep.tableEnd();
			page.contentsEnd();
			page.close();
			progress.terminate();
			utlf.setTitle(title);
			utlf.setDateNow();
			utlf.setContent(new UTLFContent(id_dict));
			utlf.save(new File(topDir, fn + ".utlf")); }
		catch ( UTLFException | IOException ex ) {
			System.err.println(ex); } }

	/*======================================================================*
	 * EID list vs. Staff ID list
	 *======================================================================*/
	static void make_eid2sastaff_list(String fn, String title, File list) {
		try {
			Set<UTLFPerson> printed = new HashSet<UTLFPerson>();
			HTMLPage page = new HTMLPage(edb, null, ".", fn + ".html");
			UTLF utlf = new UTLF(list);
			if ( !page.open(title) ) return;
			page.contentsBegin();
			EdbPrint ep = page.ep;
			List<UReference> ua = utlf.getObjectList(UReference.class);
			ep.tableStart(0, 0);
			EdbDoc.Container row = EdbDoc.createTableRow(EdbDoc.TextSize.p95);
			for ( String s : new String[] { "#", "氏名\n氏名(読)", "教員ID", "職名", "所属", "所属(EDB)" } )
				row.add(EdbDoc.createCell(s));
			ep.print(row.enclosedBy(EdbDoc.CT.TableHead));
			// Inverse of make_sastaff2eid_list: keys are the EDB IDs and values are references to
			// the list entry, built with the same filters and table.
			UDict id_dict = new UDict();
			makePersonPages(ua);
			TextProgress progress = new TextProgress(System.out, 256, 1024);
			for ( UReference o : ua ) {
				UDict dict = null;
				UTLFPerson cpage = UTLFPerson.makePage(edb, o);
				if ( cpage == null ||
					 cpage.utlf_EIDs == null || cpage.utlf_EIDs.size() == 0 ||
					 !cpage.hasEID() )
					continue;
				if ( !printed.contains(cpage) ) {
					int n = progress.increment();
					EdbDoc.Container template_row = EdbDoc.createTableRow();
					template_row.add(EdbDoc.TextAlign.Top, EdbDoc.TextAlign.Left);
					if ( cpage.utlf_EID == null )
						template_row = n % 2 == 0 ? template_row.bgc("#80ff80") : template_row.bgc("#8080ff");
					else
						template_row = template_row.bgc(getBGC(n));
					template_row.add(EdbDoc.TextSize.p95);
					int staffids = 0;
					for ( UTLF u : cpage.utlf_StaffIDs ) {
						dict = u.getContentDict();
						row = template_row.duplicate();
						row.add(EdbDoc.createCell(n + ".", EdbDoc.TextAlign.Right));
						if ( dict != null ) {
							EdbDoc.Container cell = EdbDoc.createCell();
							if ( staffids > 0 ) {
								cell.addText("↑ " + u.getTitle()); }
							else
								cell.add(new EdbDoc.Text(u.getTitle()).enclosedBy(EdbDoc.CT.Block, EdbDoc.TextWeight.Bold).linkTo(cpage.getPathForURL(), HTML.Attr.Target_blank));
							cell.addText("\n");
							cell.add(UTLFPerson.createDetailSub(dict, Person.Path_NamePr, false));
							row.add(cell);
							row.add(EdbDoc.createCell(new EdbDoc.Text(Misc.referenceToID(u.getAbout().toString())).linkTo("/cgi-bin/rep-print?ID=" + u.getAbout().toString(), HTML.Attr.Target_blank)));
							row.add(EdbDoc.createCell(UTLFPerson.createDetailSub(dict, new UPath("職種", "職名"), false)));
							row.add(EdbDoc.createCell(UTLFPerson.createDetailSub(dict, new UPath("所属", "FACULTY"), false)));
							if ( staffids == 0 ) {
								StringBuilder cs = new StringBuilder();
								for ( String org : cpage.affiliation ) {
									if ( TextUtility.textIsValid(cs) ) cs.append("\n");
									cs.append(org); }
								row.add(EdbDoc.createCell(cpage.utlf_StaffIDs.size(), 1, cs)); } }
						ep.print(row);
						++staffids; }}
				// Each EDB ID of the person becomes a key whose value is the list reference text;
				// two list entries with the same ID meet at the same key.
				for ( UTLFId id : cpage.IDs ) {
					if ( Misc.isEDBID(id) )
						id_dict.addNodeObject(id.toString(), new UReference(o.getText()), true); }
				printed.add(cpage); }
			ep.tableEnd();
			page.contentsEnd();
			page.close();
			progress.terminate();
			utlf.setTitle(title);
			utlf.setDateNow();
			utlf.setContent(new UTLFContent(id_dict));
			utlf.save(new File(topDir, fn + ".utlf")); }
		catch ( UTLFException | IOException ex ) {
			System.err.println(ex); } }

	/*======================================================================*
	 * Create an EdbDoc.Content showing the limited period
	 *======================================================================*/
	static EdbDoc.Content createChronological(EdbDate from, EdbDate to, String color) {
		EdbDoc.Container container = new EdbDoc.Container();
		// 0 and 99999999 are treated as open ends: the label appears only when at least one bound
		// is set, and an open end is left blank on its side of "〜". With from equal to 0 and to
		// set, the label shows only the end date after "〜".
		if ( !from.equals(0) || !to.equals(99999999) ) {
			EdbDoc.Container block = EdbDoc.createBlock().fgc(color);
			block.addText("(期間限定: ");
			if ( !from.equals(0) )
				block.add(new EdbDoc.Text(from.toText(EdbDate.FMT.ja_YMD)));
			block.addText("〜");
			if ( !to.equals(99999999) )
				block.add(new EdbDoc.Text(to.toText(EdbDate.FMT.ja_YMD)));
			block.addText(")");
			container.add(block); }
		return container; }

	/*======================================================================*
	 * Chart - partial organization tree
	 *======================================================================*/
	static void makechart(EdbPrint ep, EdbOrganization o, int layer) {
		// Writes an organization's link and, inside a collapsible block keyed by its EID, a nested
		// list of its current or in-period members, recursing into sub-organizations.
		if ( o == null ) return;
		EDB edb = ep.getEDB();
		ep.print(Misc.createBlockOnOffButton(o.eid() + ":lower"));
		ep.print(EdbDoc.createBlock(ep.createContent(o).linkTo("../../" + o.getXN() + "/" + o.eid() + "/index.html", HTML.Attr.Target_blank)));
		Misc.blockOnOffBegin(ep, o.eid() + ":lower");
		boolean listing = false;
		// Members with an invalid EID, or outside the chosen period or present-time filter, are
		// skipped before any markup is written.
		for ( EdbDatum datum : o.members() ) {
			if ( !datum.eidIsValid() ||
				 ( pickupPeriod ?
				   !datum.overlapPeriod(periodFrom, periodTo) :
				   !datum.atPresent() ) )
				continue;
			// Members that cannot be loaded as tuples are skipped as well.
			EdbTuple tuple = edb.getTuple(datum);
			if ( tuple == null ) continue;
			// The list is opened only when the first member that passes is found, so an
			// organization without such members writes no empty list.
			if ( !listing ) {
				ep.puts("<ul>\n");
				listing = true; }
			ep.puts("<li>");
			// Sub-organizations have their own page made, or taken from the cache, before the
			// nested chart links to it.
			if ( tuple.isOrganization() ) {
				makeOrganizationPage((EdbOrganization)tuple);
				makechart(ep, (EdbOrganization)tuple, layer + 1); }
			else if ( tuple.isPerson() ) {
				// Person members are shown only when makePage returns a page; the link goes up two
				// levels because organization pages live two directories deep.
				UTLFPerson cpage = UTLFPerson.makePage(edb, tuple.createLogisticsId());
				if ( cpage != null ) {
					String buttonID = o.eid() + ":" + tuple.eid() + ":person";
					ep.print(Misc.createBlockOnOffButton(buttonID));
					ep.print(ep.createContent(tuple).linkTo("../../" + cpage.getPathForURL(), HTML.Attr.Target_blank, EdbDoc.TextWeight.Bold));
					ep.print(Misc.createBlockOnOffBody(buttonID, EdbDoc.createListing(EdbDoc.ListingType.Definition).add(EdbDoc.createDefinitionDescription().add(cpage.createDetail(false))))); } }
			else if ( tuple.isPersonification() ) {
				// A personification member links to the person behind it, followed by " @" and the
				// personification caption.
				EdbPerson person = edb.getPerson(((EdbPersonification)tuple).getPerson());
				if ( person != null ) {
					UTLFPerson cpage = UTLFPerson.makePage(edb, person.createLogisticsId());
					if ( cpage != null ) {
						String buttonID = o.eid() + ":" + person.eid() + ":person";
						ep.print(Misc.createBlockOnOffButton(buttonID));
						ep.print(ep.createContent(person).linkTo("../../" + cpage.getPathForURL(), HTML.Attr.Target_blank, EdbDoc.TextWeight.Bold));
						// The button ID joins the organization EID and the person EID, so the same
						// person under two organizations gets two separate toggles.
						ep.print(new EdbDoc.RawText(" @"), new EdbDoc.Text(tuple.getCaption().getMainJapanese()));
						ep.print(Misc.createBlockOnOffBody(buttonID, EdbDoc.createListing(EdbDoc.ListingType.Definition).add(EdbDoc.createDefinitionDescription().add(cpage.createDetail(false))))); } } }
			ep.puts("</li>\n"); }
		// Closes the list only when one was opened above.
		if ( listing )
			ep.puts("</ul>\n");
		Misc.blockOnOffEnd(ep, o.eid() + ":lower"); }

	/*======================================================================*
	 * Organization Page
	 *======================================================================*/
	static Map<String, UTLFOrganization> made_organization_pages = Collections.synchronizedMap(new HashMap<String, UTLFOrganization>());
	/**
	 * Writes an organization's index page and caches it by "EID:index.html". Sub-organizations are
	 * built recursively through makechart, and every member person is merged into page.ca_person,
	 * so a page ends up holding the persons of its whole subtree. The personnel page, UTLF file
	 * and spreadsheet are written before this page is closed.
	 */
	static UTLFOrganization makeOrganizationPage(EdbOrganization o) {
		// A cached page is returned without writing anything, so each organization is written once
		// even when several parents list it.
		UTLFOrganization page = made_organization_pages.get(o.eid() + ":index.html");
		if ( page != null ) return page;
		page = new UTLFOrganization(o, null, "index.html");
		// When open fails the page is returned without being cached, so a later call tries again.
		if ( !page.open() ) return page;
		page.contentsBegin();
		EdbPrint ep = page.ep;
		// The page is cached before its members are walked, so a member path that leads back to
		// this organization finds the cached page instead of recursing again.
		made_organization_pages.put(o.eid() + ":index.html", page);
		// The first section holds only the period label and the EID link; contentsEnd and
		// contentsBegin then start a new section for the member list.
		ep.print(createChronological(o.getDateFrom(), o.getDateTo(), "orange"), Misc.createLinkToEID(o));
		page.contentsEnd();
		// Second section: the member list, built with the same filters as makechart.
		page.contentsBegin();
		boolean listing = false;
		for ( EdbDatum datum : o.members() ) {
			if ( !datum.eidIsValid() ||
				 ( pickupPeriod ?
				   !datum.overlapPeriod(periodFrom, periodTo) :
				   !datum.atPresent() ) )
				continue;
			EdbTuple tuple = edb.getTuple(datum);
			if ( tuple == null ) continue;
			if ( !listing ) {
				ep.puts("<ul>\n");
				listing = true; }
			ep.puts("<li>");
			if ( tuple.isOrganization() ) {
				// The child page's persons are merged into this page after the child is fully
				// built, which carries persons up the tree level by level.
				UTLFOrganization cpage = makeOrganizationPage((EdbOrganization)tuple);
				makechart(ep, (EdbOrganization)tuple, 2);
				// The chart of the sub-organization starts at layer 2 because this page is its
				// first level.
				page.mergePerson(cpage); }
			else if ( tuple.isPerson() ) {
				UTLFPerson cpage = UTLFPerson.makePage(edb, tuple.createLogisticsId());
				if ( cpage != null ) {
					String buttonID = o.eid() + ":" + tuple.eid() + ":person";
					ep.print(Misc.createBlockOnOffButton(buttonID));
					ep.print(ep.createContent(tuple).linkTo("../../" + cpage.getPathForURL(), HTML.Attr.Target_blank, EdbDoc.TextWeight.Bold));
					ep.print(Misc.createBlockOnOffBody(buttonID, EdbDoc.createListing(EdbDoc.ListingType.Definition).add(EdbDoc.createDefinitionDescription().add(cpage.createDetail(false)))));
					// Direct person members are merged here, and the organization title is added
					// to the person's affiliation, which the list builders later print.
					page.mergePerson(cpage);
					// A person belonging to several organizations collects one affiliation entry
					// from each.
					cpage.addAffiliation(page.title); } }
			else if ( tuple.isPersonification() ) {
				EdbPerson person = edb.getPerson(((EdbPersonification)tuple).getPerson());
				if ( person != null ) {
					UTLFPerson cpage = UTLFPerson.makePage(edb, person.createLogisticsId());
					if ( cpage != null ) {
						String buttonID = o.eid() + ":" + person.eid() + ":person";
						ep.print(Misc.createBlockOnOffButton(buttonID));
						ep.print(ep.createContent(person).linkTo("../../" + cpage.getPathForURL(), HTML.Attr.Target_blank, EdbDoc.TextWeight.Bold));
						ep.print(new EdbDoc.RawText(" @"), new EdbDoc.Text(tuple.getCaption().getMainJapanese()));
						ep.print(Misc.createBlockOnOffBody(buttonID, EdbDoc.createListing(EdbDoc.ListingType.Definition).add(EdbDoc.createDefinitionDescription().add(cpage.createDetail(false)))));
						page.mergePerson(cpage);
						cpage.addAffiliation(page.title); } } }
			ep.puts("</li>\n"); }
		if ( listing )
			ep.puts("</ul>\n");
		// Runs after the member loop, so the personnel page sees every person merged from this
		// organization and its sub-organizations.
		makeOrganizationPersonnelPage(page, o);
		page.contentsEnd();
		// Last section: a link to the personnel page with the person count, and buttons that open
		// person.utlf and person.xlsx.
		page.contentsBegin();
		ep.print(new EdbDoc.Text("→"), new EdbDoc.Text("構成員").linkTo("personnel.html", HTML.Attr.Target_blank));
		// The count is the size of ca_person after all merging, so it includes the persons of
		// sub-organizations.
		ep.puts(" (" + page.ca_person.size() + "名)\n");
		ep.print(HTML.createInput_button(new EdbDoc.Text("UTLF"), HTML.Attr.v_onclick("window.open('person.utlf','_blank');")));
		ep.print(HTML.createInput_button(new EdbDoc.Text("XLSX"), HTML.Attr.v_onclick("window.open('person.xlsx','_blank');")));
		page.contentsEnd();
		page.close();
		return page; }

	/*======================================================================*
	 * Organization Personnel Page
	 *======================================================================*/
	static List<UPath> ussColumns = new ArrayList<UPath>(Arrays.asList(new UPath[] { new UPath("氏名"), new UPath("氏名", "人事"), new UPath("氏名", "学務"), new UPath("氏名", "EDB"), new UPath("氏名", "人事", "読"), new UPath("氏名", "学務", "読"), new UPath("氏名", "EDB", "読"), new UPath("職員番号"), new UPath("学務教員ID"), new UPath("EID"), new UPath("研究者番号"), new UPath("ID"), new UPath("職名"), new UPath("職名", "人事"), new UPath("職名", "学務"), new UPath("職名", "EDB"), new UPath("職名", "人事(職種)"), new UPath("所属"), new UPath("所属", "人事"), new UPath("所属", "学務"), new UPath("所属", "EDB"), new UPath("所属", "EDB(本務)"), new UPath("電話"), new UPath("電話", "内線"), new UPath("電話", "FAX"), new UPath("E-mail") }));
	/**
	 * Writes the organization's personnel.html, person.utlf and spreadsheet from the persons
	 * merged into ppage, and caches the page by "EID:personnel.html". Rows follow the order of
	 * ca_all_person, not the order in which members were found.
	 */
	static UTLFOrganization makeOrganizationPersonnelPage(UTLFOrganization ppage, EdbOrganization o) {
		// A cached page is returned at once, so each organization's personnel files are written
		// only once.
		UTLFOrganization page = made_organization_pages.get(o.eid() + ":personnel.html");
		if ( page != null ) return page;
		page = new UTLFOrganization(o, "構成員", "personnel.html");
		if ( !page.open() ) return page;
		EdbPrint ep = page.ep;
		made_organization_pages.put(o.eid() + ":personnel.html", page);
		ep.print(createChronological(o.getDateFrom(), o.getDateTo(), "orange"), Misc.createLinkToEID(o), HTML.HorizontalRule);
		// Copies the index page's persons into this page; the tables below depend on this merge.
		page.mergePerson(ppage);
		ep.print(HTML.createInput_button(new EdbDoc.Text("UTLF"), HTML.Attr.v_onclick("window.open('person.utlf','_blank');")));
		ep.print(HTML.createInput_button(new EdbDoc.Text("XLSX"), HTML.Attr.v_onclick("window.open('person.xlsx','_blank');")));
		int n = 0;
		UArray ua = new UArray();
		// With no persons the table is skipped, but person.utlf and the spreadsheet header are
		// still written.
		if ( page.ca_person.size() > 0 ) {
			EdbDoc.Container table = EdbDoc.createTable(HTML.Attr.Width_p100);
			// Walks every person in the global catalogue and keeps those in ca_person, which gives
			// all organizations the same ordering.
			int size = ca_all_person.size();
			for ( int i = 0; i < size; ++i ) {
				EdbEID id = ca_all_person.eid(i);
				// Membership is checked by EID in the merged catalogue.
				if ( page.ca_person.contains(id) ) {
					EdbPerson tuple = edb.getPerson(id);
					if ( tuple != null ) {
						++n;
						// Each person takes two table rows with the same background: a visible row
						// with a toggle button and name link, then a row with the collapsible
						// detail.
						EdbDoc.Container row = EdbDoc.createTableRow().bgc(getBGC(n));
						row.add(EdbDoc.createCell(n + ".", EdbDoc.TextAlign.Right));
						UTLFPerson cpage = UTLFPerson.makePage(edb, tuple.createLogisticsId());
						if ( cpage != null ) {
							row.add(EdbDoc.createCell(Misc.createBlockOnOffButton(tuple.eid() + ":person")));
							row.add(EdbDoc.createCell(ep.createContent(tuple).linkTo("../../" + cpage.getPathForURL(), HTML.Attr.Target_blank), EdbDoc.TextWeight.Bold));
							row.add(cpage.personLinkToEID());
							table.add(row);
							// The second row starts with two empty cells and puts the detail in a
							// cell spanning six columns.
							row = EdbDoc.createTableRow().bgc(getBGC(n));
							row.add(EdbDoc.createCell());
							row.add(EdbDoc.createCell());
							row.add(EdbDoc.createCell(1, 6).add(Misc.createBlockOnOffBody(tuple.eid() + ":person", cpage.createDetail(false))));
							table.add(row);
							// Only persons with a page contribute their dict to the UTLF array, so
							// its order matches the table rows.
							ua.addObject(cpage.dict); } } } }
			ep.print(table); }
		// write UTLF
		try {
			EdbCaption cap = o.getCaption();
			UTLF utlf = new UTLF();
			// The top subject is an identifier built from the page directory and "/person-list",
			// so each organization's list gets its own subject.
			utlf.setTopSubject(URI.create(new UTLFId("Directory/" + page.dir + "/person-list", "UTLF.edb.example").toString()));
			utlf.setTitle(cap.getMainJapanese() + "の構成員");
			utlf.setDateNow();
			utlf.setContent(new UTLFContent(ua));
			// person.utlf goes into topDir joined with the page's directory, the same place the
			// spreadsheet is saved below.
			utlf.write(IOUtility.openWriter(new File(new File(topDir, page.dir.toString()), "person.utlf"))); }
		catch ( UTLFException | IOException ex ) {
			System.err.println(ex); }
		// The HTML page is closed after the UTLF file is written and before the spreadsheet is
		// built.
		page.close();
		// spreadsheet
		EdbPrint uss = EdbPrint.getInstance(edb, "SPREADSHEET", EdbDoc.getInstance(edb, new EdbDocUSS()));
		uss.printStart(SHEET_NAME);
		uss.tableStart(0, 0);
		EdbDoc.Container row = EdbDoc.createTableRow();
		// Header cells are the column paths joined with ".", so the path 氏名/人事/読 becomes
		// "氏名.人事.読".
		for ( UPath p : ussColumns )
			row.add(EdbDoc.createCell(p.getString(".")));
		uss.print(row.enclosedBy(EdbDoc.CT.TableHead));
		if ( page.ca_person.size() > 0 ) {
			EdbDoc.Container body = new EdbDoc.Container(EdbDoc.CT.TableBody);
			int size = ca_all_person.size();
			for ( int i = 0; i < size; ++i ) {
				EdbEID id = ca_all_person.eid(i);
				if ( page.ca_person.contains(id) ) {
					EdbPerson tuple = edb.getPerson(id);
					if ( tuple != null ) {
						UTLFPerson cpage = UTLFPerson.makePage(edb, tuple.createLogisticsId());
						if ( cpage != null ) {
							EdbDoc.Container row1 = EdbDoc.createTableRow();
							for ( UPath p : ussColumns ) {
								EdbDoc.Container cell = EdbDoc.createCell();
								EdbDoc.Content delim = null;
								// Every string at the column's path in the person's dict goes into
								// the cell; a path with two values gives two lines and one with
								// none gives an empty cell.
								for ( UString oo : cpage.dict.getNodeObjectList(UString.class, p) ) {
									// delim starts as null, so nothing precedes the first value;
									// each later value is preceded by a newline.
									cell.add(delim);
									cell.addText(oo.getText());
									delim = HTML.RawText.NewLine; }
								row1.add(cell); }
							body.add(row1); } } } }
			uss.print(body); }
		uss.tableEnd();
		uss.printEnd();
		// Saves the sheets under topDir/page.dir with the base name SHEET_NAME through
		// ussSaverMgr, which main waits on before ending the session; an IOException is printed
		// and the page is still returned.
		try {
			((EdbDocUSS)uss.getDoc().getEngine()).getUSS().saveSpreadSheets(new File(new File(topDir, page.dir.toString()), SHEET_NAME), 64, ussSaverMgr); }
		catch ( IOException ex ) {
			System.err.println(ex); }
		// Returns the page that was just written; later calls for the same organization return it
		// from the cache.
		return page; } }
