/*
 * Robolectric tests of the browser activity, driven by Host commands such as open, click, back and
 * video, with VideoSites answering for the video sites. played() finds the VideoPlayerActivity
 * intent among the started activities and returns its videopath extra. Links carry their
 * parameters as tag-delimited text after ?params=: mfurl for the page, pageType, isPlayUrl, and
 * cookies as url||cookie.
 */
package org.dorvafen.morefunie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;

import org.dorvafen.stubs.Host;
import org.dorvafen.stubs.VideoSites;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.videolan.vlc.VideoPlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
	private static final String LINK = "dorvafen://morefunie/?params=";
	private Host host;
	private VideoSites sites;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		sites = new VideoSites();
		sites.point();
	}

	@After
	public void tearDown() {
		sites.stop();
	}

	private String played() {
		// The first matching intent wins; null means no player was started.
		for (Intent intent : host.started) {
			if (intent.getComponent().getClassName().equals(VideoPlayerActivity.class.getName()))
				return intent.getStringExtra("videopath");
		}
		return null;
	}

	@Test
	public void playUrlHandsItToThePlayer() throws Exception {
		host.exec("open " + LINK + "<mfurl>http://example.com/a.mp4</mfurl><isPlayUrl>true</isPlayUrl>");
		assertEquals("http://example.com/a.mp4", played());
		// A direct play URL goes straight to the player, and no browser activity is created.
		assertTrue(host.browser == null);
	}

	@Test
	public void htmlPageBrowsesWithDesktopAgentCookiesAndLinkRules() throws Exception {
		host.exec("open " + LINK + "<pageType>html</pageType><mfurl>http://news.example.com/</mfurl>"
				+ "<cookies>http://news.example.com||sid=42</cookies>");
		// Pages of type html load with the desktop user agent.
		assertEquals(MFSettings.USER_AGENT_WINDOWS, host.web().getSettings().getUserAgentString());
		// The cookies field stores sid=42 for the page's own URL.
		assertEquals("sid=42", CookieManager.getInstance().getCookie("http://news.example.com/"));
		// popups of the page (drop-down lists, script dialogs) need the activity's window
		assertSame(host.browser, host.web().getContext());

		host.exec("click http://www.baofeng.com/play/1.html");
		// A link to baofeng.com is refused with a toast and nothing is loaded, so pages still
		// holds one entry.
		assertEquals("baofeng.com网站视频播放，暂不支持！", host.toasts.get(0));
		assertEquals(1, host.pages.size());

		host.exec("click http://other.example.com/page");
		// An ordinary link loads in the same WebView, and back reloads the first page; each load
		// is appended to pages.
		assertEquals("http://other.example.com/page", host.pages.get(1));
		MainActivity first = host.browser;
		host.exec("back");
		assertEquals("http://news.example.com/", host.pages.get(2));

		host.exec("click http://www.tudou.com/v/1.html");
		// A link on a known video site starts a new activity through a link with pageType video
		// and the clicked URL as mfurl.
		assertEquals(LINK + "<pageType>video</pageType><mfurl>http://www.tudou.com/v/1.html</mfurl>",
				host.started.get(0).getDataString());
		// The new browser is a different activity, and it received the intent.
		assertTrue(host.browser != first && host.browser.getIntent() != null);
		assertEquals("http://www.tudou.com/v/1.html", host.pages.get(3));

		host.exec("open " + LINK + "<pageType>html</pageType><mfurl>http://news.example.com/</mfurl>"
				+ "<cookies>http://bank.example.org||sid=7</cookies>");
		// A cookie entry for a host other than the page's is not stored.
		assertNull(CookieManager.getInstance().getCookie("http://bank.example.org/"));
	}

	@Test
	public void videoPagesOfEachSiteResolveToTheirStream() throws Exception {
		// Each site's page must resolve to the stream VideoSites serves for it. For youku the
		// stream URL is built from the id in the page URL, XMTK.
		String[][] pages = {
				{ "http://v.ku6.com/show/abc.html", VideoSites.ku6Stream("abc", 1) },
				{ "http://v.yinyuetai.com/video/777", VideoSites.yinyuetaiStream("777") },
				{ "http://www.funshion.com/vplay/m-321/", VideoSites.funshionStream("321-2") },
				{ "http://www.m1905.com/vod/play/56789.shtml", VideoSites.m1905Stream("56789") },
				{ "http://v.youku.com/v_show/id_XMTK.html",
						"http://v.youku.com/player/getRealM3U8/vid/XMTK/type/mp4/v.m3u8" } };
		for (String[] page : pages) {
			host.started.clear();
			host.exec("open " + LINK + "<mfurl>" + page[0] + "</mfurl>");
			assertEquals(page[0], page[1], played());
			// Once the stream has been handed over, the browser finishes itself.
			assertTrue(host.browser.isFinishing());
			// Only funshion pages load with the desktop agent; the others keep the default.
			assertEquals(page[0].contains("funshion"),
					MFSettings.USER_AGENT_WINDOWS.equals(host.web().getSettings().getUserAgentString()));
		}
	}

	@Test
	public void sinaIsRewrittenAndPageWithoutMarkerPlaysNothing() throws Exception {
		host.exec("open " + LINK + "<mfurl>http://video.sina.com.cn/v/1.html</mfurl>");
		// Sina video pages are rewritten to a mobile player page, with the original URL as its url
		// parameter.
		assertEquals("http://dp.sina.cn/dpool/video/pad/play.php?url=http://video.sina.com.cn/v/1.html",
				host.pages.get(0));

		host.exec("open " + LINK + "<mfurl>http://v.ku6.com/list/nothing.html</mfurl>");
		// A page with no recognised stream plays nothing, and the browser stays open.
		assertEquals(null, played());
		assertFalse(host.browser.isFinishing());
	}

	@Test
	public void pageVideoElementIsPlayed() throws Exception {
		host.exec("open " + LINK + "<mfurl>http://www.example.com/videopage</mfurl>");
		// After 1200 ms without a resolved stream, the page is asked for its source through a
		// javascript URL that calls localObject.showSource.
		host.settle(1200);
		assertTrue(shadowOf(host.web()).getLastLoadedUrl().contains("localObject.showSource"));
		// The page source returned through that bridge holds a video element, and its src is
		// played.
		host.exec("video <video controls src=\"http://cdn.example.com/movie.mp4\"></video>");
		assertEquals("http://cdn.example.com/movie.mp4", played());
	}

	@Test
	public void baiduYunShareIsSavedAndPlayedAndOlderFilesDeleted() throws Exception {
		String share = LINK + "<pageType>html</pageType><cookies>http://pan.baidu.com||BDUSS=u1</cookies><mfurl>";
		host.exec("open " + share + "http://pan.baidu.com/s/first</mfurl>");
		// The share is saved into the account's dorvafen folder, using the BDUSS cookie, and
		// played from there.
		assertEquals(VideoSites.baiduLink("BDUSS=u1;", "/dorvafen/first.mp4"), played());

		host.started.clear();
		host.exec("open " + share + "http://pan.baidu.com/s/second</mfurl>");
		assertEquals(VideoSites.baiduLink("BDUSS=u1;", "/dorvafen/second.mp4"), played());
		String list = HttpUtils.httpGet("https://pan.baidu.com/api/list?dir=/dorvafen", "", "BDUSS=u1");
		// Saving a second share deletes the earlier file, so the folder listing holds second.mp4
		// but not first.mp4.
		assertTrue(list, list.contains("second.mp4") && !list.contains("first.mp4"));
	}
}
