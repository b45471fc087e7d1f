/*
 * Byte helpers for the codec. They cover a 16-bit CRC, UTF-8 string encoding and decoding, and
 * range comparison of byte arrays.
 */
package com.symetra.netcast.sdk;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

abstract class CodecUtils {
	public static final String TAG = "CodecUtils";

	/**
	 * CRC-16 with start value 0xFFFF and the reflected polynomial 0xA001, as in CRC-16/MODBUS. A
	 * size of 0 gives ff ff.
	 */
	public static byte[] getCrc16(byte[] buf, int pos, int size) {
		int i, index;
		int crc = 0xffff;
		int polynomial = 0xa001;
		byte lowBit, c;

		for (i = 0; i < size; i++) {
			c = buf[i + pos];
			crc ^= c & 0xff;
			for (index = 0; index < 8; index++) {
				lowBit = (byte) (crc & 0x01);
				crc >>= 1;
				if (lowBit == 1) {
					crc ^= polynomial;
				}
			}
		}

		// Low byte first.
		byte[] result = new byte[2];
		result[0] = (byte) (crc & 0xff);
		result[1] = (byte) ((crc >> 8) & 0xff);
		return result;
	}

	public static byte[] encodeString(String s) {
		byte[] result = null;
		try {
			result = s.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			// If UTF-8 were unavailable, this logs and returns an empty array.
			result = new byte[0];
			EMCLog.d(TAG, "failed to encode string using utf-8:" + s, e);
		}
		return result;
	}

	public static String decodeString(byte[] buf) {
		// must be a utf-8 string
		return new String(buf, Charset.forName("utf-8"));
	}

	/**
	 * Callers must keep both ranges inside their arrays. A size of 0 returns true.
	 */
	public static boolean byteCompare(byte[] buf1, int pos1, byte[] buf2,
			int pos2, int size) {
		for (int i = 0; i < size; i++) {
			if (buf1[pos1 + i] != buf2[pos2 + i])
				return false;
		}
		return true;
	}

}
