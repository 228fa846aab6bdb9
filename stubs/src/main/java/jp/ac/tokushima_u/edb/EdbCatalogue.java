/* Stand-in for the EDB library's EdbCatalogue (jp.ac.tokushima_u.edb): (EID, object) pairs in order, each EID once. */
package jp.ac.tokushima_u.edb;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EdbCatalogue {
	final List<EdbEID> eids = new ArrayList<EdbEID>();
	final List<Object> objs = new ArrayList<Object>();
	final Set<EdbEID> set = new HashSet<EdbEID>();
	public EdbCatalogue() {}
	public EdbCatalogue(EDB edb) {}
	// each pair's object becomes its tuple
	public synchronized void prefetchObjects(EDB edb) {
		for ( int i = 0; i < eids.size(); i++ ) objs.set(i, edb.getTuple(eids.get(i))); }
	public synchronized List<EdbEID> eidList() { return List.copyOf(eids); }
	// a second add of the same EID is ignored
	public synchronized void add(EdbEID eid, Object o) {
		if ( set.add(eid) ) { eids.add(eid); objs.add(o); } }
	public synchronized int size() { return eids.size(); }
	public synchronized boolean contains(EdbEID eid) { return set.contains(eid); }
	public synchronized Object getObject(int i) { return objs.get(i); }
	public synchronized EdbEID eid(int i) { return eids.get(i); }
}
