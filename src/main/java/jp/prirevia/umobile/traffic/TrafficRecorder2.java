/*
 * Samples device-wide and per-app byte counters on each record() call and turns their growth since
 * the last saved snapshot into TrafficDiff rows, merged into the provider's day table (uri 2) for
 * the current day window. Snapshots of the total and mobile counters and of the day being recorded
 * live in SharedPreferences, and per-app counters live in two text files; resume() loads them at
 * the start of a pass and save() writes them at the end. When the clock enters a new day, the
 * finished day is reported, an upload is started, and its rows are folded into the history table
 * (uri 1) and deleted from the day table.
 */
package jp.prirevia.umobile.traffic;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.prirevia.umobile.Account;
import jp.prirevia.umobile.UmobileApplication;
import jp.prirevia.umobile.net.UmobileClient;
import jp.prirevia.umobile.util.FileUtils;
import jp.prirevia.umobile.util.LogUtils;
import jp.prirevia.umobile.util.YearMonth;

public class TrafficRecorder2 {
    static final String TAG = "TrafficRecorder2";

    static final String CURRENT_DATE_TIME = "current_date_time";
    static final String CURRENT_TOTAL_TX_BYTES = "current_total_tx_bytes";
    static final String CURRENT_TOTAL_RX_BYTES = "current_total_rx_bytes";
    static final String CURRENT_MOBILE_TX_BYTES = "current_mobile_tx_bytes";
    static final String CURRENT_MOBILE_RX_BYTES = "current_mobile_rx_bytes";

    static final String FILE_APP_STATS_TX = "app_stats_tx";
    static final String FILE_APP_STATS_RX = "app_stats_rx";

    /**
     * Hour at which a counting day begins; with 0 days run midnight to midnight and the step-back
     * branch in getDayStartDate never runs.
     */
    static final int START_HOUR = 0; // 集計開始時間

    final Context context;

    Date currentStartDate;
    long currentTime;
    /**
     * The current* fields hold the last saved snapshot loaded by resume().
     */
    long currentTotalTxBytes, currentTotalRxBytes;
    long currentMobilTxBytes, currentMobilRxBytes;

    /**
     * Live readings taken by resume(); save() stores them as the next snapshot.
     */
    long totalTxBytes, totalRxBytes;
    long mobileTxBytes, mobileRxBytes;

    final HashMap<String, Long> appRxMap = new HashMap<String, Long>();
    final HashMap<String, Long> appTxMap = new HashMap<String, Long>();

    public static final String ACTION_RECORD_COMPLETED =
            "jp.prirevia.umobile.TrafficRecorder.ACTION_RECORD_COMPLETED";

    /**
     * Set while a storage-URL request or upload is in flight, so report() starts no second upload;
     * cleared on URL failure or when the uploader finishes.
     */
    boolean uploading;

    public TrafficRecorder2(Context context) {
        this.context = context;
    }

    SharedPreferences getPrefs() {
        return context.getApplicationContext().getSharedPreferences("TrafficRecorder", Context.MODE_PRIVATE);
    }

    void resume() {
        final SharedPreferences prefs = this.getPrefs();
        // With no saved time the current time is used, so the first pass records into today's
        // window.
        this.currentTime = prefs.getLong(CURRENT_DATE_TIME, new Date().getTime());
        this.currentStartDate = this.getDayStartDate(new Date(this.currentTime), START_HOUR);
        this.totalTxBytes = TrafficStats.getTotalTxBytes();
        this.totalRxBytes = TrafficStats.getTotalRxBytes();
        this.mobileTxBytes = TrafficStats.getMobileTxBytes();
        this.mobileRxBytes = TrafficStats.getMobileRxBytes();
        // Missing snapshots default to the live readings, so a first run yields zero differences
        // instead of counting all traffic the counters already hold.
        this.currentTotalTxBytes = prefs.getLong(CURRENT_TOTAL_TX_BYTES, totalTxBytes);
        this.currentTotalRxBytes = prefs.getLong(CURRENT_TOTAL_RX_BYTES, totalRxBytes);
        this.currentMobilTxBytes = prefs.getLong(CURRENT_MOBILE_TX_BYTES, mobileTxBytes);
        this.currentMobilRxBytes = prefs.getLong(CURRENT_MOBILE_RX_BYTES, mobileRxBytes);
        this.loadAppStats(this.context, FILE_APP_STATS_TX, this.appTxMap);
        this.loadAppStats(this.context, FILE_APP_STATS_RX, this.appRxMap);

        String log = "TTX=" + this.totalTxBytes + "(old=" + this.currentTotalTxBytes + "), " +
                     "TRX=" + this.totalRxBytes + "(old=" + this.currentTotalRxBytes + "), " +
                     "MTX=" + this.mobileTxBytes + "(old=" + this.currentMobilTxBytes + "), " +
                     "MRX=" + this.mobileRxBytes + "(old=" + this.currentMobilRxBytes + ")";
        Log.i(TAG, log);
        LogUtils.write(this.context, log);

        // A reading of zero or below falls back to the snapshot, so the difference is zero, no row
        // is added for that counter, and save() keeps the old snapshot.
        if (this.totalTxBytes <= 0) {
            this.totalTxBytes = this.currentTotalTxBytes;
        }

        if (this.totalRxBytes <= 0) {
            this.totalRxBytes = this.currentTotalRxBytes;
        }

        if (this.mobileTxBytes <= 0) {
            this.mobileTxBytes = this.currentMobilTxBytes;
        }

        if (this.mobileRxBytes <= 0) {
            this.mobileRxBytes = this.currentMobilRxBytes;
        }
    }

    void save() {
        final SharedPreferences prefs = this.getPrefs();
        final SharedPreferences.Editor editor = prefs.edit();
        // Storing the live readings as the snapshot makes the next pass measure only growth after
        // this one; commit() writes synchronously before the app-stats files are written.
        editor.putLong(CURRENT_DATE_TIME, this.currentTime);
        editor.putLong(CURRENT_TOTAL_TX_BYTES, this.totalTxBytes);
        editor.putLong(CURRENT_TOTAL_RX_BYTES, this.totalRxBytes);
        editor.putLong(CURRENT_MOBILE_TX_BYTES, this.mobileTxBytes);
        editor.putLong(CURRENT_MOBILE_RX_BYTES, this.mobileRxBytes);
        editor.commit();

        this.saveAppStats(this.context, FILE_APP_STATS_TX, this.appTxMap);
        this.saveAppStats(this.context, FILE_APP_STATS_RX, this.appRxMap);
    }

    File appStatsFile(Context context, String filename) {
        File dir;
        // Debug builds keep the files in app-specific external storage, other builds in internal
        // storage.
        if (!UmobileApplication.DEBUG) {
            dir = context.getFilesDir();
        } else {
            dir = context.getExternalFilesDir(null);
        }
        return new File(dir, filename);
    }

    void loadAppStats(Context context, String filename, HashMap<String, Long> map) {
        final File file = this.appStatsFile(context, filename);
        final String str = FileUtils.readString(file);
        // Expected format is one "package,bytes" row per line, as saveAppStats writes; rows with
        // fewer than two comma-separated fields are skipped, a non-numeric second field makes
        // parseLong throw NumberFormatException, and entries are added to the map without clearing
        // it first.
        final String[] rows = str.split("\n");
        for (String row :  rows) {
            final String[] columns = row.split(",");
            if (columns.length >= 2) {
                String key = columns[0];
                long value = Long.parseLong(columns[1]);
                map.put(key, value);
            }
        }
    }

    void saveAppStats(Context context, String filename, HashMap<String, Long> map) {
        // Joins entries as "package,bytes" lines with no trailing newline; entries with a null
        // value are skipped and order follows the HashMap's iteration.
        String str = "";
        boolean first = true;
        for (String key : map.keySet()) {
            Long value = map.get(key);
            if (value != null) {
                if (!first) {
                    str += "\n";
                }
                str += key + "," + value;
                first = false;
            }
        }

        final File file = this.appStatsFile(context, filename);
        FileUtils.writeString(file, str);
    }

    public void record() {
        Log.i(TAG, "Start record.");

        // Loads snapshots and live readings first; every diff below compares those two sets.
        this.resume();

        final List<TrafficDiff> recordList = new ArrayList<TrafficDiff>();
        final long currentDateTime = new Date().getTime();
        final String packageName = "total";

        final ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = cm.getActiveNetworkInfo();

        // connection: 0 = 全体, 1 = モバイル
        boolean result = this.addToListIfDifferent(recordList, this.currentTotalRxBytes, this.totalRxBytes, packageName, Connection.TOTAL, Direction.RX, currentDateTime);
        // The mobile counter is checked only when a total row was added for the same direction.
        if (result) {
            this.addToListIfDifferent(recordList, this.currentMobilRxBytes, this.mobileRxBytes, packageName, Connection.MOBILE, Direction.RX, currentDateTime);
        }
        result = this.addToListIfDifferent(recordList, this.currentTotalTxBytes, this.totalTxBytes, packageName, Connection.TOTAL, Direction.TX, currentDateTime);
        if (result) {
            this.addToListIfDifferent(recordList, this.currentMobilTxBytes, this.mobileTxBytes, packageName, Connection.MOBILE, Direction.TX, currentDateTime);
        }

        // Per-app rows need the active network's info, so with no active network they are skipped
        // and the per-app maps are not updated either.
        if (info != null) {
            final PackageManager manager = context.getPackageManager();
            final List<PackageInfo> packageInfoList = manager.getInstalledPackages(0);
            for (PackageInfo packageInfo : packageInfoList) {
                ApplicationInfo application = packageInfo.applicationInfo;
                this.addToListIfDifferentForApplication(recordList, application.uid, packageInfo.packageName, info, currentDateTime);
            }
        }

        // Each diff is merged into the matching row inside the current day window, or inserted
        // when none matches; a RemoteException skips only that diff.
        if (recordList.size() > 0) {
            final ContentResolver contentResolver = context.getContentResolver();
            final ContentProviderClient provider = contentResolver.acquireContentProviderClient("jp.prirevia.umobile.traffic.TrafficRecordProvider");
            Uri uri = TrafficRecordProvider.getUri(2);
            final long startTime = this.currentStartDate.getTime();
            // The window is one day long: a start at 00:00 gives an end 86,400,000 ms later, at
            // the next 00:00.
            final long endTime = startTime + 24 * 60 * 60 * 1000;
            for (TrafficDiff diff : recordList) {
                final String where = TrafficRecordProvider.getWhereSentence(diff, startTime, endTime);
                try {
                    final Cursor cursor = provider.query(uri, null, where, null, null);
                    if (cursor.moveToNext()) {
                        TrafficDiff existingDiff = TrafficRecordProvider.trafficDiffFromCursor(cursor);
                        ContentValues values = TrafficRecordProvider.contentValuesFromTrafficDiff(TrafficDiff.merge(diff, existingDiff));
                        provider.update(uri, values, "record_id = " + existingDiff.id, null);
                    } else {
                        final ContentValues values = TrafficRecordProvider.contentValuesFromTrafficDiff(diff);
                        provider.insert(uri, values);
                    }
                    cursor.close();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            provider.release();
        }

        // Rollover check: if currentStartDate is the 5th at 00:00 and it is now 00:10 on the 6th,
        // date is the 6th at 00:00, which is later, so the 5th is reported and its rows are moved
        // to history.
        final Date date = this.getDayStartDate(new Date(), 0);
        if (this.currentStartDate.getTime() < date.getTime()) {
            // report() must run before currentStartDate changes and before toHistory deletes day
            // rows, because makeTodaysReport reads the day table and dates the report with
            // currentStartDate.
            this.report();

            this.currentTime = currentDateTime;
            this.currentStartDate = date;
            this.toHistory(date.getTime());
        }

        // Saving after the rollover stores the new day's time; the broadcast is sent afterwards so
        // listeners see the committed data.
        this.save();

        Intent intent = new Intent(ACTION_RECORD_COMPLETED);
        this.context.sendBroadcast(intent);
        Log.i(TAG, "Record completed.");
    }

    void report() {
        final String accessToken = Account.currentAccessToken(this.context);
        // Without an access token neither the report file nor an upload is made.
        if (accessToken == null) {
            return;
        }

        this.makeTodaysReport();

        if (!this.uploading) {
            this.uploading = true;
            final UmobileClient client = UmobileClient.defaultClient(this.context);
            // The callback uploads only when a URL came back; on error the flag is cleared so a
            // later report() can try again.
            client.getStorageURL(accessToken, new UmobileClient.OnGetStorageURLFinishListener() {

                @Override
                public void onGetStorageURLFinish(String url, Exception e) {
                    if (e != null) {
                        uploading = false;
                        return;
                    }
                    TrafficRecorder2.this.uploadReports(url);
                }
            });
        }
    }

    void uploadReports(String url) {
        // Uploads every pending .json report file in the external files directory, not only
        // today's, and clears the flag whatever the outcome.
        final TrafficReportUploader uploader = new TrafficReportUploader(this.context);
        uploader.startUpload(url, new TrafficReportUploader.OnUploadFinishListener() {

            @Override
            public void onUploadFinish(Exception e) {
                uploading = false;
            }
        });
    }

    void makeTodaysReport() {
        // Builds the report from all rows in the day table, dated with currentStartDate.
        final List<TrafficDiff> records = TrafficRecordProvider.getRecords(this.context, 2);
        final TrafficReport report = new TrafficReport(this.context, this.currentStartDate, records);
        report.writeToFile();
    }

    /**
     * Returns the start of the counting day containing date: with startHour 4, 02:30 on the 5th
     * steps back to the 4th and becomes 04:00 on the 4th, while 09:00 on the 5th becomes 04:00 on
     * the 5th.
     */
    Date getDayStartDate(Date date, int startHour) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        if (cal.get(Calendar.HOUR_OF_DAY) < startHour) {
            // 現在の時間が日付が変わる前の場合、日付を前日にする
            cal.setTime(new Date(date.getTime() - 24 * 60 * 60 * 1000));
        }

        cal.set(Calendar.HOUR_OF_DAY, startHour);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTime();
    }

    /**
     * Adds a diff for a fixed connection between two counter readings; equal readings add nothing
     * and a diff whose bytes are not positive is dropped. Returns true only when a row was added.
     */
    boolean addToListIfDifferent(List<TrafficDiff> list, long oldBytes, long currentBytes, String packageName, int connection, int direction, long time) {
        if (oldBytes != currentBytes) {
            TrafficDiff diff = new TrafficDiff(oldBytes, currentBytes, packageName, connection, direction, time);
            if (diff.bytes > 0) {
                list.add(diff);
                return true;
            }
        }
        return false;
    }

    /**
     * Same as above, but the diff takes its connection details from the active NetworkInfo.
     */
    boolean addToListIfDifferent(List<TrafficDiff> list, long oldBytes, long currentBytes, String packageName, NetworkInfo info, int direction, long time) {
        if (oldBytes != currentBytes) {
            TrafficDiff diff = new TrafficDiff(oldBytes, currentBytes, packageName, info, direction, time);
            if (diff.bytes > 0) {
                list.add(diff);
                return true;
            }
        }
        return false;
    }

    /**
     * Per-app counters are keyed by package name; a package with no stored value uses its current
     * reading as the old one, so it adds no row until it grows, and a reading of zero or below
     * leaves the map untouched and records nothing.
     */
    void addToListIfDifferentForApplication(List<TrafficDiff> list, int uid, String packageName, NetworkInfo info, long time) {
        long rxBytes = TrafficStats.getUidRxBytes(uid);
        final Long currentRxLong = this.appRxMap.get(packageName);
        final long currentRx = currentRxLong != null ? currentRxLong : rxBytes;
        if (rxBytes > 0) {
            this.addToListIfDifferent(list, currentRx, rxBytes, packageName, info, Direction.RX, time);
            this.appRxMap.put(packageName, rxBytes);
        }

        long txBytes = TrafficStats.getUidTxBytes(uid);
        final Long currentTxLong = this.appTxMap.get(packageName);
        final long currentTx = currentTxLong != null ? currentTxLong : txBytes;
        if (txBytes > 0) {
            this.addToListIfDifferent(list, currentTx, txBytes, packageName, info, Direction.TX, time);
            this.appTxMap.put(packageName, txBytes);
        }
    }

    /**
     * Copies day-table rows older than endTime into the history table (uri 1), then deletes them
     * from the day table.
     */
    void toHistory(long endTime) {
        final ContentResolver contentResolver = this.context.getContentResolver();
        final ContentProviderClient provider = contentResolver.acquireContentProviderClient("jp.prirevia.umobile.traffic.TrafficRecordProvider");
        Uri uri = TrafficRecordProvider.getUri(2);

        try {
            Cursor cursor = provider.query(uri, null, "time < " + endTime, null, null);
            // Rows are merged in memory by dayKey first, so several rows sharing that key become
            // one before anything is written.
            HashMap<String, TrafficDiff> diffMap = new HashMap<String, TrafficDiff>(1000);
            while (cursor.moveToNext()) {
                TrafficDiff diff = TrafficRecordProvider.trafficDiffFromCursor(cursor);
                final String key  = diff.dayKey;
                TrafficDiff existingDiff = diffMap.get(key);
                if (existingDiff == null) {
                    diffMap.put(key, diff);
                } else {
                    diffMap.put(key, TrafficDiff.merge(diff, existingDiff));
                }
            }
            cursor.close();

            // アプリケーションごとのレコードを月単位で集約する。
            for (TrafficDiff diff : diffMap.values()) {
                uri = TrafficRecordProvider.getUri(1);
                // Total rows are inserted as they stand, one per merged key; per-app rows are
                // merged into an existing history row for the same month, or inserted.
                if (diff.packageName.equals("total")) {
                    // 合計統計
                    final ContentValues values = TrafficRecordProvider.contentValuesFromTrafficDiff(diff);
                    provider.insert(uri, values);
                } else {
                    // アプリケーションごとの統計
                    // The month window runs from the diff's month up to the month returned by incrementMonth().
                    final YearMonth startMonth = new YearMonth(new Date(diff.time));
                    final YearMonth endMonth = startMonth.incrementMonth();
                    final String where = TrafficRecordProvider.getWhereSentence(diff, startMonth.getTime(), endMonth.getTime());
                    cursor = provider.query(uri, null, where, null, null);
                    if (cursor.moveToNext()) {
                        final TrafficDiff existingDiff = TrafficRecordProvider.trafficDiffFromCursor(cursor);
                        final ContentValues values = TrafficRecordProvider.contentValuesFromTrafficDiff(TrafficDiff.merge(existingDiff, diff));
                        provider.update(uri, values, "record_id = " + existingDiff.id, null);
                    } else {
                        final ContentValues values = TrafficRecordProvider.contentValuesFromTrafficDiff(diff);
                        provider.insert(uri, values);
                    }
                }
                cursor.close();
            }

            // レコードのクリーンアップ
            uri = TrafficRecordProvider.getUri(2);
            // Deletion uses the same condition as the earlier query.
            provider.delete(uri, "time < " + endTime, null);

            provider.release();

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
