package com.evrovan.dp.util;

import com.hadoop.compression.lzo.LzopCodec;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.hbase.io.hfile.Compression;

/**
 * Copies local files into a Hadoop filesystem; each path's scheme picks its filesystem, and a path
 * without a scheme uses the configured default.
 */
public class FSUtils {

	/**
	 * create dir in hdfs
	 * 
	 * @param outPathName
	 * @return
	 * @throws IOException
	 */
	public final static boolean mkdir(String outPathName) throws IOException {
		// 定位配置文件
		Configuration conf = new Configuration();
		Path path = new Path(outPathName);
		FileSystem fs = path.getFileSystem(conf);
		return fs.mkdirs(path);
	}

	/**
	 * sync local files to single hdfs file. will search for local dir by filter
	 * it should be noted that the in-path in local filesystem and out-path in
	 * hdfs can share a prefix path. e.g,. "/user/someone/xxx" could be a local
	 * dir, and "file://someone/xx" can also be a hdfs dir.
	 * 
	 * @param inPathName
	 *            the local file or dir to read from
	 * @param pathFilter
	 *            path filter
	 * @param outPathName
	 *            the out object path in hdfs
	 * @param outFileName
	 *            out file name in the out path
	 * @param alg
	 *            Compression algrithm
	 * @return true if success
	 * @throws IOException
	 */
	public final static boolean syncLocalFileToOneHDFS(String inPathName,
			PathFilter pathFilter, String outPathName, String outFileName,
			Compression.Algorithm alg) throws IOException {
		// 定位配置文件
		Configuration conf = new Configuration();
		Path pathout = null;
		Path pathin = null;
		pathout = new Path(outPathName);
		pathin = new Path(inPathName);
		FileSystem filesystemIn = pathin.getFileSystem(conf);
		FileSystem filesystemOut = pathout.getFileSystem(conf);

		// Throws if the input path does not exist.
		FileStatus fsIn = filesystemIn.getFileStatus(pathin);
		Path fileOut = new Path(pathout, outFileName);

		// Refuses only when a directory sits at the bare name; the file actually written later
		// gets a suffix added to it.
		if (filesystemOut.exists(fileOut) && !filesystemOut.isFile(fileOut)) {
			System.err
					.println("Not Support Operation : copy <dir> to <File>!");
			return false;
		}

		filesystemOut.mkdirs(pathout);

		List<Path> todonames = null;
		// For a directory, only filter-accepted, non-empty plain files are taken, and they are
		// concatenated in listing order. A single file is taken as is.
		if (fsIn.isDir()) {
			todonames = new LinkedList<Path>();
			FileStatus[] fsts = filesystemIn.listStatus(pathin, pathFilter);
			for (FileStatus sts : fsts) {
				if (sts.isDir() || sts.getLen() == 0) {
					continue;
				}
				Path fp = sts.getPath();
				todonames.add(fp);
			}
		} else {
			todonames = new ArrayList<Path>(1);
			todonames.add(pathin);
		}

		return copyLocalFilesToOneHDFS(filesystemIn, todonames, filesystemOut, pathout,
				outFileName, alg, conf);
	}

	/**
	 * sync local files to single hdfs file. will search for local dir by filter
	 * 
	 * @param inDirPathName
	 * @param pathFilter
	 * @param outDirPathName
	 * @param outFileName
	 * @return
	 * @throws IOException
	 */
	public final static boolean syncLocalDirToOneHDFS(String inDirPathName,
			PathFilter pathFilter, String outDirPathName, String outFileName)
			throws IOException {

		// Always LZO.
		return syncLocalFileToOneHDFS(inDirPathName, pathFilter, outDirPathName,
				outFileName, Compression.Algorithm.LZO);
	}

	/**
	 * Concatenates every input into one output file named prefix plus ".lzo", ".gz" or, for any
	 * other algorithm, ".txt".
	 */
	private final static boolean copyLocalFilesToOneHDFS(
			FileSystem filesystemIn, List<Path> todonames,
			FileSystem filesystemOut, Path pathout, String filenamePrefix,
			Compression.Algorithm alg, Configuration conf) throws IOException {
		// set output buffer
		int outputBufferSize = 10 * 1024 * 1024;// 10MB
		// set input buffer size
		int inputBufferSize = 10 * 1024 * 1024;// 10MB
		// set copy buffer size
		int copyBufferSize = 10 * 1024 * 1024; // trasfer in 10MB;

		FSDataOutputStream fsdo = null;
		OutputStream o = null;
		try {
			String postfix;
			if (alg == Compression.Algorithm.LZO) {
				postfix = ".lzo";
			} else if (alg == Compression.Algorithm.GZ) {
				postfix = ".gz";
			} else {
				postfix = ".txt";
			}

			Path fileOut = new Path(pathout, filenamePrefix + postfix);
			// An existing output is never overwritten; the method returns false before creating
			// anything.
			if (filesystemOut.exists(fileOut)) {
				System.err
						.println("[WARN] output file exists already! remove it first!"
								+ fileOut);
				return false;
			}

			fsdo = filesystemOut.create(fileOut, true, outputBufferSize);

			if (alg == Compression.Algorithm.LZO) {
				LzopCodec codec = new LzopCodec();
				// setConf must come before createOutputStream, because the codec takes its
				// settings from conf.
				codec.setConf(conf);
				o = codec.createOutputStream(fsdo);
			} else if (alg == Compression.Algorithm.GZ) {
				o = new GZIPOutputStream(fsdo);
			} else {
				o = fsdo;
			}

			int idx = 0;
			boolean isDone = false;

			// A single 10 MB buffer is reused for every file.
			byte[] buffer = new byte[copyBufferSize];
			for (Path p : todonames) {
				FSDataInputStream fsdi = null;

				int readDataLen = 0;
				boolean read = false, write = false;
				try {
					System.out.println("[INFO]processing: (" + idx + ")" + p);
					fsdi = filesystemIn.open(p, inputBufferSize);

					// A read error is logged and thrown, so the copy stops and fails; bytes already
					// written from the failed file stay in the output.
					for (;;) {
						int n = fsdi.read(buffer); // read next
						if (n < 0) {
							isDone = true;
							break;
						}
						read = true;
						o.write(buffer, 0, n);
						readDataLen += n;
						write = true;
					}
				} catch (IOException e) {
					System.err.println("[WARN] error reading :" + p.toString()
							+ ", read data len: " + readDataLen + ", hasRead:"
							+ read + ", hasWrite:" + write + ", msg:"
							+ e.getMessage());
					throw e;
				} finally {
					if (fsdi != null) {
						try {
							fsdi.close();
						} catch (IOException e) {
							// do nothing.
						}
						fsdi = null;
						// idx counts only files that were opened.
						idx++;
					}
				}
			}

			// isDone is set by any file reaching end of data and is never reset, so this reports
			// only when no file finished reading.
			if (!isDone) {
				System.err.println("[ERROR] not all files are written!!!");
			}
			return true;
		} finally {
			// Closing the wrapper writes the compression trailer and closes fsdo beneath it; fsdo
			// is closed on its own only when no wrapper was made.
			if (o != null) {
				// a failed close, which may leave the output truncated or without its trailer, is thrown
				o.close();
			} else if (fsdo != null) {
				try {
					fsdo.close();
				} catch (IOException e) {
					// do nothing.
				}
			}
		}
	}

	/**
	 * syn local files to hdfs. will search for local dir by filter
	 * 
	 * @param inDirPathName
	 * @param pathFilter
	 * @param outDirPathName
	 * @return
	 * @throws IOException
	 */
	public final static boolean syncLocalDirToHDFS(String inDirPathName,
			PathFilter pathFilter, String outDirPathName) throws IOException {
		/**
		 * make out dir
		 */
		mkdir(outDirPathName);
		// The output directory must exist beforehand, because syncLocalFileToHDFS stats it.
		return syncLocalFileToHDFS(inDirPathName, pathFilter, outDirPathName);
	}

	/**
	 * copy file or dir to hdfs file or dir. file in hdfs only copy again if
	 * length of the file is 0.
	 * 
	 * @param inPathName
	 * @param pf
	 * @param outPathName
	 * @return
	 * @throws IOException
	 */
	public final static boolean syncLocalFileToHDFS(String inPathName,
			PathFilter pf, String outPathName) throws IOException {
		// 定位配置文件
		Configuration conf = new Configuration();
		Path pathout = null;
		Path pathin = null;
		pathout = new Path(outPathName);
		pathin = new Path(inPathName);
		FileSystem filesystemIn = pathin.getFileSystem(conf);
		FileSystem filesystemOut = pathout.getFileSystem(conf);

		FileStatus fsIn = filesystemIn.getFileStatus(pathin);
		// Throws if the output path does not exist.
		FileStatus fsOut = filesystemOut.getFileStatus(pathout);

		if (fsIn.isDir()) {
			if (fsOut.isDir()) {
				// get the names of all file need not to copy and sort it. for
				// binary search.
				FileStatus[] fsts = filesystemOut.listStatus(pathout);
				// Collects the names of non-empty output files only, so zero-length outputs get
				// copied again.
				List<String> names = new ArrayList<String>(fsts.length);
				for (FileStatus sts : fsts) {
					if (sts.isDir() || sts.getLen() == 0) {
						continue;
					}
					String fn = sts.getPath().getName();
					names.add(fn);
				}
				Collections.sort(names);

				List<Path> todonames = new LinkedList<Path>();
				fsts = filesystemIn.listStatus(pathin, pf);
				for (FileStatus sts : fsts) {
					if (sts.isDir()) {
						continue;
					}
					Path fp = sts.getPath();
					String fn = fp.getName();
					// A source is skipped when an existing name equals it, so "a.log.1" is still
					// copied when "a.log.10" exists. Binary search finds such a name at index n.
					int n = Collections.binarySearch(names, fn);
					if (n < 0) {
						n = -n - 1;
					}
					if (!(n < names.size() && names.get(n).equals(fn))) {
						todonames.add(fp);
					}
				}
				int size = todonames.size();
				if (size == 0) {
					// Returns false when there is nothing to copy.
					return false;
				}
				Path[] srcs = todonames.toArray(new Path[size]);
				// Sources are kept (delSrc false) and targets overwritten.
				filesystemOut.copyFromLocalFile(false, true, srcs, pathout);
				return true;
			} else {
				System.err
						.println("Not Support Operation : copy <dir> to <File>!");
				return false;
			}
		} else {
			// A single file goes to pathout itself, or to pathout/<name> when pathout is a
			// directory.
			Path fileOut = pathout;
			boolean todo = true;

			if (fsOut.isDir()) {
				String filename = pathin.getName();
				fileOut = new Path(pathout, filename);
			}

			if (filesystemOut.exists(fileOut)) {
				if (filesystemOut.isFile(fileOut)) {// 如果是文件，则进行比较
					// listStatus on a file returns that file's own status; a non-zero length
					// blocks the copy.
					FileStatus[] fsArray = filesystemOut.listStatus(fileOut);
					for (FileStatus fs : fsArray) {
						if (fs.getLen() > 0) {
							todo = false;
						}
					}
				} else {
					System.err
							.println("Not Support Operation : "
									+ fileOut.toString() + " is a Dirctory!");
					todo = false;
				}
			}
			if (todo) {
				filesystemOut.copyFromLocalFile(false, true, pathin, pathout);
			}
		}
		return true;
	}
}
