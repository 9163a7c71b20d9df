/*
 * Checks how SnapshotResult parses a record made of a text header and the deflated parts that
 * follow it back to back. The header's Content-Type line names each part with its compressed
 * length. record builds such a record with a snapshot part, which is an HTTP response, and a
 * webpage part. processData returns the snapshot by default, or the part whose index is given.
 * split turns header text into a map and expands the size lists into offset, length and key
 * entries.
 */
package com.evrovan.web.data;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.zip.Deflater;

import org.junit.Test;

public class SnapshotResultTest {

	static byte[] deflate(byte[] in) {
		Deflater d = new Deflater();
		d.setInput(in);
		d.finish();
		// The buffer gets 64 bytes beyond the input so that one deflate call holds the whole
		// stream for the short inputs used here; n is the count of bytes actually written.
		byte[] buf = new byte[in.length + 64];
		int n = d.deflate(buf);
		d.end();
		byte[] out = new byte[n];
		System.arraycopy(buf, 0, out, 0, n);
		return out;
	}

	static byte[] record() throws Exception {
		byte[] snap = deflate("HTTP/1.1 200 OK\r\nContent-Length: 17\r\nServer: x\r\n\r\n<html>body</html>".getBytes("GBK"));
		byte[] page = deflate("<html>\u7f51\u9875</html>".getBytes("GBK"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Each part is listed as name,length and the blank line ends the header; the parts then
		// follow in the listed order.
		out.write(("http://orig.example/a\nVersion: 2.0\nContent-Type: snapshot," + snap.length + ";webpage," + page.length
				+ "\n\n").getBytes("GBK"));
		out.write(snap);
		out.write(page);
		return out.toByteArray();
	}

	@Test
	public void snapshotPart() throws Exception {
		SnapshotResult r = SnapshotResult.processData(record(), new byte[4096]);
		assertEquals("http://orig.example/a", r.getOriginalUrl());
		assertEquals("2.0", r.getHeaderData("Version"));
		// The snapshot part starts right after the header, so its offset is 0.
		assertEquals("0", r.getHeaderData("Content-Type--snapshot_offset"));
		assertEquals("snapshot,webpage", r.getHeaderData("Content-Type--keys"));
		// The HTTP header lines of the snapshot part go into their own map, and only the body
		// after the blank line becomes the content.
		assertEquals("17", r.getHtmlheaderMap().get("Content-Length"));
		assertEquals("x", r.getHtmlheaderMap().get("Server"));
		assertEquals("<html>body</html>", new String(r.getContent(), "GBK"));
	}

	@Test
	public void webpagePart() throws Exception {
		SnapshotResult r = SnapshotResult.processData(record(), new byte[4096], 1);
		assertEquals("<html>\u7f51\u9875</html>", new String(r.getContent(), "GBK"));
		// The webpage part carries no HTTP header, so there is no header map for it.
		assertNull(r.getHtmlheaderMap());
	}

	@Test
	public void recordWithoutVersionLineGivesNull() throws Exception {
		// A record with Version 1.0 and no Content-Type list yields null rather than a result.
		assertNull(SnapshotResult.processData("http://x/\nVersion: 1.0\n\nabc".getBytes("GBK"), new byte[64]));
	}

	@Test
	public void splitDropsEmptyPairsAndExpandsSizes() {
		HashMap<String, String> m = SnapshotResult.split("a: 1\nnocolon\n: v\nb:\nOriginal-Size: p,10; q,5 ;bad\nlast: z");
		assertEquals("1", m.get("a"));
		assertEquals("z", m.get("last"));
		assertFalse(m.containsKey("b"));
		// Sizes turn into running offsets: p takes offset 0 and length 10, so q starts at 10 with
		// length 5; the item bad has no comma and is left out of keys.
		assertEquals("10", m.get("Original-Size--q_offset"));
		assertEquals("5", m.get("Original-Size--q_length"));
		assertEquals("p,q", m.get("Original-Size--keys"));
		// The eight entries are a, last, the raw Original-Size value, an offset and a length for
		// each of p and q, and keys; lines with no colon, an empty key or an empty value are
		// dropped.
		assertEquals(8, m.size());
		// Text with no key-value pair at all gives null, not an empty map.
		assertNull(SnapshotResult.split("no pairs\n"));
	}
}
