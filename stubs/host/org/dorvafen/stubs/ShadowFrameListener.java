/*
 * Stand-in for the app's native side (no native library here): under Robolectric it receives
 * each frame that XBMCOnFrameAvailableListener hands to native code, prints it and keeps it.
 */
package org.dorvafen.stubs;

import android.graphics.SurfaceTexture;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dorvafen.morefuntv.XBMCOnFrameAvailableListener;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(XBMCOnFrameAvailableListener.class)
public class ShadowFrameListener {
	public static final List<SurfaceTexture> frames = new CopyOnWriteArrayList<SurfaceTexture>();

	@Implementation
	protected void _onFrameAvailable(SurfaceTexture surfaceTexture) {
		frames.add(surfaceTexture);
		System.out.println("frame " + surfaceTexture);
	}
}
