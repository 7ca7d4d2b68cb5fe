/*
 * Shows one month's traffic for a single direction: a graph, a ranking of apps by bytes used and,
 * for the current period, the SIM usage and remaining allowance fetched from the server.
 * onCreateView reads the criteria and SIM figures from the arguments, then posts loadAsync.
 * loadAsync fills records on a background thread and, back on the UI thread, feeds the graph,
 * builds rankingList and calls onLoaded to draw rows and request the server figures. A broadcast
 * from the recorder, or a resume after a stop, runs reload, which clears the rows and repeats the
 * load; the loading flag keeps two loads from overlapping.
 */
package jp.prirevia.umobile;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.prirevia.umobile.net.UmobileClient;
import jp.prirevia.umobile.net.UsageBytesInfo;
import jp.prirevia.umobile.traffic.Criteria;
import jp.prirevia.umobile.traffic.Direction;
import jp.prirevia.umobile.traffic.TrafficDiff;
import jp.prirevia.umobile.traffic.TrafficGraph;
import jp.prirevia.umobile.traffic.TrafficRecordProvider;
import jp.prirevia.umobile.traffic.TrafficRecorder2;
import jp.prirevia.umobile.util.HumanReadableSize;

public class UsageContentFragment extends Fragment {
	Criteria criteria;
	Handler handler;
	TrafficGraph graph;
	View loadingContainer;
	ArrayList<Map.Entry<String, Long>> rankingList;
	Date firstTime;
	boolean stopped;
	RecordCompletedReceiver receiver;
	Context context;
	/**
	 * Written by the background task and read in onPostExecute; each load replaces the whole
	 * array.
	 */
	TrafficDiff[] records;
	/**
	 * True from onPreExecute until onPostExecute; reload returns early while it is set.
	 */
	boolean loading;
	/**
	 * Time the over-usage dialog was last shown, used to throttle it; null until the first dialog.
	 */
	Date lastShownPurchaseAlert;
	boolean hasSimUsage;
	long simUsageBytes;
	
	public static UsageContentFragment newInstance(Criteria criteria) {
		UsageContentFragment f = new UsageContentFragment();
		Bundle args = new Bundle();
		criteria.writeToArguments(args);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_usage_content, container, false);
		
		stopped = false;
		loading = false;
		
		UmobileApplication app = (UmobileApplication)getActivity().getApplication();
		firstTime = app.getFirstRecordTime();
		context = getActivity().getApplicationContext();
		
		handler = new Handler();
		Bundle args = getArguments();
		criteria = Criteria.fromArguments(args);
		hasSimUsage = args.getBoolean(UsageFragment.KEY_HAS_SIM_USAGE, false);
		simUsageBytes = args.getLong(UsageFragment.KEY_SIM_USAGE_BYTES, 0);
		
		graph = (TrafficGraph)view.findViewById(R.id.trafficGraph);
		
		updateDateText(view);
		
		loadingContainer = view.findViewById(R.id.loadingContainer);
		loadingContainer.setVisibility(View.VISIBLE);
		
		if (hasSimUsage) {
			setSimUsageSize(view, false);
		}
		
		// Posting defers the first load until after onCreateView has returned the view.
		handler.post(new Runnable() {
			@Override
			public void run() {
				loadAsync();
			}
		});
		
		// Registered on the application context and unregistered in onDestroyView, so each created
		// view has exactly one receiver.
		receiver = new RecordCompletedReceiver();
		context.registerReceiver(receiver,
				new IntentFilter(TrafficRecorder2.ACTION_RECORD_COMPLETED));
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Only a resume that follows onStop reloads; the first resume after creation relies on the
		// load posted in onCreateView.
		if (stopped) {
			stopped = false;
			reload();
		}
	}
	
	@Override
	public void onStop() {
		stopped = true;
		
		super.onStop();
	}
	
	@Override
	public void onDestroyView() {
		context.unregisterReceiver(receiver);
		
		if (graph != null) {
			graph.release();
		}
		
		super.onDestroyView();
	}
	
	void showNotLoggedIn(View view) {
		if (view == null) {
			view = getView();
		}
		
		if (view != null) {
			view.findViewById(R.id.notLoginLabel).setVisibility(View.VISIBLE);
			view.findViewById(R.id.simSizeInfo).setVisibility(View.GONE);
		}
	}
	
	/**
	 * With a null view it falls back to getView and gives up if there is none or the fragment is
	 * detached; onCreateView passes its new view because getView is still null then. Indeterminate
	 * shows a placeholder until the server answers.
	 */
	void setSimUsageSize(View view, boolean indeterminate) {
		if (view == null) {
			view = getView();
			if (view == null || isDetached()) {
				return;
			}
		}
		
		view.findViewById(R.id.simSizeContainer).setVisibility(View.VISIBLE);
		view.findViewById(R.id.notLoginLabel).setVisibility(View.GONE);
		view.findViewById(R.id.simSizeInfo).setVisibility(View.VISIBLE);
		view.findViewById(R.id.usageDivider).setVisibility(View.VISIBLE);
		
		TextView label = (TextView)view.findViewById(R.id.simSizeLabel);
		if (!indeterminate) {
			HumanReadableSize size = new HumanReadableSize(simUsageBytes);
			label.setText(size.getFormatText());
		} else {
			label.setText("-- MB");
		}
	}
	
	void setAvailableSize(long bytes) {
		View view = getView();
		if (view == null || isDetached())
			return;
		
		view.findViewById(R.id.availableSizeContainer).setVisibility(View.VISIBLE);
		TextView availableLabel = (TextView)view.findViewById(R.id.availableSizeLabel);
		
		// -1 is the sentinel onGetCurrentUsageBytes passes for unlimited accounts.
		if (bytes == -1) {
			availableLabel.setText(R.string.unlimited);
		} else {
			HumanReadableSize size = new HumanReadableSize(bytes);
			availableLabel.setText(size.getFormatText());
		}
	}
	
	void reload() {
		// Only current-period criteria are reloaded; history views keep what they loaded first.
		if ((criteria == null) ||
				!criteria.isCurrentDate || loading)
			return;
		
		View view = getView();
		if (view == null || isDetached())
			return;
		
		
		loadingContainer.setVisibility(View.VISIBLE);
		
		UmobileApplication app = UmobileApplication.getSharedInstance(this);
		firstTime = app.getFirstRecordTime();
		if (criteria.isCurrentDate) {
			// The criteria are rebuilt from the same connection, direction and interval through
			// the three-argument constructor, and the date label is refreshed from the new start
			// time.
			criteria = new Criteria(
					criteria.connection, criteria.direction, criteria.interval);
			updateDateText(view);
		}
		
		LinearLayout ll = (LinearLayout)view.findViewById(R.id.rankingContainer);
		// Old rows are removed here because onLoaded only appends.
		ll.removeAllViews();
		
		loadAsync();
	}
	
	void updateDateText(View view) {
		if (view == null || isDetached())
			return;
		
		TextView dateLabel = (TextView)view.findViewById(R.id.dateLabel);
		dateLabel.setText(dateText(criteria, getResources()));
	}

	public void loadAsync() {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				records = TrafficRecordProvider.getRecordsForGraph(context, criteria);
				
				return null;
			}

			@Override
			protected void onPreExecute() {
				loading = true;
				
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(Void result) {
				loading = false;
				
				
				// Runs on the UI thread, so the graph, ranking and views are touched only there.
				graph.initialize(criteria, records, firstTime.getTime());
				makeRankingList(records);
				onLoaded();
				
				super.onPostExecute(result);
			}
			
		};
		task.execute();
	}
	
	/**
	 * Sums bytes per package, skipping the "total" rows and this app's own package. With a TOTAL
	 * criteria every direction is added in, so a package with rx 300 and tx 200 ranks at 500;
	 * otherwise only rows of the chosen direction count.
	 */
	void makeRankingList(TrafficDiff[] records) {
		HashMap<String, Long> rankingMap = new HashMap<String, Long>();
		
		for (TrafficDiff diff: records) {
			if (diff.packageName.equals("total") || diff.packageName.equals("jp.prirevia.umobile"))
				continue;
			if ((criteria.direction == Direction.TOTAL) || (diff.direction == criteria.direction)) {
				String packageName = diff.packageName;
				Long sumOfBytes = rankingMap.get(packageName);
				long bytes = diff.bytes;
				if (sumOfBytes != null)
					bytes += sumOfBytes;
				rankingMap.put(packageName, bytes);
			}
		}
		
		rankingList = new ArrayList<Map.Entry<String,Long>>(rankingMap.entrySet());
		Collections.sort(rankingList, new Comparator<Map.Entry<String,Long>>() {

			@Override
			public int compare(Map.Entry<String,Long> lhs, Map.Entry<String,Long> rhs) {
				// Descending by bytes: lhs 500 and rhs 200 give -300, so -1 and 500 sorts first.
				// The sign is mapped to -1/0/1 rather than cast so large differences keep their
				// sign.
				long diff = rhs.getValue() - lhs.getValue();
				return (diff == 0) ? 0 : (diff < 0) ? -1 : 1;
			}
			
		});
	}
	
	void onLoaded() {
		View view = getView();
		if (view == null || isDetached())
			return;
		
		if (hasSimUsage) {
			graph.setSimUsageBytes(simUsageBytes);
		}
		
		// Looked up again from the current view before the 300 ms fade, after which the container
		// is hidden.
		loadingContainer = view.findViewById(R.id.loadingContainer);
		AlphaAnimation fadeOutAnim = new AlphaAnimation(1, 0);
		fadeOutAnim.setDuration(300);
		fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				loadingContainer.setVisibility(View.GONE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		loadingContainer.startAnimation(fadeOutAnim);
		
		long totalBytes = graph.getTotal();
		TextView deviceSizeLabel = (TextView)view.findViewById(R.id.deviceSizeLabel);
		deviceSizeLabel.setText(new HumanReadableSize(totalBytes).getFormatText());
		
		PackageManager pm = context.getPackageManager();
		int i = 0;
		long top = 0;
		// top is the largest total, since the list is sorted descending; bars are scaled against
		// it.
		if (rankingList.size() > 0)
			top = rankingList.get(0).getValue().longValue();
		LayoutInflater inflater = getActivity().getLayoutInflater();
		LinearLayout container = (LinearLayout)view.findViewById(R.id.rankingContainer);
		for (Map.Entry<String, Long> entry: rankingList) {
			View rowView = inflater.inflate(R.layout.row_app_ranking, null);
			TextView orderLabel = (TextView)rowView.findViewById(R.id.orderLabel);
			orderLabel.setText((i + 1) + "");
			
			String appName = "";
			
			// "system" has no package to look up, so it gets a string resource; a package that
			// cannot be found keeps an empty name.
			if (entry.getKey().equals("system")) {
				appName = context.getResources().getText(R.string.system).toString();
			} else {
				try {
					PackageInfo packageInfo = pm.getPackageInfo(entry.getKey(), PackageManager.GET_META_DATA);
					appName = pm.getApplicationLabel(packageInfo.applicationInfo).toString();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
			
			TextView appNameLabel = (TextView)rowView.findViewById(R.id.appNameLabel);
			appNameLabel.setText(appName);
			
			TextView sizeLabel = (TextView)rowView.findViewById(R.id.sizeLabel);
			sizeLabel.setText(new HumanReadableSize(entry.getValue()).getFormatText());
						
			ProgressBar progressBar = (ProgressBar)rowView.findViewById(R.id.progressBar);
			progressBar.setMax(1000);
			// Scales to 0–1000 of the top entry: 500,000 against a top of 2,000,000 gives 250.
			// Anything that rounds to 0, including 0/0 when top is 0 (NaN casts to 0), is raised
			// to 1.
			int val = (int)((float)entry.getValue() / top * 1000f);
			if (val <= 0)
				val = 1;
			progressBar.setProgress(val);
			
			
			container.addView(rowView);
			
			i++;
			// At most 40 rows are added.
			if (i >= 40)
				break;
		}
		
		graph.redraw();
		
		// Server figures are only requested for the current period on the total tab; a placeholder
		// is shown until the answer arrives, and a failed request leaves it in place.
		if (criteria.isCurrentDate && criteria.direction == Direction.TOTAL) {
			setSimUsageSize(null, true);
			
			AccountInfo ai = Account.currentAccountInfo(getActivity());
			if (AccountInfo.isLoggedIn(ai)) {
				UmobileClient client = UmobileClient.defaultClient(getActivity());
				client.getCurrentUsageBytes(ai.accessToken,
						new UmobileClient.OnGetCurrentUsageBytesFinishListener() {
					@Override
					public void onGetCurrentUsageBytesFinish(UsageBytesInfo data,
							Exception error) {
						if (error == null) {
							onGetCurrentUsageBytes(data);
						}
					}
				});
			} else {
				showNotLoggedIn(null);
			}
		}
	}
	
	/**
	 * One minute, in milliseconds, between over-usage dialogs.
	 */
	final static long PURCHASE_ALERT_INTERVAL = 60 * 1000;
	
	void onGetCurrentUsageBytes(UsageBytesInfo info) {
		View view = getView();
		if (view == null || isDetached())
			return;
		
		AccountInfo ai = Account.currentAccountInfo(getActivity());
		if (ai == null)
			return;
		
		simUsageBytes = info.getUsageBytes();
		setSimUsageSize(view, false);
		
		final long availableBytes = info.getAvailableBytes();
		// Unlimited accounts show the unlimited label, but the over-usage check below still
		// compares against availableBytes.
		if (ai.unlimited == 1) {
			setAvailableSize(-1);
		} else {
			setAvailableSize(availableBytes);
		}
		graph.setSimUsageBytes(simUsageBytes);
		
		if (simUsageBytes >= availableBytes) {
			view.findViewById(R.id.alertImage).setVisibility(View.VISIBLE);
			showPurchaseAlert();
		}
	}

	void showPurchaseAlert() {
		// Throttled: a dialog at time t blocks others until t + 60 s, so a call 30 s later does
		// nothing.
		if (lastShownPurchaseAlert == null || ((new Date()).getTime() - lastShownPurchaseAlert.getTime() >= PURCHASE_ALERT_INTERVAL)) {
			lastShownPurchaseAlert = new Date();
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.title_usage_over)
					.setMessage(R.string.msg_usage_over)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Yes opens the product list on the back stack, so Back returns here.
							getActivity().getSupportFragmentManager().beginTransaction()
							.addToBackStack(null)
							.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
							.replace(R.id.container, ProductListFragment.newInstance())
							.commit();
						}
					})
					.setNegativeButton(android.R.string.no, null)
					.show();
		}
	}

	/**
	 * Formats the criteria's start time with the year_month_format pattern from resources.
	 */
	String dateText(Criteria criteria, Resources res) {
		String pattern = res.getString(R.string.year_month_format);
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		return format.format(criteria.getStartTime());
	}
	
	/**
	 * Each completed recording triggers reload, which returns early unless the criteria are for
	 * the current period and no load is running.
	 */
	class RecordCompletedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			reload();
		}
		
	}
}
