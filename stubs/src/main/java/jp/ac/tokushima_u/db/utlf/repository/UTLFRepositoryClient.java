/* Stand-in for the UTLF repository's client (jp.ac.tokushima_u.db.utlf.repository): instead of the repository server,
 * a folder whose *.utlf files are the records, indexed by their about ID. */
package jp.ac.tokushima_u.db.utlf.repository;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;

public class UTLFRepositoryClient {
	final File dir;
	Map<String, File> index;
	public UTLFRepositoryClient(File d) { dir = d; }
	synchronized Map<String, File> index() throws UTLFException, IOException {
		if ( index == null ) {
			index = new HashMap<String, File>();
			scan(dir); }
		return index; }
	void scan(File d) throws UTLFException, IOException {
		File[] fs = d.listFiles();
		if ( fs == null ) throw new IOException("No UTLF repository: " + d);
		for ( File f : fs ) {
			if ( f.isDirectory() ) scan(f);
			else if ( f.getName().endsWith(".utlf") ) {
				String id = new UTLF(f).getID();
				if ( id != null ) index.put(id, f); } } }
	// a new copy of the record each time, null when the repository lacks it
	public UTLF retrieve(UTLFId id) throws UTLFException, IOException {
		File f = index().get(id.toString());
		return f == null ? null : new UTLF(f); }
}
