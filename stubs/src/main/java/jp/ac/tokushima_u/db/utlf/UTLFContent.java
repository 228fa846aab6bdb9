/* Stand-in for the UTLF library's UTLFContent (jp.ac.tokushima_u.db.utlf): the value a UTLF carries. */
package jp.ac.tokushima_u.db.utlf;

import jp.ac.tokushima_u.db.utlf.content.UObject;

public class UTLFContent {
	UObject value;
	public UTLFContent(UObject v) { value = v; }
	public UObject getValue() { return value; }
}
