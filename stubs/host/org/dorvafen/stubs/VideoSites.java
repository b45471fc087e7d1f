/*
 * Stand-in for the video sites that MFAnalysis reads (ku6, yinyuetai, funshion and its two API
 * hosts, m1905, youku) and for Baidu Yun's share pages and file API, none of which can be reached
 * here. One local HTTP server answers by Host and path, with pages and JSON computed from the
 * request; Baidu Yun keeps each user's folders (by cookie) in memory and, like the real service,
 * answers only https requests. The app's HTTP client is pointed at it as a proxy by point(), https
 * included: the stand-in reads the scheme from the absolute request URI and runs no TLS.
 */
package org.dorvafen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.dorvafen.morefunie.HttpUtils;

public class VideoSites implements HttpHandler {
	private static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"");

	private final HttpServer mServer;
	/** Baidu Yun: user (cookie) to folder path to its files, oldest first. */
	private final Map<String, Map<String, List<String>>> mFolders = new HashMap<String, Map<String, List<String>>>();

	public VideoSites() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this);
		mServer.start();
	}

	/**
	 * Sends every request of HttpUtils' client through this server. An unlayered https scheme lets
	 * https requests reach it as plain proxy requests, with no tunnel.
	 */
	public void point() {
		HttpUtils.getHttpClient().getConnectionManager().getSchemeRegistry()
				.register(new Scheme("https", 443, PlainSocketFactory.getSocketFactory()));
		HttpUtils.getHttpClient().getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
				new HttpHost("127.0.0.1", mServer.getAddress().getPort()));
	}

	public void stop() {
		mServer.stop(0);
	}

	public static String ku6Stream(String vid, int part) {
		return "http://v.ku6.com/stream/" + vid + "-" + part + ".mp4";
	}

	public static String yinyuetaiStream(String id) {
		return "http://hc.yinyuetai.com/uploads/videos/" + id + ".mp4";
	}

	public static String funshionStream(String hashId) {
		return "http://cdn.funshion.com/" + hashId + ".mp4";
	}

	public static String m1905Stream(String vid) {
		return "http://flv.m1905.com/" + vid + ".mp4";
	}

	public static String baiduLink(String user, String file) {
		return "http://d.pcs.baidu.com/file" + file + "?user=" + user.hashCode();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String user = exchange.getRequestHeaders().getFirst("Cookie");
		String id = path.replaceAll("/$", "").replaceAll("^.*/(id_)?", "").replaceAll("\\..*$", "");
		String answer = null;
		if (host.equals("v.ku6.com") && path.startsWith("/show/")) {
			answer = "<html><script>var vid = \"" + id + "\";</script></html>";
		} else if (host.equals("v.ku6.com") && path.equals("/fetch.htm")) {
			String vid = param(query, "vid");
			answer = "{\"data\":{\"f\":\"" + ku6Stream(vid, 1) + "," + ku6Stream(vid, 2) + "\"}}";
		} else if (host.equals("v.yinyuetai.com") && path.startsWith("/wap/video/")) {
			answer = "<html><script>window.location = \"" + yinyuetaiStream(id) + "\";</script></html>";
		} else if (host.equals("www.funshion.com")) {
			answer = "<script>var info = {\"mediaid\":\"" + id.replace("m-", "") + "\",\"name_cn\":\"Film " + id
					+ "\"}; minfo.playNumber = '2';</script>";
		} else if (host.equals("api.funshion.com")) {
			String mediaId = path.split("/")[3];
			answer = "{\"playlist\":[{\"number\":\"1\",\"hashid\":\"" + mediaId + "-1\",\"cid\":1},"
					+ "{\"number\":\"2\",\"hashid\":\"" + mediaId + "-2\",\"cid\":1}]}";
		} else if (host.equals("jobsfe.funshion.com")) {
			answer = "{\"playlist\":[{\"urls\":[\"" + funshionStream(id)
					.replace(".com/", ".com:80/") + "\"]}]}";
		} else if (host.equals("www.m1905.com")) {
			answer = "<script>var player = { vid : \"" + id + "\", autoplay: true };</script>";
		} else if (host.equals("static.m1905.com")) {
			String vid = id.replace("_1", "");
			answer = "<?xml version=\"1.0\"?><video><item id=\"1\" url=\"" + m1905Stream(vid) + "\" /></video>";
		} else if (host.equals("v.youku.com")) {
			answer = "<script>var videoId = '1'; var videoId2= '" + id + "';</script>";
		} else if (host.equals("pan.baidu.com") && "https".equals(exchange.getRequestURI().getScheme())) {
			answer = baidu(user, path, query, body);
		}
		byte[] bytes = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private synchronized String baidu(String user, String path, String query, String body) {
		if (user == null)
			return "{\"errno\":-6}";
		Map<String, List<String>> folders = mFolders.get(user);
		if (folders == null) {
			folders = new HashMap<String, List<String>>();
			mFolders.put(user, folders);
		}
		if (path.startsWith("/s/")) {
			String shareId = path.substring(3);
			// The bdstoken is derived from the cookie's hash and share_uk from the share id's
			// length, not issued by the service as on a real share page.
			return "<script>var server_filename=\"" + shareId + ".mp4\";var file={path:\"/" + shareId
					+ ".mp4\"};ViewShareUtils.bdstoken=\"" + Integer.toHexString(user.hashCode())
					+ "\";FileUtils.share_uk=\"" + shareId.length() + "\";FileUtils.share_id=\"" + shareId
					+ "\";</script>";
		}
		if (path.equals("/api/list")) {
			List<String> files = folders.get(param(query, "dir"));
			if (files == null)
				return "{\"errno\":-9,\"list\":[]}";
			StringBuilder list = new StringBuilder();
			for (int i = files.size() - 1; i >= 0; i--) {
				String file = files.get(i);
				list.append(list.length() == 0 ? "" : ",").append("{\"server_filename\":\"")
						.append(file.substring(file.lastIndexOf('/') + 1)).append("\",\"path\":\"").append(file)
						.append("\",\"dlink\":\"").append(baiduLink(user, file)).append("\"}");
			}
			return "{\"errno\":0,\"list\":[" + list + "]}";
		}
		if (path.equals("/api/create")) {
			folders.put(param(body, "path"), new ArrayList<String>());
			return "{\"errno\":0,\"path\":\"" + param(body, "path") + "\"}";
		}
		List<String> names = new ArrayList<String>();
		Matcher m = QUOTED.matcher(param(body, "filelist"));
		while (m.find())
			names.add(m.group(1));
		if (path.equals("/share/transfer")) {
			List<String> files = folders.get(param(body, "path"));
			if (files == null)
				return "{\"errno\":2}";
			for (String name : names)
				files.add(param(body, "path") + name);
			return "{\"errno\":0}";
		}
		if (path.equals("/api/filemanager") && "delete".equals(param(query, "opera"))) {
			for (String name : names) {
				List<String> files = folders.get(name.substring(0, name.lastIndexOf('/')));
				if (files != null)
					files.remove(name);
			}
			return "{\"errno\":0}";
		}
		return null;
	}

	private static String param(String form, String name) {
		if (form != null) {
			for (String pair : form.split("&")) {
				if (pair.startsWith(name + "="))
					return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
			}
		}
		return "";
	}
}
