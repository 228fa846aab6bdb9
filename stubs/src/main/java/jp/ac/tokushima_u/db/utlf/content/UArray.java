/* Stand-in for the UTLF library's UArray (jp.ac.tokushima_u.db.utlf.content): an ordered list of values. */
package jp.ac.tokushima_u.db.utlf.content;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UArray extends UObject implements Iterable<UObject> {
	final List<UObject> list = new ArrayList<UObject>();
	public UArray() {}
	public UArray(List<? extends UObject> l) { list.addAll(l); }
	public void addObject(UObject o) { list.add(o); }
	public int size() { return list.size(); }
	@Override public Iterator<UObject> iterator() { return list.iterator(); }
	// the same texts in the same order
	public boolean equivalentTo(UArray a) {
		if ( a == null || a.size() != size() ) return false;
		for ( int i = 0; i < size(); ++i )
			if ( !list.get(i).getText().equals(a.list.get(i).getText()) ) return false;
		return true; }
	@Override public String getText() {
		StringBuilder sb = new StringBuilder();
		for ( UObject o : list ) sb.append(sb.length() > 0 ? "\n" : "").append(o.getText());
		return sb.toString(); }
	@Override public UObject duplicate() {
		UArray a = new UArray();
		for ( UObject o : list ) a.list.add(o.duplicate());
		return withBasis(a); }
}
