/*
 * Checks that the three partitioners send every key of one table to the same reducer, whatever its
 * title, field or value. It also checks that a key without the table separator still gets a
 * partition in range.
 */
package com.sohu.hadoop.tool.MapReduce;

import static org.junit.Assert.*;

import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.junit.Test;

public class PartitionersTest {

	static final String[] TABLES = { "web_pv", "video", "t", "a_much_longer_table_name", "x1" };

	@Test
	public void keysOfOneTableMeetInOnePartition() {
		ToolsPartitionerClass tools = new ToolsPartitionerClass();
		ToolsTopPartitionerClass top = new ToolsTopPartitionerClass();
		UIGSPartitioner uigs = new UIGSPartitioner();
		JobConf conf = new JobConf(false);
		conf.setNumReduceTasks(7);
		uigs.configure(conf);
		for (String t : TABLES) {
			int p = tools.getPartition(new Text(t + "::title::f"), null, 7);
			assertTrue(p >= 0 && p < 7);
			assertEquals(p, tools.getPartition(new Text(t + "::other::g:1"), null, 7));
			// The top partitioner finds the table in the value text, before the tab, and must
			// agree with the plain one.
			assertEquals(p, top.getPartition(new LongWritable(5), new Text(t + "::x\tc:1"), 7));
			// configure gave it 7 reducers; it is passed 3 here and must still match the 7-way
			// partition.
			assertEquals(p, uigs.getPartition(new Text(t + "::y::z"), new IntWritable(1), 3));
		}
		int q = tools.getPartition(new Text("no-table-key"), null, 7);
		assertTrue(q >= 0 && q < 7);
	}
}
