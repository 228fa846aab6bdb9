/* Plain stand-in for the media library's Media (jp.ac.tokushima_u.db.media): reads the grid list, a UTLF whose content
 * dict names each grid's dict (SSL, machine), from the local file that the setting media.grid.url names instead of the
 * URL the caller gives; it holds the grid that the program sets. No remote machine is reached. */
package jp.ac.tokushima_u.db.media;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import jp.ac.tokushima_u.db.media.grid.MediaGrid;
import jp.ac.tokushima_u.db.media.grid.MediaMachine;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFFactory;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UPath;

public class Media {
	static MediaGrid<MediaMachine> grid;
	public static UDict getRemoteMachineGrid(URL url, String mode) throws UTLFException, IOException {
		String f = System.getProperty("media.grid.url");
		if ( f == null ) throw new IOException("Grid list " + url + " is not read here: set media.grid.url to a local file");
		UDict d = new UTLF(new File(f)).getContentDict();
		UDict g = d == null ? null : (UDict)d.getNodeObjectList(UDict.class, new UPath(mode)).stream().findFirst().orElse(null);
		if ( g == null ) throw new UTLFException("No grid named " + mode + " in " + f);
		return g; }
	public static UTLFFactory.RemoteMachineSpec getRemoteMachineSpec(boolean ssl, String keystore) {
		return new UTLFFactory.RemoteMachineSpec(ssl); }
	public static void setMediaGrid(MediaGrid<MediaMachine> g) { grid = g; }
}
