/* Plain stand-in for the UTLF library's UTLFFactory (jp.ac.tokushima_u.db.utlf): only the remote machine's
 * specification, whose name and code base are kept; no machine is reached through it. */
package jp.ac.tokushima_u.db.utlf;

public class UTLFFactory {
	public static class RemoteMachineSpec {
		boolean ssl;
		String name, codebase;
		public RemoteMachineSpec(boolean ssl) { this.ssl = ssl; }
		public void setName(String n) { name = n; }
		public String getName() { return name; }
		public void setImplCodebase(String c) { codebase = c; } }
}
