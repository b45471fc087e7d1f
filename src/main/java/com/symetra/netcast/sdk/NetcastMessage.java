/*
 * Holds one namespace and one message string, each empty by default; toString shows them as a
 * bracketed pair with only the namespace quoted.
 */
package com.symetra.netcast.sdk;

class NetcastMessage {

	public static final String META_NAMESPACE = ".meta";

	String mNamespace = "";
	String mMessage = "";
	
	public NetcastMessage(String namespace, String message) {
		this.mNamespace = namespace;
		this.mMessage = message;
	}
	
	public String getNamespace() {
		return mNamespace;
	}
	public void setNamespace(String mNamespace) {
		this.mNamespace = mNamespace;
	}
	public String getMessage() {
		return mMessage;
	}
	public void setMessage(String mMessage) {
		this.mMessage = mMessage;
	}

	@Override
	public String toString() {
		return "[\"" + mNamespace + "\", " + mMessage + "]";
	}
	
	
	
	
}
