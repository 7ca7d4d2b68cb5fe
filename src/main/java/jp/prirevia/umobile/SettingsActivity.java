/*
 * Settings screen built from a preference XML resource with two entries: account settings and
 * record optimization. update fills each entry's summary from current state and attaches a click
 * listener that opens the matching activity. It runs in onCreate and again in onResume, so
 * summaries reflect changes made in those activities. The action bar's home button closes the
 * screen.
 */
package jp.prirevia.umobile;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;

public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_settings);
        update();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        update();
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The action bar API exists only from Honeycomb on, so older devices skip the up arrow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        // Home maps to finish, so the up arrow acts like back.
        if (item.getItemId() == android.R.id.home) {
            finish();
            processed = true;
        }else{
            processed =  super.onOptionsItemSelected(item);
        }
        return processed;
    }
    
    void update() {
        // The key is looked up through its resource string, which must match the key used in the
        // preference XML.
        Preference pref = findPreference(getText(R.string.pref_key_account_settings));
        AccountInfo info = Account.currentAccountInfo(this);
        if (info != null) {
            // When logged in the summary is the login id; otherwise it is the not-logged-in
            // message.
            pref.setSummary(info.loginId);
        }else{
            pref.setSummary(R.string.pref_summary_not_logged_in);
        }
        // Each update sets the listener again, replacing the previous one. Returning false leaves
        // the click open to default handling as well.
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(SettingsActivity.this, AccountSettingsActivity.class);
                startActivity(intent);
                return false;
            }
        });

        pref = findPreference(getText(R.string.pref_key_db_optimize));
        // The summary mirrors the record-optimized flag in UmobileApplication's preferences, which
        // reads false until it is set.
        if (UmobileApplication.isRecordOptimized(this)) {
            pref.setSummary(R.string.pref_summary_optimized);
        }else{
            pref.setSummary(R.string.pref_summary_unoptimized);
        }
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(SettingsActivity.this, TrafficRecordOptimizeActivity.class);
                startActivity(intent);
                return false;
            }
        });
    }
}
