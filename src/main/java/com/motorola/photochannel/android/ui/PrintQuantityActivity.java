/*
 * Lists the photos chosen for printing, each with a quantity spinner, a cancel button and a line
 * price, under a header with the store's unit price and an apply-to-all quantity spinner. The
 * photo list and quantities live in the FileUploadManager singleton; the adapter keeps an array
 * snapshot of it, and updateList refreshes the subtotal and that snapshot after any change.
 * Submitting runs three asynchronous steps (empty the cart, start the media upload batch, add the
 * files to the cart). Each step reports back through onResultReceived, which uses currentState to
 * decide which step comes next. Any failure hides the progress dialog and shows a reusable retry
 * dialog.
 */
package com.motorola.photochannel.android.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.motorola.photochannel.android.R;
import com.motorola.photochannel.android.soap.AggregatorServiceManager;
import com.motorola.photochannel.android.soap.FileInfo;
import com.motorola.photochannel.android.soap.FileUploadManager;
import com.motorola.photochannel.android.soap.ResultReceiver;
import com.motorola.photochannel.android.soap.SessionManager;
import com.motorola.photochannel.android.ui.dialog.ErrorDialog;

public class PrintQuantityActivity extends ListActivity implements View.OnClickListener, ResultReceiver {
	
	/**
	 * Step markers for the submit chain held in currentState; PICK_ANOTHER_PHOTO is the request
	 * code for the photo picker and ADD_PHOTO_ID is a menu item id.
	 */
	private static final int EMPTY_CART = 0;
	private static final int INIT_MEDIA_UPLOAD = 1;
	private static final int ADD_ITEMS_TO_CART = 2;
	public static final int ADD_PHOTO_ID = Menu.FIRST;
	private static final int PICK_ANOTHER_PHOTO = 3;

	/**
	 * Step whose result onResultReceived expects next; it is always set before the matching
	 * FileUploadManager call starts.
	 */
	private int currentState;
	private ListView list;

	private PhotoRowsAdapter adapter;
	private Button submitPhotosQuantity;
	private TextView priceTotal;
	private TextView quantityTotal;
	private Button appllyToAllPhotosButton;
	private Spinner allPhotosQuantityNumber;
	/**
	 * Maps a spinner position to a print quantity: position 0 gives 1 and position 9 gives 10.
	 */
	private static int[] amounts = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
	private TextView priceEach;
	private AlertDialog alert;
	private ProgressDialog pd;
	private ImageView retailerImage;
	/**
	 * Read once in onCreate; every price on the screen is a quantity multiplied by this value.
	 */
	private float selectedStorePrice;
	/**
	 * True when the starting intent carries OrderComplete=true; it changes what the back key and
	 * the last submit step do.
	 */
	private boolean justView;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if(!justView){
			Intent customerInformationActivity = new Intent(this,
					CustomerInformationActivity.class);
			this.startActivity(customerInformationActivity);
			this.finish();
			consumed = true;
			break;
			}
			// when only viewing, back is handled by the default behaviour
		default:
			consumed = super.onKeyDown(keyCode, event);
			break;
		}

		return consumed;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        final Bundle intentExtras = getIntent().getExtras();
        if(intentExtras != null){
            this.justView = (intentExtras.getBoolean("OrderComplete", false));
        } else {
        	justView = false;
        }	
		setContentView(R.layout.print_quantity_screen);
		setTitle("4x6 Prints - Choose Quantity");
		selectedStorePrice = AggregatorServiceManager.instance()
				.getSelectedStorePrintPrice();
		View headerView = LayoutInflater.from(this).inflate(
				R.layout.print_quantity_header_list_view, null);
		retailerImage = (ImageView) headerView.findViewById(R.id.retailerImage);
		// A failed retailer lookup is only logged, so the screen still opens without a logo.
		try{
			String retailerId = AggregatorServiceManager.instance().getSelectedStore().getRetailerId();
			retailerImage.setImageResource(AggregatorServiceManager.instance().getRetailerImage(retailerId));
		} catch (Exception e){
			Log.e("PrintQuantityActivity", "", e);
		}

		allPhotosQuantityNumber = (Spinner) headerView
				.findViewById(R.id.allPhotosQuantityNumber);

		priceEach = (TextView) headerView.findViewById(R.id.priceEach);
		// For example, a price of 0.29 shows as "$0.29 ea".
		priceEach.setText(String.format("$%.2f ea", selectedStorePrice));

		quantityTotal = (TextView) findViewById(R.id.subtotalQuantity);
		priceTotal = (TextView) findViewById(R.id.subtotalPrice);
		// The two subtotal views must be found before this call, because updateTotal writes into
		// them.
		updateTotal();
		// submitPhotosQuantity
		submitPhotosQuantity = (Button) findViewById(R.id.submitCartButton);
		submitPhotosQuantity.setOnClickListener(this);

		// The button for all photos
		appllyToAllPhotosButton = (Button) headerView
				.findViewById(R.id.apply_quantity_all_photos);
		appllyToAllPhotosButton.setOnClickListener(this);

		// The actual list
		list = getListView();
		// The header is added before the adapter is set, which ListView requires on older platform
		// versions.
		list.addHeaderView(headerView);
		adapter = new PhotoRowsAdapter(this);
		this.setListAdapter(adapter);

		createRetryDialog();

	}

	/**
	 * Builds both subtotal texts from the manager's summed quantity; 5 prints at 0.29 give
	 * "Sub-Total: $1.45" and "5 Prints ($0.29 ea)".
	 */
	private void updateTotal() {
		int totalQuantity = FileUploadManager.instance()
				.getAllFilesQuantities();
		priceTotal.setText(String.format("Sub-Total: $%.2f", totalQuantity
				* selectedStorePrice));
		quantityTotal.setText(String.format("%d Prints ($%.2f %s",
				totalQuantity, selectedStorePrice, "ea)"));
	}

	/**
	 * Built once and reused by every failure path. Retry shows the waiting dialog again and asks
	 * SessionManager to retry, leaving currentState unchanged; cancel closes the dialog and
	 * finishes the activity.
	 */
	private void createRetryDialog() {
		alert = new ErrorDialog(PrintQuantityActivity.this,
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						showWaitingDialog();
						SessionManager.instance().retry();
					}
				}, 
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
						PrintQuantityActivity.this.finish();
					}
				});
	}
	
	/**
	 * Shown when submit is pressed while the manager holds no files.
	 */
	private void showWarningDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Please add photos.")
				.setCancelable(false)
				.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								dialog.cancel();
							}
						});
	
		final AlertDialog alert = builder.create();
		alert.setTitle("Error");
		alert.show();
	}

	private void ShowToast(final String message) {
	}

	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.submitCartButton:
			addPhotosToCart();
			break;
		case R.id.apply_quantity_all_photos:
			setQuantityToAllPhotos();
			break;
		default:
			break;
		}

	}

	/**
	 * Writes the header spinner's quantity into every file, then refreshes the list so each row's
	 * spinner and price show it.
	 */
	private void setQuantityToAllPhotos() {
		final int quantity = amounts[allPhotosQuantityNumber
				.getSelectedItemPosition()];
		for (FileInfo info : FileUploadManager.instance().getFiles()) {
			info.setQuantity(quantity);
		}
		updateList();
	}

	/**
	 * With no files the warning is shown and no step starts. Otherwise currentState is set before
	 * EmptyCart, so its result is read as the first step.
	 */
	private void addPhotosToCart() {
		if(FileUploadManager.instance().getFiles().size() == 0){
			showWarningDialog();
			return;
		}
		try {
			currentState = PrintQuantityActivity.EMPTY_CART;
			FileUploadManager.instance().EmptyCart(this);
			showWaitingDialog();
		} catch (Exception e) {
			ShowToast("Adding to cart failed!: " + e.getMessage());
			Log.e("AddToCart Exception", "", e);
		}
	}
	
	/**
	 * The progress dialog is created on first use and shown again on later calls. Cancelling it
	 * cancels the session and then acts like the back key.
	 */
	private void showWaitingDialog(){
		if ( pd == null ){
			final String message = this.getResources().getString(R.string.please_wait);
			pd = ProgressDialog.show(this, null, message, true);
			pd.setCancelable(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialogInterface) {
					SessionManager.instance().cancel();
					PrintQuantityActivity.this.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				}
			});
		} else {
			pd.show();
		}
	}

	/**
	 * Its rows come from the files array, not from the live manager list, so updateFiles and
	 * notifyDataSetChanged must run after each change to the manager.
	 */
	public class PhotoRowsAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		private Context mContext;
		private Object[] files;
		private Spinner spinner;

		private ImageButton cancelButton;

		/**
		 * One holder per row view. It is set as the tag of the row, its cancel button and its
		 * spinner, so listeners can reach the row's FileInfo.
		 */
		class ViewHolder {
			ImageView picture;
			TextView price;
			FileInfo info;
		}

		private class OnImageButtonTouchListner implements
				View.OnTouchListener {

			/**
			 * Removes the row's file on ACTION_UP and refreshes the list. It returns false so the
			 * button still gets the event.
			 */
			public boolean onTouch(final View v, final MotionEvent event) {
				ViewHolder currentViewHolder = (ViewHolder) v.getTag();
				final FileInfo currentFileInfo = currentViewHolder.info;
				Log.d("TAG", "Cancel Touched!");
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					FileUploadManager.instance().removeFileInfo(
							currentFileInfo);
					updateList();
				default:
					break;
				}
				return false;
			}
		}

		private OnImageButtonTouchListner onImageButtonTouchListner;

		public PhotoRowsAdapter(final Context c) {
			mContext = c;
			mInflater = LayoutInflater.from(c);
			files = FileUploadManager.instance().getFiles().toArray();
			onImageButtonTouchListner = new OnImageButtonTouchListner();
		}

		public void updateFiles() {
			this.files = FileUploadManager.instance().getFiles().toArray();
		}

		public int getCount() {
			return files.length;
		}

		public Object getItem(final int position) {
			return files[position];
		}

		public long getItemId(final int position) {
			return position;
		}

		/**
		 * Row views are reused through convertView and the holder tag. The cancelButton and
		 * spinner fields are overwritten on every call, so they only point at the last row bound.
		 */
		public View getView(final int position, View convertView,
				final ViewGroup parent) {

			ViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.photo_quantity, null);

				holder = new ViewHolder();
				holder.picture = (ImageView) convertView
						.findViewById(R.id.photoQuantityImage);
				holder.price = (TextView) convertView
						.findViewById(R.id.photoQuantityPrice);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			cancelButton = (ImageButton) convertView
					.findViewById(R.id.cancelButton);
			cancelButton.setOnTouchListener(onImageButtonTouchListner);

			spinner = (Spinner) convertView
					.findViewById(R.id.photoQuantityNumber);
			// A fresh selection listener is attached each time a row is bound, replacing the one
			// left from the row view's earlier use.
			spinner
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						public void onItemSelected(
								final AdapterView<?> adaptView,
								final View view, final int position,
								final long id) {
							// The holder comes from the spinner tag, so the quantity goes to the
							// file currently bound to this row. Position 2 stores quantity 3 and
							// shows 3 times the unit price.
							ViewHolder vh = (ViewHolder) adaptView.getTag();
							if (vh != null) {
								FileInfo fi = vh.info;
								fi.setQuantity(amounts[position]);
								int quantity = amounts[position];
								vh.price
										.setText(String.format("$%.2f",
												quantity
														* selectedStorePrice));
								updateTotal();
							}
						}

						public void onNothingSelected(
								final AdapterView<?> parent) {
						}
					});
			// The tags are set before setSelection below, so a selection event raised by binding
			// finds the current holder.
			cancelButton.setTag(holder);
			spinner.setTag(holder);

			FileInfo fileInfo = (FileInfo) files[position];

			try {
				// The thumbnail URI is the external thumbnails content URI with the file's
				// thumbnail id appended as the last path segment.
				holder.picture.setImageURI(Uri.withAppendedPath(
						MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, ""
								+ fileInfo.getThumbId()));
				holder.picture.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				holder.info = fileInfo;
				int quantity = fileInfo.getQuantity();
				holder.price.setText(String.format("$%.2f", quantity
						* selectedStorePrice));
				// This is the inverse of the amounts mapping: quantity 3 selects position 2.
				spinner.setSelection(quantity - 1);
			} catch (Exception e) {
				Log.e("PrintQuantityActivity", "", e);
			}
			return convertView;

		}
	}

	/**
	 * The total is read from the manager and the adapter snapshot is refreshed before the list is
	 * told to redraw.
	 */
	public void updateList() {
		updateTotal();
		adapter.updateFiles();
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu
				.add(0, ADD_PHOTO_ID, 0, "Add Another Photo").setIcon(
						android.R.drawable.ic_menu_add);
		menu.add(0, LegalNoticeActivity.LEGAL_NOTICE_ID, 0, R.string.about).setIcon(
				android.R.drawable.ic_menu_help);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean consumed = true;

		switch (item.getItemId()) {

		// The picker's answer returns to onActivityResult with PICK_ANOTHER_PHOTO.
		case ADD_PHOTO_ID:
			// Launch Pick Image Activity
			Intent pickIntent = new Intent(Intent.ACTION_PICK,
					Uri.parse("content://media/internal/images/media"));
			startActivityForResult(pickIntent, PICK_ANOTHER_PHOTO);
			consumed = true;
			break;
		// This case has no break, so the legal notice opens and then consumed takes the superclass
		// result.
		case LegalNoticeActivity.LEGAL_NOTICE_ID:
			Intent legalNoticeIntent = new Intent(this, LegalNoticeActivity.class);
			startActivity(legalNoticeIntent);
		default:
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// A photo is added only for a successful pick with this request code. A failure to add it
		// is only logged, and the list is then left as it was.
		if ((requestCode == PICK_ANOTHER_PHOTO) && (resultCode == RESULT_OK)) {
			// this means we have a new photo to add
			Uri photoURI = data.getData();
			try {
				FileUploadManager.instance().addFile(photoURI,
						getApplicationContext());
				updateList();
			} catch (Exception e) {
				Log.e("PrintQuantityActivity", "", e);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 
	 * Once a step completes, the UI will enter the next state unless an error occurs. 
	 * The retry dialog will then be displayed.
	 * 
	 * @param result The intermediate result from the last step, which we either ignore or treat as an
	 * error and show the retry dialog.
	 */
	public void onResultReceived(final Object result) {
		// An Exception result stops the chain: the progress dialog is hidden and the retry dialog
		// appears.
		if ( result instanceof Exception ){
			Log.e("PrintQuantityActivity","",(Exception)result);
			if ( pd != null ){
				pd.dismiss();
			}
			alert.show();
			return;
		}
		try {			
			// Each case moves currentState on before starting the next call, so that call's result
			// lands in the next case. The last step hides the progress dialog, opens
			// OrderConfirmationActivity unless just viewing, and finishes.
			switch( currentState ){
			case EMPTY_CART:
				ShowToast("Cart emptied.");
				currentState = PrintQuantityActivity.INIT_MEDIA_UPLOAD;
				FileUploadManager.instance().InitMediaUploadBatch(this);
				break;
			case INIT_MEDIA_UPLOAD:
				ShowToast("Media upload completed.");
				currentState = PrintQuantityActivity.ADD_ITEMS_TO_CART;
				FileUploadManager.instance().AddFilesToCart(this);
				break;
			case ADD_ITEMS_TO_CART:
				ShowToast("Items added.");
				if ( pd != null ){
					pd.dismiss();
				}
				if ( !justView ){
				final Intent pmtIntent = new Intent(this, OrderConfirmationActivity.class);
				startActivity(pmtIntent);
				}
				finish();
			}
		} catch ( final Exception e ){
			Log.e("PrintQuantityActivity", "", e);
			if ( pd != null){
				pd.dismiss();
			}
			alert.show();
		}
	}
}
