/* Stand-in for the EDB library's EdbDate (jp.ac.tokushima_u.edb): a date kept as yyyymmdd. */
package jp.ac.tokushima_u.edb;

public class EdbDate {
	public enum FMT { ja_YMD }
	final int value;
	public EdbDate(int yyyymmdd) { value = yyyymmdd; }
	public boolean equals(int yyyymmdd) { return value == yyyymmdd; }
	// ja_YMD, the only format: 2020年4月1日
	public String toText(FMT f) { return value / 10000 + "年" + value / 100 % 100 + "月" + value % 100 + "日"; }
}
