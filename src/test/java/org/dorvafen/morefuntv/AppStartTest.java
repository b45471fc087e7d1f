/*
 * Starts the app under Robolectric and checks that FireflycastApi already holds the running
 * application and that the main activity's web view first loads MFSettings.DEFAULT_PAGE.
 */
package org.dorvafen.morefuntv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.dorvafen.morefunie.MFSettings;
import org.dorvafen.morefunie.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void appStartsAndBrowserLoadsStartPage() {
		assertSame(RuntimeEnvironment.getApplication(), FireflycastApi.application);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The web view is found as the first child of the mfielayout view group, so reordering
		// that layout's children breaks this lookup.
		WebView browser = (WebView) ((ViewGroup) activity.findViewById(R.id.mfielayout)).getChildAt(0);
		assertEquals(MFSettings.DEFAULT_PAGE, shadowOf(browser).getLastLoadedUrl());
	}
}
