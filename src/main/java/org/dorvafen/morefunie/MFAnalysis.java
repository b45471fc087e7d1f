/*
 * Finds a playable media URL for a page link on several video sites. Each method fetches the page
 * through HttpUtils, cuts a token out of the raw text between known markers using indexOf and
 * substring, and uses that token to build or fetch a second URL. The whole body of each method
 * sits in one catch that logs, so a missing marker or bad JSON leaves the result as an empty
 * string. The cloud-share method also changes server state with the caller's cookie. It copies the
 * shared file into a fixed folder, lists that folder newest first, returns the first entry's link
 * and deletes the other entries.
 */
package org.dorvafen.morefunie;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MFAnalysis {

	private static final String TAG = "MFIE/MFAnalysis";

	/**
	 * The vid is the text after "var vid =" (9 characters skipped) up to the next semicolon, with
	 * quotes removed. Because the test is indexOf > 0, a marker at position 0 counts as absent.
	 */
	public static String getKu6VideoUrl(String originUrl) {
		String videoUrl = "";
		try {
			Log.d(TAG, "url: " + originUrl);
			String response = HttpUtils.httpGet(originUrl);
			if (response.indexOf("var vid =") > 0) {
				response = response.substring(response.indexOf("var vid =") + 9);
				String vid = response.substring(0, response
						.indexOf(";")).replace("\"", "").replace("'", "").trim();
				if (vid.length() > 0) {
					String url = String
							.format("http://v.ku6.com/fetch.htm?t=getVideo4Player&vid=%s", vid.trim());
					response = HttpUtils.httpGet(url);
					if (response != null && response.length() > 0) {
						// The JSON path is data.f. If the reply is not JSON or has no "data", an
						// exception is thrown before videoUrl is set, so the result stays empty.
						JSONObject jsonObject = new JSONObject(response);
						videoUrl = jsonObject.getJSONObject("data").optString("f");
						if (videoUrl.length() > 0) {
							// A comma-separated list keeps only its first entry, e.g.
							// "a.f4v,b.f4v" gives "a.f4v".
							String[] tmpArr = videoUrl.split(",");
							if (tmpArr.length > 1)
								videoUrl = tmpArr[0];
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
		Log.d(TAG, "getKu6VideoUrl -- videoUrl: " + videoUrl);
		return videoUrl;
	}

	/**
	 * Rewrites "/video/" to "/wap/video/" and reads the value assigned after "window.location".
	 * The code skips those 15 characters, then everything up to the first "=", and takes the text
	 * up to ";". For example, window.location.href = "x.mp4"; yields x.mp4.
	 */
	public static String getYinyuetaiVideoUrl(String originUrl) {
		String videoUrl = "";
		try {
			String url = originUrl.replace("/video/", "/wap/video/");
			Log.d(TAG, "url: " + url);
			String response = HttpUtils.httpGet(url);
			if (response.indexOf("window.location") > 0) {
				response = response.substring(response.indexOf("window.location") + 15);
				response = response.substring(response.indexOf("=") + 1);
				videoUrl = response.substring(0, response.indexOf(";")).replace("\"", "").replace("'", "").trim();
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
		Log.d(TAG, "getYinyuetaiVideoUrl -- videoUrl: " + videoUrl);
		return videoUrl;
	}
	
	/**
	 * Makes three requests in a chain, all with the desktop user agent. The page gives mediaid,
	 * between "\"mediaid\":\"" (11 characters) and "\",\"name_cn\":", and playNumber, after
	 * "minfo.playNumber = '" (20 characters) up to "';". The mediaid request gives the hashid. The
	 * hashid request gives the JSON playlist.
	 */
	public static String getFunshionVideoUrl(String originUrl) {
		String videoUrl = "";
		try {
			Log.d(TAG, originUrl);
			String response = HttpUtils.httpGet(originUrl, MFSettings.USER_AGENT_WINDOWS);
			
			int start, end;
			
			start = response.indexOf("\"mediaid\":\"") + 11;
			end = response.indexOf("\",\"name_cn\":");
			String mediaId = response.substring(start, end);
			
			start = response.indexOf("minfo.playNumber = '") + 20;
			String number = response.substring(start);
			number = number.substring(0, number.indexOf("';"));
			
			String url = "http://api.funshion.com/ajax/get_web_fsp/" + mediaId + "/mp4"; 
			response = HttpUtils.httpGet(url, MFSettings.USER_AGENT_WINDOWS);
			
			// Cuts the response down to the record whose "number" matches playNumber, ending just
			// after its next "cid": key. This way the hashid search below only sees that record.
			start = response.indexOf("\"number\":\"" + number + "\"");
			response = response.substring(start);
			end = response.indexOf("\"cid\":") + 6;
			response = response.substring(0, end);
			
			start = response.indexOf("hashid\":\"") + 9;
			end = response.indexOf("\",\"cid\":");
			String hashId = response.substring(start, end).replace("\"", "").replace("'", "").trim();
			
			url = String.format("http://jobsfe.funshion.com/query/v1/mp4/%s.json", hashId);
			Log.d(TAG, url);
			response = HttpUtils.httpGet(url, MFSettings.USER_AGENT_WINDOWS);	
			if(response != null && response.length() > 0){
				JSONObject jsonObject = new JSONObject(response);
				videoUrl = ((JSONObject)jsonObject.getJSONArray("playlist").opt(0)).getJSONArray("urls").optString(0);
				videoUrl = videoUrl.replace(":80/", "/");
			}
			
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
		Log.d(TAG, "getFunshionVideoUrl -- videoUrl: " + videoUrl);
		return videoUrl;
	}

	/**
	 * Accepts both "vid :" and "vid:" in the page, checked in that order. The value runs to the
	 * next comma, with quotes and colons removed.
	 */
	public static String getM1905VideoUrl(String originUrl) {
		String videoUrl = "";
		try {
			String response = HttpUtils.httpGet(originUrl);
			String vid = "";
			if (response.indexOf("vid :") != -1) {
				response = response.substring(response.indexOf("vid :") + 5);
				vid = response.substring(0, response.indexOf(",")).replace("\"", "").replace("'", "").replace(":", "").trim();
			} else if (response.indexOf("vid:") != -1) {
				response = response.substring(response.indexOf("vid:") + 4);
				vid = response.substring(0, response.indexOf(",")).replace("\"", "").replace("'", "").replace(":", "").trim();
			}

			// Needs a vid longer than 3 characters; its first two characters become folders, so
			// vid "12345" gives .../vod/1/2/12345_1.xml.
			if (vid.length() > 3) {
				String url = "http://static.m1905.com/profile/vod/" + vid.charAt(0) + "/" + vid.charAt(1) + "/" + vid + "_1.xml";
				Log.d(TAG, url);
				response = HttpUtils.httpGet(url);
				if (response != null && response.length() > 0) {
					// Takes the url attribute that follows the first "<item id=" in the XML.
					response = response.substring(response.indexOf("<item id=") + 9);
					response = response.substring(response.indexOf("url=\"") + 5);
					videoUrl = response.substring(0, response.indexOf("\"")).replace("\"", "").trim();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
		Log.d(TAG, "getM1905VideoUrl -- videoUrl: " + videoUrl);
		return videoUrl;
	}

	/**
	 * Needs only the page request. The page is fetched with the iPad user agent, the text after
	 * "videoId2=" up to ";" is taken, and it is put into a fixed m3u8 URL.
	 */
	public static String getYoukuVideoUrl(String originUrl) {
		String videoUrl = "";
		try {
			String response = HttpUtils.httpGet(originUrl, MFSettings.USER_AGENT_IPAD);
	
			if (response.indexOf("videoId2=") != -1) {
				String vid = response.substring(response
						.indexOf("videoId2=") + 9);
				vid = vid.substring(0, vid.indexOf(";")).trim().replace("\"", "")
						.replace("'", "");
				videoUrl = String.format(
						"http://v.youku.com/player/getRealM3U8/vid/%s/type/mp4/v.m3u8",
						vid);
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
		Log.d(TAG, "getYoukuVideoUrl -- videoUrl: " + videoUrl);
		return videoUrl;
	}
	
	/**
	 * The order matters. The share page must be read first because fromid, shareid and bdstoken go
	 * into the transfer URL. The folder must exist before the transfer, so the first list call
	 * runs only for its side effect and its reply is discarded.
	 */
	public static String getBaiduYunVideoUrl(String originUrl, String cookieValue) {
		String videoUrl = "";
		String filename = "";
		String bdstoken = "";
		String fromid = "";
		String shareid = "";
		try {
			// 从第一次分享页面获取filename和bdstoken
			// The share page and the file API get the login cookie and token: over https only
			String response = HttpUtils.httpGet(originUrl.replaceFirst("^http:", "https:"), "", cookieValue);
			
			// If the marker is missing, all four values stay empty and the transfer is still sent
			// with them. The filename comes from the text after path:" and not from
			// server_filename.
			if(response != null && response.indexOf("var server_filename") != -1) {
				filename = response.substring(response
						.indexOf("path:\"") + 6);
				filename = filename.substring(0, filename.indexOf("\"")).replace(
						"\"", "").trim();
				Log.d(TAG, "filename: " + filename);
	
				bdstoken = response.substring(response
						.indexOf("ViewShareUtils.bdstoken=") + 24);
				bdstoken = bdstoken.substring(0,
						bdstoken.indexOf(";")).replace("\"", "").trim();
				Log.d(TAG, "bdstoken: " + bdstoken);
				
				fromid = response.substring(response.indexOf("FileUtils.share_uk=") + 19);
				fromid = fromid.substring(0, fromid.indexOf(";")).replace("\"", "").trim();
				Log.d(TAG, "fromid: " + fromid);
				
				shareid = response.substring(response.indexOf("FileUtils.share_id=") + 19);
				shareid = shareid.substring(0, shareid.indexOf(";")).replace("\"", "").trim();
				Log.d(TAG, "shareid: " + shareid);
			}
			// 检测是否有morefun目录，若没有先创建一个
			String path = "/dorvafen";
			getBaiduYunVideoList(MFSettings.USER_AGENT_WINDOWS, cookieValue, path);
	
			// 将分享资源添加到morefun目录中
			String url = "https://pan.baidu.com/share/transfer?channel=chunlei&clienttype=0&web=1&from=" + fromid + "&shareid=" + shareid + "&bdstoken=" + bdstoken;
			// filelist is a JSON array holding one path, e.g. ["/share/a.mp4"].
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("path", path));
			params.add(new BasicNameValuePair("filelist", "[\"" + filename + "\"]"));
			response = HttpUtils.httpPost(url, params, MFSettings.USER_AGENT_WINDOWS, cookieValue);
			Log.d(TAG, response);
	
			// 查询morefun目录下的资源链接
			response = getBaiduYunVideoList(MFSettings.USER_AGENT_WINDOWS, cookieValue, path);
			// The listing is requested with order=time&desc=1, so index 0 is the newest entry,
			// which the code takes to be the file just transferred.
			JSONArray array = new JSONObject(response).getJSONArray("list");
			if(array != null && array.length() > 0){
				// Each older entry gets its own delete POST, so after a run the folder keeps only
				// the returned file. The getString calls throw if a key is missing, which ends the
				// loop through the catch.
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = (JSONObject) array.opt(i);
					filename = object.getString("server_filename");
					// 第一条是刚保存的文件，播放它
					if(i == 0)
						videoUrl = object.getString("dlink");
					
					// 删除除第一条之外的所有记录
					if(i > 0){
						// 删除morefun目录下的文件
						url = "https://pan.baidu.com/api/filemanager?channel=chunlei&clienttype=5&opera=delete&bdstoken=" + bdstoken;
						params = new ArrayList<BasicNameValuePair>();
						params.add(new BasicNameValuePair("filelist", "[\"" + path + "/" + filename + "\"]"));
						response = HttpUtils.httpPost(url, params, MFSettings.USER_AGENT_WINDOWS, cookieValue);
						Log.d(TAG, response);
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
		return videoUrl;
	}
	
	/**
	 * Lists the folder newest first. If the reply contains "errno":-9, the code posts a request to
	 * create the folder as a directory. It still returns the first listing reply, not the create
	 * reply.
	 */
	private static String getBaiduYunVideoList(String userAgent, String cookieValue, String path){
		String response = HttpUtils.httpGet("https://pan.baidu.com/api/list?channel=chunlei&clienttype=0&web=1&dir=" + path + "&order=time&desc=1", userAgent, cookieValue);
		
		if (response.indexOf("\"errno\":-9") != -1) {
			String url = "https://pan.baidu.com/api/create?a=commit&channel=chunlei&clienttype=0&web=1";
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("path", path));
			params.add(new BasicNameValuePair("isdir", "1"));
			params.add(new BasicNameValuePair("size", ""));
			params.add(new BasicNameValuePair("block_list", "[]"));
			params.add(new BasicNameValuePair("method", "post"));
			HttpUtils.httpPost(url, params, userAgent, cookieValue);
		}
		
		return response;
	}
}
