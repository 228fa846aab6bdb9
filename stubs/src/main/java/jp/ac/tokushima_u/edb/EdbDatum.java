/* Stand-in for the EDB library's EdbDatum (jp.ac.tokushima_u.edb): an EID with a period (an organization's member or a member's title). */
package jp.ac.tokushima_u.edb;

import java.util.ArrayList;
import java.util.List;

import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UPath;

public class EdbDatum {
	final EDB edb;
	final EdbEID eid;
	final int from, to;
	final List<EdbDatum> titles = new ArrayList<EdbDatum>();
	// d: nodes EID, from, to (missing: the open ends) and title dicts
	public EdbDatum(EDB edb, UDict d) {
		this.edb = edb;
		eid = new EdbEID(EdbTuple.num(d, "EID", 0));
		from = EdbTuple.num(d, "from", 0);
		to = EdbTuple.num(d, "to", 99999999);
		for ( UDict t : d.getNodeObjectList(UDict.class, new UPath("title")) ) titles.add(new EdbDatum(edb, t)); }
	public boolean eidIsValid() { return eid.isValid(); }
	public EdbEID eid() { return eid; }
	public boolean atPresent() {
		int p = edb.present();
		return from <= p && p <= to; }
	public boolean overlapPeriod(int from, int to) { return this.from <= to && from <= this.to; }
	public Iterable<EdbDatum> iterable(String column) {
		return "@.title".equals(column) ? List.copyOf(titles) : List.of(); }
}
