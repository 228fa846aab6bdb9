/* Stand-in for the UTLF library's UReference (jp.ac.tokushima_u.db.utlf.content): a value that names a UTLF by its ID. */
package jp.ac.tokushima_u.db.utlf.content;

import jp.ac.tokushima_u.db.utlf.UTLFId;

public class UReference extends UString {
	public UReference(String id) { super(id); }
	public UReference(UTLFId id) { super(id.toString()); }
	@Override public boolean isReference() { return true; }
	@Override public UObject duplicate() { return withBasis(new UReference(text)); }
}
