package com.evrovan.mapreduce.lib.input;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.CombineFileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.CombineFileRecordReader;
import org.apache.hadoop.mapreduce.lib.input.CombineFileSplit;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.LineRecordReader;

/**
 * Text lines (offset, line) of many files packed into one split. Each file of the split is read
 * in turn by a LineRecordReader, so compressed files are read whole through their codec.
 */
public class CombineFileMultiTextInputFormat extends CombineFileInputFormat<LongWritable, Text> {

	/**
	 * The file that the reader of this thread (the map task's) is reading now.
	 */
	private static final ThreadLocal<Path> currentFile = new ThreadLocal<Path>();

	public RecordReader<LongWritable, Text> createRecordReader(InputSplit split, TaskAttemptContext context)
			throws IOException {
		return new CombineFileRecordReader<LongWritable, Text>((CombineFileSplit) split, context,
				SingleFileLineRecordReader.class);
	}

	/**
	 * 获取mapper正在处理的文件的路径
	 */
	public static Path getCurrentFilePath(Mapper.Context context) {
		return currentFile.get();
	}

	/**
	 * Reads file number index of a CombineFileSplit; CombineFileRecordReader makes one per file.
	 */
	public static class SingleFileLineRecordReader extends RecordReader<LongWritable, Text> {
		private final LineRecordReader reader = new LineRecordReader();
		private final FileSplit fileSplit;

		public SingleFileLineRecordReader(CombineFileSplit split, TaskAttemptContext context, Integer index) {
			fileSplit = new FileSplit(split.getPath(index), split.getOffset(index), split.getLength(index),
					null);
		}

		public void initialize(InputSplit split, TaskAttemptContext context) throws IOException {
			currentFile.set(fileSplit.getPath());
			reader.initialize(fileSplit, context);
		}

		public boolean nextKeyValue() throws IOException {
			return reader.nextKeyValue();
		}

		public LongWritable getCurrentKey() {
			return reader.getCurrentKey();
		}

		public Text getCurrentValue() {
			return reader.getCurrentValue();
		}

		public float getProgress() throws IOException {
			return reader.getProgress();
		}

		public void close() throws IOException {
			reader.close();
		}
	}
}
