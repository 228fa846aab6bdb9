/* Stand-in for the EDB library's EdbFile (jp.ac.tokushima_u.edb): opens a local file. */
package jp.ac.tokushima_u.edb;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class EdbFile {
	public static InputStream openForRead(File f) throws IOException {
		return new BufferedInputStream(new FileInputStream(f)); }
}
