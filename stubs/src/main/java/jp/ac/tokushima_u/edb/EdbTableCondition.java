/* Stand-in for the EDB library's EdbTableCondition (jp.ac.tokushima_u.edb): a table and the conditions its tuples must all meet. */
package jp.ac.tokushima_u.edb;

import java.util.ArrayList;
import java.util.List;

public class EdbTableCondition {
	final String table;
	final List<EdbCondition> cs = new ArrayList<EdbCondition>();
	public EdbTableCondition(EDB edb, String table) { this.table = table; }
	public void addCondition(EdbCondition c) { cs.add(c); }
	boolean test(EdbTuple t) {
		for ( EdbCondition c : cs ) if ( !c.test(t) ) return false;
		return true; }
}
