/*
 * Stand-in for the app's native side (no native library here): under Robolectric it receives
 * what FireflycastApi._onCallback hands to native code, prints it and keeps it for tests.
 */
package org.dorvafen.stubs;

import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dorvafen.morefuntv.FireflycastApi;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FireflycastApi.class)
public class ShadowFireflycastApi {
	public static final List<Intent> callbacks = new CopyOnWriteArrayList<Intent>();

	@Implementation
	protected static void _onCallback(Intent intent) {
		// The app reuses its intent, so a copy is kept.
		callbacks.add(new Intent(intent));
		System.out.println("callback " + intent.getAction() + " " + intent.getStringExtra("STATUS"));
	}
}
