/* Stand-in for the UTLF library's UObject (jp.ac.tokushima_u.db.utlf.content): a value, with the URI of its basis. */
package jp.ac.tokushima_u.db.utlf.content;

import java.net.URI;

public abstract class UObject {
	URI basis;
	public URI getBasis() { return basis; }
	public void setBasis(URI u) { basis = u; }
	public abstract String getText();
	public abstract UObject duplicate();
	public boolean isReference() { return false; }
	public UReference asReference() { return isReference() ? (UReference)this : null; }
	<T extends UObject> T withBasis(T o) { o.basis = basis; return o; }
}
