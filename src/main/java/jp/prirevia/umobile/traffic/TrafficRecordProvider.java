package jp.prirevia.umobile.traffic;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores TrafficDiff rows in record.db. content://jp.prirevia.umobile.traffic.TrafficRecordProvider/1
 * is the "history" table (daily "total" rows and monthly per-app rows) and .../2 is the "today"
 * table (the current day's rows). Both tables have the same columns.
 */
public class TrafficRecordProvider extends ContentProvider {

	SQLiteOpenHelper helper;

	public static Uri getUri(int type) {
		return Uri.parse("content://jp.prirevia.umobile.traffic.TrafficRecordProvider/" + type);
	}

	/**
	 * Rows with the same package name, connection, network type, network subtype and direction as
	 * diff, and time in [start, end). The values are written into the clause, because the callers
	 * pass no selection arguments.
	 */
	public static String getWhereSentence(TrafficDiff diff, long start, long end) {
		return "package_name = " + DatabaseUtils.sqlEscapeString(diff.packageName)
				+ " AND connection = " + diff.connection
				+ " AND network_type = " + diff.networkType
				+ " AND network_subtype = " + diff.networkSubtype
				+ " AND direction = " + diff.direction
				+ " AND time >= " + start
				+ " AND time < " + end;
	}

	public static TrafficDiff trafficDiffFromCursor(Cursor cursor) {
		return new TrafficDiff(
				cursor.getString(cursor.getColumnIndexOrThrow("record_id")),
				cursor.getString(cursor.getColumnIndexOrThrow("package_name")),
				cursor.getInt(cursor.getColumnIndexOrThrow("connection")),
				cursor.getInt(cursor.getColumnIndexOrThrow("direction")),
				cursor.getInt(cursor.getColumnIndexOrThrow("network_type")),
				cursor.getInt(cursor.getColumnIndexOrThrow("network_subtype")),
				cursor.getLong(cursor.getColumnIndexOrThrow("bytes")),
				cursor.getLong(cursor.getColumnIndexOrThrow("time")));
	}

	/**
	 * record_id is left out; the database assigns it on insert.
	 */
	public static ContentValues contentValuesFromTrafficDiff(TrafficDiff diff) {
		ContentValues values = new ContentValues();
		values.put("package_name", diff.packageName);
		values.put("connection", diff.connection);
		values.put("direction", diff.direction);
		values.put("network_type", diff.networkType);
		values.put("network_subtype", diff.networkSubtype);
		values.put("bytes", diff.bytes);
		values.put("time", diff.time);
		return values;
	}

	/**
	 * Every row of the table that type names.
	 */
	public static List<TrafficDiff> getRecords(Context context, int type) {
		List<TrafficDiff> records = new ArrayList<TrafficDiff>();
		ContentResolver resolver = context.getContentResolver();
		addRecords(resolver.query(getUri(type), null, null, null, null), records);
		return records;
	}

	/**
	 * Adds the cursor's rows to records and closes the cursor; a null cursor adds nothing.
	 */
	static void addRecords(Cursor cursor, List<TrafficDiff> records) {
		if (cursor != null) {
			while (cursor.moveToNext()) {
				records.add(trafficDiffFromCursor(cursor));
			}
			cursor.close();
		}
	}

	/**
	 * The rows of both tables with the criteria's connection and time in
	 * [getStartTime(), getEndTime()), history rows first.
	 */
	public static TrafficDiff[] getRecordsForGraph(Context context, Criteria criteria) {
		List<TrafficDiff> records = new ArrayList<TrafficDiff>();
		ContentResolver resolver = context.getContentResolver();
		String selection = "connection = ? AND time >= ? AND time < ?";
		String[] selectionArgs = new String[] {
				String.valueOf(criteria.connection),
				String.valueOf(criteria.getStartTime()),
				String.valueOf(criteria.getEndTime()) };
		for (int type = 1; type <= 2; type++) {
			addRecords(resolver.query(getUri(type), null, selection, selectionArgs, null), records);
		}
		return records.toArray(new TrafficDiff[records.size()]);
	}

	/**
	 * Sums the bytes of the diffs whose key equals key. When key's direction is total, a diff of
	 * either direction counts if its key with the direction replaced by total equals key.
	 */
	public static long summary(List<TrafficDiff> list, String key) {
		long bytes = 0;
		boolean isTotal = key.endsWith("_" + Direction.TEXT_TOTAL);
		for (TrafficDiff diff : list) {
			String diffKey = diff.key;
			if (isTotal) {
				diffKey = TrafficDiff.makeKey(diff.packageName, diff.connection,
						diff.networkType, diff.networkSubtype, Direction.TOTAL);
			}
			if (diffKey.equals(key)) {
				bytes += diff.bytes;
			}
		}
		return bytes;
	}

	/**
	 * The bytes of the "total" mobile rows of both tables with time in [start, end), both
	 * directions.
	 */
	public static long getTotalMobileSize(Context context, long start, long end) {
		long size = 0;
		ContentResolver resolver = context.getContentResolver();
		String selection = "package_name = ? AND connection = ? AND time >= ? AND time < ?";
		String[] selectionArgs = new String[] {
				TrafficDiff.PACKAGE_NAME_TOTAL,
				String.valueOf(Connection.MOBILE),
				String.valueOf(start),
				String.valueOf(end) };
		for (int type = 1; type <= 2; type++) {
			Cursor cursor = resolver.query(getUri(type), new String[] { "sum(bytes)" }, selection, selectionArgs, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					size += cursor.getLong(0);
				}
				cursor.close();
			}
		}
		return size;
	}

	/**
	 * Copies record.db to the external files directory, replacing the file there.
	 */
	public static void exportDatabaseFile(Context context) {
		copyFile(context.getDatabasePath("record.db"), new File(context.getExternalFilesDir(null), "record.db"));
	}

	/**
	 * Copies record.db from the external files directory over the database file. Call reopen()
	 * afterwards so the provider uses the new file.
	 */
	public static void importDatabaseFile(Context context) {
		copyFile(new File(context.getExternalFilesDir(null), "record.db"), context.getDatabasePath("record.db"));
	}

	static void copyFile(File source, File target) {
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(source);
			out = new FileOutputStream(target);
			byte[] buffer = new byte[8192];
			int length;
			while ((length = in.read(buffer)) != -1) {
				out.write(buffer, 0, length);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Closes the open helper and makes a new one, so the provider uses the file now on disk.
	 */
	public void reopen() {
		if (helper != null) {
			helper.close();
		}
		helper = new SQLiteOpenHelper(getContext(), "record.db", null, 1) {

			@Override
			public void onCreate(SQLiteDatabase db) {
				// 1: 履歴, 2: 当日分
				String columns = "(record_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "package_name TEXT, connection INTEGER, direction INTEGER, "
						+ "network_type INTEGER, network_subtype INTEGER, "
						+ "bytes INTEGER, time INTEGER)";
				db.execSQL("CREATE TABLE history " + columns);
				db.execSQL("CREATE TABLE today " + columns);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		// Without a write-ahead log every committed row is in record.db itself, which is the only
		// file exportDatabaseFile and importDatabaseFile copy.
		helper.setWriteAheadLoggingEnabled(false);
	}

	@Override
	public boolean onCreate() {
		reopen();
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	static String tableName(Uri uri) {
		return "1".equals(uri.getLastPathSegment()) ? "history" : "today";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = tableName(uri);
		SQLiteDatabase db = helper.getReadableDatabase();
		return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = tableName(uri);
		SQLiteDatabase db = helper.getWritableDatabase();
		long id = db.insert(table, null, values);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String table = tableName(uri);
		SQLiteDatabase db = helper.getWritableDatabase();
		return db.update(table, values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String table = tableName(uri);
		SQLiteDatabase db = helper.getWritableDatabase();
		return db.delete(table, selection, selectionArgs);
	}
}
