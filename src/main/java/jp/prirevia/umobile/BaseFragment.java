/*
 * Shared base for the app's screens. A subclass's factory calls initializeArguments, and
 * onCreateView later reads those arguments to inflate the layout and remember the title and the
 * independence flag. onCreateOptionsMenu applies them while the drawer is closed: it sets the
 * action bar title and turns the drawer indicator off for independent screens. The account helpers
 * read the current account through Account, and requireLoggedInAccount leaves the screen when
 * there is no token.
 */
package jp.prirevia.umobile;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import jp.prirevia.umobile.util.AlertUtils;
import jp.prirevia.umobile.util.Utils;

public class BaseFragment extends Fragment {
	private static final String ARG_LAYOUT_ID = "layout_id";
	private static final String ARG_TITLE_ID = "title_id";
	private static final String ARG_IS_INDEPENDENT = "is_independent";

	private int mTitleId;
	private boolean mIsIndependent;

	/**
	 * Has to run before onCreateView, which reads these arguments.
	 */
	protected Bundle initializeArguments(int layoutId, int titleId, boolean isIndependent) {
		Bundle args = new Bundle();
		args.putInt(ARG_LAYOUT_ID, layoutId);
		args.putInt(ARG_TITLE_ID, titleId);
		args.putBoolean(ARG_IS_INDEPENDENT, isIndependent);
		setArguments(args);
		return args;
	}

	public ActionBar getActionBar() {
		AppCompatActivity activity = (AppCompatActivity)getActivity();
		return activity.getSupportActionBar();
	}

	/**
	 * Looks for the up-arrow image as the sibling of the home view. This needs a parent with
	 * exactly two children; any other structure gives null.
	 */
	public ImageView getHomeAsUpIndicator() {
		View homeView = getActivity().findViewById(android.R.id.home);
		if (homeView == null)
			return null;
		ViewGroup parent = (ViewGroup)homeView.getParent();
		if (parent.getChildCount() != 2)
			return null;
		View first = parent.getChildAt(0);
		View second = parent.getChildAt(1);
		// Whichever of the two children is not the home view is the candidate.
		View up = (first.getId() == android.R.id.home) ? second : first;
		if (up instanceof ImageView)
			return (ImageView)up;
		return null;
    }

	public boolean isDrawerOpen() {
		if (getActivity() instanceof MainActivity) {
			MainActivity activity = (MainActivity)getActivity();
			NavigationDrawerFragment drawerFragment = activity.getNavigationDrawer();
			return drawerFragment.isDrawerOpen();
		}
		return false;
	}

	public void setNavigationDrawerEnabled(boolean enabled) {
		if (getActivity() instanceof MainActivity) {
			MainActivity activity = (MainActivity)getActivity();
			ActionBarDrawerToggle drawerToggle = activity.getActionBarDrawerToggle();
			drawerToggle.setDrawerIndicatorEnabled(enabled);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle args = getArguments();
		View view = inflater.inflate(args.getInt(ARG_LAYOUT_ID), container, false);
		mTitleId = args.getInt(ARG_TITLE_ID);
		mIsIndependent = args.getBoolean(ARG_IS_INDEPENDENT);
		setHasOptionsMenu(true);
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// While the drawer is open, the title and the indicator are left as they are.
		if (!isDrawerOpen()) {
			// AccountSettingsFragment passes true, so its screen shows no drawer indicator.
			setNavigationDrawerEnabled(!mIsIndependent);
			getActionBar().setTitle(mTitleId);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Returns null after showing the alert and popping the back stack, so callers must stop when
	 * they get null.
	 */
	public AccountInfo requireLoggedInAccount() {
		Context context = getActivity();
		AccountInfo accountInfo = Account.currentAccountInfo(context);
		if (!AccountInfo.isLoggedIn(accountInfo)) {
			AlertUtils.show(context, R.string.msg_must_login);
			getFragmentManager().popBackStack();
			accountInfo = null;
		}
		return accountInfo;
	}

	public boolean isLoggedIn() {
		AccountInfo accountInfo = currentAccountInfo();
		return AccountInfo.isLoggedIn(accountInfo);
	}

	public AccountInfo currentAccountInfo() {
		return Account.currentAccountInfo(getActivity());
	}

	public void showErrorAlert(Exception e) {
		Context context = getActivity();
		String errorMessage = Utils.getWebAPIErrorMessage(context, e);
		AlertUtils.show(context, getString(R.string.error), errorMessage);
	}
}
