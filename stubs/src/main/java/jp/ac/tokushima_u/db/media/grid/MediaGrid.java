/* Plain stand-in for the media library's MediaGrid (jp.ac.tokushima_u.db.media.grid): makes one in-process machine per
 * host that the grid's dict lists under "machine", runs the initializer on each, and reports on them. */
package jp.ac.tokushima_u.db.media.grid;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import jp.ac.tokushima_u.db.utlf.UTLFFactory;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UString;

public class MediaGrid<T extends MediaMachine> {
	final boolean shared; // kept as given: the stand-in's machines are all in this process
	final List<MediaMachineImpl> machines = new ArrayList<MediaMachineImpl>();
	String name;
	int vacuumed = 0;
	public MediaGrid(boolean s) { shared = s; }
	public void createMachines(UDict grid, UTLFFactory.RemoteMachineSpec spec, MediaMachineImpl.Initializer init) throws RemoteException, NotBoundException {
		name = spec.getName();
		PrintWriter err = new PrintWriter(System.err, true);
		for ( UString h : grid.getNodeObjectList(UString.class, new UPath("machine")) ) {
			MediaMachineImpl m = new MediaMachineImpl(h.getText());
			try { m.initialized = Boolean.TRUE.equals(init.execute(err)); }
			catch ( Exception ex ) { throw new RemoteException("Cannot initialize " + m.host, ex); }
			machines.add(m); } }
	public int size() { return machines.size(); }
	public void vacuum() { vacuumed += machines.size(); }
	public void showStatistics(PrintStream out) {
		out.println("MediaGrid " + name + ": " + machines.size() + " machines, " + vacuumed + " vacuumed");
		for ( MediaMachineImpl m : machines )
			out.println("  " + m.host + (m.initialized ? " initialized" : " not initialized")); }
}
