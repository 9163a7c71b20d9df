/*
 * Turns one "key\tcount" line into a table name and a column-to-count map. The key may carry a
 * "(uv)::" marker; such keys add a uv column set to 1 beside the counted column.
 */
package com.sohu.hadoop.tool.MapReduce;

import com.sohu.hadoop.tool.HadoopTools;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

public class ToolsUVMapper extends Mapper<Object, Text, Text, Text> {
	@Override
	public void map(Object key, Text value, Context context) throws IOException, InterruptedException {
		String s = value.toString();
		// Splits at the last tab, so any earlier tabs stay in the key. These lines run outside the
		// try, so a line with no tab throws out of map.
		String key_str = s.substring(0, s.lastIndexOf("\t"));
		String v_str = s.substring(s.lastIndexOf("\t")+1, s.length());
		
		Map<String,Long> hm = new HashMap<String,Long>();
		String tableTitle="";
		String col="";
		try{
			if(key_str.indexOf("(uv)::")!=-1){
				// Example: "x(uv)::tbl::col::id\t5" is cut to "x(uv)::tbl::col", giving table
				// "tbl", column "col", uv column "x", and map {x=1, col=5}.
				key_str = key_str.substring(0, key_str.lastIndexOf("::"));
				tableTitle = key_str.substring(key_str.indexOf("(uv)::")+6, key_str.lastIndexOf("::"));
				col = key_str.substring(key_str.lastIndexOf("::")+2, key_str.length());
				if(s.indexOf("(uv)::")!=0){
					String uvcol = key_str.substring(0, key_str.indexOf("(uv)::"));
					hm.put(uvcol, new Long(1));
				}
				else{
					// When the key starts with "(uv)::", the uv column is named after the column
					// plus "uv", for example "pvuv" for "pv".
					String uvcol = col+"uv";
					hm.put(uvcol, new Long(1));
				}
			}
			else{
				// A plain key "tbl::col" gives table "tbl" and column "col".
				tableTitle = key_str.substring(0, key_str.lastIndexOf("::"));
				col = key_str.substring(key_str.lastIndexOf("::")+2, key_str.length());	
			}
			
			// A non-numeric count or a key without "::" throws here; the line is printed and
			// dropped.
			hm.put(col,Long.parseLong(v_str));
			context.write(new Text(tableTitle), new Text(HadoopTools.valHmToString(hm)));		
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
