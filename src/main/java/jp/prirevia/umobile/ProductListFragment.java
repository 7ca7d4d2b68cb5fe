/*
 * Lists the products the logged-in account can buy and opens a purchase screen for the tapped one.
 * onCreateView takes one of three paths: for an unlimited account it shows a label instead of the
 * list; if products were already loaded it binds them at once; otherwise it requests the list from
 * UmobileClient and binds it in the callback. updateProductList binds a fresh ProductListAdapter
 * that reads the shared products list directly. The fragment instance, and so its list, lives on
 * while on the back stack, so returning from a purchase reuses the list without a new request.
 */
package jp.prirevia.umobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.prirevia.umobile.net.UmobileClient;
import jp.prirevia.umobile.util.PriceFormat;
import jp.prirevia.umobile.util.QuarterSizeUtils;

/**
 * 商品一覧 Fragment
 */
public class ProductListFragment extends BaseFragment {

    /**
     * The adapter and the click listener both read this one list, so it is refilled in place
     * rather than replaced.
     */
    final ArrayList<Product> products = new ArrayList<>();

    ProductListAdapter adapter;

    public static Fragment newInstance() {
        BaseFragment fragment = new ProductListFragment();
        fragment.initializeArguments(
                R.layout.fragment_product_list,
                R.string.title_purchase,
                false);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        AccountInfo accountInfo = Account.currentAccountInfo(getActivity());
        // An unlimited value of 1 hides the description, shows the unlimited label and sends no
        // request.
        if ( accountInfo != null && accountInfo.unlimited == 1 ) {
            // 現在無制限の場合、商品一覧に代わって無制限ラベルを表示する。
            view.findViewById(R.id.descriptionLabelContainer).setVisibility(View.GONE);
            view.findViewById(R.id.unlimitedLabel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.progressBar).setVisibility(View.GONE);
        } else {
            // A non-empty list means it was loaded earlier for this instance. An empty server
            // reply leaves it empty, so the next view creation requests again.
            if ( products.size() > 0 ) {
                view.findViewById(R.id.progressBar).setVisibility(View.GONE);
                updateProductList( view );
            } else {
                // A request is sent only when requireLoggedInAccount() returns an account.
                accountInfo = requireLoggedInAccount();
                if ( accountInfo != null ) {
                    UmobileClient client = UmobileClient.defaultClient(getActivity());
                    client.getProductList(accountInfo.accessToken, new UmobileClient.OnGetProductListFinishListener() {
                        @Override
                        public void onGetProductListFinish(Product[] array, Exception e) {
                            // The spinner is hidden on success and on failure; hideProgress checks
                            // the view itself.
                            hideProgress();
                            if (e != null) {
                                // The error alert is shown only while the view still exists.
                                if (getView() != null) {
                                    showErrorAlert(e);
                                }
                            } else {
                                // Clearing first keeps a repeated response from duplicating rows.
                                products.clear();
                                for (Product product : array) {
                                    products.add(product);
                                }
                                // Uses getView(), so nothing is bound if the view was destroyed
                                // before the reply arrived.
                                updateProductList();
                            }
                        }
                    });
                }
            }
        }
        return view;
    }

    void updateProductList() {
        updateProductList( getView() );
    }

    void hideProgress() {
        View view = getView();
        if ( view != null && !isDetached() ) {
            view.findViewById(R.id.progressBar).setVisibility(View.GONE);
        }
    }

    /**
     * 商品一覧を更新する。
     */
    void updateProductList( View view ) {
        if ( view != null && !isDetached() ) {
            // A new adapter is made on each call; it holds no copy of the data.
            adapter = new ProductListAdapter();
            ListView listView = (ListView) view.findViewById(R.id.listView);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Row position indexes products directly because the adapter shows them in
                    // list order.
                    Product product = products.get(i);
                    // On the back stack, so Back returns to this list; the product goes to the
                    // purchase screen through its arguments.
                    getFragmentManager().beginTransaction()
                            .addToBackStack(null)
                            .replace(R.id.container, PurchaseFragment.newInstance(product))
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .commit();
                }
            });
        }
    }

    /**
     * 商品一覧アダプタ
     */
    class ProductListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return products.size();
        }

        @Override
        public Object getItem(int i) {
            return products.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Product product = (Product)getItem(i);

            // Reuses the recycled row when the ListView supplies one.
            if ( view == null ) {
                view = LayoutInflater.from( getActivity() ).inflate(R.layout.row_product, null);
            }

            TextView iconView = (TextView)view.findViewById(R.id.productIconLabel);
            iconView.setText(QuarterSizeUtils.quarterSizeText(product.quarterSize));

            TextView nameView = (TextView)view.findViewById(R.id.productNameLabel);
            nameView.setText( product.name );

            TextView priceView = (TextView)view.findViewById(R.id.priceLabel);
            // The price is formatted by PriceFormat and the size label comes from
            // QuarterSizeUtils.
            PriceFormat priceFormat = new PriceFormat(product.price);
            priceView.setText( priceFormat.format() );

            return view;
        }
    }
}
