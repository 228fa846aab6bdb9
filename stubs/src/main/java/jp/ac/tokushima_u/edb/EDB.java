/* Stand-in for the EDB library's EDB (jp.ac.tokushima_u.edb): the database server, answering from the UTLF file named by edb.data, with a worker pool. */
package jp.ac.tokushima_u.edb;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.content.UArray;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.edb.tuple.EdbOrganization;
import jp.ac.tokushima_u.edb.tuple.EdbPerson;
import jp.ac.tokushima_u.edb.tuple.EdbPersonification;

public class EDB {
	public static EdbEID EID_MyOrganizationTop = new EdbEID(10);
	static final Set<String> REGULAR_TEACHERS = Set.of("教授", "准教授", "講師", "助教");
	public EdbCatalogue ca_omitCaption;
	// built by connect(), then only read
	volatile Map<EdbEID, EdbTuple> tuples = Map.of();
	volatile Map<String, List<EdbTuple>> tables = Map.of();
	volatile int present;

	/*---- connection ----*/
	public boolean connect() {
		File f = new File(System.getProperty("edb.data", "stubs/data/edb.utlf"));
		try {
			load(new UTLF(f).getContent());
			return true; }
		catch ( UTLFException | IOException | RuntimeException ex ) {
			System.err.println("EDB: cannot read " + f + ": " + ex);
			return false; } }
	public boolean connect(String pkcs12, char[] pass) {
		try ( InputStream in = new FileInputStream(pkcs12) ) {
			KeyStore.getInstance("PKCS12").load(in, pass); }
		catch ( IOException | GeneralSecurityException ex ) {
			System.err.println("EDB: cannot open the key store " + pkcs12 + ": " + ex);
			return false; }
		return connect(); }
	void load(UObject c) throws UTLFException {
		if ( !(c instanceof UArray) ) throw new UTLFException("the content is not an array of tuples");
		Map<EdbEID, EdbTuple> m = new HashMap<EdbEID, EdbTuple>();
		Map<String, List<EdbTuple>> tb = new HashMap<String, List<EdbTuple>>();
		for ( UObject o : (UArray)c ) {
			if ( !(o instanceof UDict) ) throw new UTLFException("a tuple is not a dict: " + o.getText());
			UDict d = (UDict)o;
			String xn = d.getText(new UPath("XN"), "");
			EdbTuple t;
			switch ( xn ) {
			case "organization": t = new EdbOrganization(this, d); break;
			case "person": t = new EdbPerson(this, d); break;
			case "personification": t = new EdbPersonification(this, d); break;
			default: t = new EdbTuple(this, d); }
			m.put(t.eid(), t);
			tb.computeIfAbsent(xn, k -> new ArrayList<EdbTuple>()).add(t); }
		tuples = m;
		tables = tb; }
	List<EdbTuple> table(String xn) { return tables.getOrDefault(xn, List.of()); }

	public static URI createWebBrowserURL(EdbEID eid) { return URI.create("https://web.edb.example/cgi-bin/edb_browse?EID=" + eid); }
	public static URI createEdbClientURL(EdbEID eid) { return URI.create("https://web.edb.example/cgi-bin/edb_client?EID=" + eid); }

	/*---- time ----*/
	public LocalDateTime getNow() { return LocalDateTime.now(); }
	public void setPresent(int yyyymmdd) { present = yyyymmdd; }
	// yyyymmdd: the one set, else today
	int present() {
		int p = present;
		if ( p != 0 ) return p;
		LocalDate d = LocalDate.now();
		return d.getYear() * 10000 + d.getMonthValue() * 100 + d.getDayOfMonth(); }

	/*---- workers ----*/
	int workers = Runtime.getRuntime().availableProcessors();
	boolean keepAlive;
	ExecutorService pool;
	int running; // jobs started, not yet finished
	public synchronized void setWorkers(int n) {
		workers = Math.max(1, n);
		closePool(); }
	public synchronized void setWorkerKeepAlive(boolean b) { keepAlive = b; }
	public synchronized <A, B> void startWorker(BiConsumer<A, B> f, A a, B b) {
		if ( pool == null )
			pool = Executors.newFixedThreadPool(workers, r -> {
					Thread t = new Thread(r, "EDB-worker");
					t.setDaemon(true);
					return t; });
		pool.execute(() -> {
				try { f.accept(a, b); }
				catch ( Throwable ex ) {
					System.err.println("EDB: a worker failed: " + ex);
					ex.printStackTrace(); }
				finally { done(); } });
		running++; }
	synchronized void done() { if ( --running == 0 ) notifyAll(); }
	public synchronized void waitForWorkers() {
		boolean intr = false;
		while ( running > 0 )
			try { wait(); }
			catch ( InterruptedException ex ) { intr = true; }
		if ( !keepAlive ) closePool();
		if ( intr ) Thread.currentThread().interrupt(); }
	// queued jobs still run
	synchronized void closePool() {
		if ( pool != null ) pool.shutdown();
		pool = null; }
	public void egBegin() {}
	public void egEnd() {}
	public void egClose() { closePool(); }

	/*---- look-ups ----*/
	public EdbCatalogue egLook(String table) {
		EdbCatalogue ca = new EdbCatalogue(this);
		for ( EdbTuple t : table(table) ) ca.add(t.eid(), null);
		return ca; }
	public EdbCatalogue egLook(EdbTableCondition tc) {
		EdbCatalogue ca = new EdbCatalogue(this);
		for ( EdbTuple t : table(tc.table) ) if ( tc.test(t) ) ca.add(t.eid(), null);
		return ca; }
	public EdbTuple getTuple(EdbEID eid) { return eid == null ? null : tuples.get(eid); }
	public EdbTuple getTuple(EdbDatum d) { return d == null ? null : getTuple(d.eid()); }
	public EdbPerson getPerson(EdbEID eid) {
		EdbTuple t = getTuple(eid);
		return t instanceof EdbPerson ? (EdbPerson)t : null; }
	public EdbOrganization getOrganization(EdbEID eid) {
		EdbTuple t = getTuple(eid);
		return t instanceof EdbOrganization ? (EdbOrganization)t : null; }
	public boolean titleIsRegularTeacher(EdbDatum title) {
		EdbTuple t = getTuple(title);
		return t != null && REGULAR_TEACHERS.contains(t.getCaption().getMainJapanese()); }
}
