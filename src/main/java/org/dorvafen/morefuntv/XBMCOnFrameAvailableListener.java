package org.dorvafen.morefuntv;

import android.graphics.SurfaceTexture;

/**
 * Forwards each SurfaceTexture frame notification to native code.
 */
public class XBMCOnFrameAvailableListener
implements SurfaceTexture.OnFrameAvailableListener
{
/**
  * JNI access methods
  */
  synchronized private void signalNewFrame(SurfaceTexture surfaceTexture)
  {
    // Pass through to native side
    _onFrameAvailable(surfaceTexture);
  }

/**
  * SurfaceTexture event notifier method
  */
  @Override
public void onFrameAvailable(SurfaceTexture surfaceTexture)
  {
    // Goes through the synchronized method, so native callbacks never overlap for this listener.
    this.signalNewFrame(surfaceTexture);
  }

/**
  * Native SurfaceTexture callback method
  */
  native void _onFrameAvailable(SurfaceTexture surfaceTexture);
}
