/* Plain stand-in for the media library's MediaMachineImpl (jp.ac.tokushima_u.db.media.grid): an in-process machine
 * named after a host of the grid list; its Initializer is the job run on each machine as it is made. */
package jp.ac.tokushima_u.db.media.grid;

import java.io.PrintWriter;

public class MediaMachineImpl implements MediaMachine {
	public static class Initializer {
		public Boolean execute(PrintWriter err) throws Exception { return Boolean.TRUE; } }
	final String host;
	boolean initialized;
	public MediaMachineImpl(String h) { host = h; }
}
