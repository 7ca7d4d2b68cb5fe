/*
 * Hosts three tabs (total, received, sent), each a UsageContentFragment whose criteria differ only
 * in direction. The factory methods store a Criteria and optional SIM usage figures in the
 * arguments; onCreateView reads them back before building the tabs. The default factory uses a
 * monthly mobile total under the usage title; the others, used for history, take a given Criteria
 * under the history title. Only the total tab is given the SIM usage values.
 */
package jp.prirevia.umobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import jp.prirevia.umobile.traffic.Connection;
import jp.prirevia.umobile.traffic.Criteria;
import jp.prirevia.umobile.traffic.Direction;
import jp.prirevia.umobile.traffic.Interval;

public class UsageFragment extends BaseFragment {
	/**
	 * UsageContentFragment reads the SIM usage figures under these keys too.
	 */
	static public final String KEY_HAS_SIM_USAGE = "has_sim_usage";
	static public final String KEY_SIM_USAGE_BYTES = "sim_usage_bytes";
	
	/**
	 * A single object reused for all three tabs; after onCreateView its direction is left as TX.
	 */
	Criteria criteria;
	FragmentTabHost tabHost;
	boolean hasSimUsage;
	long simUsageBytes;
	
	public static Fragment newInstance() {
		BaseFragment f = new UsageFragment();
		Bundle args = f.initializeArguments(R.layout.fragment_usage, R.string.title_usage, false);
		Criteria criteria = new Criteria(Connection.MOBILE, Direction.TOTAL, Interval.MONTHLY);
		criteria.writeToArguments(args);
		
		return f;
	}
	
	public static Fragment newInstance(Criteria criteria) {
		BaseFragment f = new UsageFragment();
		Bundle args = f.initializeArguments(R.layout.fragment_usage, R.string.title_history, true);
		criteria.writeToArguments(args);
		return f;
	}
	
	/**
	 * Same as the Criteria-only history factory, but also stores the SIM usage figures that the
	 * total tab passes on to its content.
	 */
	public static Fragment newInstance(Criteria criteria, boolean hasSimUsage, long usageBytes) {
		BaseFragment f = new UsageFragment();
		Bundle args = f.initializeArguments(R.layout.fragment_usage, R.string.title_history, true);
		criteria.writeToArguments(args);
		args.putBoolean(KEY_HAS_SIM_USAGE, hasSimUsage);
		args.putLong(KEY_SIM_USAGE_BYTES, usageBytes);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Arguments are read before super.onCreateView, which inflates the layout from them.
		Bundle args = getArguments();
		criteria = Criteria.fromArguments(args);
		hasSimUsage = args.getBoolean(KEY_HAS_SIM_USAGE, false);
		simUsageBytes = args.getLong(KEY_SIM_USAGE_BYTES, 0);
		
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		tabHost = (FragmentTabHost)view.findViewById(R.id.tabHost);
		// Tabs use the child fragment manager, so each content fragment belongs to this fragment.
		tabHost.setup(getActivity(), getChildFragmentManager(), R.id.content);
		
		TabHost.TabSpec tab;
		View tabView;
		Bundle tabArgs;
		
		tab = tabHost.newTabSpec("total");
		tabView = inflater.inflate(R.layout.tab_indicator, null);
		((TextView)tabView.findViewById(android.R.id.title)).setText(R.string.total);
		((ImageView)tabView.findViewById(android.R.id.icon)).setImageResource(R.drawable.usage_tab_total_icon);
		tab.setIndicator(tabView);
		// Direction is changed in place on the shared criteria and then written into a fresh
		// Bundle, so each tab's arguments capture the direction set just before them; the order of
		// assignment and write matters.
		criteria.direction = Direction.TOTAL;
		tabArgs = new Bundle();
		criteria.writeToArguments(tabArgs);
		// Only this tab gets the SIM figures; the received and sent tabs read the defaults, false
		// and 0.
		tabArgs.putBoolean(KEY_HAS_SIM_USAGE, hasSimUsage);
		tabArgs.putLong(KEY_SIM_USAGE_BYTES, simUsageBytes);
		
		tabHost.addTab(tab, UsageContentFragment.class, tabArgs);
		
		tab = tabHost.newTabSpec("rx");
		tabView = inflater.inflate(R.layout.tab_indicator, null);
		((TextView)tabView.findViewById(android.R.id.title)).setText(R.string.rx);
		((ImageView)tabView.findViewById(android.R.id.icon)).setImageResource(R.drawable.usage_tab_rx_icon);
		tab.setIndicator(tabView);
		criteria.direction = Direction.RX;
		tabArgs = new Bundle();
		criteria.writeToArguments(tabArgs);
		tabHost.addTab(tab, UsageContentFragment.class, tabArgs);
		
		tab = tabHost.newTabSpec("tx");
		tabView = inflater.inflate(R.layout.tab_indicator, null);
		((TextView)tabView.findViewById(android.R.id.title)).setText(R.string.tx);
		((ImageView)tabView.findViewById(android.R.id.icon)).setImageResource(R.drawable.usage_tab_tx_icon);
		tab.setIndicator(tabView);
		criteria.direction = Direction.TX;
		tabArgs = new Bundle();
		criteria.writeToArguments(tabArgs);
		tabHost.addTab(tab, UsageContentFragment.class, tabArgs);
		
		
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
		// The Up button pops the back stack instead of going through the base class.
		case android.R.id.home:
			getFragmentManager().popBackStack();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		
		return result;
		
	}

	/**
	 * True between onPause and the next onResume.
	 */
	boolean paused = false;
			
	@Override
	public void onResume() {
		if (paused) {
			paused = false;
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		paused = true;
		super.onPause();
	}
	
}
