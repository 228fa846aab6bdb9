/* Stand-in for the EDB library's EdbTuple (jp.ac.tokushima_u.edb): a tuple read from one dict of the data file. */
package jp.ac.tokushima_u.edb;

import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UPath;

import jp.ac.tokushima_u.edb.tuple.EdbOrganization;
import jp.ac.tokushima_u.edb.tuple.EdbPerson;
import jp.ac.tokushima_u.edb.tuple.EdbPersonification;

public class EdbTuple {
	final EDB edb;
	final EdbEID eid;
	final String xn;
	final EdbCaption caption;
	protected EdbTuple(EDB edb, UDict d) {
		this.edb = edb;
		eid = new EdbEID(num(d, "EID", 0));
		xn = d.getText(new UPath("XN"), "");
		caption = new EdbCaption(d.getText(new UPath("CAPTION"), ""), d.getText(new UPath("CAPTION", "Pronounce"), "")); }
	// the number in the key's node, def when there is none; NumberFormatException when it is no number
	protected static int num(UDict d, String key, int def) {
		String s = d.getText(new UPath(key), null);
		return s == null ? def : num(s); }
	protected static int num(String s) { return Integer.parseInt(s.trim()); }
	public EDB getEDB() { return edb; }
	public EdbEID eid() { return eid; }
	public String getXN() { return xn; }
	public EdbCaption getCaption() { return caption; }
	public boolean isOrganization() { return this instanceof EdbOrganization; }
	public boolean isPerson() { return this instanceof EdbPerson; }
	public boolean isPersonification() { return this instanceof EdbPersonification; }
	public UTLFId createLogisticsId() { return eid.createLogisticsId(); }
}
