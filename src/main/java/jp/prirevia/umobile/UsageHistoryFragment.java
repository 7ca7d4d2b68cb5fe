/*
 * Shows a month-by-month list of mobile traffic, newest first, pairing a total computed on the
 * device with a figure fetched from the server for the logged-in account. onCreateView seeds one
 * SizeGetStatus per past month from the first recorded time and builds the month list. It then
 * starts two independent loads: a chain of Handler posts that totals device receive bytes one
 * month per step into deviceSizeMap, and an asynchronous server request that fills simSizeMap.
 * Both maps feed updateYearMonthList and HistoryAdapter, which is refreshed after each update, and
 * tapping a row opens UsageFragment for that month.
 */
package jp.prirevia.umobile;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.prirevia.umobile.net.UmobileClient;
import jp.prirevia.umobile.net.Usage;
import jp.prirevia.umobile.traffic.Connection;
import jp.prirevia.umobile.traffic.Criteria;
import jp.prirevia.umobile.traffic.Direction;
import jp.prirevia.umobile.traffic.Interval;
import jp.prirevia.umobile.util.HumanReadableSize;
import jp.prirevia.umobile.util.TrafficRecordUtils;
import jp.prirevia.umobile.util.YearMonth;

public class UsageHistoryFragment extends BaseFragment
{
	/**
	 * Creates the fragment with its layout and title handed to BaseFragment.initializeArguments.
	 */
	public static Fragment newInstance() {
		BaseFragment fragment = new UsageHistoryFragment();
		fragment.initializeArguments(R.layout.fragment_usage_history, R.string.title_history, false);
		return fragment;
	}

	/**
	 * Month serial to byte count; a month missing from either map is shown as "-- MB" in that
	 * column.
	 */
	final HashMap<Integer,Long> deviceSizeMap = new HashMap<Integer,Long>();
	final HashMap<Integer,Long> simSizeMap = new HashMap<Integer,Long>();
	final List<YearMonth> yearMonthList = new ArrayList<YearMonth>();

	HistoryAdapter adapter;
	AccountInfo accountInfo;

	/**
	 * One entry per past month, newest first; sizeGetPosition indexes the next entry for
	 * currentSizeGet, cancelGetSize stops the chain and sizeGetting marks it as running.
	 */
	final List<SizeGetStatus> statusList = new ArrayList<SizeGetStatus>();
	Handler handler;
	boolean cancelGetSize;
	boolean sizeGetting;
	int sizeGetPosition = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// Created here on the UI thread, so the Runnables posted by currentSizeGet also run on
		// that thread.
		handler = new Handler();
		accountInfo = Account.currentAccountInfo(getActivity());

		UmobileApplication app = UmobileApplication.getSharedInstance(this);
		Date firstTime = app.getFirstRecordTime();
		YearMonth yearMonth = new YearMonth(firstTime);
		int currentSerial = (new YearMonth()).serial;
		statusList.clear();
		// Covers months from the first record up to but excluding the current one; for a first
		// record in January and a current month of April, Jan, Feb and Mar get zero entries in
		// deviceSizeMap and statusList ends as [Mar, Feb, Jan] because each entry is inserted at
		// the front.
		while (yearMonth.serial < currentSerial) {
			deviceSizeMap.put(yearMonth.serial, 0L);
			SizeGetStatus status = new SizeGetStatus(yearMonth);
			statusList.add(0, status);
			yearMonth = yearMonth.incrementMonth();
		}
		updateYearMonthList();

		adapter = new HistoryAdapter();

		ListView listView = (ListView)view.findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
				YearMonth yearMonth = (YearMonth) adapter.getItem(index);
				if (yearMonth == null) {
					return;
				}
				Calendar cal = Calendar.getInstance();
				cal.setTime(yearMonth.getDate());

				Criteria criteria = new Criteria(cal,Connection.MOBILE,Direction.RX,Interval.MONTHLY);

				// A month without server data opens UsageFragment with hasSimSize false and a size
				// of 0 rather than a null.
				Long simSize = simSizeMap.get(yearMonth.serial);
				boolean hasSimSize = (simSize != null);
				if (simSize == null) {
					simSize = 0L;
				}

				Fragment fragment = UsageFragment.newInstance(criteria,hasSimSize,simSize);

				// Replaces the container content and keeps this list on the back stack, so Back
				// returns to it.
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction = transaction.addToBackStack(null);
				transaction = transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				transaction = transaction.replace(R.id.container,fragment);
				transaction.commit();
			}
		});

		startSizeGet();
		// The view is passed in directly because getView() still returns null until onCreateView
		// returns.
		getSimUsageHistory(view);

		return view;
	}

	/**
	 * If both maps are empty the oldest serial stays equal to the current month, so the list ends
	 * up empty and the no-history label can be shown.
	 */
	void updateYearMonthList() {
		// 端末利用履歴とsim利用履歴とどちらか先に作成された方の年月を最古の月とする
		int currentSerial = (new YearMonth()).serial;
		int oldestSerial = currentSerial;
		for (int serial : deviceSizeMap.keySet()) {
			if (serial < oldestSerial) {
				oldestSerial = serial;
			}
		}
		for (int serial : simSizeMap.keySet()) {
			if (serial < oldestSerial) {
				oldestSerial = serial;
			}
		}

		// 最新の月から最古の月までのYearMonthオブジェクトを作成
		YearMonth oldestYearMonth = new YearMonth(oldestSerial);
		YearMonth currentYearMonth = oldestYearMonth;
		yearMonthList.clear();
		// Inserting at index 0 keeps the newest month at the top, the same order as statusList.
		while (currentYearMonth.serial < currentSerial) {
			yearMonthList.add(0,currentYearMonth);
			currentYearMonth = currentYearMonth.incrementMonth();
		}
	}

	void getSimUsageHistory(final View sharedView) {
		final AccountInfo currentAccountInfo = currentAccountInfo();
		if (AccountInfo.isLoggedIn(currentAccountInfo)) {

			UmobileClient client = UmobileClient.defaultClient(getActivity());
			client.getAllUsageBytes(currentAccountInfo.accessToken,new UmobileClient.OnGetAllUsageBytesFinishListener() {
				@Override
				public void onGetAllUsageBytesFinish(Usage[] usages, Exception exception) {
					// The response can arrive after the fragment has lost its view, in which case
					// the result is dropped.
					View view = getView();
					if (view == null || isDetached()) {
						return;
					}

					view.findViewById(R.id.progressBar).setVisibility(View.GONE);

					if (exception != null) {
						showErrorAlert(exception);
					}
					else {
						// The server result replaces all earlier SIM figures, and its months can
						// extend the list further back than the device's first record.
						simSizeMap.clear();
						for (Usage usage : usages) {
							int serial = usage.getYearMonthValue();
							simSizeMap.put(serial,usage.getBytes());
						}
						updateYearMonthList();
						adapter.notifyDataSetChanged();
						updateNoHistoryLabel(null);
					}
				}
			});
		}
		else {
			// Without a login no request is made, so the progress bar is hidden at once and only
			// the empty-state check runs.
			if (sharedView == null || isDetached()) {
				return;
			}
			sharedView.findViewById(R.id.progressBar).setVisibility(View.GONE);
			updateNoHistoryLabel(sharedView);
		}
	}

	/**
	 * Uses the passed view when given, otherwise getView(); the label is only made visible here,
	 * when the adapter has no rows.
	 */
	void updateNoHistoryLabel(View sharedView) {
		View view = sharedView == null ? getView() : sharedView;
		if (view == null || (sharedView == null && isDetached())) {
			return;
		}
		int count = adapter.getCount();
		if (count <= 0) {
			view.findViewById(R.id.noHistoryLabel).setVisibility(View.VISIBLE);
		}
	}


	@Override
	public void onDestroy() {
		// Stops the posted month chain at its next step, since currentSizeGet checks this flag
		// first.
		cancelGetSize = true;
		super.onDestroy();
	}

	/**
	 * Resets to the newest month; if a chain is already running it carries on from the reset
	 * position instead of starting a second one.
	 */
	void startSizeGet() {
		sizeGetPosition = 0;
		if (!sizeGetting) {
			currentSizeGet();
		}
	}

	/**
	 * Each step computes one month synchronously, stores it and refreshes the list before posting
	 * the next step, so the UI thread can handle other messages between months; the chain ends
	 * when cancelled or once every status has been processed.
	 */
	void currentSizeGet() {
		if (cancelGetSize || sizeGetPosition >= statusList.size()) {
			sizeGetting = false;
			return;
		}
		sizeGetting = true;
		SizeGetStatus status = statusList.get(sizeGetPosition);
		status.size = TrafficRecordUtils.getTotalMobileRxBytes(getActivity(),status.year,status.month);
		status.isGot = true;
		deviceSizeMap.put(status.serial,status.size);
		adapter.notifyDataSetChanged();
		sizeGetPosition++;
		// 次の月の取得はHandler経由で後から行う
		handler.post(new Runnable() {
			@Override
			public void run() {
				currentSizeGet();
			}
		});
	}

	/**
	 * Progress record for one month's device total; isGot becomes true once size has been
	 * computed.
	 */
	class SizeGetStatus
	{
		public SizeGetStatus(YearMonth yearMonth) {
			year = yearMonth.year;
			month = yearMonth.month;
			serial = new YearMonth(year,month).serial;
		}

		public int year;
		public int month;
		public int serial;
		public boolean isGot = false;
		public long size = 0L;
	}

	class HistoryAdapter extends BaseAdapter
	{
		class ViewHolder {
			public TextView dateLabel;
			public TextView simSizeLabel;
			public TextView deviceSizeLabel;
		}

		@Override
		public int getCount() {
			return yearMonthList.size();
		}

		@Override
		public Object getItem(int i) {
			return yearMonthList.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		/**
		 * Reuses the row's ViewHolder when a recycled view is passed, and fills each size label
		 * from its map with "-- MB" for a month that has no entry.
		 */
		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			YearMonth yearMonth = (YearMonth) getItem(i);
			int serial = yearMonth.serial;

			ViewHolder holder;
			if (view == null) {
				view = LayoutInflater.from(getActivity()).inflate(R.layout.row_usage_history,null);

				holder = new ViewHolder();
				holder.dateLabel = (TextView)view.findViewById(R.id.dateLabel);
				holder.simSizeLabel = (TextView)view.findViewById(R.id.simSizeLabel);
				holder.deviceSizeLabel = (TextView)view.findViewById(R.id.deviceSizeLabel);
				view.setTag(holder);
			}
			else {
				holder = (ViewHolder)view.getTag();
			}

			String format = getActivity().getResources().getString(R.string.year_month_format);
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			holder.dateLabel.setText(sdf.format(yearMonth.getDate()));

			Long simSize = simSizeMap.get(serial);
			if (simSize != null) {
				HumanReadableSize hrs = new HumanReadableSize(simSize);
				holder.simSizeLabel.setText(hrs.getFormatText());
			}
			else {
				holder.simSizeLabel.setText("-- MB");
			}

			Long deviceSize = deviceSizeMap.get(serial);
			if (deviceSize != null) {
				HumanReadableSize hrs = new HumanReadableSize(deviceSize);
				holder.deviceSizeLabel.setText(hrs.getFormatText());
			}
			else {
				holder.deviceSizeLabel.setText("-- MB");
			}

			return view;
		}
	}
}
