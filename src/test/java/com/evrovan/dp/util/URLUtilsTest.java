/*
 * Pins how URLUtils normalises hosts and links: labels are reversed, the scheme is dropped, a port
 * stays after the reversed host, and a bare host gains a trailing slash.
 */
package com.evrovan.dp.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class URLUtilsTest {

	@Test
	public void reverseDomain() {
		// A single label stays as it is, and the port stays at the end instead of moving with its
		// label.
		assertEquals("cn.com.sina.cq.neihan8", URLUtils.reverseDomain("neihan8.cq.sina.com.cn"));
		assertEquals("com.20080", URLUtils.reverseDomain("20080.com"));
		assertEquals("localhost", URLUtils.reverseDomain("localhost"));
		assertEquals("cn.cq.sina:8080", URLUtils.reverseDomain("sina.cq.cn:8080"));
	}

	@Test
	public void regulateUrl() {
		// http and https schemes are both stripped, and a host with no path gets "/".
		assertEquals("com.abc/", URLUtils.regulateUrl("abc.com"));
		assertEquals("cn.cq.sina:8080/folder1/folder2/test", URLUtils.regulateUrl("http://sina.cq.cn:8080/folder1/folder2/test"));
		assertEquals("cn.cq.sina/a", URLUtils.regulateUrl("https://sina.cq.cn/a"));
	}

	@Test
	public void regulateClickUrl() {
		String src = "http://abc1/folder1/folder2/test.html";
		// A relative link resolves against the source page's directory and a rooted link against
		// its host; an absolute link is normalised on its own. abc1 has one label, so reversing
		// leaves it unchanged.
		assertEquals("abc1/folder1/folder2/test2.html", URLUtils.regulateClickUrl("test2.html", src));
		assertEquals("abc1/folder1/folder2/folder3/test2.html", URLUtils.regulateClickUrl("folder3/test2.html", src));
		assertEquals("abc1/test2.html", URLUtils.regulateClickUrl("/test2.html", src));
		assertEquals("com.y.x/p", URLUtils.regulateClickUrl("http://x.y.com/p", src));
		assertEquals("com.y.x/", URLUtils.regulateClickUrl("https://x.y.com", src));
		// A source with no path counts as the root directory.
		assertEquals("abc1/test2.html", URLUtils.regulateClickUrl("test2.html", "http://abc1"));
		assertEquals("abc1/folder1/test2.html", URLUtils.regulateClickUrl("folder1/test2.html", "http://abc1"));
		// With a source that has neither scheme nor path, relative and rooted links give the same
		// result.
		assertEquals("com.a/x.html", URLUtils.regulateClickUrl("/x.html", "a.com"));
		assertEquals("com.a/x.html", URLUtils.regulateClickUrl("x.html", "a.com"));
		String https = "https://abc1/folder1/test.html";
		// https sources resolve exactly as http ones do.
		assertEquals("abc1/test2.html", URLUtils.regulateClickUrl("/test2.html", https));
		assertEquals("abc1/folder1/test2.html", URLUtils.regulateClickUrl("test2.html", https));
		assertEquals("abc1/test2.html", URLUtils.regulateClickUrl("test2.html", "https://abc1"));
	}
}
