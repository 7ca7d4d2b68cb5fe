/*
 * Represents one slice of measured traffic for a package, connection and direction, with key
 * building, merging and filtering over such records. Byte counts come from two counter readings,
 * whose difference is clamped at zero, or from a stored value, also clamped. Each record carries
 * key, built from package, connection, network type, subtype and direction, and dayKey, the same
 * key prefixed with a UTC day number; merge requires matching keys. Selector, BasicSelector and
 * select filter record arrays by package, connection, direction and a Criteria time window.
 */
package jp.prirevia.umobile.traffic;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TrafficDiff {
	public static final String PACKAGE_NAME_TOTAL = "total";

	/**
	 * Sums bytes and keeps the earlier time; identity fields come from diff1 and id becomes empty.
	 * Example: 300 bytes at 5000 merged with 200 at 4000 gives 500 at 4000. Keys that differ throw
	 * RuntimeException.
	 */
	public static TrafficDiff merge(TrafficDiff diff1, TrafficDiff diff2) {
		if (!diff1.key.equals(diff2.key)) {
			throw new RuntimeException("Can not Merge!");
		}

		return new TrafficDiff(
				"",
				diff1.packageName,
				diff1.connection,
				diff1.direction,
				diff1.networkType,
				diff1.networkSubtype,
				diff1.bytes + diff2.bytes,
				diff1.time < diff2.time ? diff1.time : diff2.time);
	}

	/**
	 * Counter difference: 1000 then 1500 gives 500; 1500 then 1000 gives -500, clamped to 0. A
	 * zero or negative reading on either side also gives 0.
	 */
	private static long calcDiff(long oldBytes, long currentBytes) {
		long bytes = 0;

		if (oldBytes > 0 && currentBytes > 0) {
			bytes = currentBytes - oldBytes;
			bytes = calcDiff(bytes);
		} else {
			Log.i("TrafficDiff", "Minus value detected! old=" + oldBytes + ", new=" + currentBytes);
		}

		return bytes;
	}

	private static long calcDiff(long bytes) {
		if (bytes < 0) {
			Log.i("TrafficDiff", "Minus diff detected! bytes=" + bytes);
			bytes = 0;
		}

		return bytes;
	}

	/**
	 * ユニーク番号.
	 */
	public final String id;

	/**
	 * パッケージ名.
	 */
	public final String packageName;

	/**
	 * 接続種別[total|mobile|other].
	 */
	public final int connection;

	/**
	 * 方向.
	 */
	public int direction;

	/**
	 * キー.
	 */
	public String key;

	/**
	 * 日付つきキー.
	 */
	public String dayKey;

	/**
	 * 通信量[bytes].
	 */
	public final long bytes;

	/** ネットワーク種別 */
	public final int networkType;

	/**
	 * 日時.
	 */
	public final long time;

	/**
	 * Needs a non-null NetworkInfo. TYPE_MOBILE maps to Connection.MOBILE and every other type to
	 * OTHER, so this constructor never yields TOTAL.
	 */
	public TrafficDiff(long oldBytes, long currentBytes, String packageName,
			NetworkInfo networkInfo, int direction, long time) {

		this.id = "";

		this.bytes = calcDiff(oldBytes, currentBytes);

		this.packageName = packageName;

		this.direction = direction;

		// connection_type IDの変換
		if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) this.connection = Connection.MOBILE;
		else this.connection = Connection.OTHER;

		networkType = networkInfo.getType();
		this.networkSubtype = networkInfo.getSubtype();

		this.time = time;

		// key reads package, connection, network type, subtype and direction, so it is built after
		// all of them; dayKey reads key, so it comes last.
		this.key = makeKey();
		this.dayKey = makeDayKey();
	}

	public TrafficDiff(long oldBytes, long currentBytes,
			String packageName, int connection, int direction, long time) {

		this.id = "";

		this.bytes = calcDiff(oldBytes, currentBytes);

		this.packageName = packageName;
		this.direction = direction;
		this.connection = connection;
		// -1 means no network type, which makeKey leaves out of the key.
		this.networkType = -1;
		this.networkSubtype = -1;

		this.time = time;

		this.key = makeKey();
		this.dayKey = makeDayKey();
	}

	public TrafficDiff(String id, String packageName, int connection, int direction, int networkType, int networkSubtype, long bytes, long time) {
		this.id = id;
		this.packageName = packageName;

		this.connection = connection;
		this.direction = direction;

		// Stored or merged byte counts are clamped too: a negative value becomes 0.
		this.bytes = calcDiff(bytes);
		this.networkType = networkType;
		this.networkSubtype = networkSubtype;
		this.time = time;

		this.key = makeKey();
		this.dayKey = makeDayKey();
	}

	String makeKey() {
		return makeKey(packageName, connection, networkType, networkSubtype, direction);
	}

	public static String makeKey(String packageName, int connection, int direction) {
		return makeKey(packageName, connection, -1, -1, direction);
	}

	public static String makeKey(Criteria criteria) {
		return makeKey(PACKAGE_NAME_TOTAL, criteria.connection, -1, -1, criteria.direction);
	}

	/**
	 * Example: total, MOBILE, type 0, subtype 13, RX gives total_mobile_0_13_rx; with type -1 it
	 * gives total_mobile_rx. The subtype is added only when a type is present.
	 */
	public static String makeKey(String packageName, int connection, int networkType, int networkSubtype, int direction) {
		String key = packageName + "_" + Connection.getText(connection);
		if ( networkType >=0 ) {
			key += "_" + networkType;
			if ( networkSubtype >=0 ) {
				key += "_" + networkSubtype;
			}
		}
		key += "_" + Direction.getText(direction);
		return key;
	}

	String makeDayKey() {
		// Integer division by 86,400,000 gives whole days since the epoch in UTC: time 172,800,000
		// gives 2_ followed by the key.
		return time / (1000 * 60 * 60 * 24) + "_" + key;
	}

	public String getDirectionText() {
		return Direction.getText(direction);
	}

	public String getConnectionText() {
		return Connection.getText(connection);
	}

	/**
	 * key and dayKey embed the direction, so both are rebuilt here; assigning the public field
	 * directly would leave them unchanged.
	 */
	public void changeDirection(int direction) {
		this.direction = direction;
		this.key = makeKey();
		this.dayKey = makeDayKey();
	}

	/* ネットワークサブ種別 */
	public final int networkSubtype;

	public interface Selector {
		/**
		 * 選択対象ならtrueを返す.
		 */
		public boolean onSelect(TrafficDiff record);
	}

	/**
	 * Matches records against a package name, a Criteria and a startTime to endTime window in
	 * onSelect.
	 */
	public static class BasicSelector implements Selector {
		final String packageName;
		final Criteria criteria;
		final long startTime;
		final long endTime;

		public BasicSelector(String packageName, Criteria criteria,
				long startTime, long endTime) {
			this.packageName = packageName;
			this.criteria = criteria;
			this.startTime = startTime;
			this.endTime = endTime;
		}

		public BasicSelector(Criteria criteria, long startTime, long endTime) {
			this.packageName = PACKAGE_NAME_TOTAL;
			this.criteria = criteria;
			this.startTime = startTime;
			this.endTime = endTime;
		}

		/**
		 * Takes the window from the Criteria, so a DAILY criteria covers one 24-hour span from
		 * local midnight.
		 */
		public BasicSelector(String packageName, Criteria criteria) {
			this.packageName = packageName;
			this.criteria = criteria;
			this.startTime = criteria.getStartTime();
			this.endTime = criteria.getEndTime();
		}

		@Override
		public boolean onSelect(TrafficDiff diff) {
			// With Direction.TOTAL, records of every direction match. The time window is
			// [startTime, endTime).
			if (criteria.direction == Direction.TOTAL) {
				// total指定時はdirectionを加味しない
				return packageName.equals(diff.packageName)
						&& diff.connection == criteria.connection
						&& diff.time >= startTime && diff.time < endTime;
			} else {
				// direction を加味
				return packageName.equals(diff.packageName)
						&& diff.connection == criteria.connection
						&& diff.direction == criteria.direction
						&& diff.time >= startTime && diff.time < endTime;
			}
		}
	}

	/**
	 * Keeps matching records in input order; the list is presized to the full array length.
	 */
	public static List<TrafficDiff> select(TrafficDiff[] records, Selector selector) {
		List<TrafficDiff> selected = new ArrayList<TrafficDiff>(records.length);
		for (TrafficDiff r : records) {
			if (selector.onSelect(r)) {
				selected.add(r);
			}
		}

		return selected;
	}
}
