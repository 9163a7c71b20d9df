package com.sohu.common.util;

import java.nio.charset.Charset;

public class ByteArrayUtils {

	private static final Charset GBK = Charset.forName("GBK");

	/**
	 * The first index at or after from where the bytes of s stand wholly before limit, else -1.
	 */
	public static int indexOf(byte[] data, int from, int limit, String s) {
		byte[] p = s.getBytes(GBK);
		for (int i = Math.max(from, 0); i + p.length <= limit; i++) {
			if (matches(data, i, p))
				return i;
		}
		return -1;
	}

	/**
	 * 1 when the bytes from offset (before limit) begin with s, else 0.
	 */
	public static int startsWith(byte[] data, int offset, int limit, String s) {
		byte[] p = s.getBytes(GBK);
		return offset >= 0 && offset + p.length <= limit && matches(data, offset, p) ? 1 : 0;
	}

	private static boolean matches(byte[] data, int at, byte[] p) {
		for (int j = 0; j < p.length; j++) {
			if (data[at + j] != p[j])
				return false;
		}
		return true;
	}

	/**
	 * Swaps the byte order of an int.
	 */
	public static int htonl(int t) {
		return Integer.reverseBytes(t);
	}

	/**
	 * Swaps the byte order of a short.
	 */
	public static short htons(short t) {
		return Short.reverseBytes(t);
	}
}
