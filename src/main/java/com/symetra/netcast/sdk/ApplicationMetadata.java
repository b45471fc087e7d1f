/*
 * Parses the application's name, title and image link from a JSON object through fromJSON. There
 * are no setters, so an instance holds whatever values parsing gave it.
 */
package com.symetra.netcast.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app-meta entry of a create-session reply: the started application's name, title and image.
 */
public final class ApplicationMetadata {
	private String mName;
	private String mTitle;
	private String mImageUri;

	public String getName() {
		return mName;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getImageUri() {
		return mImageUri;
	}

	/**
	 * @return the metadata, or null if the json has no name
	 */
	public static ApplicationMetadata fromJSON(JSONObject jobj) {
		ApplicationMetadata metadata = new ApplicationMetadata();
		try {
			// The name is the only required key. getString throws JSONException when it is absent,
			// and the whole result is then dropped by returning null.
			metadata.mName = jobj.getString(CmdConstants.PROTO_APP_META_NAME);
		} catch (JSONException e) {
			return null;
		}
		// Title and image are optional: optString gives an empty string, not null, when the key is
		// missing.
		metadata.mTitle = jobj.optString(CmdConstants.PROTO_APP_META_TITLE);
		metadata.mImageUri = jobj.optString(CmdConstants.PROTO_APP_META_IMG_URI);
		return metadata;
	}
}
