/* Stand-in for the media library's USS (jp.ac.tokushima_u.db.media): sheets of text rows, saved as .xlsx with Apache POI by a pool of workers */
package jp.ac.tokushima_u.db.media;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class USS {
	// POI logs through Log4j's API, which has no provider here: its simple logger, not a warning on each run
	static { System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory"); }
	/** a pool of daemon worker threads running save jobs */
	public static class SaverMgr {
		final ExecutorService ex;
		final Deque<Future<?>> jobs = new ArrayDeque<>();
		public SaverMgr(int workers) {
			ex = Executors.newFixedThreadPool(Math.max(1, workers), r -> {
				final Thread t = new Thread(r, "USS.SaverMgr");
				t.setDaemon(true);
				return t;
			});
		}
		void submit(Callable<?> job) { synchronized(jobs) { jobs.add(ex.submit(job)); } }
		/** waits for every job given so far; a failed job's exception goes to System.err */
		public void waitForWorkers() {
			for(;;) {
				final Future<?> f;
				synchronized(jobs) { if((f = jobs.poll()) == null) return; }
				try { f.get(); }
				catch(ExecutionException e) { e.getCause().printStackTrace(System.err); }
				catch(InterruptedException e) { Thread.currentThread().interrupt(); return; }
			}
		}
	}
	static class Sheet {
		final String name;
		final List<List<String>> rows = new ArrayList<>();
		Sheet(String name) { this.name = name; }
	}
	final List<Sheet> sheets = new ArrayList<>();
	/** a new sheet's rows */
	List<List<String>> addSheet(String name) {
		final Sheet s = new Sheet(name);
		sheets.add(s);
		return s.rows;
	}

	/** writes base.xlsx, one sheet per sheet here, as a job of mgr; width caps a column, in characters */
	public void saveSpreadSheets(File base, int width, SaverMgr mgr) throws IOException {
		final File f = new File(base.getPath() + ".xlsx");
		mgr.submit(() -> { write(f, sheets, width); return f; });
	}
	static void write(File f, List<Sheet> ss, int width) throws IOException {
		try(XSSFWorkbook wb = new XSSFWorkbook()) {
			final CellStyle wrap = wb.createCellStyle();
			wrap.setWrapText(true);
			wrap.setVerticalAlignment(VerticalAlignment.TOP);
			for(Sheet s : ss) {
				final XSSFSheet sh = wb.createSheet(WorkbookUtil.createSafeSheetName(s.name));
				final List<Integer> w = new ArrayList<>();
				for(int r = 0; r < s.rows.size(); r++) {
					final XSSFRow row = sh.createRow(r);
					final List<String> cs = s.rows.get(r);
					for(int c = 0; c < cs.size(); c++) {
						while(w.size() <= c) w.add(0);
						final String v = cs.get(c);
						if(v.isEmpty()) continue;
						row.createCell(c).setCellValue(v);
						if(v.indexOf('\n') >= 0) row.getCell(c).setCellStyle(wrap);
						for(String l : v.split("\n")) w.set(c, Math.max(w.get(c), columns(l)));
					}
				}
				for(int c = 0; c < w.size(); c++) sh.setColumnWidth(c, Math.min(255, Math.max(2, Math.min(width, w.get(c) + 1))) * 256);
			}
			try(OutputStream os = new FileOutputStream(f)) { wb.write(os); }
		}
	}
	/** the columns a line takes: CJK and full-width characters count two */
	static int columns(String l) { return l.codePoints().map(cp -> cp >= 0x2e80 ? 2 : 1).sum(); }
}
