/*
 * Hosts the app's one content container and the navigation drawer, and routes drawer picks,
 * options-menu items and account-dialog buttons to fragments or web pages. onCreate schedules
 * traffic monitoring, inflates the layout, wires the drawer and shows the usage screen on a fresh
 * start. On first launch it opens the account dialog; on later launches it may run a one-time
 * traffic record optimization. Each onResume, when an account is stored, it refreshes that
 * account's user info from the server and saves it. Later screens are swapped into R.id.container
 * through the back stack, so Back returns to the previous screen.
 */
package jp.prirevia.umobile;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import jp.prirevia.umobile.net.UmobileClient;
import jp.prirevia.umobile.net.UserInfo;
import jp.prirevia.umobile.traffic.TrafficMonitorService;
import jp.prirevia.umobile.traffic.TrafficRecordOptimizeOperator;
import jp.prirevia.umobile.util.Utils;

public class MainActivity extends AppCompatActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks, AccountMenuDialogFragment.OnButtonClickListener {

    /**
     * Navigation drawer
     */
    NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Account menu dialog
     */
    AccountMenuDialogFragment accountMenuDialogFragment;

    /**
     * Pages opened through Utils.openUrl from the options menu, the help sub-item and the account
     * dialog buttons.
     */
    public static final String URL_HELP = "http://provider.example/faq/faq_sim/";
    public static final String URL_RULE = "http://provider.example/terms/pdf/d-service.html";
    public static final String URL_PRIVACY_POLICY = "http://company.example/policy/";
    public static final String URL_CONTACTS = "http://provider.example/support/inquiry/sim/";
    public static final String URL_CREATE_ACCOUNT = "https://my.provider.example/d/mypage/login/first";
    public static final String URL_SIGN_UP = "https://my.provider.example/d/signup/first";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // schedule traffic monitoring
        TrafficMonitorService.scheduleMonitoring(getApplicationContext());

        setContentView(R.layout.activity_main);

        // findFragmentById can find the drawer fragment only after setContentView has inflated the
        // layout that declares it.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        // After re-creation the fragment manager restores the container's fragment, so replacing
        // it here would throw away the restored screen.
        if ( savedInstanceState == null ) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // The initial usage screen is not put on the back stack, so it is the base screen that
            // Back leaves the activity from.
            fragmentManager.beginTransaction().replace( R.id.container, newFragment(0) ).commit();
        }

        // On first launch the flag is cleared, records are marked optimized so the optimizer never
        // runs for a new install, and the account dialog is shown. Installs already launched run
        // the optimizer until isRecordOptimized reports true.
        if ( UmobileApplication.isFirstLaunch( this ) ) {
            UmobileApplication.setIsFirstLaunch( this, false );
            UmobileApplication.setIsRecordOptimized(this, true);
            showAccountSettingsDialog();
        } else if ( !UmobileApplication.isRecordOptimized(this) ) {
            TrafficRecordOptimizeOperator operation = new TrafficRecordOptimizeOperator(this);
            operation.start(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without a stored account no request is made.
        AccountInfo accountInfo = Account.currentAccountInfo(this);
        if ( accountInfo != null ) {
            UmobileClient client = UmobileClient.defaultClient( this );
            client.getUserInfo(accountInfo.accessToken, new UmobileClient.OnGetUserInfoFinishListener() {
                @Override
                public void onGetUserInfoFinish(UserInfo userInfo, Exception e) {
                    if ( e == null ) {
                        // The account is read again in the callback because it may have been
                        // removed or changed while the request ran; failed requests are ignored.
                        AccountInfo accountInfo = Account.currentAccountInfo(MainActivity.this);
                        if ( accountInfo == null ) return;
                        accountInfo.updateUserInfo( userInfo );
                        Account.saveAccount( MainActivity.this, accountInfo );
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_help) {
            Utils.openUrl( this, URL_HELP );
        } else if ( id == R.id.action_rule ) {
            Utils.openUrl( this, URL_RULE );
        } else if ( id == R.id.action_privacy_policy ) {
            Utils.openUrl( this, URL_PRIVACY_POLICY );
        } else if ( id == R.id.action_contacts ) {
            Utils.openUrl( this, URL_CONTACTS );
        } else if ( id == R.id.action_version_info ) {
            // show version information alert.
            Resources res = getResources();
            // getVersionName returns an empty string when the package lookup fails, so the dialog
            // still opens.
            String msg = "Version " + getVersionName() + "\n\n" + getString( R.string.copyright );
            new AlertDialog.Builder( this )
                    .setTitle( res.getString(R.string.action_version_info))
                    .setMessage( msg )
                    .setNegativeButton(android.R.string.ok, null)
                    .show();

        }
        // Handled items also fall through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    String getVersionName() {
        String versionName = "";
        try {
            // Reads the version name of this app's own package.
            PackageInfo info = getPackageManager().getPackageInfo( getPackageName(), PackageManager.GET_ACTIVITIES );
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Drawer picks are added to the back stack. newFragment maps positions 0 to 3 and returns
        // null for any other.
        fragmentManager.beginTransaction()
                .addToBackStack( null )
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.container, newFragment(position))
                .commit();
    }

    @Override
    public void onNavigationDrawerSubItemSelected(int position) {
        // Sub-item 0 opens settings and 1 opens help. Every other position goes to
        // newSubItemFragment, which returns a fragment only for 2 at this point.
        if ( position == 0 ) {
            Intent intent = new Intent( this, SettingsActivity.class );
            startActivity(intent);
        } else if ( position == 1 ) {
            Utils.openUrl( this, URL_HELP );
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .addToBackStack(null)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .replace(R.id.container, newSubItemFragment(position))
                    .commit();
        }
    }

    @Override
    public void onAccountSettingsButtonClick() {
        showAccountSettingsFragment();
    }

    void showAccountSettingsFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .addToBackStack(null)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.container, AccountSettingsFragment.newInstance())
                .commit();
    }

    /**
     * 表示するフラグメントを生成する。
     */
    Fragment newFragment( int position ) {
        Fragment fragment = null;
        // 0 usage, 1 usage history, 2 product list, 3 purchase history.
        switch ( position ) {
            case 0 :
                fragment = UsageFragment.newInstance();
                break;

            case 1 :
                fragment = UsageHistoryFragment.newInstance();
                break;

            case 2 :
                fragment = ProductListFragment.newInstance();
                break;

            case 3 :
                fragment = PurchaseHistoryFragment.newInstance();
                break;

        }
        return fragment;
    }

    Fragment newSubItemFragment( int position ) {
        Fragment fragment = null;
        // Maps 0 to account settings and 2 to TestFragment; other positions give null.
        switch ( position ) {
            case 0 :
                fragment = AccountSettingsFragment.newInstance();
                break;
            case 2 :
                fragment = TestFragment.newInstance();
                break;
        }
        return fragment;
    }

    public NavigationDrawerFragment getNavigationDrawer() {
        return mNavigationDrawerFragment;
    }

    public ActionBarDrawerToggle getActionBarDrawerToggle() {
        // Valid only after onCreate has set mNavigationDrawerFragment.
        return mNavigationDrawerFragment.getActionBarDrawerToggle();
    }

    void showAccountSettingsDialog() {
        // The reference is kept so onButtonClick can dismiss this dialog; the activity itself
        // receives the clicks.
        accountMenuDialogFragment = AccountMenuDialogFragment.newInstance();
        accountMenuDialogFragment.setOnButtonClickListener(this);
        accountMenuDialogFragment.show( getSupportFragmentManager(), null );
    }

    @Override
    public void onButtonClick(int i) {
        // Only showAccountSettingsDialog sets this field, so button clicks act only after it ran
        // in this activity instance.
        if ( accountMenuDialogFragment != null ) {
            accountMenuDialogFragment.dismiss();
            // 0 opens account settings in the container, 1 the sign-up page, 2 the account
            // creation page.
            if (i == 0) {
                openFragment(AccountSettingsFragment.newInstance());
            } else if (i == 1) {
                Utils.openUrl(this, URL_SIGN_UP);
            } else if (i == 2) {
                Utils.openUrl(this, URL_CREATE_ACCOUNT);
            }
        }
    }

    /**
     * Same transaction as showAccountSettingsFragment, but for any fragment.
     */
    void openFragment( Fragment fragment ) {
        getSupportFragmentManager().beginTransaction()
                .addToBackStack(null)
                .replace(R.id.container, fragment )
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    public void updateAccountInfo() {
        // Lets fragments ask the drawer to redraw the account shown in it.
        mNavigationDrawerFragment.updateAccountInfo();
    }
}
