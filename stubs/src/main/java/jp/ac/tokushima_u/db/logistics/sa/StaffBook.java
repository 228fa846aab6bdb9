/* Stand-in for the logistics library's StaffBook (jp.ac.tokushima_u.db.logistics.sa): keys of a school-affairs staff record. */
package jp.ac.tokushima_u.db.logistics.sa;

import jp.ac.tokushima_u.db.logistics.Person;
import jp.ac.tokushima_u.db.utlf.content.UPath;

public class StaffBook extends Person {
	public static final UPath Path_NameJa = new UPath("NAME");
}
