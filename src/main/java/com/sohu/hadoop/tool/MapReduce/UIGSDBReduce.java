/*
 * Uses the old mapred API to sum the int counts of each key. It emits one UIGSDBWrite row per key,
 * filling date and productId from the job configuration; NullWritable is the paired value.
 */
package com.sohu.hadoop.tool.MapReduce;

import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;

public class UIGSDBReduce extends MapReduceBase implements Reducer<Text,IntWritable,UIGSDBWrite,NullWritable> {
	private NullWritable n = NullWritable.get();
	/**
	 * Set by configure, which the framework calls before any reduce; the "date" and "productId"
	 * entries are read from it.
	 */
	JobConf conf = null;
	public void reduce(Text key, Iterator<IntWritable> values, OutputCollector<UIGSDBWrite,NullWritable> context, Reporter reporter) 
			throws IOException {
		int sum = 0;
		while (values.hasNext()) {
			sum += values.next().get();
		}
		String key_str = key.toString();
		// For example, values 1, 1 and 3 for key "t::a" give a row with value 5.
		context.collect(new UIGSDBWrite(conf.get("date"),conf.get("productId"),key_str, sum), n);
	}

	public void configure(JobConf job){
		conf = job;
	}
}
