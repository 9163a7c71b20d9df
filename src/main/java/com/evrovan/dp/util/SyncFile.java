/*
 * Command-line entry that merges matching files from a source path into one file in a target
 * directory. It takes the arguments src, dst, tag and an optional compression name.
 */
package com.evrovan.dp.util;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.hbase.io.hfile.Compression;

public class SyncFile {
	public static void main(String[] args) throws IOException {
		String propKey = "java.library.path";
		String libPath = System.getProperty(propKey);
		libPath += ":/usr/lib/hbase/lib/native/Linux-amd64-64/";
		System.setProperty(propKey, libPath);
		
		//test
		String src = "/dfs_ro_uigs/uigs/pblog/web/201011/20101109/pb_access_log.201011091155.10.12.9.5.nginx";
		String dst = "hdfs://namenode.example/data/uigs/web/201011/20101109/";
		dst = "hdfs://hbase-test.example/data/uigs/web/201011/20101108/";
		dst = "file:///search/data/uigs/web/201011/20101108/";
		dst = "hdfs://hbase-test.example/results/temp/";

		String tag = "2010110822";
		
		//params:src dst filetag compressMethod
		if(args.length > 1) {
			src = args[0];
			dst = args[1];
			if (args.length > 2) {
				tag = args[2];
			}
		}
		
		// 判断压缩方式
		Compression.Algorithm compMethod = Compression.Algorithm.LZO;
		// Any fourth argument other than "none" or "gz" keeps LZO.
		if (args.length > 3) {
			if ("none".equals(args[3])) {
				compMethod = Compression.Algorithm.NONE;
			} else if ("gz".equals(args[3])) {
				compMethod = Compression.Algorithm.GZ;
			}
		}
		
		final String filenameTag = tag;
		// Keeps files whose name contains the tag anywhere. The tag also serves as the output
		// file's base name, before the compression suffix is added.
		PathFilter pathFilter = new PathFilter() {
			public boolean accept(Path path) {
				if(path.getName().indexOf(filenameTag) >= 0) {
					return true;
				}
				else {
					return false;
				}
			}
			
		};
		System.out.println("syncLocalDirToHDFS finished");
		FSUtils.syncLocalFileToOneHDFS(src, pathFilter, dst, filenameTag, compMethod);

	}
}
