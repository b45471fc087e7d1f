/*
 * Stand-in for the VLC video player's application class, which is an outside library not built
 * here. It only keeps the application it is given.
 */
package org.videolan.vlc;

import android.app.Application;

/**
 * Keeps the last application passed in, statically.
 */
public class VLCApplication {
	private static Application sApplication;

	public static void setApplication(Application application) {
		sApplication = application;
	}
}
