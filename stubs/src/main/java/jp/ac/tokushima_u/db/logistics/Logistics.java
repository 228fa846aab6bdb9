/* Stand-in for the logistics library's Logistics (jp.ac.tokushima_u.db.logistics): hands out the repository client,
 * here a folder of UTLF records named by the setting utlf.repository (default stubs/data/repository). */
package jp.ac.tokushima_u.db.logistics;

import java.io.File;

import jp.ac.tokushima_u.db.utlf.repository.UTLFRepositoryClient;

public class Logistics {
	// ssl is kept for the caller's sake: the folder is read directly
	public static UTLFRepositoryClient createRepositoryClient(boolean cache, boolean ssl) {
		return new UTLFRepositoryClient(new File(System.getProperty("utlf.repository", "stubs/data/repository"))); }
}
