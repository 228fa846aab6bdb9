/* Stand-in for the EDB library's EdbPerson (jp.ac.tokushima_u.edb.tuple): a person, an EDB user or not, and its other EIDs. */
package jp.ac.tokushima_u.edb.tuple;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbEID;
import jp.ac.tokushima_u.edb.EdbTuple;

public class EdbPerson extends EdbTuple {
	final boolean user;
	final Set<EdbEID> expand;
	public EdbPerson(EDB edb, UDict d) {
		super(edb, d);
		user = "true".equals(d.getText(new UPath("user"), "").trim());
		Set<EdbEID> s = new LinkedHashSet<EdbEID>();
		s.add(eid());
		for ( UObject o : d.getNodeObjectList(UObject.class, new UPath("expand")) ) s.add(new EdbEID(num(o.getText())));
		expand = Collections.unmodifiableSet(s); }
	public boolean isUser() { return user; }
	// its own EID first, then the others
	public Set<EdbEID> getExpand() { return expand; }
}
