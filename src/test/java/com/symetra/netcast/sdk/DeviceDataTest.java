/*
 * Robolectric tests for the device value types. They check that CastDevice survives a Parcel round
 * trip with its icons, that getIcon picks an icon by size, and that the friendly-name comparator
 * ignores case. They also check that MimeData encodes its bytes as hex in JSON and that its
 * constructor rejects bad arguments.
 */
package com.symetra.netcast.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;
import android.os.Parcel;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceDataTest {

	/**
	 * Gives each icon a size-specific URL and a fixed depth of 24, so a parceled copy can be
	 * checked by its text alone.
	 */
	private static CastDeviceIcon icon(int w, int h) {
		return new CastDeviceIcon(w, h, 24, Uri.parse("http://tv/icon" + w + "x" + h + ".png"));
	}

	@Test
	public void castDeviceAndIconsSurviveAParcel() throws Exception {
		CastDevice device = new CastDevice((Inet4Address) InetAddress.getByName("127.0.0.1"), 8009);
		device.setDeviceId("tv-1");
		device.setFriendlyName("Living Room");
		device.setMacAddr("02:1a:11:00:00:01");
		device.setKeyCode("0001");
		device.setNetworkId(3);
		device.setNetworkSsid("home");
		device.setLanguage("en");
		device.setTimezone("UTC");
		device.setAp(true);
		device.setManufacturer("Symetra");
		device.setModelName("N1");
		device.setApplicationUrl(Uri.parse("http://127.0.0.1:8009/apps"));
		// The second icon has a null URL, to check that a missing Uri is carried through the
		// parcel and comes back as null.
		device.setIcons(new ArrayList<CastDeviceIcon>(Arrays.asList(icon(32, 32), new CastDeviceIcon(8, 8, 1, null))));

		Parcel parcel = Parcel.obtain();
		device.writeToParcel(parcel, 0);
		// The read must start where the write began; without rewinding, createFromParcel would
		// read from the end of the written data.
		parcel.setDataPosition(0);
		CastDevice copy = CastDevice.CREATOR.createFromParcel(parcel);

		assertEquals("tv-1 /127.0.0.1 8009 Living Room 02:1a:11:00:00:01 0001 3 home en UTC true Symetra N1 "
				+ "http://127.0.0.1:8009/apps", copy.getDeviceId() + " " + copy.getIpAddress() + " "
				+ copy.getPort() + " " + copy.getFriendlyName() + " " + copy.getMacAddr() + " "
				+ copy.getKeyCode() + " " + copy.getNetworkId() + " " + copy.getNetworkSsid() + " "
				+ copy.getLanguage() + " " + copy.getTimezone() + " " + copy.isAp() + " "
				+ copy.getManufacturer() + " " + copy.getModelName() + " " + copy.getApplicationUrl());
		CastDeviceIcon first = copy.getIcons().get(0);
		assertEquals("32 32 24 http://tv/icon32x32.png",
				first.getWidth() + " " + first.getHeight() + " " + first.getDepth() + " " + first.getUrl());
		assertNull(copy.getIcons().get(1).getUrl());
	}

	@Test
	public void getIconPicksSmallestLargeEnoughElseLargestSmaller() throws Exception {
		CastDevice device = new CastDevice((Inet4Address) InetAddress.getByName("127.0.0.1"), 8009);
		// With no icons set, getIcon returns null rather than failing.
		assertNull(device.getIcon(48, 48));
		CastDeviceIcon odd = icon(40, 60), small = icon(32, 32), mid = icon(64, 64), big = icon(128, 128);
		device.setIcons(new ArrayList<CastDeviceIcon>(Arrays.asList(odd, big, small, mid, icon(16, 16))));
		// Worked case for 48x48: the icons at least 48 wide and 48 high are 64x64 and 128x128,
		// since 40x60 is too narrow. The smallest of them, 64x64, wins even though big comes
		// before mid in the list.
		assertSame(mid, device.getIcon(48, 48));
		// For 200x200 no icon is large enough, so the largest of the smaller ones, 128x128, is
		// returned.
		assertSame(big, device.getIcon(200, 200));
		// A requested width of 0 lets every icon pass on width. Of those at least 48 high (40x60,
		// 64x64 and 128x128), the 40x60 one is smallest.
		assertSame(odd, device.getIcon(0, 48));
		device.setIcons(new ArrayList<CastDeviceIcon>(Arrays.asList(odd)));
		// With only a too-small icon (40 wide for 48 requested), the fallback still returns it
		// instead of null.
		assertSame(odd, device.getIcon(48, 48));
	}

	@Test
	public void friendlyNameComparatorIgnoresCase() throws Exception {
		CastDevice a = new CastDevice(null, 1), b = new CastDevice(null, 2);
		a.setFriendlyName("kitchen");
		b.setFriendlyName("Living Room");
		// Case-insensitive order puts kitchen before Living Room, since k precedes l whatever the
		// case.
		assertTrue(CastDevice.FRIENDLY_NAME_COMPARATOR.compare(a, b) < 0);
		b.setFriendlyName("KITCHEN");
		// Names that differ only in case compare as equal.
		assertEquals(0, CastDevice.FRIENDLY_NAME_COMPARATOR.compare(a, b));
	}

	@Test
	public void mimeDataTravelsAsHexJsonAndRefusesBadInput() throws Exception {
		MimeData data = new MimeData(new byte[] { 10, -1, 0 }, MimeData.TYPE_BINARY);
		JSONObject json = data.toJSON();
		// Each byte becomes two upper-case hex digits, with -1 as FF, so {10, -1, 0} gives 0AFF00.
		assertEquals("0AFF00", json.getString("data"));
		MimeData back = MimeData.fromJSON(json);
		assertEquals(MimeData.TYPE_BINARY, back.getType());
		assertArrayEquals(new byte[] { 10, -1, 0 }, back.getData());
		// Text is turned into bytes, hex and back, so a multibyte string must come back unchanged.
		assertEquals("电视", MimeData.fromJSON(new MimeData("电视", MimeData.TYPE_TEXT).toJSON()).getTextData());

		// A JSON object without a data key gives null instead of throwing.
		assertNull(MimeData.fromJSON(new JSONObject("{\"type\":\"text/plain\"}")));
		// Odd-length hex, here three digits, is not rejected; the test expects an empty byte
		// array.
		assertEquals(0, MimeData.fromJSON(new JSONObject("{\"type\":\"t\",\"data\":\"ABC\"}")).getData().length);
		// Both a null and an empty type must make the constructor throw IllegalArgumentException.
		for (String type : new String[] { null, "" }) {
			try {
				new MimeData("x", type);
				fail("type " + type + " must be refused");
			} catch (IllegalArgumentException expected) {
			}
		}
		try {
			new MimeData((String) null, MimeData.TYPE_TEXT);
			fail("null data must be refused");
		} catch (IllegalArgumentException expected) {
		}
	}
}
