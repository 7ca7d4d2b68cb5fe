/*
 * A screen defined entirely by its layout and the BaseFragment setup, marked independent so the
 * drawer indicator is off.
 */
package jp.prirevia.umobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class CreateAccountFragment extends BaseFragment {
	public static Fragment newInstance() {
		BaseFragment fragment = new CreateAccountFragment();
		fragment.initializeArguments(R.layout.fragment_create_account, R.string.title_create_account, true);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			// The home item pops this screen off the back stack and reports the event as handled;
			// other items go to the base class.
			case android.R.id.home:
				getFragmentManager().popBackStack();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
}
