/*
 * Stores one new-API step's classes, key/value types, reduce count and named outputs as bean
 * properties; only checkMultipleOutputConfig touches a Job. addNamedOutput queues named outputs,
 * and checkMultipleOutputConfig hands them to MultipleOutputs in insertion order. Every
 * addNamedOutput call must therefore come before checkMultipleOutputConfig runs, and a second run
 * on the same job hands each name over again.
 */
package com.sohu.hadoop.tool;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.RawComparator;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mapreduce.lib.reduce.LongSumReducer;

/**
 * 一个 mapreduce 步骤的配置类（新API），供 DriverTools 使用<br>
 * 默认按 HadoopTools.write 的输出：Text/LongWritable，LongSumReducer 作 combiner 和 reducer；
 * 其余没有设置的项为 null，由 DriverTools 使用默认值；reduceTasksNum 为 0 时由 DriverTools 决定
 */
public class MapReduceConfigure {

	private Class<? extends Mapper> mapperClass = null;

	/**
	 * LongSumReducer sums LongWritable values per key, which matches the LongWritable value
	 * classes set below. Changing the value types therefore also means replacing this reducer and
	 * the combiner.
	 */
	private Class<? extends Reducer> reducerClass = LongSumReducer.class;

	/**
	 * The combiner sees only partial map output, and summing partial sums still gives the full
	 * total, so one class can fill both roles.
	 */
	private Class<? extends Reducer> combinerClass = LongSumReducer.class;

	/**
	 * This field and the next four start null, meaning unset.
	 */
	private Class<? extends Partitioner> partitionerClass = null;

	private Class<? extends RawComparator> sortComparatorClass = null;

	private Class<? extends RawComparator> groupingComparatorClass = null;

	private Class<? extends InputFormat> inputFormatClass = null;

	private Class<? extends OutputFormat> outputFormatClass = null;

	/**
	 * The map output and the final output share the Text/LongWritable defaults. Each pair is set
	 * separately, so changing one leaves the other as it was.
	 */
	private Class<?> mapOutputKeyClass = Text.class;

	private Class<?> mapOutputValueClass = LongWritable.class;

	private Class<?> outputKeyClass = Text.class;

	private Class<?> outputValueClass = LongWritable.class;

	/**
	 * 0 stands for unset; negative values are stored unchecked.
	 */
	private int reduceTasksNum = 0;

	/**
	 * Each entry is {name, outputFormatClass, keyClass, valueClass}.
	 */
	private List<Object[]> namedOutputs = new ArrayList<Object[]>();

	/**
	 * 增加一个 MultipleOutputs 的命名输出
	 */
	public void addNamedOutput(String namedOutput, Class<? extends OutputFormat> outputFormatClass,
			Class<?> keyClass, Class<?> valueClass) {
		// Nothing is checked here: null or repeated names are stored as given and reach
		// MultipleOutputs only when checkMultipleOutputConfig runs.
		namedOutputs.add(new Object[] { namedOutput, outputFormatClass, keyClass, valueClass });
	}

	/**
	 * 把本步骤的命名输出注册到 job
	 */
	@SuppressWarnings("unchecked")
	public void checkMultipleOutputConfig(Job job) {
		// The list is private and filled only by addNamedOutput, so every entry holds a String, an
		// OutputFormat class and two classes in that slot order. That order is what makes these
		// casts hold.
		for (Object[] o : namedOutputs) {
			MultipleOutputs.addNamedOutput(job, (String) o[0], (Class<? extends OutputFormat>) o[1],
					(Class<?>) o[2], (Class<?>) o[3]);
		}
	}

	public Class<? extends Mapper> getMapperClass() {
		return mapperClass;
	}

	public void setMapperClass(Class<? extends Mapper> mapperClass) {
		this.mapperClass = mapperClass;
	}

	public Class<? extends Reducer> getReducerClass() {
		return reducerClass;
	}

	public void setReducerClass(Class<? extends Reducer> reducerClass) {
		this.reducerClass = reducerClass;
	}

	public Class<? extends Reducer> getCombinerClass() {
		return combinerClass;
	}

	public void setCombinerClass(Class<? extends Reducer> combinerClass) {
		this.combinerClass = combinerClass;
	}

	public Class<? extends Partitioner> getPartitionerClass() {
		return partitionerClass;
	}

	public void setPartitionerClass(Class<? extends Partitioner> partitionerClass) {
		this.partitionerClass = partitionerClass;
	}

	public Class<? extends RawComparator> getSortComparatorClass() {
		return sortComparatorClass;
	}

	public void setSortComparatorClass(Class<? extends RawComparator> sortComparatorClass) {
		this.sortComparatorClass = sortComparatorClass;
	}

	public Class<? extends RawComparator> getGroupingComparatorClass() {
		return groupingComparatorClass;
	}

	public void setGroupingComparatorClass(Class<? extends RawComparator> groupingComparatorClass) {
		this.groupingComparatorClass = groupingComparatorClass;
	}

	public Class<? extends InputFormat> getInputFormatClass() {
		return inputFormatClass;
	}

	public void setInputFormatClass(Class<? extends InputFormat> inputFormatClass) {
		this.inputFormatClass = inputFormatClass;
	}

	public Class<? extends OutputFormat> getOutputFormatClass() {
		return outputFormatClass;
	}

	public void setOutputFormatClass(Class<? extends OutputFormat> outputFormatClass) {
		this.outputFormatClass = outputFormatClass;
	}

	public Class<?> getMapOutputKeyClass() {
		return mapOutputKeyClass;
	}

	public void setMapOutputKeyClass(Class<?> mapOutputKeyClass) {
		this.mapOutputKeyClass = mapOutputKeyClass;
	}

	public Class<?> getMapOutputValueClass() {
		return mapOutputValueClass;
	}

	public void setMapOutputValueClass(Class<?> mapOutputValueClass) {
		this.mapOutputValueClass = mapOutputValueClass;
	}

	public Class<?> getOutputKeyClass() {
		return outputKeyClass;
	}

	public void setOutputKeyClass(Class<?> outputKeyClass) {
		this.outputKeyClass = outputKeyClass;
	}

	public Class<?> getOutputValueClass() {
		return outputValueClass;
	}

	public void setOutputValueClass(Class<?> outputValueClass) {
		this.outputValueClass = outputValueClass;
	}

	public int getReduceTasksNum() {
		return reduceTasksNum;
	}

	public void setReduceTasksNum(int reduceTasksNum) {
		this.reduceTasksNum = reduceTasksNum;
	}
}
