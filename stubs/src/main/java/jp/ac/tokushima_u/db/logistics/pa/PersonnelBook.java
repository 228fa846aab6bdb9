/* Stand-in for the logistics library's PersonnelBook (jp.ac.tokushima_u.db.logistics.pa): keys of a personnel-affairs record. */
package jp.ac.tokushima_u.db.logistics.pa;

import jp.ac.tokushima_u.db.logistics.Person;
import jp.ac.tokushima_u.db.utlf.content.UPath;

public class PersonnelBook extends Person {
	public static final UPath Path_NameJa = new UPath("個人");
	public static final UPath Path_Sex = new UPath("性別");
	public static final UPath Path_History = new UPath("HISTORY");
}
