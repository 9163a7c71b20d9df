/*
 * Reverses LongWritable order by negating both the object comparison and the raw byte comparison,
 * so in-memory and serialized sorting agree on largest-first.
 */
package com.sohu.hadoop.tool.MapReduce;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.WritableComparable;

/**
 * LongWritable 的降序比较器，top job 用它让最大的值排在最前
 */
public class LongWritableDecreasingComparator extends LongWritable.Comparator {

	public int compare(WritableComparable a, WritableComparable b) {
		return -super.compare(a, b);
	}

	public int compare(byte[] b1, int s1, int l1, byte[] b2, int s2, int l2) {
		return -super.compare(b1, s1, l1, b2, s2, l2);
	}
}
