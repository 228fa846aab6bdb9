/* Stand-in for the EDB library's TextUtility (jp.ac.tokushima_u.db.common): text tests and conversions. */
package jp.ac.tokushima_u.db.common;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class TextUtility {
	public static boolean textIsValid(CharSequence s) {
		return s != null && s.length() > 0; }
	// leading digits of the text (after an optional sign), 0 when there are none
	public static int textToInteger(String s) {
		if ( s == null ) return 0;
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\s*([+-]?\\d+)").matcher(s);
		if ( !m.find() ) return 0;
		try { return Integer.parseInt(m.group(1)); }
		catch ( NumberFormatException ex ) { return 0; } }
	public static String textURLEncode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8); }
}
