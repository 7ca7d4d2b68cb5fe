/*
 * Integer codes for connection kinds and their text labels. getText maps 0 to total, 1 to mobile,
 * 2 to other and anything else to unknown, so an out-of-range code never indexes the array.
 */
package jp.prirevia.umobile.traffic;

public class Connection {
	public static final int TOTAL = 0;
	public static final int MOBILE = 1;
	public static final int OTHER = 2;

	public static final String TEXT_TOTAL = "total";
	public static final String TEXT_MOBILE = "mobile";
	public static final String TEXT_OTHER = "other";
	public static final String TEXT_UNKNOWN = "unknown";

	public static String getText(int connection) {
		String texts[] = new String[] { TEXT_TOTAL, TEXT_MOBILE, TEXT_OTHER };

		if (connection >= 0 && connection < texts.length) {
			return texts[connection];
		} else {
			return TEXT_UNKNOWN;
		}
	};
}
