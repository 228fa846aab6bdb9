/* Stand-in for the UTLF library's UTLFId (jp.ac.tokushima_u.db.utlf): an ID of the form utlf://SYSTEM/LOCAL. */
package jp.ac.tokushima_u.db.utlf;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.tokushima_u.db.utlf.content.UReference;

public class UTLFId {
	static final Pattern FORM = Pattern.compile("^utlf://([^/]+)/(.+)$");
	String system, local;
	public UTLFId(String id) throws UTLFException {
		Matcher m = id == null ? null : FORM.matcher(id);
		if ( m == null || !m.matches() ) throw new UTLFException("Not a UTLF ID: " + id);
		system = m.group(1);
		local = m.group(2); }
	public UTLFId(UReference r) throws UTLFException { this(r.getText()); }
	public UTLFId(String lid, String sys) throws UTLFException { this("utlf://" + sys + "/" + lid); }
	public String getSystemId() { return system; }
	// the given group of the local ID's match, null when the pattern doesn't match
	public String getLocalId(Pattern p, int group) {
		Matcher m = p.matcher(local);
		return m.matches() ? m.group(group) : null; }
	@Override public String toString() { return "utlf://" + system + "/" + local; }
	@Override public boolean equals(Object o) { return o instanceof UTLFId && o.toString().equals(toString()); }
	@Override public int hashCode() { return toString().hashCode(); }
}
