/* Stand-in for the EDB library's EdbCondition (jp.ac.tokushima_u.edb): a test on a tuple, combined by AND (1) or OR (2). */
package jp.ac.tokushima_u.edb;

import java.util.List;
import java.util.function.Predicate;

public class EdbCondition {
	final Predicate<EdbTuple> p;
	EdbCondition(Predicate<EdbTuple> p) { this.p = p; }
	boolean test(EdbTuple t) { return p.test(t); }
	public static EdbCondition applyLogic(EDB edb, int logic, EdbCondition... cs) {
		List<EdbCondition> l = List.of(cs);
		switch ( logic ) {
		case 1: return new EdbCondition(t -> l.stream().allMatch(c -> c.test(t)));
		case 2: return new EdbCondition(t -> l.stream().anyMatch(c -> c.test(t)));
		default: throw new IllegalArgumentException("EdbCondition: unknown logic " + logic); } }
}
