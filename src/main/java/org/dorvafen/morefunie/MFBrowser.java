/*
 * A WebView whose start URL, page type, user agent, analysis flag and cookies come from one
 * settings string. parseArgs reads each value between <tag> and </tag> after "params=", fills in
 * defaults, may set a cookie, and then calls browserInit to set up WebSettings. load() should come
 * after parseArgs so that the URL and user agent are already set. Other code reads the parsed
 * values through the getters.
 */
package org.dorvafen.morefunie;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.dorvafen.morefuntv.R;

public class MFBrowser extends WebView {

	private static final String TAG = "MFIE/MFBrowser";

	/**
	 * The flags are kept as the strings "true" and "false", not as booleans.
	 */
	private String mfurl = MFSettings.DEFAULT_PAGE;
	private String pageType = "";
	private String isPlayUrl = "false";
	private String userAgent = "";
	private String analysis = "true";
	private String cookieUrl = "";
	private String cookieValue = "";

	public MFBrowser(Context context) {
		super(context);
	}

	public void parseArgs(String settings) {
		// parse args
		if (settings == null || settings.indexOf("params=") <= 0)
			return;

		// 7 is the length of "params=".
		settings = settings.substring(settings.indexOf("params=") + 7);
		int begin, end;
		if (settings.indexOf("<mfurl>") != -1) {
			begin = settings.indexOf("<mfurl>") + "<mfurl>".length();
			end = settings.indexOf("</mfurl>");
			mfurl = settings.substring(begin, end);
		}

		if (settings.indexOf("<pageType>") != -1) {
			begin = settings.indexOf("<pageType>") + "<pageType>".length();
			end = settings.indexOf("</pageType>");
			pageType = settings.substring(begin, end);
		}

		if (settings.indexOf("<isPlayUrl>") != -1) {
			begin = settings.indexOf("<isPlayUrl>") + "<isPlayUrl>".length();
			end = settings.indexOf("</isPlayUrl>");
			isPlayUrl = settings.substring(begin, end);
		}

		if (settings.indexOf("<userAgent>") != -1) {
			begin = settings.indexOf("<userAgent>") + "<userAgent>".length();
			end = settings.indexOf("</userAgent>");
			userAgent = settings.substring(begin, end);
		}

		if (settings.indexOf("<analysis>") != -1) {
			begin = settings.indexOf("<analysis>") + "<analysis>".length();
			end = settings.indexOf("</analysis>");
			analysis = settings.substring(begin, end);
		}

		if (settings.indexOf("<cookies>") != -1) {
			begin = settings.indexOf("<cookies>") + "<cookies>".length();
			end = settings.indexOf("</cookies>");
			String cookies = settings.substring(begin, end);

			if (cookies.indexOf("||") != -1) {
				cookieUrl = cookies.substring(0, cookies.indexOf("||"));
				cookieValue = cookies.substring(cookies.indexOf("||") + 2,
						cookies.length());
				// Cookies are planted only for the site that the link opens.
				String cookieHost = Uri.parse(cookieUrl).getHost();
				// Compares hosts ignoring case. This works only because mfurl was parsed above;
				// otherwise the default local page has no host to match.
				if (cookieHost != null && cookieHost.equalsIgnoreCase(Uri.parse(mfurl).getHost()))
					CookieManager.getInstance().setCookie(cookieUrl, cookieValue);
			}
		}

		// An html page with no user agent given gets the desktop one.
		if (userAgent.isEmpty() && MFSettings.PAGETYPE_HTML.equals(pageType)) {
			userAgent = MFSettings.USER_AGENT_WINDOWS;
		}

		// When the link is not a play URL and no pageType was given, the page type falls back to
		// video.
		if (isPlayUrl.equals("true") || !pageType.isEmpty()) {
			// pass
		} else {
			pageType = MFSettings.PAGETYPE_VIDEO;
		}

		Log.d(TAG, "mfurl ----- " + mfurl);
		Log.d(TAG, "pageType ----- " + pageType);
		Log.d(TAG, "isPlayUrl ----- " + isPlayUrl);
		Log.d(TAG, "userAgent ----- " + userAgent);
		Log.d(TAG, "analysis ----- " + analysis);
		// cookie values are session secrets, only log whether one is set
		Log.d(TAG, "cookies ----- " + (cookieValue.isEmpty() ? "" : "<set>"));

		browserInit();
	}

	public void browserInit() {
		// setting
		WebSettings wset = getSettings();
		wset.setJavaScriptEnabled(true);
		// An empty value or "local" keeps the WebView's built-in user agent.
		if (!userAgent.isEmpty() && !userAgent.equals("local"))
			wset.setUserAgentString(userAgent);
		setBackgroundColor(getResources().getColor(R.drawable.bgcolor));
		requestFocusFromTouch();
		wset.setRenderPriority(WebSettings.RenderPriority.HIGH);

		wset.setSupportZoom(true);
		wset.setBuiltInZoomControls(true);
		wset.setUseWideViewPort(true);
		wset.setLoadWithOverviewMode(true);
	}

	public void load() {
		if (mfurl != null)
			loadUrl(mfurl);
	}

	@Override
	public void destroy() {
		// Detaches the client and child views before the WebView is torn down.
		setWebViewClient(null);
		removeAllViews();
		super.destroy();
	}

	public boolean isVideoType() {
		return pageType.equals(MFSettings.PAGETYPE_VIDEO);
	}

	public String getUserAgent() {
		return userAgent;
	}

	/**
	 * A null is stored in the field, but the WebView's current user agent is left as it was.
	 */
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
		if(userAgent != null){
			getSettings().setUserAgentString(userAgent);
		}
	}

	public String getMfurl() {
		return mfurl;
	}

	/**
	 * Only stores the value; it takes effect at the next load().
	 */
	public void setMfurl(String mfurl) {
		this.mfurl = mfurl;
	}

	public String getPageType() {
		return pageType;
	}

	public String getIsPlayUrl() {
		return isPlayUrl;
	}

	public String getAnalysis() {
		return analysis;
	}

	public String getCookieUrl() {
		return cookieUrl;
	}

	public String getCookieValue() {
		return cookieValue;
	}
	
}
