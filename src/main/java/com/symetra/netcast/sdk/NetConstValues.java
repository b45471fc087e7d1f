/*
 * Holds the fixed function name, ports and multicast group address used for discovery and data.
 */
package com.symetra.netcast.sdk;

class NetConstValues {
	
	public static final String DATA_SERVER_FUNCTION = "ssdp";
	
	public static final int  DATA_SERVER_PORT = 8888;
	
	public static final int UDP_RECEIVER_PORT = 9738;
	
	public static final int BRAODCAST_PORT = 1900;
	
	public static final String BROADCAST_ADDR = "239.255.255.250";
}
