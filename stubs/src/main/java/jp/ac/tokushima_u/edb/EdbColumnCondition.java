/* Stand-in for the EDB library's EdbColumnCondition (jp.ac.tokushima_u.edb): a test of "EID", "@.upper" or "@.member" against an EID. */
package jp.ac.tokushima_u.edb;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import jp.ac.tokushima_u.edb.tuple.EdbOrganization;
import jp.ac.tokushima_u.edb.tuple.EdbPerson;

public class EdbColumnCondition extends EdbCondition {
	EdbColumnCondition(Predicate<EdbTuple> p) { super(p); }
	public static EdbColumnCondition createCondition(EDB edb, String column, EdbEID eid) {
		return createCondition(edb, column, eid, true); }
	// tree: "@.upper" matches any ancestor, "@.member" also the members of the organizations below
	public static EdbColumnCondition createCondition(EDB edb, String column, EdbEID eid, boolean tree) {
		switch ( column ) {
		case "EID": return new EdbColumnCondition(t -> t.eid().equals(eid));
		case "@.upper": return organization(o -> {
				EdbOrganization p = o.getParentOrganization();
				return p != null && ( tree ? p.isInsideOf(eid) : p.eid().equals(eid) ); });
		case "@.member":
			Set<EdbEID> s = new HashSet<EdbEID>();
			s.add(eid);
			EdbPerson p = edb.getPerson(eid);
			if ( p != null ) s.addAll(p.getExpand());
			Predicate<EdbOrganization> has = o -> o.members().stream().anyMatch(d -> s.contains(d.eid()));
			if ( !tree ) return organization(has);
			return organization(o -> edb.table("organization").stream()
								.anyMatch(x -> ((EdbOrganization)x).isInsideOf(o.eid()) && has.test((EdbOrganization)x)));
		default: throw new IllegalArgumentException("EdbColumnCondition: unknown column " + column); } }
	static EdbColumnCondition organization(Predicate<EdbOrganization> p) {
		return new EdbColumnCondition(t -> t instanceof EdbOrganization && p.test((EdbOrganization)t)); }
}
