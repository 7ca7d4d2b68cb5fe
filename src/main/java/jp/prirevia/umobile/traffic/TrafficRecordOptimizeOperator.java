/*
 * Reads every history row on a background thread and folds rows sharing a key into one with
 * TrafficDiff.merge. It then empties the history table and inserts the merged rows. Back on the UI
 * thread it records that the data is optimized, closes the dialog and calls the listener if one is
 * set. The listener is read only when the task finishes, so it must be set before then.
 */
package jp.prirevia.umobile.traffic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.prirevia.umobile.R;
import jp.prirevia.umobile.UmobileApplication;
import jp.prirevia.umobile.util.AlertUtils;
import jp.prirevia.umobile.util.YearMonth;

/**
 * Rewrites the history table into the shape TrafficRecorder2.toHistory gives it: one "total" row
 * per dayKey and one row per application key and month. A progress dialog is shown meanwhile.
 */
public class TrafficRecordOptimizeOperator {

	public interface OnFinishListener {
		public void onFinish();
	}

	final Activity activity;
	OnFinishListener listener;

	public TrafficRecordOptimizeOperator(Activity activity) {
		this.activity = activity;
	}

	public void setOnFinishListener(OnFinishListener listener) {
		this.listener = listener;
	}

	/**
	 * The user may dismiss the progress dialog only when cancelable; the work goes on either way.
	 */
	public void start(boolean cancelable) {
		final AlertDialog dialog = AlertUtils.showProgressAlert(activity, R.string.msg_optimizing);
		dialog.setCancelable(cancelable);

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				List<TrafficDiff> records = TrafficRecordProvider.getRecords(activity, 1);

				// 合計は日ごと、アプリケーションごとの統計は月ごとに集約する
				HashMap<String, TrafficDiff> diffMap = new HashMap<String, TrafficDiff>();
				for (TrafficDiff diff : records) {
					String key;
					if (diff.packageName.equals(TrafficDiff.PACKAGE_NAME_TOTAL)) {
						key = diff.dayKey;
					} else {
						// Rows of one application key in the same month share the key made of the
						// month's serial, "_" and diff.key, and merge; the same key in the next
						// month stays a separate row.
						key = new YearMonth(new Date(diff.time)).serial + "_" + diff.key;
					}
					TrafficDiff existingDiff = diffMap.get(key);
					if (existingDiff == null) {
						diffMap.put(key, diff);
					} else {
						diffMap.put(key, TrafficDiff.merge(existingDiff, diff));
					}
				}

				// The table is emptied only after every row has been read and merged in memory.
				ContentResolver resolver = activity.getContentResolver();
				Uri uri = TrafficRecordProvider.getUri(1);
				resolver.delete(uri, null, null);
				for (TrafficDiff diff : diffMap.values()) {
					resolver.insert(uri, TrafficRecordProvider.contentValuesFromTrafficDiff(diff));
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Set before the listener runs, so the listener already sees the flag as true.
				UmobileApplication.setIsRecordOptimized(activity, true);
				dialog.dismiss();
				if (listener != null) {
					listener.onFinish();
				}

				super.onPostExecute(result);
			}

		};
		task.execute();
	}
}
