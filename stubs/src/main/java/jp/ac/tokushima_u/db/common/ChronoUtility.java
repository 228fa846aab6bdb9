/* Stand-in for the EDB library's ChronoUtility (jp.ac.tokushima_u.db.common): date and time as text. */
package jp.ac.tokushima_u.db.common;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class ChronoUtility {
	public static String toDateTimeText(LocalDateTime t) {
		return t.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")); }
}
