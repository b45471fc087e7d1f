/*
 * Wraps one shared Apache HttpClient in static helpers that send GET and form-encoded POST
 * requests and return the response body as a String. The short overloads turn an optional user
 * agent and cookie string into header pairs, then pass them to the header-list variant. That
 * variant builds the request, runs it through getHttpClient and reads the entity. Protocol, parse
 * and I/O failures are logged and come back as an empty string, never null, so callers can call
 * length or indexOf on the result without a null check.
 */
package org.dorvafen.morefunie;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpUtils {

	private static final String TAG = "MFIE/HttpUtils";
	
	// HttpClient
	private static HttpParams httpParams = null;
	private static HttpClient httpClient = null;

	public static String httpGet(String url) {
		return httpGet(url, null, null);
	}
	
	public static String httpGet(String url, String userAgent) {
		return httpGet(url, userAgent, null);
	}

	/**
	 * A null or empty userAgent or cookies adds no header. A cookie string without a trailing
	 * semicolon gets one, so "a=1" is sent as "a=1;".
	 */
	public static String httpGet(String url, String userAgent, String cookies) {
		List<BasicNameValuePair> headParams = new ArrayList<BasicNameValuePair>();
		if (userAgent != null && userAgent.length() > 0) {
			headParams.add(new BasicNameValuePair("User-Agent", userAgent));
		}
		if (cookies != null && cookies.length() > 0) {
			if(!cookies.endsWith(";"))
				cookies += ";";
			headParams.add(new BasicNameValuePair("Cookie", cookies));
		}
		return httpGet(url, headParams);
	}

	/**
	 * Headers are added with addHeader, so a name that appears twice in headParams is sent twice.
	 * The body is read with EntityUtils using the entity's charset; a response with no entity
	 * gives an empty string.
	 */
	public static String httpGet(String url, List<BasicNameValuePair> headParams) {

		String strResult = "";
		try {
			HttpGet httpRequest = new HttpGet(url);
			
			if (headParams != null && headParams.size() > 0) {
				for(BasicNameValuePair param : headParams)
					httpRequest.addHeader(param.getName(), param.getValue());
			}

			HttpResponse httpResponse = getHttpClient().execute(httpRequest);
			HttpEntity entity = httpResponse.getEntity();
			strResult = entity != null ? EntityUtils.toString(entity) : "";
		} catch (ClientProtocolException e) {
			Log.e(TAG, "", e);
		} catch (ParseException e) {
			Log.e(TAG, "", e);
		} catch (IOException e) {
			Log.e(TAG, "", e);
		}
		
		return strResult;
	}
	
	/**
	 * The null matches the header-list overload, so the request carries no extra headers.
	 */
	public static String httpPost(String url, List<BasicNameValuePair> postParams) {
		return httpPost(url, postParams, null);
	}
	
	/**
	 * Builds the same User-Agent and Cookie headers as the three-argument httpGet, including the
	 * added trailing semicolon.
	 */
	public static String httpPost(String url, List<BasicNameValuePair> params, String userAgent, String cookies) {
		List<BasicNameValuePair> headParams = new ArrayList<BasicNameValuePair>();
		if (userAgent != null && userAgent.length() > 0) {
			headParams.add(new BasicNameValuePair("User-Agent", userAgent));
		}
		if (cookies != null && cookies.length() > 0) {
			if(!cookies.endsWith(";"))
				cookies += ";";
			headParams.add(new BasicNameValuePair("Cookie", cookies));
		}
		return httpPost(url, params, headParams);
	}
	
	public static String httpPost(String url, List<BasicNameValuePair> postParams, List<BasicNameValuePair> headParams) {

		String strResult = "";
		try {
			HttpPost httpRequest = new HttpPost(url);
			if (headParams != null && headParams.size() > 0) {
				for(BasicNameValuePair param : headParams)
					httpRequest.addHeader(param.getName(), param.getValue());
			}
			// A null or empty parameter list sends the POST with no body; otherwise the pairs are
			// form-encoded as UTF-8.
			if(postParams != null && postParams.size() > 0)
				httpRequest.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
			
			HttpResponse httpResponse = getHttpClient().execute(httpRequest);
			HttpEntity entity = httpResponse.getEntity();
			strResult = entity != null ? EntityUtils.toString(entity) : "";
		} catch (ClientProtocolException e) {
			Log.e(TAG, "", e);
		} catch (ParseException e) {
			Log.e(TAG, "", e);
		} catch (IOException e) {
			Log.e(TAG, "", e);
		}

		return strResult;
	}
	
	/**
	 * Connect and read timeouts are both 30 * 1000 = 30000 ms, and redirects are followed. Once
	 * the client exists these settings are fixed for every later call.
	 */
	public static HttpClient getHttpClient() {
		if (httpClient == null) {
			httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000);
			HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000);
			HttpClientParams.setRedirecting(httpParams, true);
			httpClient = new DefaultHttpClient(httpParams);
		}
		return httpClient;
	}
}
