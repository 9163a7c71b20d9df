/*
 * Sends every key with the same text before the first "::" to the same reducer, so all rows of one
 * table stay together; keys without "::" are hashed whole.
 */
package com.sohu.hadoop.tool.MapReduce;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Partitioner;

public class ToolsPartitionerClass extends Partitioner<Text, Object> {

	@Override
	public int getPartition(Text key, Object val, int numPartitions) {		
		String str_key = key.toString();
		if(str_key!=null && str_key.indexOf("::")!=-1){
			String table = str_key.substring(0, str_key.indexOf("::"));
			// The remainder is taken before abs, so the result is always in [0, numPartitions).
			// For example, hash -7 with 3 partitions gives -1, then 1.
			return java.lang.Math.abs(table.hashCode()%numPartitions);
		}else
			return java.lang.Math.abs(str_key.hashCode()%numPartitions);		
	}	

}
