/*
 * Reads a pending-order SoapObject once, keeping its InvoiceItems and TaxLines lists and its
 * shipping, discount and order totals as strings. Items and tax lines are wrapped on demand as
 * InvoiceItem and TaxLine. fillTable adds rows in a fixed order: one per item, one per tax line,
 * shipping, discount, a divider, then the order total.
 */
package com.motorola.photochannel.android.soap;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.motorola.photochannel.android.soap.ksoap2.SoapObject;

import java.io.Serializable;

public class PendingOrderInfo implements Serializable {

	private SoapObject orderInfo;
	private SoapObject invoiceItems;
	private SoapObject taxLines;
	private String shippingTotal;
	private String discountTotal;
	private String orderTotal;

	public PendingOrderInfo(SoapObject info) {
		orderInfo = info;
		try {
			// The properties are read in this order and the first failure ends the sequence. For
			// example, if TaxLines is absent, taxLines and all three totals stay null even when
			// the totals are present.
			invoiceItems = (SoapObject) info.getProperty("InvoiceItems");
			taxLines = (SoapObject) info.getProperty("TaxLines");
			shippingTotal = info.getProperty("shippingTotal").toString();
			discountTotal = info.getProperty("discountTotal").toString();
			orderTotal = info.getProperty("orderTotal").toString();
		} catch (Exception e) {
			// missing fields are left unset
		}
	}

	public int getInvoiceItemCount() {
		return invoiceItems.getPropertyCount();
	}

	public int getTaxLineCount() {
		return taxLines.getPropertyCount();
	}

	public InvoiceItem getInvoiceItem(int index) {
		return new InvoiceItem((SoapObject) invoiceItems.getProperty(index));
	}

	public TaxLine getTaxLine(int index) {
		return new TaxLine((SoapObject) taxLines.getProperty(index));
	}

	public final String getShippingTotal() {
		return shippingTotal;
	}

	public final String getDiscountTotal() {
		return discountTotal;
	}

	public final String getOrderTotal() {
		return orderTotal;
	}
	
	private void appendInvoiceRow(Context ctx, TableLayout table, String name, String value){
		TableRow r = new TableRow(ctx);
		TextView t1 = new TextView(ctx);
		TextView t2 = new TextView(ctx);
		t1.setText(name);
		t2.setText(value);
		
		r.addView(t1);
		r.addView(t2);
		table.addView(r);
	}
	
	public void fillTable(Context ctx, TableLayout table){
		for (int i = 0; i < getInvoiceItemCount(); i++) {
			try{
				InvoiceItem item = getInvoiceItem(i);
				
				// Quantity must parse as an int and unitPrice as a float; otherwise the exception
				// is logged below and this item's row is skipped while the other items still
				// render.
				int q = Integer.parseInt(item.getQuantity());
				float price = Float.parseFloat(item.getUnitPrice());
				
				// For quantity "3" and unitPrice "0.19", the row reads "3 - name: " and "$0.57",
				// the product rounded to two decimals.
				appendInvoiceRow(ctx, table, item.getQuantity() + " - " + item.getName() + ": ", String.format("$%.2f", q*price));	
			} catch (Exception e){
				Log.e("PendingOrderInfo", "", e);
			}
		}
		
		for (int i = 0; i < getTaxLineCount(); i++) {
			try{
				TaxLine line = getTaxLine(i);
				appendInvoiceRow(ctx, table, line.getDesc() + ": ", line.getTotal());
			} catch (Exception e){
				Log.e("PendingOrderInfo", "", e);
			}
		}
		
		// Shipping and discount totals are shown as received, only prefixed with a dollar sign.
		appendInvoiceRow(ctx, table, "Shipping Total: ", "$" + getShippingTotal());
		appendInvoiceRow(ctx, table, "Discount total: ", "$" + getDiscountTotal());
		
		// This parse sits outside any try, so an order total that is null or not a number throws
		// out of fillTable after the earlier rows have already been added.
		float total = 	Float.parseFloat(getOrderTotal());
		
		ImageView line = new ImageView(ctx);
		line.setImageResource(android.R.drawable.divider_horizontal_textfield);
		TableRow r = new TableRow(ctx);
		r.addView(line);
		table.addView(r);
		
		appendInvoiceRow(ctx, table, "Order total: ", String.format("$%.2f", total));
	}
}
