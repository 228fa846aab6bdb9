/* Stand-in for the EDB library's EdbPrint (jp.ac.tokushima_u.edb): prints EdbDoc contents through the document's engine */
package jp.ac.tokushima_u.edb;

public class EdbPrint {
	final EDB edb;
	final EdbDoc doc;
	EdbPrint(EDB edb, EdbDoc doc) { this.edb = edb; this.doc = doc; }
	/** style: how tuples are shown by createContent; the stand-in knows only "CAPTION" (and shows captions for any) */
	public static EdbPrint getInstance(EDB edb, String style, EdbDoc doc) { return new EdbPrint(edb, doc); }
	public EDB getEDB() { return edb; }
	public EdbDoc getDoc() { return doc; }
	public void printStart(String title) { doc.getEngine().enginePutDocumentHeader(title); }
	public void printEnd() {
		doc.getEngine().enginePutDocumentTrailer();
		if(doc.getEngine().pw != null) doc.getEngine().pw.flush();
	}
	public void print(EdbDoc.Content... cs) {
		if(cs != null) for(EdbDoc.Content c : cs) if(c != null) doc.getEngine().enginePrint(c);
	}
	public void puts(String s) { if(s != null) doc.getEngine().enginePuts(s); }
	public void tableStart(int border, int padding) { doc.getEngine().engineTableStart(border, padding); }
	public void tableEnd() { doc.getEngine().engineTableEnd(); }
	public EdbDoc.Container createContent(EdbTuple t) { return new EdbDoc.Text(t.getCaption().getMainJapanese()); }
}
