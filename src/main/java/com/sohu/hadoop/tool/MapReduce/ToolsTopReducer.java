/*
 * Caps each table at the top N rows, with N read from the "limited" setting as "table:field:top"
 * entries separated by ";". Rows are counted in the order reduce receives them, across all keys of
 * the task, in static maps. Each kept row is split at its first tab into output key and value.
 * Tables not named in "limited" pass through uncapped.
 */
package com.sohu.hadoop.tool.MapReduce;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class ToolsTopReducer<KEY> extends Reducer<KEY, Text, Text, Text> {

	/**
	 * Maps table to row limit; built once, on the first reduce call in the JVM.
	 */
	private static Map<String,Integer> hm =null;
	/**
	 * Counts rows seen so far for each table. It is static and never reset, so the count carries
	 * across reduce calls.
	 */
	private static Map<String,Integer> hmTop =new HashMap<String,Integer>();
	private static Text k = new Text();
	private static Text v = new Text();
	
	public void reduce(KEY key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
		if(hm==null){
			hm = new HashMap<String,Integer>();
			String tempLimited = context.getConfiguration().get("limited");
			if(tempLimited!=null){					
				String [] lines={tempLimited};
				if(tempLimited.indexOf(";")!=-1)
					lines=tempLimited.split(";");
									
				String table="";
				String field="";
				String topNum="";
				for(int i=0;i<lines.length;i++){					
					if(lines[i]!=null && lines[i].length()>0){
						// Each entry needs three colon-separated parts, and the third must parse
						// as an int; otherwise this throws out of reduce.
						String [] args = lines[i].split(":");
						table = args[0];
						field = args[1];
						topNum = args[2];
						hm.put(table, Integer.parseInt(topNum));					
					}
				}
			}
		}			
		
		for (Text val : values) {
			String str_val = val.toString();
			String table = str_val.substring(0, str_val.indexOf("::"));
			
			if(hm.containsKey(table)){
				if(!hmTop.containsKey(table))
					hmTop.put(table, 0);
				// The count rises before the check. With a limit of 2, the third row reaches 3 > 2
				// and is skipped.
				hmTop.put(table, hmTop.get(table)+1);
				if(hmTop.get(table)>hm.get(table))
					continue;
			}
			// Each value must hold "::" and a tab. For example, "t::a\t5" writes key "t::a" and
			// value "5".
			k.set(str_val.substring(0, str_val.indexOf("\t")));
			v.set(str_val.substring(str_val.indexOf("\t")+1, str_val.length()));
			context.write(k, v);
		}
	}
}
