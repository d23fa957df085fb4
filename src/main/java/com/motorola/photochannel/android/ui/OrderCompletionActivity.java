/*
 * Shows the receipt after an order: the order number and promise date from shared preferences, the
 * selected store's address, phone, distance and retailer branding, and an invoice table filled
 * from the pending order. onCreate restores the selected store into AggregatorServiceManager
 * before any view reads it, and onResume reads that store again to set and wire the favorite star.
 * The Back key is swallowed, so the user leaves through the Done or More button, and both log out
 * of SessionManager first. As a ResultReceiver, it dismisses the progress dialog on each result
 * and then either shows the retry dialog for an exception or refills the invoice in the
 * pending-order state.
 */
package com.motorola.photochannel.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import com.motorola.photochannel.android.soap.PendingOrderInfo;
import com.motorola.photochannel.android.soap.ResultReceiver;
import com.motorola.photochannel.android.soap.SelectedStoreInfo;
import com.motorola.photochannel.android.soap.SessionManager;
import com.motorola.photochannel.android.soap.StoreInfo;
import com.motorola.photochannel.android.ui.dialog.ErrorDialog;

public class OrderCompletionActivity extends Activity implements ResultReceiver {
    /**
     * Option menu ids start at Menu.FIRST; the About item uses
     * LegalNoticeActivity.LEGAL_NOTICE_ID, which must stay distinct from these two.
     */
    private static final int VIEW_MAP_ID     = Menu.FIRST;
    private static final int STORE_DETAILS_ID     = Menu.FIRST + 1;


    private Button completeOrderDone;
    private Button completeOrderMore;
    private TextView completeOrderNumber;
    private TextView completeOrderDate;

    private TableLayout invoiceTable;

    private ImageButton favouriteStoreButton;
    private ImageView completeOrderFavourite;

    /**
     * Decides how onResultReceived treats a result that is not an exception; it is compared
     * against SessionManager.GET_PENDING_ORDER.
     */
    private int currentState;

    /**
     * Created on the first call to showWaitingDialog and shown again on later calls.
     */
    private ProgressDialog pd;

    /**
     * Retry dialog built once in onCreate and shown whenever a received result is an exception.
     */
    private AlertDialog alert;

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
        // Back is reported as handled without calling super, so the key does nothing and the user
        // stays on the receipt; other keys get the default handling.
        case KeyEvent.KEYCODE_BACK:
            handled = true;
            break;
        default:
            handled = super.onKeyDown(keyCode, event);
        break;
    }
    return handled;
    }    

    @Override
    protected void onResume(){
        super.onResume();
        final StoreInfo storeInfo = AggregatorServiceManager.instance().getSelectedStore();
        
        // The star button sits inside the retailer layout, so it is looked up through that
        // container.
        favouriteStoreButton = (ImageButton)((RelativeLayout) findViewById(R.id.retailer)).findViewById(R.id.retailerFavourite);

        // The star is refreshed on every resume, because the favorite may have changed on the
        // store screens opened from the menu.
        if (AggregatorServiceManager.instance().isStoreFavorite(storeInfo)) {
        	favouriteStoreButton.setImageResource(R.drawable.star_on);
        } else {
        	favouriteStoreButton.setImageResource(R.drawable.star_off);
        }

        favouriteStoreButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(final View v) {
                // The boolean from setSelectedAsFavoriteStore decides the icon: true shows the
                // filled star, false the empty one.
                if (AggregatorServiceManager.instance().setSelectedAsFavoriteStore(OrderCompletionActivity.this)) {
                	favouriteStoreButton.setImageResource(R.drawable.star_on);
                } else {
                	favouriteStoreButton.setImageResource(R.drawable.star_off);
                }
            }
        });
    }
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.order_completion_screen);
        setTitle("Your Order Receipt");
        
        // Restore the selected store information
        final SelectedStoreInfo selectedStoreInfo = AggregatorServiceManager.instance().restoreSelectedStoreInfo(this);
        // Later calls to getSelectedStore in this class, including the one in onResume, return the
        // store restored here.
        AggregatorServiceManager.instance().setSelectedStore(selectedStoreInfo.getStoreInfo());

        completeOrderNumber = (TextView) findViewById(R.id.orderCompletionNumber);
        completeOrderDate = (TextView) findViewById(R.id.orderCompletionDate);
        
        // The order id comes from the favorite-store preferences and the promise date from the
        // session preferences; a missing key leaves its field empty.
        final SharedPreferences favoriteStorePrefs = getSharedPreferences("photochannelFavoriteStorePrefs", Context.MODE_PRIVATE);
        final String orderId = favoriteStorePrefs.getString("orderId", "");
        final SharedPreferences sessionPrefs = getSharedPreferences("photochannelSessionPrefs", Context.MODE_PRIVATE);
        final String date = sessionPrefs.getString("OrderPromiseDate", "");

        completeOrderNumber.setText(orderId);
        completeOrderDate.setText(date);

        completeOrderDone = (Button) findViewById(R.id.orderCompleteClose);
        completeOrderDone.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(final View v) {
                // Both buttons end the SessionManager session before leaving the receipt.
                SessionManager.instance().logout();
                finish();
            }
        });

        completeOrderMore = (Button) findViewById(R.id.orderCompleteMore);
        completeOrderMore.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(final View v) {
                SessionManager.instance().logout();
                final Intent intent = new Intent();
                // More opens the gallery picker as a new task so further photos can be chosen,
                // then closes this receipt.
                intent.setClassName("com.android.gallery", "com.android.camera.GalleryPicker");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });
        
        this.createRetryDialog();

        final TextView retailerAddress = (TextView) findViewById(R.id.retailerLocationAddress);
        final TextView retailerPhone = (TextView) findViewById(R.id.retailerLocationPhone);
        final TextView retailerDistance = (TextView) findViewById(R.id.retailerLocationDistance);
        final RelativeLayout retDet = (RelativeLayout) findViewById(R.id.retailer);
        final TextView retailerName = (TextView)retDet.findViewById(R.id.retailerName);
        final ImageView retailerImage = (ImageView)retDet.findViewById(R.id.retailerImage);

        
        // Any failure while filling the store block is logged, such as a distance that
        // Float.parseFloat cannot read; fields set before the failure keep their text.
        try {
            final StoreInfo storeInfo = AggregatorServiceManager.instance().getSelectedStore();
            retailerAddress.setText(storeInfo.getAddress() + ", " + storeInfo.getCity()
            	+ ", " + storeInfo.getState() + " " + storeInfo.getPostalCode());
            retailerPhone.setText(storeInfo.getPhone());
            final float distance = Float.parseFloat(storeInfo.getDistance());
            // A negative distance shows n/a; any other value is printed with one decimal, so 2.345
            // becomes "Distance: 2.3 miles".
            if (distance < 0) {
            	retailerDistance.setText("Distance: n/a");
            } else {
            	retailerDistance.setText(String.format("Distance: %.1f miles", distance));
            }
            
            storeInfo.getRetailerId();
		    retailerName.setText(selectedStoreInfo.getRetailerName());
		    retailerImage.setImageResource(selectedStoreInfo.getRetailerImageId());
        } catch (final Exception e) {
        	Log.e("OrderCompletionActivity", "", e);
        }
     
        invoiceTable = (TableLayout) findViewById(R.id.orderCompleteInvoiceTable);

        // Invoice rows come from the pending order saved with the store info; with no pending
        // order the table stays as laid out.
        final PendingOrderInfo pendingInfo = selectedStoreInfo.getPendingInfo(); 
        if(pendingInfo != null){
            pendingInfo.fillTable(this, invoiceTable);
        }
    }
    
    private void ShowToast(final String msg) {
    }

    private void createRetryDialog() {
        // The first listener retries the SessionManager request behind the waiting dialog; the
        // second closes both the dialog and the activity.
        alert = new ErrorDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                showWaitingDialog();
                SessionManager.instance().retry();
            }
        },

        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
                finish();
            }
        });
    }

    private void showWaitingDialog() {
        // Cancelling the progress dialog cancels the SessionManager request and then sends a Back
        // press through onKeyDown.
        if(pd == null){
            final String pleaseWait = this.getResources().getString(R.string.please_wait);
            pd = ProgressDialog.show(this, null, pleaseWait, true);
            pd.setCancelable(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface arg0) {
                    SessionManager.instance().cancel();
                    OrderCompletionActivity.this.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(
                            KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                }
             });
        }else
        {
            pd.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        super.onCreateOptionsMenu(menu);    
        
        menu.add(0, VIEW_MAP_ID,0, "View Map").setIcon(android.R.drawable.ic_menu_mylocation);
        menu.add(0, STORE_DETAILS_ID,0, "Store Details").setIcon(android.R.drawable.ic_menu_info_details);
        // The About entry reuses LegalNoticeActivity's id, so the switch in onMenuItemSelected can
        // match it directly.
        menu.add(0, LegalNoticeActivity.LEGAL_NOTICE_ID, 0, R.string.about).setIcon(android.R.drawable.ic_menu_help);
        
        return true;
    }
    
    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item)
    {
        switch(item.getItemId())
        {
            case VIEW_MAP_ID:
                {
                    final Intent mapViewIntent = new Intent(this, StoreMapViewActivity.class);
                    // Both the map and store-detail screens are started with an OrderComplete
                    // extra set to true.
                    mapViewIntent.putExtra("OrderComplete", true);
                    this.startActivity(mapViewIntent);
                    break;
                }
            case STORE_DETAILS_ID:
                {
                final Intent intent = new Intent(this, StoreDetailAndSelectionActivity.class);
                intent.putExtra("OrderComplete", true);
                this.startActivity(intent);
                break;
                }
            case LegalNoticeActivity.LEGAL_NOTICE_ID:
                this.startActivity(new Intent(this, LegalNoticeActivity.class));
                break;
        }
        // super is called for every item, including the ones handled above.
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onResultReceived(final Object result) {

        // The progress dialog is dismissed before either the error path or the success path runs.
        if(pd != null)
            pd.dismiss();

        if( result instanceof Exception ){
            Log.e("OrderCompletionActivity", "", (Exception) result);
            alert.show();
        }else{

            // GET_PENDING_ORDER is the only state with a case; in any other state the invoice is
            // not refilled, but the steps after the switch still run.
            switch(currentState)
            {
                // pending order request
                case SessionManager.GET_PENDING_ORDER:

                    final PendingOrderInfo pending = SessionManager.instance().getPendingOrderInfo();
                    if(pending != null){
                        pending.fillTable(this, invoiceTable);
                    }

                    break;
            }

            ShowToast("Order complete " + result.toString());
            if(pd != null)
                pd.dismiss();
        }
    }
}
