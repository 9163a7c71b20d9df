/*
 * Uses the old mapred API to turn a "key\tcount" line into counted keys. A plain key is emitted
 * with its count. A key holding "(uv)::" emits a uv key with count 1, then its table-and-column
 * part with the count.
 */
package com.sohu.hadoop.tool.MapReduce;

import java.io.IOException;

import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;

public class UIGSUVMapper extends MapReduceBase implements Mapper {
	private static final IntWritable one = new IntWritable(1);
	@Override
	public void map(Object key, Object value, OutputCollector context, Reporter reporter)
			throws IOException {
		String s = value.toString();
		// These run outside the try, so a line with no tab throws out of map.
		String key_str = s.substring(0, s.lastIndexOf("\t"));
		String v_str = s.substring(s.lastIndexOf("\t")+1, s.length());
		
		try{
			if(key_str.indexOf("(uv)::")!=-1){
				if(key_str.indexOf("(uv)::")!=0){
					String uvcol = key_str.substring(0, key_str.indexOf("(uv)::"));
					key_str = key_str.substring(key_str.indexOf("(uv)::")+6, key_str.lastIndexOf("::"));
					// Example: "x(uv)::tbl::col::id\t5" cuts the key to "tbl::col", then emits
					// "tbl::x" with 1 and, below, "tbl::col" with 5.
					context.collect(new Text(key_str.substring(0, key_str.lastIndexOf("::")+2)+uvcol),one);
				}
				else{
					key_str = key_str.substring(key_str.indexOf("(uv)::")+6, key_str.lastIndexOf("::"));
					// Example: "(uv)::tbl::col::id\t5" emits "tbl::coluv" with 1.
					context.collect(new Text(key_str+"uv"),one);
				}
				context.collect(new Text(key_str),new IntWritable(Integer.parseInt(v_str)));
			}
			else{
				context.collect(new Text(key_str), new IntWritable(Integer.parseInt(v_str)));
			}
		}catch(Exception e){e.printStackTrace();}
	}
}
