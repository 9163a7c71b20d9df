/*
 * Holds one old-API step's classes and reduce count as bean properties. The class only stores
 * values and never configures a job, and no setter checks its argument.
 */
package com.sohu.hadoop.tool;

import com.sohu.hadoop.tool.MapReduce.UIGSReduce;

import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.Reducer;

/**
 * 一个 mapreduce 步骤的配置类（旧API），供 UIGSDriver 使用<br>
 * 默认以 UIGSReduce 作 combiner 和 reducer（按 key 求和，UV 才能去重）；<br>
 * 其余没有设置的项为 null，由 UIGSDriver 使用默认值；reduceTasksNum 为 0 时由 UIGSDriver 决定
 */
public class MapRedConfigure {

	private Class<? extends Mapper> mapperClass = null;

	/**
	 * UIGSReduce takes Text keys with IntWritable values, so a step that keeps this default needs
	 * a mapper that emits that pair.
	 */
	private Class<? extends Reducer> reducerClass = UIGSReduce.class;

	/**
	 * Summing partial sums gives the same total as one sum over all values, which is why
	 * UIGSReduce can serve as combiner as well as reducer.
	 */
	private Class<? extends Reducer> combinerClass = UIGSReduce.class;

	/**
	 * All four type fields start null, so this class supplies no key or value type of its own.
	 */
	private Class<?> mapOutputKeyClass = null;

	private Class<?> mapOutputValueClass = null;

	private Class<?> outputKeyClass = null;

	private Class<?> outputValueClass = null;

	/**
	 * 0 stands for unset; negative values are stored as given.
	 */
	private int reduceTasksNum = 0;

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
