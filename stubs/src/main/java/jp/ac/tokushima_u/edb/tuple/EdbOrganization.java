/* Stand-in for the EDB library's EdbOrganization (jp.ac.tokushima_u.edb.tuple): an organization, its period, parent and members. */
package jp.ac.tokushima_u.edb.tuple;

import java.util.ArrayList;
import java.util.List;

import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbDate;
import jp.ac.tokushima_u.edb.EdbDatum;
import jp.ac.tokushima_u.edb.EdbEID;
import jp.ac.tokushima_u.edb.EdbTuple;

public class EdbOrganization extends EdbTuple {
	final EdbEID upper;
	final int from, to;
	final List<EdbDatum> members;
	public EdbOrganization(EDB edb, UDict d) {
		super(edb, d);
		upper = new EdbEID(num(d, "upper", 0));
		from = num(d, "from", 0);
		to = num(d, "to", 99999999);
		List<EdbDatum> l = new ArrayList<EdbDatum>();
		for ( UDict m : d.getNodeObjectList(UDict.class, new UPath("member")) ) l.add(new EdbDatum(edb, m));
		members = List.copyOf(l); }
	public List<EdbDatum> members() { return members; }
	public EdbDate getDateFrom() { return new EdbDate(from); }
	public EdbDate getDateTo() { return new EdbDate(to); }
	// this or one of its ancestors is eid
	public boolean isInsideOf(EdbEID eid) {
		for ( EdbOrganization o = this; o != null; o = o.getParentOrganization() )
			if ( o.eid().equals(eid) ) return true;
		return false; }
	public EdbOrganization getParentOrganization() { return getEDB().getOrganization(upper); }
}
