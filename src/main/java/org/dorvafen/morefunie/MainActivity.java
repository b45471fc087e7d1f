/*
 * Shows a page described by the launching intent's data URI in a custom WebView, and hands any
 * video stream it finds to the VLC-based player activity. onCreate parses the URI, then either
 * starts the player at once or sets up a page client, a JavaScript bridge and, for video pages, a
 * one-second poll. Playback can come from three places: the poll, resolver threads started by page
 * hooks, or paths posted to the UI handler.
 */
package org.dorvafen.morefunie;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import org.dorvafen.morefuntv.R;
import org.videolan.vlc.VLCApplication;
import org.videolan.vlc.VideoPlayerActivity;

public class MainActivity extends Activity {
	private static final String TAG = "MFIE/MainActivity";

	private RelativeLayout mfielayout = null;
	private MFBrowser browser = null;
	private Timer timer = null;

	/**
	 * Set to 1 only for video pages whose URL is longer than 10 characters, and it starts the
	 * polling timer; one host clears it again.
	 */
	private int waitFlag = 0;
	private ProgressDialog prgdlg = null;
	/**
	 * Set to 1 when the first resolver thread starts and never reset, so the page-start and
	 * page-finish resolvers together run at most once per activity.
	 */
	private int analysisFlag = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mfie_activity_main);

		mfielayout = (RelativeLayout) findViewById(R.id.mfielayout);
		browser = new MFBrowser(this);
		mfielayout.addView(browser);
		
		Uri uri = this.getIntent().getData();
		if (uri != null) {
			String urlstr = uri.toString();
			browser.parseArgs(urlstr);
		}
		
		// A direct play request skips the browser: the URL goes straight to the player, this
		// activity finishes, and nothing below is set up.
		if (browser.getIsPlayUrl().equals("true")){
			Intent playIntent = new Intent();
			VLCApplication.setApplication(getApplication());
			playIntent.setClass(this, VideoPlayerActivity.class);
			playIntent.putExtra("videopath", browser.getMfurl());
			startActivity(playIntent);
			this.finish();
		}else{
			// The length test is a rough check that a real URL is present; a trimmed 24-character
			// link on a video page sets waitFlag to 1.
			if (browser.getMfurl().trim().length() > 10
					&& browser.getPageType().equals(MFSettings.PAGETYPE_VIDEO)) {
				waitFlag = 1;
			}
			Log.d(TAG, "waitFlag ----- " + waitFlag);
	
			if (browser.getAnalysis().equals("true")
					&& browser.isVideoType()) {
				String videourl = browser.getMfurl();
				if (videourl.indexOf("funshion.com") > 0) {
					browser.setUserAgent(MFSettings.USER_AGENT_WINDOWS);
	
					// For this host, polling is turned off and the stream is left to the resolver
					// in pageOnloadHandler.
					waitFlag = 0;
				}
				if (videourl.indexOf("sina.com.cn") > 0) {
					// The original URL is appended unencoded as the url query value.
					videourl = "http://dp.sina.cn/dpool/video/pad/play.php?url=" + videourl;
					browser.setMfurl(videourl);
				}
			}
			if (waitFlag == 1) {
				startTimer();
			}
			browser.addJavascriptInterface(new JavaScriptLocalObject(),
					"localObject");
	
			browser.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Only analysed HTML pages are intercepted. A URL with an unsupported host
					// substring shows a toast and is not loaded. A URL with a supported one
					// reopens MainActivity as a video page.
					if (browser.getAnalysis().equals("true")
							&& browser.getPageType().equals(MFSettings.PAGETYPE_HTML)) {
						for (int i = 0; i < MFSettings.PADPLAY_NONSUPPORT.length; i++) {
							if (url.indexOf(MFSettings.PADPLAY_NONSUPPORT[i]) != -1) {
								Toast toast = Toast
										.makeText(
												MainActivity.this,
												MFSettings.PADPLAY_NONSUPPORT[i]
														+ "网站视频播放，暂不支持！",
												Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
								return true;
							}
						}
	
						for (int i = 0; i < MFSettings.PADPLAY_SUPPORT.length; i++) {
							if (url.indexOf(MFSettings.PADPLAY_SUPPORT[i]) != -1) {
								// Reuses this activity's intent, so its extras carry over, and
								// replaces its data with pageType video and the clicked URL as
								// mfurl.
								Intent intent = getIntent();
								intent.setClass(MainActivity.this,
										MainActivity.class);
								intent.setData(Uri.parse("dorvafen://morefunie/?params="
										+ "<pageType>video</pageType>"
										+ "<mfurl>" + url
										+ "</mfurl>"));
								startActivity(intent);
								return true;
							}
						}
					}
					view.loadUrl(url);
					return true;
				}
				@Override
				public void onReceivedSslError(WebView view,
						SslErrorHandler handler, SslError error) {
					handler.cancel();
				}
	
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
	
					prgdlg.show();
					view.getSettings().setBlockNetworkImage(true);
	
					pageOnloadHandler(url);
				}
	
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
	
					closeProgressDialog();
					view.getSettings().setBlockNetworkImage(false);
	
					if (browser.getAnalysis().equals("true")) {
						view.loadUrl("javascript:try{" + MFSettings.HTML_FOCUS_STYLE + "}catch(e){}");
						pageFinishHandler(url);
					}
				}
			});
	
			// Must run before browser.load(), because onPageStarted calls prgdlg.show() without a
			// null check.
			initProgressDialog();
			browser.load();
		}
	}
	/**
	 * Posts MSG_GET_VIDEO_SOURCE to the UI handler every second, starting after one second, so the
	 * WebView is only touched on the UI thread. Calling this while a timer exists does nothing.
	 */
	public void startTimer() {
		if (timer == null) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					Message message = new Message();
					message.what = Messages.MSG_GET_VIDEO_SOURCE;
					handler.sendMessage(message);
				}
			}, 1000L, 1000L);
		}
	}

	/**
	 * Leaves timer null, so later calls from showSource or onDestroy do nothing.
	 */
	public void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

	public void initProgressDialog() {
		prgdlg = new ProgressDialog(this);
		prgdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		prgdlg.setMessage(this.getString(R.string.loading));
		prgdlg.setCancelable(true);
		prgdlg.setCanceledOnTouchOutside(false);
	}

	public void closeProgressDialog() {
		if (prgdlg != null) {
			prgdlg.dismiss();
		}
	}

	protected void onPause() {
		super.onPause();
		exit();
	}

	/**
	 * Video pages always close. Other pages step back through the browser history and finish only
	 * at its start.
	 */
	public void onBackPressed() {
		if (browser.isVideoType()) {
			finish();
		} else {
			if (browser != null && browser.canGoBack()) {
				browser.goBack();
			} else {
				finish();
			}
		}
	}

	public void exit() {
		if (browser.isVideoType()) {
			finish();
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		stopTimer();
		closeProgressDialog();

		if (browser != null) {
			mfielayout.removeView(browser);
			browser.destroy();
		}
		Log.d(TAG, "mfie exit.");
	}

	/**
	 * Reuses the launching intent, so its data and extras reach the player along with videopath.
	 * With isex, exit() finishes this activity only for video pages. It is called from background
	 * threads as well as the handler.
	 */
	public void playVideo(String videourl, boolean isex) {
		try {
			Intent intent = getIntent();
			VLCApplication.setApplication(getApplication());
			intent.setClass(this, VideoPlayerActivity.class);
			intent.putExtra("videopath", videourl);
			startActivity(intent);
			if (isex){
				exit();
			}
		} catch (Exception ex) {
			Log.e(TAG, "", ex);
		}
	}

	/**
	 * The thread picks a resolver by host substring. A URL that matches no host leaves m3u8Url
	 * empty and nothing plays, but analysisFlag stays 1.
	 */
	public void pageOnloadHandler(final String url) {
		try {
			if (browser.isVideoType() && analysisFlag == 0) {
				// Set before the thread starts, so a second page start finds it set.
				analysisFlag = 1;
				new Thread() {
					public void run() {
						String m3u8Url = "";

						if (url.indexOf("m1905.com") > 0) {
							m3u8Url = MFAnalysis.getM1905VideoUrl(url);
						} else if (url.indexOf("youku.com") > 0) {
							m3u8Url = MFAnalysis.getYoukuVideoUrl(url);
						} else if (url.indexOf("funshion.com") > 0) {
							m3u8Url = MFAnalysis.getFunshionVideoUrl(url);
						} else if (url.indexOf("yinyuetai.com") > 0) {
							m3u8Url = MFAnalysis.getYinyuetaiVideoUrl(url);
						} else if (url.indexOf("ku6.com") > 0) {
							m3u8Url = MFAnalysis.getKu6VideoUrl(url);
						}

						if (m3u8Url != null && m3u8Url.length() > 0) {
							playVideo(m3u8Url, true);
						}
					}
				}.start();
			}
		} catch (Exception ex) {
			Log.e(TAG, "", ex);
		}
	}
	
	/**
	 * Passes the browser's cookie value to the resolver. It shares analysisFlag with
	 * pageOnloadHandler, so it is skipped if that resolver already started.
	 */
	public void pageFinishHandler(final String url) {
		try {
			if (url.indexOf("pan.baidu.com") != -1 && analysisFlag == 0) {
				analysisFlag = 1;
				new Thread() {
					public void run() {
						String m3u8Url = MFAnalysis.getBaiduYunVideoUrl(url, 
								browser.getCookieValue());
						if (m3u8Url != null && m3u8Url.length() > 0) {
							playVideo(m3u8Url, true);
						}
					}
				}.start();
			}
		} catch (Exception ex) {
			Log.e(TAG, "", ex);
		}
	}

	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Messages.MSG_GET_VIDEO_SOURCE:
				if (browser.isVideoType()) {
					// If the page has no video element yet, the try/catch swallows the error and
					// the next tick tries again.
					String script = "var video=document.getElementsByTagName('video')[0];"
							+ "window.localObject.showSource(video.outerHTML);";
					browser.loadUrl("javascript:try{" + script + "}catch(e){}");
				}
				break;
			case Messages.MSG_PLAY_VIDEO_PATH: {
				String mfvideopath = (String) msg.obj;
				if (mfvideopath != null && mfvideopath.length() > 0) {
					playVideo(mfvideopath, true);
				}
			}
				break;
			case Messages.MSG_PLAY_HTML_VIDEO: {
				String mfhtmlvideopath = (String) msg.obj;
				if (mfhtmlvideopath != null && mfhtmlvideopath.length() > 0) {
					// String.replace substitutes every {0} in the template.
					final String page = MFSettings.HTML_TEMPLATE_VIDEO
							.replace("{0}", mfhtmlvideopath);
					browser.loadData(page, "text/html", "utf-8");
				}
			}
				break;
			}
		}
	};

	/**
	 * WebView calls these methods from page script on a non-UI thread, so results go back through
	 * handler.
	 */
	public class JavaScriptLocalObject {
		public void showSource(String html) {
			if (browser.isVideoType() && html.indexOf("<video") >= 0) {
				String mfvideopath = getPlayUrl(html).trim();
				// Stops polling before posting the path, so no further source requests follow.
				if (mfvideopath.length() > 10) {
					stopTimer();
					Message message = new Message();
					message.what = Messages.MSG_PLAY_VIDEO_PATH;
					message.obj = mfvideopath;
					handler.sendMessage(message);
				}
			}
		}

		/**
		 * Takes the text from the first <video up to the first /video>, then the value between
		 * src=" and the next quote. For example, <video src="a.m3u8"></video> gives a.m3u8, and a
		 * tag with no src=" gives an empty string.
		 */
		private String getPlayUrl(String html) {
			String videourl = "";

			String videohtml = html.substring(html.indexOf("<video"),
					html.indexOf("/video>"));
			if (videohtml.indexOf("src=\"") > 0) {
				videourl = videohtml.substring(videohtml.indexOf("src=\"") + 5);
				videourl = videourl.substring(0, videourl.indexOf("\""));
			}

			return videourl;
		}
	}
}
