/*
 * Runs the same top-two pingback report as DriverToolsTopTest after switching the limit to
 * ascending order, so the two smallest pv rows are kept: video with 1 and web with 3.
 */
package com.sohu.hadoop.tool;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DriverToolsTopAscTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void smallestFirst() throws Exception {
		DriverTools.setLimitedAsc();
		assertEquals(Arrays.asList("title\tpv\tuv", "video\t1\t1", "web\t3\t2"), LogFixture.read(DriverToolsTopTest.run(tmp)));
	}
}
