/* Stand-in for the EDB library's EdbPersonification (jp.ac.tokushima_u.edb.tuple): a role that names the person who holds it. */
package jp.ac.tokushima_u.edb.tuple;

import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbEID;
import jp.ac.tokushima_u.edb.EdbTuple;

public class EdbPersonification extends EdbTuple {
	final EdbEID person;
	public EdbPersonification(EDB edb, UDict d) {
		super(edb, d);
		person = new EdbEID(num(d, "person", 0)); }
	public EdbEID getPerson() { return person; }
}
