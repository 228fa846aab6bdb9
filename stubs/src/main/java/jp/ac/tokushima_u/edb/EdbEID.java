/* Stand-in for the EDB library's EdbEID (jp.ac.tokushima_u.edb): the number of a tuple, an EID. */
package jp.ac.tokushima_u.edb;

import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;

public class EdbEID {
	final int value;
	public EdbEID(int n) { value = n; }
	public int get() { return value; }
	public boolean isValid() { return value > 0; }
	// the tuple's ID in the UTLF repository
	public UTLFId createLogisticsId() {
		try { return new UTLFId("utlf://EDB.db.tokushima-u.ac.jp/EID=" + value); }
		catch ( UTLFException ex ) { throw new IllegalStateException(ex); } }
	@Override public boolean equals(Object o) { return o instanceof EdbEID && ((EdbEID)o).value == value; }
	@Override public int hashCode() { return value; }
	@Override public String toString() { return Integer.toString(value); }
}
