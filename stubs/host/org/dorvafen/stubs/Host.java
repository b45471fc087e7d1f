/*
 * Stand-in for the Android device and its user, played under Robolectric (the app's host): it
 * carries out command lines as Android, the web engine, the app's native side and the user would,
 * and prints what the app does. It holds none of the app's logic.
 */
package org.dorvafen.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.symetra.netcast.sdk.Client;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.dorvafen.morefunie.MainActivity;
import org.dorvafen.morefuntv.FireflycastApi;
import org.dorvafen.morefuntv.R;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

public class Host {
	public final Application app = RuntimeEnvironment.getApplication();
	public final List<Intent> started = new ArrayList<Intent>();
	public final List<String> toasts = new ArrayList<String>();
	public final List<String> pages = new ArrayList<String>();
	public MainActivity browser;
	private final List<ScanResult> mScanResults = new ArrayList<ScanResult>();
	private String mPage;
	private int mGoBacks;
	private VideoSites mSites;

	/** Android reports Wi-Fi on and connected. */
	public Host() throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(wifi()).setConnectionInfo(info);
	}

	public WifiManager wifi() {
		return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	}

	public void exec(String line) throws Exception {
		System.out.println("> " + line);
		String[] words = line.trim().split(" ");
		String rest = line.trim().substring(words[0].length()).trim();
		String allButLast = rest.contains(" ") ? rest.substring(0, rest.lastIndexOf(' ')) : "";
		String last = words[words.length - 1];
		String result = null;
		switch (words[0]) {
		case "open":
			Intent intent = rest.isEmpty() ? new Intent(Intent.ACTION_MAIN)
					: new Intent(Intent.ACTION_VIEW, Uri.parse(rest));
			launch(intent.setClass(app, MainActivity.class));
			break;
		case "click":
			shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), rest);
			break;
		case "video":
			((MainActivity.JavaScriptLocalObject) shadowOf(web()).getJavascriptInterface("localObject")).showSource(rest);
			break;
		case "back":
			browser.onBackPressed();
			break;
		case "sites":
			if (mSites == null)
				mSites = new VideoSites();
			mSites.point();
			break;
		case "scan":
			// Every scanned network gets a fixed level of -50 dBm, a frequency of 2412 MHz and
			// empty capabilities, whereas Android reports the values it measures.
			mScanResults.add(ShadowScanResult.newInstance(allButLast, last, "", -50, 2412));
			shadowOf(wifi()).setScanResults(mScanResults);
			break;
		case "getDeviceList":
			result = FireflycastApi.getDeviceList();
			break;
		case "connectDevice":
			result = FireflycastApi.connectDevice(allButLast, last);
			break;
		case "playFile":
			result = FireflycastApi.playFile(allButLast, last);
			break;
		case "play":
			result = FireflycastApi.play();
			break;
		case "seekTime":
			result = FireflycastApi.seekTime(Integer.parseInt(last));
			break;
		case "setVolume":
			result = FireflycastApi.setVolume(Integer.parseInt(last));
			break;
		case "disconnect":
			result = FireflycastApi.disconnect();
			break;
		case "setting":
			Client client = new Client(app);
			boolean connected = client.connect(words[1], Integer.parseInt(words[2]));
			if (connected)
				client.writeSetting(rest.substring(words[1].length() + words[2].length() + 2));
			client.dispose();
			result = String.valueOf(connected);
			break;
		case "wait":
			settle(Long.parseLong(last));
			break;
		default:
			throw new IllegalArgumentException("unknown command: " + line);
		}
		if (result != null)
			System.out.println("returned \"" + result + "\"");
		settle(0);
	}

	/**
	 * Runs the main looper as Android would, for at least the given time and until the app's own
	 * threads have ended, reporting what the app did meanwhile.
	 */
	public void settle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		long cap = System.currentTimeMillis() + 60000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			report();
			Thread.sleep(20);
		} while ((System.currentTimeMillis() < end || appThreadsRunning()) && System.currentTimeMillis() < cap);
		shadowOf(Looper.getMainLooper()).idle();
		report();
	}

	private static boolean appThreadsRunning() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.isAlive() && thread.getClass().getName().startsWith("org.dorvafen."))
				return true;
		}
		return false;
	}

	private void report() {
		for (Toast toast : shadowOf(app).getShownToasts().subList(toasts.size(), shadowOf(app).getShownToasts().size())) {
			String text = ReflectionHelpers.getField(shadowOf(toast), "text");
			toasts.add(text);
			System.out.println("toast \"" + text + "\"");
		}
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			started.add(intent);
			StringBuilder line = new StringBuilder("start " + intent.getComponent().getClassName());
			if (intent.getData() != null)
				line.append(" data=").append(intent.getData());
			if (intent.getExtras() != null) {
				for (String key : intent.getExtras().keySet())
					line.append(' ').append(key).append('=').append(intent.getExtras().get(key));
			}
			System.out.println(line);
			launch(intent);
		}
		if (browser == null)
			return;
		ShadowWebView shadow = shadowOf(web());
		String url = shadow.getLastLoadedUrl();
		if (shadow.getGoBackInvocations() > mGoBacks) {
			mGoBacks = shadow.getGoBackInvocations();
			url = web().getOriginalUrl();
		} else if (url == null || url.equals(mPage) || url.startsWith("javascript:")) {
			return;
		} else {
			shadow.pushEntryToHistory(url);
		}
		mPage = url;
		pages.add(url);
		System.out.println("load " + url + " user-agent=\"" + web().getSettings().getUserAgentString() + "\""
				+ " cookie=\"" + android.webkit.CookieManager.getInstance().getCookie(url) + "\"");
		// Each new URL is reported as started and finished at once, with nothing fetched. A real
		// WebView calls onPageFinished only after the page has loaded.
		shadow.getWebViewClient().onPageStarted(web(), url, null);
		shadow.getWebViewClient().onPageFinished(web(), url);
	}

	/** Starts an activity of this app as Android would; others are only reported. */
	private void launch(Intent intent) {
		Class<? extends Activity> activity;
		try {
			activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			return;
		}
		Activity launched = Robolectric.buildActivity(activity, new Intent(intent)).setup().get();
		if (launched instanceof MainActivity && !launched.isFinishing()) {
			browser = (MainActivity) launched;
			mPage = null;
			mGoBacks = 0;
			report();
		}
	}

	public WebView web() {
		return (WebView) ((ViewGroup) browser.findViewById(R.id.mfielayout)).getChildAt(0);
	}
}
