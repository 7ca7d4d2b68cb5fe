/*
 * Describes one traffic query: a date, a daily or monthly interval, a connection kind and a
 * direction, and turns it into a millisecond time window. Constructors take the date from explicit
 * values, from a Calendar or from the current time, and pin day to 1 for monthly queries.
 * writeToArguments and fromArguments round-trip every field through an Android Bundle, including
 * isCurrentDate. getStartTime and getEndTime both start from getCalendar, giving a half-open
 * window such as BasicSelector checks.
 */
package jp.prirevia.umobile.traffic;

import android.os.Bundle;

import java.util.Calendar;
import java.util.Date;

/**
 * 月ごと、日ごとなどの情報をまとめたクラス.
 * <p>
 * @param year
 *            年
 * @param month
 *            月（Calendar.MONTHと同じ0始まり）
 * @param day
 *            日
 * @param connection
 *            接続種類(0:TOTAL, 1:MOBILE, 2:OTHER)
 * @param direction
 *            方向(0:受信, 1:送信, 2:合計)
 */
public class Criteria {
	public final int year;
	public final int month;
	public final int day;
	public final int interval;
	public final int connection;
	/**
	 * The only non-final field, so it can change after construction.
	 */
	public int direction;
	/**
	 * True only from the current-date constructor, or when restored from a Bundle that had it set.
	 */
	public final boolean isCurrentDate;

	private static final String KEY_YEAR = "year";
	private static final String KEY_MONTH = "month";
	private static final String KEY_DAY = "day";
	private static final String KEY_INTERVAL = "interval";
	private static final String KEY_CONNECTION = "connection";
	private static final String KEY_DIRECTION = "direction";
	private static final String KEY_IS_CURRENT_DATE = "is_current_date";

	private Criteria(int year, int month, int day, int interval,
			int connection, int direction, boolean isCurrentDate) {
		this.year = year;
		this.month = month;
		this.day = day;
		this.interval = interval;
		this.connection = connection;
		this.direction = direction;
		this.isCurrentDate = isCurrentDate;
	}

	public Criteria(int year, int month, int day, int connection, int direction) {
		this.year = year;
		this.month = month;
		this.day = day;
		this.interval = Interval.DAILY;
		this.connection = connection;
		this.direction = direction;
		this.isCurrentDate = false;
	}

	/**
	 * Monthly query: day is pinned to 1 so the window starts on the first of the month.
	 */
	public Criteria(int year, int month, int connection, int direction) {
		this.year = year;
		this.month = month;
		this.day = 1;
		this.interval = Interval.MONTHLY;
		this.connection = connection;
		this.direction = direction;
		this.isCurrentDate = false;
	}

	public Criteria(int connection, int direction, int interval) {
		// 現在日付取得用
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		this.year = cal.get(Calendar.YEAR);
		this.month = cal.get(Calendar.MONTH);
		// Any interval other than MONTHLY, DAILY included, keeps today's day of month.
		if (interval == Interval.MONTHLY) {
			this.day = 1;
		} else {
			this.day = cal.get(Calendar.DAY_OF_MONTH);
		}

		this.interval = interval;
		this.connection = connection;
		this.direction = direction;
		this.isCurrentDate = true;
	}

	public Criteria(Calendar calendar, int connection, int direction,
			int interval) {
		this.year = calendar.get(Calendar.YEAR);
		this.month = calendar.get(Calendar.MONTH);
		if (interval == Interval.MONTHLY) {
			this.day = 1;
		} else {
			this.day = calendar.get(Calendar.DAY_OF_MONTH);
		}

		this.interval = interval;
		this.connection = connection;
		this.direction = direction;
		this.isCurrentDate = false;
	}

	public void writeToArguments(Bundle args) {
		args.putInt(KEY_YEAR, year);
		args.putInt(KEY_MONTH, month);
		args.putInt(KEY_DAY, day);
		args.putInt(KEY_INTERVAL, interval);
		args.putInt(KEY_CONNECTION, connection);
		args.putInt(KEY_DIRECTION, direction);
		args.putBoolean(KEY_IS_CURRENT_DATE, isCurrentDate);
	}

	/**
	 * Keys missing from the Bundle read back as 0 or false, so a Bundle not written by
	 * writeToArguments gives year 0 and interval 0.
	 */
	public static Criteria fromArguments(Bundle args) {
		return new Criteria(args.getInt(KEY_YEAR), args.getInt(KEY_MONTH),
				args.getInt(KEY_DAY), args.getInt(KEY_INTERVAL),
				args.getInt(KEY_CONNECTION), args.getInt(KEY_DIRECTION),
				args.getBoolean(KEY_IS_CURRENT_DATE));
	}

	public Calendar getCalendar() {
		Calendar cal = Calendar.getInstance(); // 時刻は0:00:00にする
		// Uses the default time zone, so the start is local midnight.
		cal.set(this.year, this.month, this.day, 0, 0, 0);
		// The six-argument set leaves the current time's milliseconds in place, so they are
		// cleared for a stable start value.
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	public long getStartTime() {
		return getCalendar().getTimeInMillis();
	}

	public long getEndTime() {
		Calendar cal = getCalendar();
		long time = cal.getTimeInMillis();
		if (interval == Interval.DAILY) {
			// 86,400,000 fits in an int, so no long suffix is needed here.
			time += (24 * 60 * 60 * 1000); // 1 day
		} else if (interval == Interval.MONTHLY) {
			// Length of the actual month: 30 days adds 2,592,000,000 ms, beyond int range, hence
			// the 1000L. Any other interval returns the start, an empty window.
			int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
			time += (days * 24 * 60 * 60 * 1000L);
		}
		return time;
	}
}
