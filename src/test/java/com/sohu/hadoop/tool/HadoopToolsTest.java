/*
 * Checks how HadoopTools and ToolKits build map output keys, and how value maps are written to
 * strings and read back. Collector records each write as a key and its count, so a test can
 * compare the keys produced by the write overloads. The value tests parse comma-separated
 * name:count lists and print them again.
 */
package com.sohu.hadoop.tool;

import static org.junit.Assert.*;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.OutputCollector;
import org.junit.Test;

public class HadoopToolsTest {

	/** Collects "key=value" of each write (the writers reuse one IntWritable). */
	static class Collector implements OutputCollector<Text, IntWritable> {
		/**
		 * get() copies each value out at once because the writers reuse one IntWritable; the
		 * LinkedHashMap keeps write order, and a repeated key keeps its last value.
		 */
		Map<String, Integer> out = new LinkedHashMap<String, Integer>();

		public void collect(Text key, IntWritable value) {
			out.put(key.toString(), value.get());
		}
	}

	@Test
	public void writeBuildsEscapedKeys() {
		Collector c = new Collector();
		HadoopTools.write("a b:c", ":x::y:", "tbl", c);
		HadoopTools.write("t", "f", 7, "tbl", true, "suv1", c);
		HadoopTools.write("t", "f", "tbl", "col", true, "suv2", c);
		// The title is URL-encoded, with space becoming + and colon becoming %3A, and the colons
		// of the field are replaced by the SPECIAL_CASE markers, so the field stays a single key
		// segment.
		String escaped = "tbl::a+b%3Ac::" + HadoopTools.SPECIAL_CASE_HT + ":x" + HadoopTools.SPECIAL_CASE_BD + "y:"
				+ HadoopTools.SPECIAL_CASE_HT;
		assertEquals(Integer.valueOf(1), c.out.get(escaped));
		// The uv overloads put (uv), or the given column name followed by (uv), in front, and the
		// suv at the end.
		assertEquals(Integer.valueOf(7), c.out.get("(uv)::tbl::t::f::suv1"));
		assertEquals(Integer.valueOf(1), c.out.get("col(uv)::tbl::t::f::suv2"));
		assertEquals(3, c.out.size());

		// The escaped field is taken from just after the title; valFormatToHm with mode 1 turns it
		// back into :x::y:, and with mode 0 keeps it escaped.
		String field = escaped.substring(escaped.lastIndexOf("%3Ac::") + 6);
		assertEquals(":x::y:", HadoopTools.valFormatToHm(field + ":3", 1).keySet().iterator().next());
		assertEquals(field, HadoopTools.valFormatToHm(field + ":3", 0).keySet().iterator().next());
	}

	@Test
	public void uigsWriteDoesNotEscapeTheField() {
		Collector c = new Collector();
		// uigsWrite encodes the title but leaves the field f:1 as it is.
		ToolKits.uigsWrite("a b", "f:1", "tbl", c);
		ToolKits.uigsWrite("t", "f", 4, "tbl", true, "s", c);
		ToolKits.uigsWrite("t", "g", "tbl", "col", true, "s", c);
		assertEquals(Integer.valueOf(1), c.out.get("tbl::a+b::f:1"));
		assertEquals(Integer.valueOf(4), c.out.get("(uv)::tbl::t::f::s"));
		assertEquals(Integer.valueOf(1), c.out.get("col(uv)::tbl::t::g::s"));
	}

	@Test
	public void valueMapsRoundTrip() {
		// Six items give three entries: a:b:3 splits at its last colon, and items without a colon
		// or without a numeric count are dropped.
		Map<String, Long> hm = HadoopTools.valFormatToHm("times:9,a:b:3,:5,,bad:x,tt:10");
		assertEquals(3, hm.size());
		assertEquals(Long.valueOf(3), hm.get("a:b"));
		assertEquals(hm, HadoopTools.valFormatToHm(HadoopTools.valHmToString(hm)));
		assertEquals(Long.valueOf(5), HadoopTools.valFormatToHm(":5").get(""));
		assertTrue(HadoopTools.valFormatToHm("x:y").isEmpty());

		// UIGSTool parses the same name:count form, the trailing empty item adds nothing, and an
		// empty map prints as the empty string.
		Map<String, Long> u = UIGSTool.valFormatToHm("a:1,b:c:2,");
		assertEquals(2, u.size());
		assertEquals(Long.valueOf(2), u.get("b:c"));
		assertEquals(u, UIGSTool.valFormatToHm(UIGSTool.valHmToString(u)));
		assertEquals("", UIGSTool.valHmToString(new LinkedHashMap<String, Long>()));
	}

	@Test
	public void addDependencyJarsAddsTheJarOfAClass() throws Exception {
		Configuration conf = new Configuration();
		conf.set("tmpjars", "file:/opt/lib/kept.jar");
		// Test.class resolves to the junit jar, which is added as a file URL beside the jar
		// already in tmpjars; null is skipped and the test's own class adds nothing, leaving two
		// entries.
		HadoopTools.addDependencyJars(conf, Test.class, HadoopToolsTest.class, null);
		String jars = conf.get("tmpjars");
		assertTrue(jars, jars.contains("file:/opt/lib/kept.jar"));
		assertTrue(jars, jars.matches(".*file:/[^,]*junit[^,]*\\.jar.*"));
		assertEquals(2, jars.split(",").length);

		Configuration none = new Configuration();
		HadoopTools.addDependencyJars(none, HadoopToolsTest.class);
		assertNull(none.get("tmpjars"));
	}
}
