/*
 * Builds the drawer's views, hands each tap to the host activity through
 * NavigationDrawerCallbacks, and ties the drawer to the action bar through an
 * ActionBarDrawerToggle. The host must implement the callbacks, since onAttach casts its context
 * to them. The host must also call setUp once the views exist; until then closeDrawer does nothing
 * and isDrawerOpen returns false. Every tap closes the drawer before calling back, so the screen
 * the host opens appears with the drawer shut. updateAccountInfo reads the stored account on each
 * call and writes it into the button made in onCreateView.
 */
package jp.prirevia.umobile;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

/**
 * Navigation drawer: the screens of MainActivity (items), settings, help and test (sub-items)
 * and an account button that shows the current account.
 */
public class NavigationDrawerFragment extends Fragment {

	/**
	 * Implemented by the host activity; positions are indexes into the lists built in
	 * onCreateView, items 0 to 3 and sub-items 0 to 2.
	 */
	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);

		void onNavigationDrawerSubItemSelected(int position);

		void onAccountSettingsButtonClick();
	}

	NavigationDrawerCallbacks mCallbacks;
	ActionBarDrawerToggle mDrawerToggle;
	DrawerLayout mDrawerLayout;
	View mFragmentContainerView;
	Button accountButton;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A host that does not implement NavigationDrawerCallbacks fails here with
		// ClassCastException.
		mCallbacks = (NavigationDrawerCallbacks)context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

		accountButton = (Button)view.findViewById(R.id.accountButton);
		accountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDrawer();
				mCallbacks.onAccountSettingsButtonClick();
			}
		});
		// Called here so the button shows the current account as soon as the view exists.
		updateAccountInfo();

		// 項目の順序は MainActivity.newFragment と onNavigationDrawerSubItemSelected に合わせる
		ListView itemList = (ListView)view.findViewById(R.id.drawerItemList);
		itemList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
				new String[] { getString(R.string.title_usage), getString(R.string.title_history),
						getString(R.string.title_purchase), getString(R.string.title_purchases_history) }));
		itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				closeDrawer();
				mCallbacks.onNavigationDrawerItemSelected(position);
			}
		});

		ListView subItemList = (ListView)view.findViewById(R.id.drawerSubItemList);
		subItemList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
				new String[] { getString(R.string.title_settings), getString(R.string.title_help),
						getString(R.string.title_test) }));
		subItemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				closeDrawer();
				mCallbacks.onNavigationDrawerSubItemSelected(position);
			}
		});
		return view;
	}

	/**
	 * fragmentId names the drawer view in the activity layout; that view and drawerLayout are kept
	 * for isDrawerOpen and closeDrawer.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;

		ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
				R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				// the screen opened from the drawer sets its title and indicator only while the drawer is closed
				((AppCompatActivity)getActivity()).supportInvalidateOptionsMenu();
			}
		};
		mDrawerLayout.addDrawerListener(mDrawerToggle);
		// Matches the indicator to the drawer's current open or closed state.
		mDrawerToggle.syncState();
		// Needed so onOptionsItemSelected below receives the home button.
		setHasOptionsMenu(true);
	}

	/**
	 * Null until setUp has run.
	 */
	public ActionBarDrawerToggle getActionBarDrawerToggle() {
		return mDrawerToggle;
	}

	public boolean isDrawerOpen() {
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	void closeDrawer() {
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
	}

	public void updateAccountInfo() {
		// A null info means no one is logged in, and the button then shows the not-logged-in text.
		AccountInfo info = Account.currentAccountInfo(getActivity());
		if (info != null) {
			accountButton.setText(info.loginId);
		} else {
			accountButton.setText(R.string.pref_summary_not_logged_in);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle takes the home button only while its indicator is enabled; independent
		// screens turn it off and pop the back stack themselves.
		if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
