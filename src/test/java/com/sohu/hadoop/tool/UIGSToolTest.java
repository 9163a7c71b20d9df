/*
 * Checks the line parsers against hand-built lines: a raw access line reformatted into a PBObject,
 * a line already in tab-separated form, truncated lines, a pvinsight line, the three parameter-map
 * readers, and the field split of a combined log line. RAW serves both the first test and the last
 * one.
 */
package com.sohu.hadoop.tool;

import static org.junit.Assert.*;

import java.util.Map;

import org.junit.Test;

public class UIGSToolTest {

	/**
	 * A combined-format access line: IP, bracketed time, the GET request of a pingback image with
	 * URL-encoded parameters, referer, user agent, and then two trailing tokens that are read as
	 * YYID and suv.
	 */
	static final String RAW = "203.0.113.2 [27/Oct/2009:18:48:36 +0800] \"GET /cl.gif?uigs_productid=web&uigs_t=1256640497796029"
			+ "&query=%E4%B8%AD&tab=a%09b&noeq&uigs_cl=close%3D12 HTTP/1.1\" \"http://www.example.com/web?query=x\" "
			+ "\"Mozilla/4.0 (compatible; MSIE 7.0)\" 24E0EBE852A0A0EDA55B9A606A05BF1F 1253067737890923";

	@Test
	public void rawAccessLineIsFormattedAndParsed() {
		PBObject o = ToolKits.getPBObject(RAW);
		assertEquals("27/Oct/2009:18:48:36 +0800", o.getTime());
		assertEquals("203.0.113.2", o.getIp());
		assertEquals("1253067737890923", o.getSuv());
		assertEquals("24E0EBE852A0A0EDA55B9A606A05BF1F", o.getYYID());
		assertEquals("http://www.example.com/web?query=x", o.getUrl());
		// The pingback string is the image name and then each name=value parameter, each followed
		// by a tab. Values are URL-decoded (%09 becomes a tab that ends up as a space, %3D becomes
		// =), and uigs_t and the parameter without = are left out.
		assertEquals("cl\tuigs_productid=web\tquery=\u4e2d\ttab=a b\tuigs_cl=close=12\t", o.getPingbackString());
		assertEquals("cl", o.getType());
		assertEquals("Mozilla/4.0 (compatible; MSIE 7.0)", o.getUserAgent());
	}

	@Test
	public void formattedLineIsParsedAsItIs() {
		// Tab-separated fields in order: time, ip, suv, YYID, url, the pingback inside
		// parentheses, then the user agent.
		PBObject o = UIGSTool.getPBObject("01/Sep/2009:00:00:00 +0800\t203.0.113.1\t1251730657651039\t-\thttp://v.example.com/v?w=1&\t"
				+ "(pv\tuigs_productid=video\trn=414\t)\tMozilla/4.0 (compatible)");
		assertEquals("01/Sep/2009:00:00:00 +0800", o.getTime());
		assertEquals("203.0.113.1", o.getIp());
		assertEquals("1251730657651039", o.getSuv());
		assertEquals("-", o.getYYID());
		assertEquals("http://v.example.com/v?w=1&", o.getUrl());
		assertEquals("pv", o.getType());
		// Inside the parentheses the first tab field is the type, so the product parameter is the
		// second field.
		assertEquals("uigs_productid=video", o.getPingbackString().split("\t")[1]);
		assertEquals("Mozilla/4.0 (compatible)", o.getUserAgent());
	}

	@Test
	public void shortLinesKeepOnlyTheFieldsBeforeTheFirstMissingTab() {
		PBObject empty = UIGSTool.getPBObject("");
		assertNull(empty.getTime());
		PBObject one = UIGSTool.getPBObject("onefield");
		assertNull(one.getTime());
		assertNull(one.getIp());
		// Fields are filled from the left and stop at the first field that has no tab after it:
		// onefield fills nothing, and t1, ip1, ) sets only the time and the ip.
		PBObject two = UIGSTool.getPBObject("t1\tip1\t)");
		assertEquals("t1", two.getTime());
		assertEquals("ip1", two.getIp());
		assertNull(two.getSuv());
		assertNull(two.getUrl());
	}

	@Test
	public void pvinsightLine() {
		// Space-separated fields with the suv first; the uuid and the referer are taken from the
		// ?-separated pieces of the request rather than from &-separated ones.
		PvinsightObject o = UIGSTool.getPvinsightObject("SUV1 [24/Mar/2010:17:00:14 +0800] 203.0.113.5 "
				+ "\"GET /pv.gif?uuid=U1?t=123?r?=http://ref.example/ HTTP/1.1\" \"http://www.example.com/page\" "
				+ "200 CN110108 - YY1 \"Mozilla/5.0 (X11)\" end");
		assertEquals("SUV1", o.getSuv());
		assertEquals("24/Mar/2010:17:00:14 +0800", o.getTime());
		assertEquals("203.0.113.5", o.getIp());
		assertEquals("U1", o.getUuid());
		assertEquals("http://ref.example/", o.getRefer());
		assertEquals("http://www.example.com/page", o.getUrl());
		assertEquals("CN110108", o.getAreaCode());
		assertEquals("YY1", o.getYYID());
		assertEquals("Mozilla/5.0 (X11)", o.getUserAgent());
		// An empty line gives an object with null fields rather than an exception.
		assertNull(UIGSTool.getPvinsightObject("").getSuv());
	}

	@Test
	public void parameterMaps() {
		// The first tab field is the type and is skipped, noeq has no = and is dropped, and
		// last=9, which has no tab after it, is not kept either; the empty value of b is kept as
		// "".
		Map pb = UIGSTool.getPBMap("cl\ta=1\tb=\tnoeq\tlast=9");
		assertEquals(2, pb.size());
		assertEquals("1", pb.get("a"));
		assertEquals("", pb.get("b"));

		// Unlike the pingback map, the URL map drops b= with its empty value as well as noeq,
		// leaving only a and c.
		Map url = ToolKits.getParameterHmFromURL("http://x/p?a=1&b=&noeq&c=3");
		assertEquals(2, url.size());
		assertEquals("1", url.get("a"));
		assertEquals("3", url.get("c"));

		// Only the bracket that opens with the observer tag is read, and b= and c are dropped,
		// leaving a and d; a line without the tag yields null rather than an empty map.
		Map obs = ToolKits.getParameterHmFromObserver("x [Sogou-Observer,a=1,b=,c,d=4] y");
		assertEquals(2, obs.size());
		assertEquals("4", obs.get("d"));
		assertNull(ToolKits.getParameterHmFromObserver("no observer here"));
	}

	@Test
	public void valuesOfACombinedLogLine() {
		// getValues splits a combined line into seven fields: ip, time, request, referer, user
		// agent, and then the two trailing tokens.
		String[] v = UIGSTool.getValues(RAW);
		assertEquals("203.0.113.2", v[0]);
		assertEquals("27/Oct/2009:18:48:36 +0800", v[1]);
		assertTrue(v[2].startsWith("/cl.gif?uigs_productid=web&"));
		assertEquals("http://www.example.com/web?query=x", v[3]);
		assertEquals("Mozilla/4.0 (compatible; MSIE 7.0)", v[4]);
		assertEquals("24E0EBE852A0A0EDA55B9A606A05BF1F", v[5]);
		assertEquals("1253067737890923", v[6]);
	}
}
