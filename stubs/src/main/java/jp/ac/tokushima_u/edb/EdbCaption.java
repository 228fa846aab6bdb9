/* Stand-in for the EDB library's EdbCaption (jp.ac.tokushima_u.edb): a tuple's caption and its pronunciation. */
package jp.ac.tokushima_u.edb;

public class EdbCaption {
	final String main, pronounce;
	EdbCaption(String m, String p) { main = m; pronounce = p; }
	public String getMainJapanese() { return main; }
}
