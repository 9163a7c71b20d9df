/*
 * Uses the same table routing as ToolsPartitionerClass, but reads the table from the value text.
 * Here the key is the numeric field that ToolsTopMapper extracted, so it says nothing about the
 * table.
 */
package com.sohu.hadoop.tool.MapReduce;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Partitioner;

public class ToolsTopPartitionerClass extends Partitioner<LongWritable, Text>{

	@Override
	public int getPartition(LongWritable key, Text val, int numPartitions) {
		String str_key = val.toString();
		if(str_key!=null && str_key.indexOf("::")!=-1){
			String table = str_key.substring(0, str_key.indexOf("::"));
			// For example, value "t::a\t5" is routed by the hash of "t".
			return java.lang.Math.abs(table.hashCode()%numPartitions);
		}else
			return java.lang.Math.abs(str_key.hashCode()%numPartitions);
	}

}
