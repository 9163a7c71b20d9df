/*
 * Routes keys by the text before the first "::", like ToolsPartitionerClass. It takes the
 * partition count from the stored job's reduce-task setting rather than the numPartitions
 * argument. Until configure has run, every key goes to partition 0.
 */
package com.sohu.hadoop.tool.MapReduce;

import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Partitioner;

public  class UIGSPartitioner implements Partitioner<Text, IntWritable>{
	/**
	 * Static, so the configuration from the latest configure call is shared by every instance in
	 * the JVM.
	 */
	private static JobConf jconf = null;
	@Override
	public int getPartition(Text key, IntWritable val, int numPartitions) {		
		String str_key = key.toString();
		if(str_key!=null && str_key.indexOf("::")!=-1){
			String table = str_key.substring(0, str_key.indexOf("::"));	
			if(jconf!=null)
				return java.lang.Math.abs(table.hashCode()%jconf.getNumReduceTasks());
		}else{
			if(jconf!=null)
				return java.lang.Math.abs(str_key.hashCode()%jconf.getNumReduceTasks());
		}
		// Reached only when jconf is null, meaning configure has not yet been called.
		return 0;
	}

	@Override
	public void configure(JobConf jobconf) {
		jconf = jobconf;
	}
}
