/* Stand-in for the EDB library's IOUtility (jp.ac.tokushima_u.db.common): opens UTF-8 (or named charset) writers. */
package jp.ac.tokushima_u.db.common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class IOUtility {
	public static PrintWriter openPrintWriter(File f) throws FileNotFoundException {
		return new PrintWriter(openWriter(f)); }
	public static PrintWriter openPrintWriter(File f, String cs) throws FileNotFoundException, UnsupportedEncodingException {
		return new PrintWriter(new OutputStreamWriter(new FileOutputStream(f), cs)); }
	public static Writer openWriter(File f) throws FileNotFoundException {
		return new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8); }
}
