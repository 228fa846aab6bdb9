/* Stand-in for the UTLF library's UDate (jp.ac.tokushima_u.db.utlf.content): a date, compared with YYYY-MM-DD text. */
package jp.ac.tokushima_u.db.utlf.content;

import java.time.LocalDate;

public class UDate {
	final String text;
	UDate(String t) { text = t; }
	public static UDate today() { return new UDate(LocalDate.now().toString()); }
	public int compareTo(String s) { return text.compareTo(s); }
	@Override public String toString() { return text; }
}
