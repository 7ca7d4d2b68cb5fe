/*
 * Integer codes for traffic direction and their labels. getText maps 0 to rx, 1 to tx, 2 to total
 * and any other value to unknown.
 */
package jp.prirevia.umobile.traffic;

public class Direction {
	public static final int RX = 0;
	public static final int TX = 1;
	public static final int TOTAL = 2;

	public static final String TEXT_RX = "rx";
	public static final String TEXT_TX = "tx";
	public static final String TEXT_TOTAL = "total";
	public static final String TEXT_UNKNOWN = "unknown";

	public static String getText(int direction) {
		String texts[] = new String[] { TEXT_RX, TEXT_TX, TEXT_TOTAL };

		if (direction >= 0 && direction < texts.length) {
			return texts[direction];
		} else {
			return TEXT_UNKNOWN;
		}
	};
}
