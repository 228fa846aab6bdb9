/* Stand-in for the UTLF library's UString (jp.ac.tokushima_u.db.utlf.content): a text value. */
package jp.ac.tokushima_u.db.utlf.content;

public class UString extends UObject {
	String text;
	public UString(String s) { text = s == null ? "" : s; }
	@Override public String getText() { return text; }
	@Override public UObject duplicate() { return withBasis(new UString(text)); }
	@Override public String toString() { return text; }
}
