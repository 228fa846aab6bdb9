/* Stand-in for the UTLF library's UTLFException (jp.ac.tokushima_u.db.utlf): a malformed ID or UTLF file. */
package jp.ac.tokushima_u.db.utlf;

public class UTLFException extends Exception {
	public UTLFException(String msg) { super(msg); }
	public UTLFException(String msg, Throwable cause) { super(msg, cause); }
}
