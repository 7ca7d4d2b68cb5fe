package jp.prirevia.umobile;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows the account settings screen on its own, as opened from SettingsActivity.
 */
public class AccountSettingsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, AccountSettingsFragment.newInstance())
					.commit();
		}
	}
}
