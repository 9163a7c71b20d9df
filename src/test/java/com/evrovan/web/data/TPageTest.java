/*
 * Checks TPage.formatData on records made of a fixed-length header followed by a body, given both
 * plain and deflated. header writes the numbers into a big-endian ByteBuffer after a byte swap, so
 * they land little-endian, and then writes the table of field lengths. check asserts what the
 * parsed page exposes.
 */
package com.evrovan.web.data;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class TPageTest {

	static final byte[] BODY = "Hello\u6807\u9898body text".getBytes(java.nio.charset.Charset.forName("GBK"));

	/** The 160-byte header: numbers little-endian as the records hold them; DESC_TITLE_ 9 bytes, CONTENT_ contentLen. */
	static byte[] header(int contentLen) {
		ByteBuffer b = ByteBuffer.allocate(TPage.TPAGE_HEADER_LEN);
		// Only the ints are byte-swapped and the longs go in as written; check expects getDocId_H
		// to read back 12 from the second long.
		b.putInt(Integer.reverseBytes(3)).putLong(11L).putLong(12L).putLong(13L).putLong(14L).putLong(15L);
		b.putInt(Integer.reverseBytes(200)).putInt(Integer.reverseBytes(BODY.length)).putInt(Integer.reverseBytes(1));
		b.putInt(Integer.reverseBytes(1234)).putShort(Short.reverseBytes((short) 7)).putShort(Short.reverseBytes((short) 2));
		b.putInt(0);
		for (int i = 0; i < TPage.TPAGE_FIELDCOUNT_; i++)
			b.putInt(Integer.reverseBytes(i == 0 ? 9 : i == 12 ? contentLen : 0));
		return b.array();
	}

	static byte[] concat(byte[]... parts) {
		int n = 0;
		for (byte[] p : parts)
			n += p.length;
		byte[] out = new byte[n];
		n = 0;
		for (byte[] p : parts) {
			System.arraycopy(p, 0, out, n, p.length);
			n += p.length;
		}
		return out;
	}

	private void check(TPage t) {
		assertEquals(3, t.getVersion());
		assertEquals(200, t.getStatus());
		assertEquals(BODY.length, t.getPageSize());
		assertEquals(1234, t.getLastModified());
		assertEquals(7, t.getCateId());
		assertEquals(2, t.getInitPageRank());
		assertEquals(12L, t.getDocId_H());
		// The 9 title bytes are Hello plus two GBK double-byte characters, so the title is decoded
		// as GBK.
		assertEquals("Hello\u6807\u9898", t.getTitle());
		assertEquals("body text", t.getField("CONTENT_"));
		assertEquals("", t.getField("TITLE_"));
		assertNull(t.getField("NO_SUCH_FIELD"));
	}

	@Test
	public void uncompressedRecord() throws Exception {
		check(TPage.formatData(concat(header(9), BODY), null));
	}

	@Test
	public void compressedRecord() throws Exception {
		// With a buffer passed in, the record is read as a 32-byte prefix, the header and then a
		// deflated body, and it must parse to the same fields as the plain record.
		byte[] prefix = new byte[32];
		Arrays.fill(prefix, (byte) 0x5a);
		byte[] deflated = SnapshotResultTest.deflate(BODY);
		check(TPage.formatData(concat(prefix, header(9), deflated), new byte[1024]));
	}

	@Test
	public void fieldRunningPastTheEndIsCut() throws Exception {
		// CONTENT_ claims 100 bytes but only 9 remain after the title, so the field ends where the
		// data ends.
		TPage t = TPage.formatData(concat(header(100), BODY), null);
		assertEquals("body text", t.getField("CONTENT_"));
	}
}
