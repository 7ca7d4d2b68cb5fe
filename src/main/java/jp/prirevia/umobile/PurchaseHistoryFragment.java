/*
 * Shows the logged-in account's purchase history as a read-only list, newest first. onCreateView
 * builds the list and posts getPurchaseHistory to a main-thread handler. That method asks
 * UmobileClient for the history using the account's access token. Its callback hides the progress
 * bar, then either shows an error alert or passes the array to onGetPurchaseHistory. That method
 * refills the items list, which the inner adapter reads directly, then notifies the adapter and
 * toggles the empty-list label.
 */
package jp.prirevia.umobile;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.prirevia.umobile.net.UmobileClient;

public class PurchaseHistoryFragment extends BaseFragment {
    
    /**
     * Created only in onCreateView when an account is present; onGetPurchaseHistory relies on it
     * being set.
     */
    PurchaseHistoryAdapter adapter;
    /**
     * Backing list shared with the adapter; it is changed in place and never reassigned, so the
     * adapter always reads the current contents.
     */
    final ArrayList<PurchaseHistoryItem> items = new ArrayList<PurchaseHistoryItem>();
    Handler handler;

    public PurchaseHistoryFragment() {
    }
    
    public static Fragment newInstance() {
        BaseFragment fragment = new PurchaseHistoryFragment();
        fragment.initializeArguments(R.layout.fragment_purchase_history, R.string.title_purchases_history, false);
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        handler = new Handler();
        // Nothing is set up unless requireLoggedInAccount() returns non-null, and then adapter
        // stays null.
        if (requireLoggedInAccount() != null) {
            adapter = new PurchaseHistoryAdapter();
            ListView listView = (ListView)v.findViewById(R.id.listView);
            listView.setAdapter(adapter);
            // The request runs on a later pass of the main looper, after onCreateView has returned
            // and the view is in place.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    getPurchaseHistory();
                }
            });
        }
        return v;
    }

    void getPurchaseHistory() {
        // Returns quietly without an account, and the progress bar then stays visible because only
        // the callback hides it.
        if (! isLoggedIn()) return;
        UmobileClient defaultClient = UmobileClient.defaultClient(getActivity());
        final String accessToken = currentAccountInfo().accessToken;
        defaultClient.getPurchaseHistory(accessToken, new UmobileClient.OnGetPurchaseHistoryFinishListener() {

            @Override
            public void onGetPurchaseHistoryFinish(
                    PurchaseHistoryItem[] historyItems, Exception error) {
                // The callback can arrive after the fragment has lost its view or been detached;
                // it is then dropped, so no lookups run on a missing layout.
                View v = getView();
                if (v == null || isDetached()) return;
                // Hidden for both outcomes, before the error branch.
                v.findViewById(R.id.progressBar).setVisibility(View.GONE);

                if (error != null) {
                    showErrorAlert(error);
                }else{
                    onGetPurchaseHistory(historyItems);
                }
            }
            
        });
        
    }
    
    void onGetPurchaseHistory(PurchaseHistoryItem[] historyItems) {
        // Cleared first, so a repeat call replaces the rows instead of appending. Inserting at
        // index 0 reverses the order: receiving A, B, C gives the list C, B, A. The loop needs a
        // non-null array.
        items.clear();
        for (PurchaseHistoryItem item : historyItems) {
            // 先頭に追加して受信順を逆にする
            items.add(0, item);
        }
        adapter.notifyDataSetChanged();

        // An empty result shows the no-purchases label, and any item hides it again.
        if (items.size() <= 0) {
            getView().findViewById(R.id.purchaseHistoryNoneLabel).setVisibility(View.VISIBLE);
        }else{
            getView().findViewById(R.id.purchaseHistoryNoneLabel).setVisibility(View.GONE);
        }
    }
    

    /**
     * Reads the enclosing fragment's items list directly; the rows are for display only.
     */
    class PurchaseHistoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, because items carry no numeric key.
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Returning false for every row makes the list ignore taps on them.
            return false;
        }
        
        @Override
        public View getView(int position, View v, ViewGroup parent) {
            PurchaseHistoryItem item = (PurchaseHistoryItem)getItem(position);
            
            // A recycled row is reused when given; a row is inflated only when none is passed in.
            if (v == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                v = inflater.inflate(R.layout.row_purchse_history, null);
            }
            

            TextView dateLabel = (TextView) v.findViewById(R.id.dateLabel);
            DateFormat df = SimpleDateFormat.getDateTimeInstance();
            // date is in seconds, and multiplying by 1000 gives the milliseconds Date expects,
            // e.g. 1000 becomes 1000000. The product stays a long and is formatted in the default
            // locale's date-time style.
            dateLabel.setText(df.format(new Date(item.date*1000)));
            
            
            TextView productNameLabel = (TextView) v.findViewById(R.id.productNameLabel);
            productNameLabel.setText(item.productName);

            TextView priceLabel = (TextView) v.findViewById(R.id.priceLabel);
            String yen = getResources().getString(R.string.yen);
            // The integer price is shown with the yen string appended after it, e.g. 300 followed
            // by that suffix.
            priceLabel.setText(item.price+yen);

            return v;
        }
    }
    
}
