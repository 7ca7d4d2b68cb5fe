/*
 * Shows one product's bill and the account's card, then performs the purchase. The requests run as
 * a chain: onCreateView fills the product fields from arguments and posts getBillingAmount; on
 * success the breakdown rows and their total are shown and getCardInfo follows; on success the
 * card details are filled, the purchase button is revealed and the content is shown. The button
 * asks for confirmation, execPurchase sends the request behind a progress dialog, and success
 * shows a dialog that pops back. The callbacks check getView() before touching views because the
 * fragment may have left the screen while a request ran.
 */
package jp.prirevia.umobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.prirevia.umobile.net.CardInfo;
import jp.prirevia.umobile.net.PriceBreakdown;
import jp.prirevia.umobile.net.UmobileClient;
import jp.prirevia.umobile.util.AlertUtils;
import jp.prirevia.umobile.util.PriceFormat;
import jp.prirevia.umobile.util.QuarterSizeUtils;

/**
 * 購入フラグメント
 */
public class PurchaseFragment extends BaseFragment {

    /**
     * product and accountInfo are set in onCreateView only when an account is logged in; the
     * methods below read them without checks and rely on that path having run.
     */
    Product product;
    AccountInfo accountInfo;
    AlertDialog progressAlert;

    public static Fragment newInstance(Product product) {
        BaseFragment fragment = new PurchaseFragment();
        Bundle args = fragment.initializeArguments(
                R.layout.fragment_purchase,
                R.string.title_purchase,
                true);
        // The product is written into the same argument Bundle so it is read back in onCreateView,
        // and again after re-creation.
        product.writeToArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // If requireLoggedInAccount() returns null, nothing below runs and product and the click
        // handler stay unset.
        accountInfo = requireLoggedInAccount();
        if ( accountInfo != null ) {
            product = Product.fromArguments(getArguments());

            // Both stay hidden until the card info arrives; INVISIBLE keeps their layout space.
            view.findViewById(R.id.purchaseButton).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.scrollView).setVisibility(View.INVISIBLE);

            TextView iconView = (TextView)view.findViewById(R.id.productIconLabel);
            iconView.setText(QuarterSizeUtils.quarterSizeText(product.quarterSize));

            TextView nameView = (TextView)view.findViewById(R.id.productNameLabel);
            nameView.setText(product.name);

            TextView priceView = (TextView)view.findViewById(R.id.priceLabel);
            PriceFormat priceFormat = new PriceFormat( product.price );
            priceView.setText(priceFormat.format());

            Button button = (Button) view.findViewById(R.id.purchaseButton);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    purchase();
                }
            });

            // fetch the billing amount after onCreateView()
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    getBillingAmount();
                }
            });
        }

        return view;
    }

    void getBillingAmount() {
        UmobileClient client = UmobileClient.defaultClient( getActivity() );
        client.getBillingAmount(accountInfo.accessToken, product.productId, new UmobileClient.OnGetBillingAmountFinishListener() {
            @Override
            public void onGetBillingAmountFinish(PriceBreakdown[] priceBreakdowns, Exception e) {
                View view = getView();
                // A reply that arrives after the view is gone is dropped.
                if ( view != null && !isDetached() ) {
                    if (e != null) {
                        // On error the content is revealed so the alert is not shown over a
                        // spinner. The purchase button stays hidden and card info is never
                        // requested.
                        showContent(view);
                        showErrorAlert(e);
                    } else {
                        onGetBillingAmount(priceBreakdowns);
                    }
                }
            }
        });
    }

    void onGetBillingAmount( PriceBreakdown[] priceBreakdowns ) {
        View view = getView();
        if ( view != null && !isDetached() ) {
            LinearLayout billContainer = (LinearLayout) view.findViewById(R.id.billContainer);
            LayoutInflater inflater = getActivity().getLayoutInflater();

            // The total is the sum of the breakdown prices; for example, rows of 500 and 40 show a
            // total of 540.
            int total = 0;
            for (PriceBreakdown priceBreakdown : priceBreakdowns) {
                View bill = inflater.inflate(R.layout.row_bill, null);
                TextView nameView = (TextView) bill.findViewById(R.id.nameLabel);
                nameView.setText(priceBreakdown.getName());
                TextView priceView = (TextView) bill.findViewById(R.id.priceLabel);

                PriceFormat priceFormat = new PriceFormat( priceBreakdown.getPrice() );
                priceView.setText(priceFormat.format());

                // Rows are appended in the order the server returned them.
                billContainer.addView(bill);

                total += priceBreakdown.getPrice();
            }

            TextView totalView = (TextView) view.findViewById(R.id.billingAmount);
            PriceFormat priceFormat = new PriceFormat( total );
            totalView.setText(priceFormat.format());

            // Card info is requested only after the billing amount succeeded, so the purchase
            // button appears only when both requests succeeded.
            getCardInfo();
        }
    }

    void getCardInfo() {
        UmobileClient client = UmobileClient.defaultClient( getActivity() );
        client.getCardInfo(accountInfo.accessToken, new UmobileClient.OnGetCardInfoFinishListener() {
            @Override
            public void onGetCardInfoFinish(CardInfo cardInfo, Exception e) {
                View view = getView();
                // If an error arrives after the view is gone, control falls to onGetCardInfo,
                // whose own view check makes it return without doing anything.
                if (e != null && view != null ) {
                    showContent(view);
                    showErrorAlert(e);
                } else {
                    onGetCardInfo( cardInfo );
                }
            }
        });
    }

    void onGetCardInfo( CardInfo cardInfo ) {
        View view = getView();
        if ( view != null && !isDetached() ) {

            TextView numberView = (TextView) view.findViewById(R.id.cardNumber);
            numberView.setText(cardInfo.getNum());

            TextView limitView = (TextView) view.findViewById(R.id.cardLimit);
            limitView.setText(cardInfo.getLimit());

            TextView holderView = (TextView) view.findViewById(R.id.cardHolder);
            holderView.setText(cardInfo.getName());

            // The only place the purchase button is made visible.
            view.findViewById(R.id.purchaseButton).setVisibility(View.VISIBLE);

            showContent( view );
        }
    }

    /**
     * Used on both success and error paths so the spinner never stays up after a reply.
     */
    void showContent( View view ) {
        if ( view != null && !isDetached() ) {
            view.findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
            view.findViewById(R.id.progressBar).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The home action pops this fragment off the back stack and reports the item as handled.
        if (item.getItemId() == android.R.id.home) {
            getFragmentManager().popBackStack();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    void purchase() {
        Resources res = getResources();
        // The message format gets the product name and the localized "yes" label, so the text
        // names the button the user must press.
        String msg = res.getString(R.string.confirm_purchase_msg_format, product.name, res.getString(android.R.string.yes) );
        new AlertDialog.Builder(getActivity())
                .setTitle( R.string.confirm_purchase )
                .setMessage( msg )
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        execPurchase();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    void execPurchase() {
        // Kept in a field so the callback can dismiss it, whatever the outcome, while the fragment is shown.
        progressAlert = AlertUtils.showProgressAlert( getActivity(), R.string.purchase_processing);
        UmobileClient client = UmobileClient.defaultClient( getActivity() );
        client.purchase(accountInfo.accessToken, product.productId, new UmobileClient.OnPurchaseFinishListener() {
            @Override
            public void onPurchaseFinish(boolean success, Exception e) {
                // A reply after the view is gone is dropped before any dialog or alert is touched.
                if ( getView() == null || isDetached() ) return;
                progressAlert.dismiss();
                if (e != null) {
                    showErrorAlert(e);
                } else {
                    onPurchase();
                }
            }
        });
    }

    /**
     * The dialog cannot be cancelled, so the user must press OK, which pops back to the previous
     * screen.
     */
    void onPurchase() {
        String msg = getResources().getString(R.string.msg_purchased, product.name);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.purchase_success)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getFragmentManager().popBackStack();
                    }
                })
                .setCancelable(false)
                .show();
    }
}
