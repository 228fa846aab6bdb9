/*
 * Writes one generated XHTML page through the EDB document printer. HTMLPage creates the directory
 * under UTLFDirectory.topDir, writes to a ".tmp" sibling and only at close() moves it over the
 * real file, so a failed run leaves any earlier page in place. Calls must go open(), then any
 * contentsBegin()/contentsEnd() and other output through ep, then close(). MyHTML supplies the
 * page prolog and epilogue that the printer emits around that body.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import jp.ac.tokushima_u.db.common.ChronoUtility;
import jp.ac.tokushima_u.db.common.IOUtility;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbPrint;
import jp.ac.tokushima_u.edb.doc.HTML;

public class HTMLPage {
    EDB edb;
    String filename = "index.html";
    String title_suffix;
    EdbPrint ep;
    PrintWriter pw;
    File myFile;
    File tmpFile;
    File dir;
    File path;
    File getPath() { return path; }
    
    /**
     * Header and trailer must stay paired: the header leaves html, body and the "container" div
     * open, and enginePutDocumentTrailer closes exactly those three.
     */
    public static class MyHTML extends HTML {
	@Override
	public void enginePutDocumentHeader(CharSequence title) {
	    enginePuts("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");
	    enginePuts("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n");
	    enginePuts("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"ja\" lang=\"ja\">\n");
	    enginePuts("	<head>\n");
	    enginePuts("		<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n");
	    enginePuts("		<meta http-equiv=\"Content-Style-Type\" content=\"text/css; charset=utf-8\" />\n");
	    enginePuts("		<link rel=\"stylesheet\" type=\"text/css\" href=\"/css/common.css\" />\n");
	    // Every page title gets the fixed "UTLF Directory : " prefix before the text passed in.
	    engineTextPuts3("		<title>", "UTLF Directory : "+title, "</title>\n");
	    enginePuts("<style type=\"text/css\">\n");
	    enginePuts("<!--\n");
	    enginePuts(".caution { color:#e00000; }\n");
	    enginePuts(".notice { color:#c04040; }\n");
	    enginePuts(".variable { color:#0000ff; }\n");
	    enginePuts(".comment { color:green; font-size:small; }\n");
	    enginePuts(".description { font-size:small; }\n");
	    enginePuts("-->\n");
	    enginePuts("</style>\n");
	    enginePuts("</head>\n");
	    enginePuts("<body>\n");
	    enginePuts("	<div id=\"container\">\n");
	}
	@Override
	public void enginePutDocumentTrailer() {
	    enginePuts("		</div>\n");
	    enginePuts("	</body>\n");
	    enginePuts("</html>\n");
	}
    }

    /**
     * dirname and fn are relative; open() resolves them against UTLFDirectory.topDir, while
     * getPath() returns the relative form.
     */
    public HTMLPage(EDB ec, String suffix, String dirname, String fn) {
	edb = ec;
	title_suffix = suffix;
	filename = fn;
	dir = new File(dirname);
	path = new File(dirname,filename);
    }
    public boolean open(String title) {
	try {
	    // mkdirs() result is ignored; a missing directory surfaces as the FileNotFoundException
	    // below.
	    new File(UTLFDirectory.topDir,dir.toString()).mkdirs();
	    myFile = new File(UTLFDirectory.topDir,path.toString());
	    // written to a temporary file first, renamed into place on close()
	    tmpFile = new File(myFile+".tmp");
	    // If this throws, open() returns false and ep and pw stay unset, so close() must not be
	    // called.
	    pw = IOUtility.openPrintWriter(tmpFile);
	    final EdbDoc doc = EdbDoc.getInstance(edb, MyHTML.class, pw);
	    ep = EdbPrint.getInstance(edb, "CAPTION", doc);
	    // The suffix is appended only when textIsValid accepts it; e.g. title "Staff" with suffix
	    // "2" gives "Staff (2)", with an empty suffix just "Staff".
	    ep.printStart(title+(TextUtility.textIsValid(title_suffix) ? " ("+title_suffix+")" : ""));
	    // The blockonoff script is printed once here, before any body content whose toggle buttons
	    // call it.
	    Misc.setupJavaScript(ep);
	    ep.print(
		     new EdbDoc.Container(EdbDoc.CT.Division,HTML.Attr.v_id("header")).add(
										 EdbDoc.createHeading(1, title+(TextUtility.textIsValid(title_suffix) ? " ("+title_suffix+")" : "")),
										 EdbDoc.createParagraph("("+ChronoUtility.toDateTimeText(edb.getNow())+")")
										 )
		     );
	    return true;
	} catch (FileNotFoundException ex) {
	    System.err.println(ex);
	}
	return false;
    }
    public void contentsBegin() {
	ep.puts("<div class=\"contents\">\n");
    }
    public void contentsEnd() {
	ep.puts("</div>\n\n");
    }
    /**
     * Prints the footer with the current EDB time, ends the document and closes the writer before
     * the move, so the temp file is complete when it replaces the target.
     */
    public boolean close() {
	ep.print(
		 new EdbDoc.Container(EdbDoc.CT.Division,HTML.Attr.v_id("footer")).add(
										       new EdbDoc.Text("Sample Working Group <wg (at) example (dot) example>"),
										       new EdbDoc.Text(" at "),
										       new EdbDoc.Text(ChronoUtility.toDateTimeText(edb.getNow())+"."),
										       EdbDoc.RawText.NewLine
										       )
		 );
	ep.printEnd();
	pw.close();
	try {
	    // REPLACE_EXISTING lets a rerun overwrite the previous page; on failure the error is
	    // printed, false is returned and the .tmp file remains.
	    Files.move(tmpFile.toPath(), myFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
	    return true;
	} catch (IOException ex) {
	    System.err.println(ex);
	}
	return false;
    }
}
