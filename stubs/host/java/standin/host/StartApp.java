/*
 * The start command's runner (README "Start"), for runs only: the host's part under Robolectric.
 * It starts the stand-in server, points the app at it through DebugActivity, starts the app, shares
 * two photos with ACTION_SEND_MULTIPLE, gives the device a location fix near the stand-in's stores
 * and prints what the app then shows: the store list's title and each row's text.
 */
package standin.host;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.photochannel.android.ui.StoreListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/** A point near the stand-in's stores (see stubs/server/data/standin-data.txt). */
	private static final double LATITUDE = 41.88;
	private static final double LONGITUDE = -87.63;

	@Test
	public void start() throws Exception {
		System.out.println("Stand-in server: aggregator " + Host.server().aggregatorUrl());
		Host.setUpDevice();
		Host.pointAppAtServer();

		ArrayList<Uri> photos = new ArrayList<Uri>();
		photos.add(Host.addPhoto(1600, 1200));
		photos.add(Host.addPhoto(1200, 1600));
		StoreListActivity list = Host.<StoreListActivity>openNext(Host.share(photos)).get();
		Host.listStoresNear(list, LATITUDE, LONGITUDE);

		System.out.println(list.getTitle());
		ListAdapter adapter = list.getListAdapter();
		ListView listView = list.getListView();
		for (int i = 0; i < adapter.getCount(); i++) {
			StringBuilder row = new StringBuilder();
			texts(adapter.getView(i, null, listView), row);
			System.out.println((i + 1) + ". " + row.toString().trim());
		}
	}

	private static void texts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.append(((TextView) v).getText()).append(" | ");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
	}
}
