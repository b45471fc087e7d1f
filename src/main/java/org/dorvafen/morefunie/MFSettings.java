/*
 * Constants shared by the browser and analysis code. They hold the local start page, the page-type
 * strings compared with the parsed pageType, string booleans that match how MFBrowser stores its
 * flags, three fixed user agents and two lists of host names.
 */
package org.dorvafen.morefunie;

public class MFSettings {

	public static final String DEFAULT_PAGE = "file:///android_asset/morefunie/index.html";
	/**
	 * The same value as PAGETYPE_VIDEO, which MFBrowser uses as the fallback page type.
	 */
	public static final String DEFAULT_PAGE_TYPE = "video";
	
	/**
	 * MFBrowser gives pages of this type the desktop user agent when none is supplied.
	 */
	public static final String PAGETYPE_HTML = "html";
	public static final String PAGETYPE_VIDEO = "video";
	public static final String PAGETYPE_NONE = "none";

	/**
	 * MFBrowser's flags are compared against these texts, not parsed as booleans.
	 */
	public static final String STRING_TRUE = "true";
	public static final String STRING_FALSE = "false";
	
	/**
	 * Requests sent with these strings present as a phone, a tablet or a desktop. The analysis
	 * code uses the desktop one for most sites and the tablet one for the m3u8 lookup.
	 */
	public static final String USER_AGENT_ANDROID = "Mozilla/5.0 (Linux; U; Android 4.1.1; zh-cn; MI 2 Build/JRO03L) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";
	public static final String USER_AGENT_IPAD = "Mozilla/5.0 (iPad; CPU OS 5_1 like Mac OS X; en-us) AppleWebKit/534.46 (KHTML, like Gecko) Version/5.1 Mobile/9B176 Safari/7534.48.3";
	public static final String USER_AGENT_WINDOWS = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/536.11 (KHTML, like Gecko) Chrome/20.0.1132.47 Safari/536.11";

	/**
	 * Bare domain names with no scheme or path.
	 */
	public static final String[] PADPLAY_SUPPORT = { 
		"aipai.com", 
		"tangdou.com",
		"ku6.com", 
		"yinyuetai.com", 
		"sina.com", 
		"youku.com", 
		"m1905.com", 
		"funshion.com",
		"sohu.com", 
		"qiyi.com", 
		"letv.com", 
		"qq.com", 
		"ifeng.com", 
		"tudou.com",
		"cntv.cn",
		"kankan.com",
		"pptv.com",
		"pps.tv",
		"56.com"
		};
	
	/**
	 * Bare domain names in the same form as PADPLAY_SUPPORT.
	 */
	public static final String[] PADPLAY_NONSUPPORT = { 
		"wasu.cn",
		"baofeng.com",
		"kumi.cn"
		};

	// HTML5 player template
	public static final String HTML_TEMPLATE_VIDEO = 
		"<!doctype html><html><head><meta charset=\"utf-8\"><title>DorvafenIE</title><style type=\"text/css\">" +
		"body{background:#404040;margin:0px;}" +
		"video{width:100%;}</style></head><body><video id=\"mfhtml5player\" " +
		"src=\"{0}\" autoplay=\"true\" controls=\"true\" preload=\"none\"></video><script>var video=document.getElementsByTagName" +
		"(\"video\")[0];video.play();</script></body></html>";

	// Add a CSS3 attribute to show the outline when focus.
	public static final String HTML_FOCUS_STYLE =
		"var style=document.createElement(\"style\"); " +
		"style.type = \"text/css\"; " +
		"style.textContent = \":focus{outline:outset 2px;-webkit-tap-highlight-color:" +
		"rgba(135,175,215,0.9);\"; document.getElementsByTagName" +
		"(\"HEAD\")[0].appendChild(style);";
}
