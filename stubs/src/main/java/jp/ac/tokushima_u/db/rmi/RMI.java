/* Plain stand-in for the EDB library's RMI settings (jp.ac.tokushima_u.db.rmi): keeps the verbose flag; no RMI is set up. */
package jp.ac.tokushima_u.db.rmi;

public class RMI {
	static boolean verbose = false;
	public static void setVerbose(boolean b) { verbose = b; }
	public static boolean getVerbose() { return verbose; }
}
