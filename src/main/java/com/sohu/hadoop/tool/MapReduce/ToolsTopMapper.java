package com.sohu.hadoop.tool.MapReduce;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

/**
 * Emits each line keyed by the number of one configured field, so the shuffle orders lines by that
 * number.
 */
public class ToolsTopMapper extends Mapper<Object, Text, LongWritable, Text> {
	
	private static Map<String,String> hm =null;
	private static LongWritable num = new LongWritable();
	
	@Override
	public void map(Object key, Text value, Context context)
			throws IOException, InterruptedException {
		try{
			// The static map is filled once per JVM from "limited" = "table:field:top;...". Only
			// table→",field:" is kept here.
			if(hm==null){
				hm = new HashMap<String,String>();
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
							String [] args = lines[i].split(":");
							table = args[0];
							field = args[1];
							topNum = args[2];
							hm.put(table, ","+field+":");							
						}
					}
				}
			}
			String key_str = value.toString();
			String table = key_str.substring(0, key_str.indexOf("::"));
			// v is the value part with its leading tab turned into a comma, so each column starts at ",".
			String v = key_str.substring(key_str.indexOf("\t"), key_str.length()).replace("\t", ",");		
			Long n = 0L;
			if(hm.containsKey(table)){				
				// Reads from after ",field:" up to the next comma or the end.
				// Example: v ",npv:5,pv:12" with field "pv" gives 12.
				if(v.contains(hm.get(table))){	
					if(v.indexOf(",",v.indexOf(hm.get(table))+1)!=-1)
						n = Long.parseLong(v.substring(v.indexOf(hm.get(table))+hm.get(table).length(), v.indexOf(",",v.indexOf(hm.get(table))+1)));
					else
						n = Long.parseLong(v.substring(v.indexOf(hm.get(table))+hm.get(table).length(), v.length()));
				}
			}
			// Tables that are not configured, or that lack the field, get key 0. Lines without
			// "::" or a tab are dropped by the catch.
			num.set(n);
			context.write(num, value);
		}catch(Exception e){e.printStackTrace();}
	}

}
