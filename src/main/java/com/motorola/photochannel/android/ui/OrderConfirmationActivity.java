/*
 * Shows the selected store and the pending order's invoice, and walks the session through a chain
 * of service calls before the user submits. onCreate fills the store panel, builds the retry
 * dialog and starts setStoreId. Each reply arrives in onResultReceived, which uses currentState to
 * choose the next call: set store, set billing address, create order, then fetch the pending order
 * and fill the invoice table. One progress dialog is reused across the chain, and the retry dialog
 * shows on any exception result. Submitting logs out, may save the store as a favourite, records
 * an order history item and starts the upload; pausing makes the next resume reload the store and
 * pending info.
 */
package com.motorola.photochannel.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.motorola.photochannel.android.R;
import com.motorola.photochannel.android.soap.AggregatorServiceManager;
import com.motorola.photochannel.android.soap.FileUploadManager;
import com.motorola.photochannel.android.soap.PendingOrderInfo;
import com.motorola.photochannel.android.soap.ResultReceiver;
import com.motorola.photochannel.android.soap.SelectedStoreInfo;
import com.motorola.photochannel.android.soap.SessionManager;
import com.motorola.photochannel.android.soap.StoreInfo;
import com.motorola.photochannel.android.ui.dialog.ErrorDialog;

/**
 * Order Verification
 * 
 * The final user verification on the Order before it is submitted to the
 * aggregator. The user should have one final chance to back up from this
 * screen.
 */
public class OrderConfirmationActivity extends Activity implements View.OnClickListener,
        ResultReceiver {

    /**
     * Option menu item ids counting up from Menu.FIRST; onMenuItemSelected switches on them.
     */
    private static final int EDIT_ORDER_ID = Menu.FIRST;

    private static final int VIEW_MAP_ID = Menu.FIRST + 1;

    private static final int STORE_DETAILS_ID = Menu.FIRST + 2;

    private static final int CHANGE_STORE_ID = Menu.FIRST + 3;
	
    private static String TAG = "OrderConfirmationActivity";


    /**
     * The SessionManager step whose reply is expected next; it is set before each call so
     * onResultReceived reads the reply as that step's result.
     */
    private int currentState;

    /**
     * Retry dialog built once in onCreate; both error paths in onResultReceived show it, so it
     * must exist before any session call can fail.
     */
    private AlertDialog alert;

    /**
     * Progress dialog, null until showWaitingDialog first runs, then reused for every later wait.
     */
    private ProgressDialog pd; 

    /* Confirmation Menu UI Items. */

    private Button verifyOrderSubmit;

    private Button verifyOrderCancel;

    private ImageButton favouriteStoreButton;

    private RelativeLayout verifyOrderRetailer;

    private TableLayout invoiceTable;

    /**
     * Set by onPause so the next onResume refreshes the store panel and pending order; it is false
     * on the first resume, so nothing is fetched again on top of the chain onCreate starts.
     */
    private boolean reloadScreenInfo = false;

    private void ShowToast(String msg){
    }
    
    /**
     * The first listener reshows the progress dialog and asks SessionManager to retry;
     * currentState is not changed, so the next reply is handled by the step that failed. The
     * second listener closes the dialog and finishes the activity.
     */
    private void createRetryDialog() {
        alert = new ErrorDialog(OrderConfirmationActivity.this, 
                new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showWaitingDialog();
                        SessionManager.instance().retry();
                    }
                },
                new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        OrderConfirmationActivity.this.finish();
                    }
                }
                );
    }
	  
    /**
     * Back opens PrintQuantityActivity and finishes this screen instead of the default back
     * handling, and returns true to consume the key; all other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rc = true;

        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        {
            Intent printQuantityActivity =
                new Intent(OrderConfirmationActivity.this,
                        PrintQuantityActivity.class);
            startActivity(printQuantityActivity);
            finish();
            break;
        }
        default:
            rc = super.onKeyDown(keyCode, event);
            break;
        }

        return rc;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only after a pause: the selected store or order may have been changed on a screen opened
        // from the menu, so both the store panel and the pending order are fetched again.
        if ( reloadScreenInfo ) {
            populateStoreInfo();
            getPendingOrder();
            reloadScreenInfo = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        reloadScreenInfo = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Show the UI
        setContentView(R.layout.order_confirmatrion_screen);

        // Set Title
        setTitle("Place Your Order");

        // Submit button
        verifyOrderSubmit = (Button) this.findViewById(R.id.verify_order_submit);

        // Cancel button
        verifyOrderCancel = (Button) this.findViewById(R.id.verify_order_cancel);
        verifyOrderSubmit.setOnClickListener(this);
        verifyOrderCancel.setOnClickListener(this);


        populateStoreInfo();

        // Create the retry dialog
        createRetryDialog();

        // Must run after createRetryDialog, because a failure here calls onResultReceived at once,
        // and that shows alert.
        setStoreId();
   }

    /**
     * Looks up the views again on each call and fills them from the store AggregatorServiceManager
     * reports as selected; it runs from onCreate and again from onResume after a pause.
     */
    private void populateStoreInfo() {
        invoiceTable = (TableLayout) this.findViewById(R.id.orderInvoiceTable);
        StoreInfo storeInfo = AggregatorServiceManager.instance().getSelectedStore();

        TextView storeAddress = (TextView) findViewById(R.id.retailerLocationAddress);
        TextView storePhone = (TextView) findViewById(R.id.retailerLocationPhone);
        TextView storeDistance = (TextView) findViewById(R.id.retailerLocationDistance);
        RelativeLayout retDet = (RelativeLayout) findViewById(R.id.retailer);		
        TextView retailerName = (TextView)retDet.findViewById(R.id.retailerName);
        ImageView retailerImage = (ImageView)retDet.findViewById(R.id.retailerImage);

        try {
            storeAddress.setText(
                    storeInfo.getAddress() + ", "
                    + storeInfo.getCity() + ", "
                    + storeInfo.getState() + " "
                    + storeInfo.getPostalCode() );
            storePhone.setText(storeInfo.getPhone());
            // The distance arrives as a string; a negative value means unknown and shows "n/a",
            // otherwise one decimal is kept, so "2.36" shows "Distance: 2.4 miles".
            float distance = Float.parseFloat(storeInfo.getDistance());
            if ( distance < 0.0f ) {
                storeDistance.setText("Distance: n/a");
            } else {
                storeDistance.setText( String.format("Distance: %.1f miles", distance) );
            }

            String retailerId = storeInfo.getRetailerId();
            retailerName.setText(AggregatorServiceManager.instance().getRetailerName(retailerId));
            retailerImage.setImageResource(AggregatorServiceManager.instance().getRetailerImage(retailerId));
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }

        // The star reflects whether the selected store is a favourite; a click calls
        // setSelectedAsFavoriteStore and shows star_on only when that call returns true.
        favouriteStoreButton = (ImageButton) retDet.findViewById(R.id.retailerFavourite);
        //If selected store is already favorite store, then display star to indicate that it is a favorite store.
        if (AggregatorServiceManager.instance().isStoreFavorite(storeInfo)) {
            favouriteStoreButton.setImageResource(R.drawable.star_on);
        } else {
            favouriteStoreButton.setImageResource(R.drawable.star_off);
        }
        favouriteStoreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (AggregatorServiceManager.instance().setSelectedAsFavoriteStore(OrderConfirmationActivity.this)) {
                    favouriteStoreButton.setImageResource(R.drawable.star_on);
                } else {
                    favouriteStoreButton.setImageResource(R.drawable.star_off);
                }
            }
        });
    }

    private void setStoreId() {
        // Entry point of the chain in onResultReceived; the reply to SetStoreID is handled as case
        // SET_STORE.
        currentState = SessionManager.SET_STORE;

        // If reading the store id or starting the call throws, the exception goes to
        // onResultReceived like a failed reply; the waiting dialog is shown only once the call has
        // started.
        try {
            String storeId = AggregatorServiceManager.instance().getSelectedStore().getStoreId();
            SessionManager.instance().SetStoreID(this, storeId);
            showWaitingDialog();
        } catch(Exception e) {
            Log.e(TAG + ":setStoreId", "", e);
            onResultReceived(e); // Let's the exception handling do the dirty work.
        }		
    }


    /**
     * Creates an indeterminate dialog on the first call and only reshows it after that. Cancelling
     * it cancels the session request and acts like the back key, returning to
     * PrintQuantityActivity.
     */
    private void showWaitingDialog() {
        if ( pd == null ) {
            String pleaseWait = this.getResources().getString(R.string.please_wait);
            pd = ProgressDialog.show(this, null, pleaseWait, true);
            pd.setCancelable(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    SessionManager.instance().cancel();
                    OrderConfirmationActivity.this.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(
                            KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                }
            });
        } else {
            pd.show();
        }
    }
	
    private void updatePendingInfo() {
        PendingOrderInfo info = SessionManager.instance().getPendingOrderInfo();
        // Cleared first so a reload after resume replaces the rows instead of adding to them.
        invoiceTable.removeAllViews();
        info.fillTable(this, invoiceTable);
    }

    /**
     * Buttons
     */
    public void onClick(View v) {
        try {
            switch (v.getId()) {
            case R.id.verify_order_submit:
                pd.dismiss();
                // Logout
                SessionManager.instance().logout();

                AggregatorServiceManager aggr = AggregatorServiceManager.instance();

                // store as favourite if nothing is already set as favourite
                if(!aggr.isUserFavStore() && !aggr.isStoreFavorite(aggr.getSelectedStore())) {
                    aggr.setSelectedAsFavoriteStore(this, false);
                }

                // record the order history item
                String retailerId = aggr.getSelectedStore().getRetailerId();
                SelectedStoreInfo info = new SelectedStoreInfo(
                        aggr.getSelectedStore(),
                        aggr.getRetailerName(retailerId),
                        aggr.getRetailerImage(retailerId),
                        SessionManager.instance().getPendingOrderInfo()
                );
                aggr.saveSelectedStoreInfo(this, info);

                // begin uploading
                FileUploadManager.instance().startUpload(this);
                // The upload is started before finishing, with this activity passed to
                // FileUploadManager.
                finish();
                break;
            case R.id.verify_order_cancel:
                // Cancel edit order and go back
                OrderConfirmationActivity.this.finish();
                break;
            }
        } catch (Exception e) {
            onResultReceived(e);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, EDIT_ORDER_ID, 0, "Edit Order").setIcon(
                android.R.drawable.ic_menu_edit);
        menu.add(0, VIEW_MAP_ID, 0, "View Map").setIcon(
                android.R.drawable.ic_menu_mylocation);
        menu.add(0, STORE_DETAILS_ID, 0, "Store Details").setIcon(
                android.R.drawable.ic_menu_info_details);
        menu.add(0, LegalNoticeActivity.LEGAL_NOTICE_ID, 0, R.string.about).setIcon(
                android.R.drawable.ic_menu_help);
        return true;
    }

    /**
     * Edit, map and details screens get the extra "OrderComplete" set to true, and this screen
     * stays open, so onPause marks it for reload on return; the result always comes from the
     * superclass.
     */
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
        case EDIT_ORDER_ID:
            Intent printQuantityIntent = new Intent(this,
                    PrintQuantityActivity.class);
            printQuantityIntent.putExtra("OrderComplete", true);
            startActivity(printQuantityIntent);
            break;
        case VIEW_MAP_ID:
            Intent storeMapIntent = new Intent(this,
                    StoreMapViewActivity.class);
            storeMapIntent.putExtra("OrderComplete", true);
            startActivity(storeMapIntent);
            break;
        case STORE_DETAILS_ID:
            Intent storeDetailIntent = new Intent(this,
                    StoreDetailAndSelectionActivity.class);
            storeDetailIntent.putExtra("OrderComplete", true);
            startActivity(storeDetailIntent);
            break;
        case LegalNoticeActivity.LEGAL_NOTICE_ID:
            Intent legalNoticeIntent = new Intent(this, LegalNoticeActivity.class);
            startActivity(legalNoticeIntent);
            break;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * The state is set before the call so the reply is handled by the GET_PENDING_ORDER case.
     */
    private void getPendingOrder() {
        currentState = SessionManager.GET_PENDING_ORDER;
        showWaitingDialog();
        SessionManager.instance().GetPendingOrder(this);
    }

    /**
     * Drives the order steps one reply at a time: SET_STORE, SET_BILLING_ADDRESS, CREATE_ORDER,
     * then GET_PENDING_ORDER loads the pending info. Any Exception result, or a failure while
     * starting the next step, hides the progress dialog and offers retry or finish.
     */
    public void onResultReceived(Object result) {
        if ( result instanceof Exception ) {
            Log.e(TAG, "", (Exception) result);
            // pd can still be null when setStoreId fails before showWaitingDialog has run.
            if ( pd != null )
                pd.dismiss();
            alert.show();
        } else {
            try {
                // Each case moves currentState on before starting the next call, so its reply
                // lands in the following case. The progress dialog stays up from SET_STORE to
                // CREATE_ORDER and is only dismissed at GET_PENDING_ORDER.
                switch (currentState) {
                case SessionManager.SET_STORE:
                    ShowToast("Store set.");
                    currentState = SessionManager.SET_BILLING_ADDRESS;
                    SessionManager.instance().SetBillinigAddress(this);
                    break;
                case SessionManager.SET_BILLING_ADDRESS:
                    ShowToast("Biling address set.");
                    currentState = SessionManager.CREATE_ORDER;
                    SessionManager.instance().CreateOrder(this);
                    break;
                case SessionManager.CREATE_ORDER:
                    ShowToast("Order created. OrderID: " + SessionManager.instance().getOrderId());
                    // The new order id is saved under "orderId" in the private preferences file
                    // and committed before the pending order fetch starts.
                    SharedPreferences favoriteStorePrefs = getSharedPreferences("photochannelFavoriteStorePrefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = favoriteStorePrefs.edit();
                    editor.putString("orderId", SessionManager.instance().getOrderId());
                    editor.commit();
                    // Sets the state to GET_PENDING_ORDER and reshows the same progress dialog
                    // instance.
                    getPendingOrder();
                    break;
                case SessionManager.GET_PENDING_ORDER:
                    if ( pd != null )
                        pd.dismiss();
                    ShowToast("Pending info acquired.");
                    // Rebuilds the invoice table from the PendingOrderInfo that SessionManager now
                    // holds.
                    updatePendingInfo();
                    break;
                }
            } catch ( Exception e ) {
                Log.e(TAG, "", e);
                if ( pd != null )
                    pd.dismiss();
                alert.show();
            }
        }
}
}
