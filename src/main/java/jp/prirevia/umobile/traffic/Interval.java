/*
 * Interval codes that Criteria compares against to choose a daily or monthly window.
 */
package jp.prirevia.umobile.traffic;

public class Interval {
	public static final int MONTHLY = 1;
	public static final int DAILY = 3;
}
