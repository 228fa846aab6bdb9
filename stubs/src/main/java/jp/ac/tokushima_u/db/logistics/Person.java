/* Stand-in for the logistics library's Person (jp.ac.tokushima_u.db.logistics): the keys that every person record shares. */
package jp.ac.tokushima_u.db.logistics;

import jp.ac.tokushima_u.db.utlf.content.UPath;

public class Person {
	public static final UPath Path_NamePr = new UPath("氏名(読)");
	public static final UPath Path_OldName = new UPath("旧氏名");
	public static final UPath Path_Birthdate = new UPath("生年月日");
}
