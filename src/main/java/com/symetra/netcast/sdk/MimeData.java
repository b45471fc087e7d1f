package com.symetra.netcast.sdk;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pairs a mime type with raw bytes. A byte array passed in is stored as given, and getData returns
 * that same array.
 */
public final class MimeData {
    /**
     * JSON-type data
     */
    public static final String TYPE_JSON = "application/json";

    /**
     * plain text data
     */
    public static final String TYPE_TEXT = "text/plain";

    /**
     * HTML data
     */
    public static final String TYPE_HTML = "text/html";

    /**
     * XML data
     */
    public static final String TYPE_XML = "application/xml";

    /**
     * binary data
     */
    public static final String TYPE_BINARY = "application/octet-stream";

    /**
     * url data
     */
    public static final String TYPE_URL = "text/url";

    /**
     * form data
     */
    public static final String TYPE_FORM = "application/x-www-form-urlencoded";

    private byte[] mData;
    private String mType;

    /**
     * create mime data with string data
     * 
     * @param data mime data
     * @param type mime type
     */
    public MimeData(String data, String type) throws IllegalArgumentException {
        // The type is checked before the data: a null or empty type throws
        // IllegalArgumentException.
        validateType(type);

        if (data == null) {
            throw new IllegalArgumentException("data cannot be null");
        }

        this.mData = CodecUtils.encodeString(data);
        this.mType = type;
    }

    /**
     * create mime data with byte array
     * @param data binary mime data
     * @param type mime type
     */
    public MimeData(byte[] data, String type) throws IllegalArgumentException {
        validateType(type);

        if (data == null) {
            throw new IllegalArgumentException("data cannot be null");
        }

        this.mData = data;
        this.mType = type;
    }

    /**
     * get data, suitable for retrieving text
     * 
     * @return string data
     */
    public String getTextData() {
        return mData == null ? null : CodecUtils.decodeString(mData);
    }
    
    /**
     * return raw data
     * @return raw byte array data
     */
    public byte[] getData() {
        return mData;
    }

    /**
     * get type of data
     * 
     * @return mime type, i.e. "text/plain", "text/html" and etc.
     */
    public String getType() {
        return mType;
    }

    @Override
    public String toString() {
        return "[MimeData; type: " + mType + ", length: " + mData.length + "]";
    }

    /**
     * construct MimeData with type TYPE_JSON
     * 
     * @param json json object
     * @return mime data
     */
    public static MimeData createJsonData(JSONObject json) {
        return new MimeData(json.toString(), TYPE_JSON);
    }

    /**
     * construct MimeData with type TYPE_JSON
     * 
     * @param json mime data
     * @return mime data
     */
    public static MimeData createJsonData(JSONArray json) {
        return new MimeData(json.toString(), TYPE_JSON);
    }

    /**
     * construct MimeData with type TYPE_URL
     * 
     * @param url mime data
     * @return mime data
     */
    public static MimeData createUrlData(Uri url) {
        return new MimeData(url.toString(), TYPE_URL);
    }

    /**
     * construct MimeData with type TYPE_URL
     * 
     * @param url mime data
     * @return mime data
     */
    public static MimeData createUrlData(String url) {
        return new MimeData(url, TYPE_URL);
    }

    private void validateType(String s) {
        if (TextUtils.isEmpty(s)) {
            throw new IllegalArgumentException("mime type cannot be null or empty");
        }
    }
    
    /**
     * from mime data object to own json-serialized data
     * @return json-serialized data
     */
    public JSONObject toJSON() {
        // Serialized as {"type", "data"}, where data is uppercase hex, two characters per byte.
        // Example: {10, -1} gives "0AFF".
        JSONObject jobj = new JSONObject();

        try {
            jobj.put("type", mType);
            jobj.put("data", bytesToString(mData));
        } catch (JSONException e) {
        }
        return jobj;
    }
    
    /**
     * from own json-serialized data to mime data object
     * @param jobj json-serialized data
     * @return mime data object, or null if the json is malformed
     */
    public static MimeData fromJSON(JSONObject jobj) {
        // Returns null when "type" or "data" is missing. An empty type is not caught here: the
        // constructor's IllegalArgumentException reaches the caller.
        MimeData data = null;

        try {
            String type = jobj.getString("type");
            data = new MimeData(stringToBytes(jobj.getString("data")), type);
        } catch (JSONException e) {
        }

        return data;
    }

    // data encoding tool functions
    static char[] BYTE_NAMES = new char[] {
        '0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'
    };
    private static void appendByteChar(byte b, StringBuilder sb) {
        // Maps a signed byte to 0..255, then splits it into high and low hex digits. Example: -1
        // becomes 255, "FF".
        int i = (b + 256) % 256,
            reminder = i % 16,
            div = i / 16;
        
        sb.append(BYTE_NAMES[div]);
        sb.append(BYTE_NAMES[reminder]);
    }
    private static String bytesToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            appendByteChar(b, sb);
        }
        return sb.toString();
    }
    private static byte[] stringToBytes(String s) {
        byte[] bytes = null;
        
        // An odd-length string yields an empty array instead of an error. A pair that is not hex
        // makes parseInt throw NumberFormatException.
        if (s.length() % 2 != 0) {
            return new byte[0];
        } else {
            bytes = new byte[s.length() / 2];
            for (int i = 0; i < s.length(); i+=2) {
                bytes[i / 2] = (byte) Integer.parseInt(s.substring(i, i + 2), 16);
            }
        }
        return bytes;
    }
}
