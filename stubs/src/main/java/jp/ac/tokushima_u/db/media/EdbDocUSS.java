/* Stand-in for the media library's EdbDocUSS (jp.ac.tokushima_u.db.media): an EdbDoc engine collecting printed table rows into USS sheets */
package jp.ac.tokushima_u.db.media;

import java.util.ArrayList;
import java.util.List;

import jp.ac.tokushima_u.edb.EdbDoc;

public class EdbDocUSS extends EdbDoc {
	final USS uss = new USS();
	List<List<String>> rows;
	public USS getUSS() { return uss; }
	/** starts a sheet named title */
	@Override public void enginePutDocumentHeader(CharSequence title) { rows = uss.addSheet(title == null ? "" : title.toString()); }
	@Override protected void enginePuts(String s) {}
	@Override protected void engineTableStart(int border, int padding) {}
	@Override protected void engineTableEnd() {}
	/** every table row becomes a sheet row of its cells' plain text */
	@Override protected void enginePrint(Content c) {
		if(!(c instanceof Container k)) return;
		if(ct(k) == CT.TableRow) {
			final List<String> row = new ArrayList<>();
			cells(k, row);
			rows.add(row);
		}
		else for(Content x : kids(k)) enginePrint(x);
	}
	/** the cells of a row, looking through containers of no kind */
	static void cells(Container k, List<String> row) {
		for(Content x : kids(k)) if(x instanceof Container y) {
			if(ct(y) == CT.Cell) {
				final StringBuilder sb = new StringBuilder();
				flat(y, sb);
				row.add(sb.toString());
			}
			else if(ct(y) == null) cells(y, row);
		}
	}
	static void flat(Content c, StringBuilder sb) {
		sb.append(c == RawText.NBSpace ? "\u00a0" : text(c));
		if(c instanceof Container k) for(Content x : kids(k)) flat(x, sb);
	}
}
