/* Stand-in for the UTLF repository's resolver (jp.ac.tokushima_u.db.utlf.repository): resolves an ID through the client. */
package jp.ac.tokushima_u.db.utlf.repository;

import java.io.IOException;

import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;

public class UTLFRepositoryResolver {
	final UTLFRepositoryClient client;
	// depth: how far the real resolver follows references; the folder needs none
	public UTLFRepositoryResolver(UTLFRepositoryClient c, int depth) { client = c; }
	public UTLF resolve(UTLFId id) throws UTLFException, IOException { return client.retrieve(id); }
}
