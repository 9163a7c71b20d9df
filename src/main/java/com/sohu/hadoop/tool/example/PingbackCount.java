package com.sohu.hadoop.tool.example;

import com.sohu.hadoop.tool.DriverTools;
import com.sohu.hadoop.tool.HadoopTools;
import com.sohu.hadoop.tool.PBObject;
import com.sohu.hadoop.tool.ToolKits;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

/**
 * The library's example: counts pingback lines per product into the report table pingback_count
 * (a UV write counts the line in its field, pv, and each distinct suv once in its uv column), and
 * lines per log file into pingback_file.<br>
 * Usage: PingbackCount date product logRoot localOutputPath<br>
 * The logs are read from logRoot/product/yyyyMM/yyyyMMdd.
 */
public class PingbackCount {

	public static class CountMapper extends Mapper<LongWritable, Text, Text, LongWritable> {
		@Override
		protected void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
			PBObject pb = ToolKits.getPBObject(value.toString());
			Object product = ToolKits.getParameterHmFromPBString(pb.getPingbackString()).get("uigs_productid");
			if (product == null)
				return;
			HadoopTools.write(product.toString(), "pv", "pingback_count", "uv", true, pb.getSuv(), context);
			HadoopTools.write(HadoopTools.getCurrentFilePath(context), "lines", "pingback_file", context);
		}
	}

	public static void main(String[] args) throws IOException {
		DriverTools.SetDfsPath(args[2]);
		// a day of the sample holds fewer files than a production day
		DriverTools.set("uigs.day.lognum", "1");
		DriverTools.driver(args[0], args[1], CountMapper.class, "pingback count", args[3]);
	}
}
