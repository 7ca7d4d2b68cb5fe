/*
 * Builds one day's traffic report as JSON from TrafficDiff rows and writes it to a file in
 * app-specific external storage, the directory whose .json files TrafficReportUploader sends. The
 * constructor does all the work: it merges the "total" rows into device-wide total and mobile
 * figures and calls appReport once per hour to list per-app usage; writeToFile then serialises the
 * stored object. The report date is treated as the start of hour 0, and each hourly bucket is
 * offset from it.
 */
package jp.prirevia.umobile.traffic;

import android.content.Context;
import android.os.Build;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.prirevia.umobile.Account;
import jp.prirevia.umobile.AccountInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrafficReport {
    JSONObject jsonObject;
    Date date;
    AccountInfo accountInfo;
    Context context;

    public TrafficReport(Context context, Date date, List<TrafficDiff> records) {
        this.context = context;
        this.date = date;
        // Falls back to the guest account so a signed-out user still gets a report.
        this.accountInfo = Account.currentAccountInfo(context);
        if (this.accountInfo == null) {
            this.accountInfo = Account.guestAccountInfo();
        }

        final JSONObject obj = new JSONObject();

        final HashMap<String, TrafficDiff> bytesMap = new HashMap<String, TrafficDiff>();

        // Only "total" rows feed the headline figures; rows sharing a key are merged into one.
        for (TrafficDiff diff : records) {
            if (diff.packageName.equals("total")) {
                final TrafficDiff prevDiff = bytesMap.get(diff.key);
                bytesMap.put(diff.key, prevDiff != null ? TrafficDiff.merge(prevDiff, diff) : diff);
            }
        }

        try {
            // Timestamp is in seconds since the epoch.
            obj.put("timestamp", date.getTime() / 1000);
            obj.put("date", SimpleDateFormat.getDateInstance().format(date));
            obj.put("customer_id", this.accountInfo.userId);
            obj.put("brand", Build.BRAND);
            obj.put("manufacture", Build.MANUFACTURER);
            obj.put("model", Build.MODEL);
            obj.put("version", Build.VERSION.RELEASE);
            obj.put("date", SimpleDateFormat.getDateInstance().format(this.date));

            // A missing key counts as 0.
            long rxBytes = getBytesFromMap(bytesMap, TrafficDiff.makeKey("total", Connection.TOTAL, Direction.RX));
            long txBytes = getBytesFromMap(bytesMap, TrafficDiff.makeKey("total", Connection.TOTAL, Direction.TX));

            // Each figure sums RX and TX: 300 RX bytes and 200 TX bytes give a total of 500.
            obj.put("total", rxBytes + txBytes);
            obj.put("total_rx", rxBytes);
            obj.put("total_tx", txBytes);

            rxBytes = getBytesFromMap(bytesMap, TrafficDiff.makeKey("total", Connection.MOBILE, Direction.RX));
            txBytes = getBytesFromMap(bytesMap, TrafficDiff.makeKey("total", Connection.MOBILE, Direction.TX));

            obj.put("mobile", rxBytes + txBytes);
            obj.put("mobile_rx", rxBytes);
            obj.put("mobile_tx", txBytes);

            final JSONArray appUsageList = new JSONArray();

            // One entry per hour of the day, 0 to 23, in order.
            for (int i = 0; i < 24; i++) {
                this.appReport(appUsageList, records, i);
            }
            obj.put("app_usage_list", appUsageList);

            // Assigned only when every put succeeded; after a JSONException it stays unset.
            this.jsonObject = obj;

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The bucket for hour h covers [date + h hours, date + h + 1 hours); hour 3 starts 10,800,000
     * ms after date. Non-total rows in it are merged by key, split by direction, and listed with
     * the largest byte count first.
     */
    void appReport(JSONArray appUsageList, List<TrafficDiff> records, int hour) throws JSONException {
        long time = date.getTime() + 1000 * 60 * 60 * hour;
        final HashMap<String, TrafficDiff> bytesMap = new HashMap<String, TrafficDiff>();
        for (TrafficDiff diff : records) {
            if (!diff.packageName.equals("total") && diff.time >= time && diff.time < time + 1000 * 60 * 60) {
                final TrafficDiff prevDiff = bytesMap.get(diff.key);
                bytesMap.put(diff.key, prevDiff != null ? TrafficDiff.merge(prevDiff, diff) : diff);
            }
        }

        final List<TrafficDiff> appRxTraffics = new ArrayList<TrafficDiff>();
        final List<TrafficDiff> appTxTraffics = new ArrayList<TrafficDiff>();
        for (TrafficDiff diff : bytesMap.values()) {
            if (diff.direction == Direction.RX) {
                appRxTraffics.add(diff);
            } else if (diff.direction == Direction.TX) {
                appTxTraffics.add(diff);
            }
        }

        final Comparator<TrafficDiff> comparator = new Comparator<TrafficDiff>() {
            @Override
            public int compare(TrafficDiff lhs, TrafficDiff rhs) {
                // Descending order: a positive result when rhs has more bytes puts rhs first.
                return rhs.bytes > lhs.bytes ? 1 : rhs.bytes < lhs.bytes ? -1 : 0;
            }
        };
        Collections.sort(appRxTraffics, comparator);
        Collections.sort(appTxTraffics, comparator);

        JSONArray arr = this.listToJSONArray(appRxTraffics);
        JSONObject obj = new JSONObject();
        obj.put("timestamp", time / 1000);
        obj.put("hour", hour);
        obj.put("rx", arr);

        arr = this.listToJSONArray(appTxTraffics);
        obj.put("tx", arr);

        appUsageList.put(obj);
    }

    long getBytesFromMap(Map<String, TrafficDiff> map, String key) {
        final TrafficDiff diff = map.get(key);
        return diff == null ? 0 : diff.bytes;
    }

    JSONArray listToJSONArray(List<TrafficDiff> list) {
        final JSONArray arr = new JSONArray();
        // A JSONException ends the loop; entries already added are still returned.
        try {
            for (TrafficDiff diff : list) {
                final JSONObject obj = new JSONObject();
                obj.put("package_name", diff.packageName);
                obj.put("network_type", diff.networkType);
                obj.put("network_sub_type", diff.networkSubtype);
                obj.put("bytes", diff.bytes);
                arr.put(obj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return arr;
    }

    public void writeToFile() {
        if (this.accountInfo != null) {
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(this.date);
            // Calendar.MONTH is zero-based, hence the +1; zero padding yields an eight-digit
            // yyyyMMdd string.
            final String dateString = String.format("%04d%02d%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
            // The name combines user ID, first-approved value, device model and date, so a second
            // report for the same account and day replaces the first.
            String filename = this.accountInfo.userId + "_" + this.accountInfo.firstApproved + "_" + Build.MODEL + "_" + dateString + ".json";
            filename = this.safeFilename(filename);

            final File file = new File(this.context.getExternalFilesDir(null), filename);
            FileWriter fileWriter;
            try {
                // An existing file is deleted and the JSON rewritten with four-space indentation.
                if (file.exists()) {
                    file.delete();
                }
                fileWriter = new FileWriter(file);
                final BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                final PrintWriter printWriter = new PrintWriter(bufferedWriter);
                printWriter.write(this.jsonObject.toString(4));
                printWriter.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Strips each of nine reserved characters, so a model "A/B:1" becomes "AB1".
     */
    String safeFilename(String filename) {
        final String[] ReservedChars = new String[] { "/", "|", "\\", "?", "*", "<", "\"", ":", ">" };
        for (String r : ReservedChars) {
            filename = filename.replace(r, "");
        }
        return filename;
    }
}
