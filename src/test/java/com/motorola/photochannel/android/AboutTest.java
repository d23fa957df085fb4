/*
 * Starts from ErrorActivity, clicks the legal notice menu item on it, then checks the
 * LegalNoticeActivity this opened: its version line and the notice text beside it.
 */
package com.motorola.photochannel.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.motorola.photochannel.android.ui.ErrorActivity;
import com.motorola.photochannel.android.ui.LegalNoticeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.host.Host;

/** J14: the About menu item opens the legal notice with the manifest's version. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	@Test
	public void aboutMenuShowsVersionAndLegalNotice() throws Exception {
		Activity screen = Robolectric.buildActivity(ErrorActivity.class).setup().get();
		shadowOf(screen).clickMenuItem(LegalNoticeActivity.LEGAL_NOTICE_ID);

		LegalNoticeActivity about = Host.<LegalNoticeActivity>openNext(screen).get();
		// The expected text has to change whenever the manifest's version changes.
		assertEquals("Version: 1.0", ((TextView) about.findViewById(R.id.legal_notice_version)).getText().toString());
		ViewGroup texts = (ViewGroup) about.findViewById(R.id.legal_notice_version).getParent();
		// The notice is found by position, as the child after the version view in the same parent,
		// so reordering the layout breaks this lookup.
		View notice = texts.getChildAt(1);
		assertEquals(about.getString(R.string.legal_notice), ((TextView) notice).getText().toString());
	}
}
