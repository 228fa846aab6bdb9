/* Stand-in for the UTLF library's UPath (jp.ac.tokushima_u.db.utlf.content): a list of dictionary keys, one per argument. */
package jp.ac.tokushima_u.db.utlf.content;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UPath implements Comparable<UPath> {
	final List<String> keys = new ArrayList<String>();
	public UPath(String... k) { keys.addAll(Arrays.asList(k)); }
	public UPath(UPath p, String... k) { keys.addAll(p.keys); keys.addAll(Arrays.asList(k)); }
	public String getString(String sep) { return String.join(sep, keys); }
	@Override public int compareTo(UPath p) {
		for ( int i = 0; i < keys.size() && i < p.keys.size(); ++i ) {
			int c = keys.get(i).compareTo(p.keys.get(i));
			if ( c != 0 ) return c; }
		return keys.size() - p.keys.size(); }
	@Override public String toString() { return getString("."); }
}
