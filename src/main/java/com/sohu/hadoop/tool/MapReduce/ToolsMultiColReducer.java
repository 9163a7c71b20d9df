/*
 * Merges per-column counts for one key. HadoopTools parses each value into a column-to-count map,
 * counts for the same column are added, and the merged map is written as one value.
 */
package com.sohu.hadoop.tool.MapReduce;

import com.sohu.hadoop.tool.HadoopTools;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class ToolsMultiColReducer <KEY> extends Reducer<KEY, Text, KEY, Text> {
	
	public void reduce(KEY key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
		Map<String,Long> hm = new HashMap<String,Long>();
		for (Text val : values) {
			Map<String,Long> tempHm = HadoopTools.valFormatToHm(val.toString(), 0);
			Iterator<String> ite = tempHm.keySet().iterator();
			while(ite.hasNext()){
				String key_str=ite.next();
				// A column seen for the first time is stored as is; later ones are added. For
				// example, {pv=3} and {pv=4, uv=1} merge to {pv=7, uv=1}.
				if(!hm.containsKey(key_str))
					hm.put(key_str, tempHm.get(key_str));
				else
					hm.put(key_str, hm.get(key_str)+tempHm.get(key_str));
			}
		}
		context.write(key, new Text(HadoopTools.valHmToString(hm)));
	}
}
