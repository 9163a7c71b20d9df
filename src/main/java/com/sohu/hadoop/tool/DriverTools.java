/*
 * Launches chains of Hadoop MapReduce jobs over log directories laid out by product, month and
 * day, then hands the final output to FormatToDB for a database and/or local directory, or moves
 * it to an HDFS path. Public entry points take either explicit input paths, optionally widened by
 * VagueMatch, or a date or list of days that checkDateData turns into HDFS inputs after copying
 * missing files from a local mirror. Every run reads the static Configuration, base paths, limits
 * and sort direction, so setters must be called before a driver call and stay in effect for later
 * runs in the same JVM. Failures are reported through alert instead of being thrown to the caller.
 */
package com.sohu.hadoop.tool;

import com.evrovan.mapreduce.lib.input.CombineFileMultiTextInputFormat;
import com.sohu.hadoop.tool.MapReduce.LongWritableDecreasingComparator;
import com.sohu.hadoop.tool.MapReduce.ToolsMultiColReducer;
import com.sohu.hadoop.tool.MapReduce.ToolsTopMapper;
import com.sohu.hadoop.tool.MapReduce.ToolsTopPartitionerClass;
import com.sohu.hadoop.tool.MapReduce.ToolsTopReducer;
import com.sohu.hadoop.tool.MapReduce.ToolsUVMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.reduce.LongSumReducer;

/**
 * <p>Description: <br>
 * 	主要功能是提供启动MapReduce job & 自动将job的输出结果同步数据库等功能<br>
 *  参数日期的格式:
 *  按天:20090415；按小时:2009041500；按分钟:200904150000 
 * </p>
 * 
 * <p>
 * date: 当前mapreduce 的日志日期,可以是按照天，也可以是按照小时,还可以是按照分钟<br>
 * 
 * 两个全局的数据存放位置<br>
 * pblogDfsBasePath  =  "/dfs_ro_uigs_mini/uigs/pblog/";<br>
 * pblogHdfsBasePath =  "/root/pb/";<br>
 * 日志按照 {产品名}/{月}/{日} 的目录存放<br>
 * </p>
 *
 */

public class DriverTools{
	
	
	
	/**
	 * Shared configuration for every Job built here; set(), setDebug(), setPoolName() and
	 * addLimited() all write into it, so they must be called before the driver call they should
	 * affect.
	 */
	private static Configuration conf = new Configuration();
	/**
	 * Maps a table name to "field:limit". A non-empty map switches the core driver into the top-N
	 * path and stays non-empty for the rest of the JVM, because nothing shown removes entries.
	 */
	private static Map limitHm = new HashMap();
	/**
	 * Either 0 or 1: the number of extra top-N jobs. It widens both the job numbering ("k/total")
	 * and the temporary path array in the core driver.
	 */
	private static int limitJobNum = 0;
	/**
	 * Fixed reducer count for the built-in aggregation and top-N jobs; user stages size their
	 * reducers from their config or the input size instead.
	 */
	private static int REDUCE_NUM = 12;

	/**
	 * Literal default used when driver.xml has no pblogDfsBasePath key; this is a local directory
	 * mirror read with java.io.File, not an HDFS path.
	 */
	private static String pblogDfsBasePath = "/dfs_ro_uigs_mini/uigs/pblog/";
	/**
	 * Literal default used when driver.xml has no pblogHdfsBasePath key; the date-based drivers
	 * build their HDFS input directories under it.
	 */
	private static String pblogHdfsBasePath = "/root/pb/";

	/**
	 * Passing false does nothing, so once debug is on it cannot be turned off again through this
	 * method in the same JVM.
	 */
	public static void setDebug(boolean isDebug){//debug模式下保留临时输出目录
		if(isDebug){
			set("UIGSDebug", "true");
		}
	}
	
	/**
	 * Runs after the path fields above have their literal values, so those literals become the
	 * fallback when driver.xml does not define the keys.
	 */
	static
	{
		Configuration.addDefaultResource("driver.xml");
		SetDfsPath(null);
		SetHdfsPath(null);
	} 
	
	/**
	 * Makes the top-N job keep the natural ascending order of its LongWritable keys instead of the
	 * decreasing comparator; no shown method sets isDesc back to true.
	 */
	public static void setLimitedAsc(){
		isDesc = false;
	}
	/**
	 * Sets the standard Hadoop queue property, so every job submitted afterwards goes to that
	 * queue.
	 */
	public static void setPoolName(String poolName){
		set("mapred.queue.name", poolName);
	}
	
	
	/**
	 * Registers a per-table limit for the top-N step. Calling it again for the same table replaces
	 * the earlier field and limit.
	 */
	public static void addLimited(String tableName,String field,int limitedNum){
		
		limitHm.put(tableName, field+":"+limitedNum);
		
		// Rebuilds the whole "limited" value from the map on every call, for example
		// addLimited("t","f",10) gives "t:f:10;". Entry order follows HashMap iteration, which is
		// not guaranteed.
		Iterator ite = limitHm.keySet().iterator();
		String temp = "";
		while(ite.hasNext()){
			String tn = (String) ite.next();
			temp += tn+":"+limitHm.get(tn)+";";
		}
		
		set("limited", temp);
		// Set to 1 rather than incremented, because the core driver runs a single top-N job
		// however many tables are registered.
		limitJobNum = 1;
	}
	
	
	/**
	 * Writes into the shared conf; values set after a job has been created do not reach that job.
	 */
	public static void set(String key,String value){
		conf.set(key, value);
	}
	
	public static Configuration getConf(){
		return conf;
	}
	
	public static String GetDfsPath(){
		return pblogDfsBasePath;
	}
	
	public static String GetHdfsPath(){
		return pblogHdfsBasePath;
	}
	
	/**
	 * A non-empty argument wins; otherwise the conf key is used, falling back to the current
	 * value. A trailing slash is always added, so "/data/pb" becomes "/data/pb/" and later string
	 * concatenation can append the product name directly.
	 */
	public static void SetHdfsPath(String path)
	{
		try
		{
			if(path!=null && path.length()!=0)
				pblogHdfsBasePath = path;
			else
				pblogHdfsBasePath = conf.get("pblogHdfsBasePath", pblogHdfsBasePath);
	
			if(!pblogHdfsBasePath.endsWith("/")){
	            pblogHdfsBasePath += "/";
			}
		}
		catch(Exception ex) 
		{
			// On failure the stack trace is printed and the path keeps whatever value it had.
			ex.printStackTrace();
		}	
	}
	
	/**
	 * Same precedence and slash rule as SetHdfsPath, applied to the local mirror path.
	 */
	public static void SetDfsPath(String path)
	{
		try
		{
			if(path!=null && path.length()!=0)
				pblogDfsBasePath = path;
			else
				pblogDfsBasePath = conf.get("pblogDfsBasePath", pblogDfsBasePath);
	
			if(!pblogDfsBasePath.endsWith("/")){
				pblogDfsBasePath += "/";
			}
		}
		catch(Exception ex) 
		{
			ex.printStackTrace();
		}	
	}
	
	/**
	 * Sort direction for the top-N job; true selects LongWritableDecreasingComparator.
	 */
	private static boolean isDesc = true;
	/**
	 * 将每个输入路径展开为其父目录下名称包含该路径最后一段的所有文件<br>
	 * 没有父目录的路径原样保留<br>
	 * @param inputPath
	 * @return
	 * @throws IOException 
	 */
	protected static  String[] VagueMatch(String[] inputPath) throws IOException {
		// A fresh Configuration, not the shared conf, so values given through set() do not affect
		// which file system is listed here.
		Configuration conf = new Configuration();
		List<String> tempList = new ArrayList<String>();
		for(String inStr:inputPath) {
			Path curpath = new Path(inStr);
			// Only a root path has no parent; it is passed through unchanged.
			if(curpath.getParent()!=null)
			{
				Path path = curpath.getParent();
				String basePath = path.toString();
				if(!basePath.endsWith("/"))
					basePath +="/";
				
				FileSystem fs = path.getFileSystem(conf);
				// Lists the parent directory. A parent that does not exist lets the IOException
				// propagate to the caller.
				FileStatus[] fsList = fs.listStatus(path);
				String srcName = curpath.getName();
				for (FileStatus file : fsList) {
					String fileName = file.getPath().getName();
					// Substring match on the name, for example "/a/b/access" selects "access.log"
					// and "old_access" in /a/b. A pattern matching nothing adds nothing, so the
					// result can be shorter than the input or empty.
					if (fileName.contains(srcName)) {
						 tempList.add(basePath+fileName);
					}
				}			
			} 
			else 
				tempList.add(inStr);	
		}
		// Prints the expanded list so the actual inputs of a fuzzy-matched run appear in the job
		// log.
		System.out.println("**********VAGUE MATCH****************");
		String[] pathList = new String[tempList.size()];
		for(int i=0; i <tempList.size(); i ++) {
			pathList[i] = tempList.get(i);
			System.out.println(pathList[i]);
		}
		System.out.println("---------------------------------------");
		return pathList;
	}

	
	/**
	 * 
	 * 启动 mapreduce的方法<br>
	 * @param inputPath				输入的文件名<br>
	 * 								可以是文件，也可以是目录<br>
	 * @param productName			处理的产品名<br>
	 * @param date					日志的日期时间<br>
	 * @param mapredConfs			mapreduce 配置的类 <br>
	 * @param jobName				mapreduce的名称 <br>
	 * @param dbConf				数据库的连接配置类 <br>
	 * @throws IOException
	 */
	public static void driver(String[] inputPath,String productName,String date,
	MapReduceConfigure[] mapredConfs,String jobName,DBConfigure dbConf) throws IOException {
		// The (String) cast binds the call to the overload whose last parameter is the local
		// output path, here null, so only dbConf receives results.
		driver(inputPath,productName,date,mapredConfs,jobName,dbConf,(String)null);
	}
	
	public static void driver(String[] inputPath,String productName,String date,
			MapReduceConfigure[] mapredConfs,String jobName,DBConfigure dbConf,boolean vaguematch) throws IOException {
			// Expansion happens before the call, so an empty match reaches the core driver as an
			// empty input array.
			if(vaguematch)
				inputPath = VagueMatch(inputPath);
			driver(inputPath,productName,date,mapredConfs,jobName,dbConf,(String)null);
	}
	/**
	 * 不在数据库中进行存储，结果直接输出到hdfs路径<br>
	 * 
	 * @param inputPath
	 * @param productName
	 * @param date 日志时间，按照(日，或者是小时)<br>
	 * @param mapreduceConfs
	 * @param jobName
	 * @param hdfsOutputPath
	 */
	public static void driver(String[] inputPath, String productName,
			String date, MapReduceConfigure[] mapreduceConfs, String jobName,
			Path hdfsOutputPath) {
		// Goes directly to the core driver with only an HDFS target; that driver refuses to run if
		// the path already exists, and no database or local sync path is configured.
		driver(inputPath, productName, date, mapreduceConfs, jobName, null, null, hdfsOutputPath.toString());
	}

	
	
	
	
	/**
	 * 不在数据库中进行存储，结果输出到本地路径<br>
	 * 
	 * @param inputPath
	 * @param productName
	 * @param date
	 * @param mapredConfs
	 * @param jobName
	 * @param localOutputPath 指定的本地输出目录<br>
	 * @throws IOException 
	 */
	public static void driver(String[] inputPath, String productName,
			String date, MapReduceConfigure[] mapredConfs, String jobName,
			String localOutputPath) throws IOException {
		// Passes null as dbConf, so results go only to the local directory through FormatToDB.
		driver(inputPath, productName, date, mapredConfs, jobName, null, localOutputPath);
	}
	/**
	 * Same as the previous overload, but can first widen the inputs with VagueMatch.
	 */
	public static void driver(String[] inputPath, String productName,
			String date, MapReduceConfigure[] mapredConfs, String jobName,
			String localOutputPath,boolean vaguematch) throws IOException {
		if(vaguematch)
			inputPath = VagueMatch(inputPath);
		driver(inputPath, productName, date, mapredConfs, jobName, null, localOutputPath);
	}
	/**
	 * 启动 mapreduce的方法<br>
	 * @param inputDir				输入的文件路径名<br>
	 * @param productName			处理的产品名<br>
	 * @param date					日志的日期时间<br>
	 * @param theMapperClass		mapreduce 主要的map 算法类 <br>
	 * @param jobName				mapreduce的名称 <br>
	 * @param dbConf				数据库的连接配置类 <br>
	 * @param vaguematch			是否需要模糊匹配 <br>
	 * 								
	 * @throws IOException
	 */
	public static void simpledirver(String inputDir,String productName,String date,
			Class<? extends Mapper> theMapperClass,String jobName,DBConfigure dbConf,boolean vaguematch) throws IOException {
			// Only the mapper is configured; every other MapReduceConfigure field keeps its
			// default, so reducer, key classes and input format come from that class and the core
			// driver's defaults.
			MapReduceConfigure mapredConf = new MapReduceConfigure();
			mapredConf.setMapperClass(theMapperClass);
			String[] inputPath ={inputDir};
			if(vaguematch)
				inputPath = VagueMatch(inputPath);
			driver(inputPath,productName,date,new MapReduceConfigure[]{mapredConf},jobName,dbConf,(String)null);
	}
	
	/**
	 * 启动 mapreduce的方法<br>
	 * @param inputPath				输入的文件名<br>
	 * @param productName			处理的产品名<br>
	 * @param date					日志的日期时间<br>
	 * @param theMapperClass		mapreduce 主要的map 算法 <br>
	 * @param jobName				mapreduce的名称 <br>
	 * @param dbConf				数据库的连接配置类 <br>
	 * @param vaguematch			是否需要模糊匹配 <br>
	 * @throws IOException
	 */
	public static void simpledirver(String[] inputPath,String productName,
			String date,
			Class<? extends Mapper> theMapperClass,String jobName,DBConfigure dbConf,boolean vaguematch) throws IOException {
			// Array form of the single-mapper wrapper; with vaguematch each path is expanded
			// independently and the matches are concatenated.
			MapReduceConfigure mapredConf = new MapReduceConfigure();
			mapredConf.setMapperClass(theMapperClass);
			if(vaguematch)
				inputPath = VagueMatch(inputPath);
			driver(inputPath,productName,date,new MapReduceConfigure[]{mapredConf},jobName,dbConf,(String)null);
	}
	
	/**
	 * <p>
	 * 根据多天的日期同时跑MapReduce<br>
	 * 会自动拼接上pblogHdfsBasePath这个变量<br>
	 * </p>
	 * 
	 * @param days					需要进行统计的日期 String[] days<br>
	 * @param date					公用的日期<br>
	 * @param productName			需要进行统计的产品如 web<br>
	 * @param mapredConfs			所有的map-combine-partition-reduce配置<br>
	 * @param jobName				mapreduce的名称<br>
	 * @param dbConf				数据库的连接配置类<br>
	 * @throws IOException
	 */
	public static void multiDaysDriver(String[] days, String date,
			String productName, MapReduceConfigure[] mapredConfs,
			String jobName, DBConfigure dbConf) throws IOException {
		// The days list makes the date-based driver call checkDateData once per day and merge all
		// collected inputs into one run; date is still passed on for the sync and alerts.
		driver(date, productName, mapredConfs, jobName, dbConf, null, null,
				days);		
	}
	public static void multiDaysDriver(String[] days,String date,String productName,MapReduceConfigure[] mapredConfs,String jobName,String localOutputPath) throws IOException{
		// Same multi-day merge, with results written only to a local directory.
		driver(date, productName, mapredConfs, jobName, null, localOutputPath, null,days);
	}
	/**
	 * 
	 * @param days 日志目录的时间信息<br>	
	 * @param productName 日志的产品信息<br>
	 * @param mapredConfs 需要跑的mapreduce配置集合<br>
	 * @param jobName   mapreduce的名字<br>
	 * @param hdfsOutputPath 输出路径<br>
	 * @throws IOException
	 */
	public static void multiDaysDriver(
			String[] days, String productName,
			MapReduceConfigure[] mapredConfs, String jobName, Path hdfsOutputPath) throws IOException {
		// date is null here, so the date-based driver takes input directories from days only and
		// later passes a null date to the sync step.
		driver(null,productName,mapredConfs, jobName, null, null, hdfsOutputPath.toString(),days);
	}
	
	/**
	 * 
	 * 启动 mapreduce的主方法<br>
	 * 1: 输入的路径按照标准的日期路径生成<br>
	 * 2：输出的结果按照参数，可以是本地路径或数据库<br>
	 * 
	 * @param date 日志日期
	 * @param productName 日志的产品名
	 * @param mapredConfs  mapreduce的配置
	 */
	public static void driver(String date,String productName,
			MapReduceConfigure[] mapredConfs,String jobName,DBConfigure dbConf) throws IOException {
		
		// Single-date entry: inputs are derived from date under the HDFS base path, and results
		// are written to the database.
		driver(date, productName, mapredConfs, jobName, dbConf, null, null,null);
	}
	public static void driver(String date,String productName,
			MapReduceConfigure[] mapredConfs,String jobName,String localOutputPath) throws IOException {
		
		// Single-date entry that writes results only to a local directory.
		driver(date, productName, mapredConfs, jobName, null, localOutputPath,null,null);
	}
	/**
	 * Single-mapper variant of the date-based run with local output.
	 */
	public static void driver(String date,String productName,
			Class<? extends Mapper> theMapperClass,String jobName,String localOutputPath) throws IOException {
			MapReduceConfigure mapredConf = new MapReduceConfigure();
			mapredConf.setMapperClass(theMapperClass);
			driver(date,productName,new MapReduceConfigure[]{mapredConf},jobName,null,localOutputPath,null,null);
	}
	/**
	 * Single-mapper variant of the date-based run with database output.
	 */
	public static void driver(String date,String productName,
			Class<? extends Mapper> theMapperClass,String jobName,DBConfigure dbConf) throws IOException {
			MapReduceConfigure mapredConf = new MapReduceConfigure();
			mapredConf.setMapperClass(theMapperClass);
			driver(date,productName,new MapReduceConfigure[]{mapredConf},jobName,dbConf,null,null,null);
	}
	
	/**
	 * 
	 * 检查日期格式，将本地日志拷贝到hdfs，并把该日期的输入路径加入pathsList<br>
	 * 
	 * @param date
	 * @param productName
	 * @param pathsList
	 * @param jobName
	 * @param mapredConfs
	 * @return
	 * @throws IOException
	 */
	private static boolean checkDateData(String date,String productName,List pathsList,String jobName,MapReduceConfigure[] mapredConfs)throws IOException{
		// Stays true; the method signals rejection only through its early returns of false, after
		// which the caller decides whether to abort.
		boolean cFlag = true;
		
			try{
				// Long.parseLong rejects anything with non-digit characters, and the length check
				// then requires at least yyyyMMdd. Only lengths 8, 10 and 12 get specific handling
				// below.
				Long.parseLong(date);
				if(date.length()<8){
					System.out.println("时间格式不正确，例：20090909,2009090909,200909090900");
					return false;
				}
			}catch(Exception e){
				System.out.println("时间格式不正确，例：20090909,2009090909,200909090900");
				return false;
			}
			// Re-reads both base paths on every call; an explicit path set earlier survives only
			// if driver.xml has no key for it.
			SetDfsPath(null);
			SetHdfsPath(null);
			System.out.println("[LogInfo]: Using DFS_BASE_PATH="+pblogDfsBasePath+"   HDFS_BASE_PATH="+pblogHdfsBasePath);
			// For example, date 2009041500 gives month 200904, day 20090415 and input
			// "/root/pb/web/200904/20090415" for product web.
			String month = date.substring(0,6);
			String day = date.substring(0,8);
			String inputPath = pblogHdfsBasePath+productName+"/"+month+"/"+day;
			FileSystem fileSys = FileSystem.get(conf);
			Path inPath =new Path(inputPath);
			String[] paths = new String[1];
			FileStatus[] fs = null;
			// This first listing is discarded; fs is listed again after copying, and its errors
			// are ignored here.
			try{
				fs = fileSys.listStatus(inPath);
			}catch(Exception e){
			}
			boolean checkandcopy = true; //是否检查日志情况
			// A base path containing "logdata" disables copying, log-count checks and the
			// zero-length repair, but the day directory must already exist on HDFS.
			if(pblogHdfsBasePath.contains("logdata")){
				checkandcopy = false;
				if(!fileSys.exists(new Path(pblogHdfsBasePath+productName+"/"+month+"/"+day+"/"))){
					System.err.println("No File Exists");
					return false;
				}
			}
			System.out.println("checkandcopy="+pblogHdfsBasePath+"  "+checkandcopy);
			// Daily run: copies every local file of the day that HDFS does not yet have.
			if(date.length()==8){
				File f = new File(pblogDfsBasePath+productName+"/"+month+"/"+day);
				if(f.isDirectory()){
					String[] sub = f.list();
					for(int i=0;i<sub.length;i++){
						// Hidden files whose names start with a dot are skipped.
						if(sub[i].indexOf(".")!=0){
							// A file counts as present if HDFS has it under the same name or with
							// its last three characters removed, for example "a.log.gz" is also
							// found as "a.log".
							if(checkandcopy&&!fileSys.exists(new Path(pblogHdfsBasePath+productName+"/"+month+"/"+day+"/"+sub[i]))&&!fileSys.exists(new Path(pblogHdfsBasePath+productName+"/"+month+"/"+day+"/"+sub[i].substring(0, sub[i].length()-3)))){
									try{
										fileSys.copyFromLocalFile(false,false,new Path(pblogDfsBasePath+productName+"/"+month+"/"+day+"/"+sub[i]),new Path(pblogHdfsBasePath+productName+"/"+month+"/"+day+"/"+sub[i]));
										System.out.println(pblogDfsBasePath+productName+"/"+month+"/"+day+"/"+sub[i]);
									}catch(Exception e){
										// A failed copy is printed and skipped; the run continues
										// with whatever files HDFS has.
										e.printStackTrace();
									}
									
							}
						}
					}
				}
			}else if(date.length()==10){
				File f = new File(pblogDfsBasePath+productName+"/"+month+"/"+day);
				String[] sub= f.list();
				// sub is null when the local day directory is missing
				for(int i=0;sub!=null&&i<sub.length;i++){
					if(sub[i].indexOf(".")!=0){
						if(sub[i].indexOf(date)!=-1){
							if(checkandcopy&&!fileSys.exists(new Path(pblogHdfsBasePath+productName+"/"+month+"/"+day+"/"+sub[i]))&&!fileSys.exists(new Path(pblogHdfsBasePath+productName+"/"+month+"/"+day+"/"+sub[i].substring(0, sub[i].length()-3)))){
									try{
										fileSys.copyFromLocalFile(false,false,new Path(pblogDfsBasePath+productName+"/"+month+"/"+day+"/"+sub[i]),new Path(pblogHdfsBasePath+productName+"/"+month+"/"+day+"/"+sub[i]));
										System.out.println(pblogDfsBasePath+productName+"/"+month+"/"+day+"/"+sub[i]);
									}catch(Exception e){
										e.printStackTrace();
									}
							}
						}
					}
				}
			}else if(date.length()==12&&productName.equals("pvinsight")){
				File f = new File(pblogDfsBasePath+productName+"/"+month+"/"+day);
				String[] sub= f.list();
				// sub is null when the local day directory is missing
				for(int i=0;sub!=null&&i<sub.length;i++){
					if(sub[i].indexOf(".")!=0){
						if(sub[i].contains(date)){
							if(checkandcopy&&!fileSys.exists(new Path(pblogHdfsBasePath+productName+"/"+month+"/"+day+"/"+sub[i]))&&!fileSys.exists(new Path(pblogHdfsBasePath+productName+"/"+month+"/"+day+"/"+sub[i].substring(0, sub[i].length()-3)))){
									try{
										fileSys.copyFromLocalFile(false,false,new Path(pblogDfsBasePath+productName+"/"+month+"/"+day+"/"+sub[i]),new Path(pblogHdfsBasePath+productName+"/"+month+"/"+day+"/"+sub[i]));
										System.out.println(pblogDfsBasePath+productName+"/"+month+"/"+day+"/"+sub[i]);
									}catch(Exception e){
										e.printStackTrace();
									}
							}
						}
					}
				}
			}
			// Relisted after copying, so the checks below count the files just copied.
			fs = fileSys.listStatus(inPath);
			// HDFS lists a missing directory as null, the local file system as empty
			if(fs==null) fs = new FileStatus[0];
			// Default input for a daily run is the whole day directory.
			paths[0]=inputPath;
			
			// For hourly or minute dates the input narrows to the individual files whose names
			// contain the date; if none match, nothing is added and paths stays null.
			if(date.length()>8){
				paths = null;
				List<String> pathList = new ArrayList<String>();
				for(int i=0;i < fs.length;i++){
					String fn = fs[i].getPath().getName();
					if(date.length()==10 && fn.indexOf(date)!=-1)
			    		pathList.add(fs[i].getPath().toString());
					else if(date.length()==12 && fn.indexOf(date)!=-1)
						pathList.add(fs[i].getPath().toString());
					// Any zero-length file in the day, not only the matching ones, is copied again
					// from the local mirror with overwrite enabled.
					if(checkandcopy && fs[i].getLen()<=0){
						fileSys.copyFromLocalFile(false,true,new Path(pblogDfsBasePath+productName+"/"+month+"/"+day+"/"+fn),fs[i].getPath());
					}
				}
		    	if(pathList.size()>0){
		    		paths = new String[pathList.size()];
		    		for(int i=0;i<pathList.size();i++){
		    			paths[i] = pathList.get(i);
		    			// The files go into the caller's shared list, which accumulates across
		    			// days in a multi-day run.
		    			pathsList.add(pathList.get(i));
		    		}
		    	}
			}
			// The day directory is added before the completeness check so that a short day can be
			// removed again below.
			if(date.length()==8){
				pathsList.add(paths[0]);
				// Completeness threshold comes from pvinsight.day.lognum (default 288) for
				// pvinsight and from uigs.day.lognum (default 384) for other products; the count
				// is taken from the directory listing, before any repair.
				if((checkandcopy && productName.equals("pvinsight")&&fs.length<conf.getInt("pvinsight.day.lognum", 288))||(checkandcopy&&!productName.equals("pvinsight")&&fs.length<conf.getInt("uigs.day.lognum", 384))){
					for(int i=0;i<fs.length;i++){
						if(fs[i].getLen()<=0){
							String fn = fs[i].getPath().getName();
							try{
								// Empty files are re-copied before the alert, although fs is not
								// listed again, so the count in the message is the original one.
								fileSys.copyFromLocalFile(false,true,new Path(pblogDfsBasePath+productName+"/"+month+"/"+day+"/"+fn),fs[i].getPath());
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					}
					alert("log Num is "+fs.length,productName,date,inputPath,jobName,mapredConfs.toString());
					// Only web and pvinsight treat a short day as fatal; for other products the
					// incomplete day is still read after the alert.
					if(productName.equals("web")||productName.equals("pvinsight")){
						pathsList.remove(paths[0]); // the incomplete day is not read
						return false;
					}
				}
			}else if(date.length()==10){
				// An hourly pvinsight run needs exactly 12 matching files, otherwise the hour is
				// alerted and rejected.
				if(checkandcopy && productName.equals("pvinsight")){
					if(paths==null||paths.length!=12){
						alert("pvinsight log Num is "+fs.length,productName,date,inputPath,jobName,mapredConfs.toString());
						return false;
					}
				}	
			}
		return cFlag;
	}
	
	private static void driver(String date,String productName,
			MapReduceConfigure[] mapredConfs,String jobName,DBConfigure dbConf
			, String localOutputPath,String strHdfsOutputPath,String[] days) throws IOException {
		// The local output directory is checked before any copying or job starts; a missing
		// directory or a plain file ends the run with only a printed message.
		if (localOutputPath != null) {
			//需要检查本地的结果输出目录是否存在
			try {
				File ff = new File(localOutputPath);
				if (!ff.exists()) {
					System.out.println("指定的结果输出"+localOutputPath+"不存在");
					return;
				}
				if (ff.isFile()) {
					System.out.println("指定的结果输出路径"+localOutputPath+"不是目录");
					return;
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		List pathsList = new ArrayList();
		// Null entries in days are skipped, and a rejected day is ignored, so the run continues on
		// the remaining days.
		if(days!=null && days.length>0){
			for(int dayIdx=0;dayIdx<days.length;dayIdx++){
				if(days[dayIdx]==null){
					continue;
				}
				checkDateData(days[dayIdx],productName,pathsList,jobName,mapredConfs);
			}
		}else{
			// In single-date mode a rejected date ends the run; checkDateData has already printed
			// or alerted the reason.
			if(!checkDateData(date,productName,pathsList,jobName,mapredConfs)){
				return;
			}
		}
		
		String[] paths = null;
    	// Copies the accumulated list into an array; an empty list leaves paths null.
    	if(pathsList.size()>0){
    		paths = new String[pathsList.size()];
    		for(int i=0;i<pathsList.size();i++){
    			paths[i] = (String)pathsList.get(i);
    		}
    	}
    	// No inputs at all: one alert naming the expected day directory of date, or of the first
    	// day in multi-day mode, and no job runs.
    	if(paths==null){
    		if(days==null){
    			String month = date.substring(0,6);
    			String day = date.substring(0,8);
    			
    			String inputPath = pblogHdfsBasePath+productName+"/"+month+"/"+day;
    			alert("inputPath is null",productName,date,inputPath,jobName,mapredConfs.toString());
    		}else{
    			String month = days[0].substring(0, 6);
    			String day = days[0].substring(0,8);
    			String inputPath = pblogHdfsBasePath+productName+"/"+month+"/"+day;
    			alert("inputPath is null",productName,date,inputPath,jobName,mapredConfs.toString());
    		}
    		return;
    	}
    	// Hands the collected paths to the core driver, which repeats the output checks and runs
    	// the job chain.
    	driver(paths,productName, date, mapredConfs, jobName, dbConf, localOutputPath,strHdfsOutputPath);	
	}


	/**
	 * Runs the stages with the final output under /root/CustomResult/; returns true only if every
	 * stage succeeded.
	 */
	public static boolean customDriver(String[] inputPath, String productName,
			String date, MapReduceConfigure[] mapreduceConfs, String jobName,
			String hdfsOutputPath) {
		// The two extra string arguments only select the private overload and are not read.
		return customDriver(inputPath, productName, date, mapreduceConfs, jobName, hdfsOutputPath, "", "");
	}

	public static boolean customDriver(String[] inputPath, String productName,
			String date, MapReduceConfigure[] mapreduceConfs, String jobName,
			String hdfsOutputPath,boolean vaguematch) throws IOException {
		if(vaguematch)
			inputPath = VagueMatch(inputPath);
		return 	customDriver(inputPath, productName,date, mapreduceConfs,jobName,hdfsOutputPath);
	}

	/**
	 * Unlike the core driver there is no aggregation, top-N or sync step: the last configured
	 * stage writes straight into the output directory.
	 */
	private static boolean customDriver(String[] inputPath, String productName,
			String date, MapReduceConfigure[] mapreduceConfs, String jobName,
			String hdfsOutputPath,String test1,String test2) {
		try {
			if (mapreduceConfs == null) {
				//no job
				alert("Job faild!", productName, date, inputPath[0],
						jobName, String.valueOf(mapreduceConfs));
				return false;
			}
			if (hdfsOutputPath == null)
				return false;
			// The caller's path is always relative to this fixed root, for example "daily/uv"
			// becomes "/root/CustomResult/daily/uv".
			hdfsOutputPath="/root/CustomResult/"+hdfsOutputPath;
			for (int i = 0; i < mapreduceConfs.length; i++) {
				if (mapreduceConfs[i] == null
						|| mapreduceConfs[i].getMapperClass() == null) {
					alert("Job faild!", productName, date, inputPath[0],
							jobName, mapreduceConfs.toString());
					return false;
				}
			}

			// One temporary directory per stage except the last, so N stages use N-1 temporary
			// directories.
			Path[] tempOutPaths = new Path[mapreduceConfs.length - 1];

			Job job = null;
			Path tempOutPath = null;
			FileSystem fileSys = FileSystem.get(conf);

			boolean runFlag = true;
			boolean flag = false;
			for (int k = 0; k < mapreduceConfs.length; k++) {
				// A failed stage stops the chain at the start of the next iteration; flag records
				// that the chain did not complete.
				if (!runFlag) {
					flag = true;
					break;
				}
				job = new Job(conf);
				job.setJarByClass(mapreduceConfs[k].getMapperClass());
				job.setJobName(productName + " " + jobName + " " + (k + 1)
						+ "/" + mapreduceConfs.length);

				if (mapreduceConfs[k].getMapOutputKeyClass() != null)
					job.setMapOutputKeyClass(mapreduceConfs[k]
							.getMapOutputKeyClass());
				if (mapreduceConfs[k].getMapOutputValueClass() != null)
					job.setMapOutputValueClass(mapreduceConfs[k]
							.getMapOutputValueClass());
				if (mapreduceConfs[k].getOutputKeyClass() != null)
					job.setOutputKeyClass(mapreduceConfs[k].getOutputKeyClass());
				if (mapreduceConfs[k].getOutputValueClass() != null)
					job.setOutputValueClass(mapreduceConfs[k]
							.getOutputValueClass());

				job.setMapperClass(mapreduceConfs[k].getMapperClass());
				if (mapreduceConfs[k].getReducerClass() != null) {
					job.setReducerClass(mapreduceConfs[k].getReducerClass());
				} else
					mapreduceConfs[k].setCombinerClass(null);
				
				if (mapreduceConfs[k].getSortComparatorClass() != null)
					job
							.setSortComparatorClass(mapreduceConfs[k]
									.getSortComparatorClass());
				if (mapreduceConfs[k].getGroupingComparatorClass() != null)
					job.setGroupingComparatorClass(mapreduceConfs[k]
							.getGroupingComparatorClass());

				System.out.println(mapreduceConfs[k].getCombinerClass());
				// LongSumReducer as combiner is allowed only when it is also the reducer; any
				// other combiner is always applied.
				if (mapreduceConfs[k].getCombinerClass() != null
						&& (!mapreduceConfs[k].getCombinerClass().equals(
								LongSumReducer.class) || mapreduceConfs[k]
								.getReducerClass().equals(LongSumReducer.class)))
					job.setCombinerClass(mapreduceConfs[k].getCombinerClass());

				// Sums the sizes of plain files directly under each input directory;
				// subdirectories are not descended into, and a missing input throws from
				// getFileStatus.
				long totalSize = 0;
				Path inPath[] = new Path[inputPath.length];
				for (int i = 0; i < inputPath.length; i++) {
					inPath[i] = new Path(inputPath[i]);

					FileStatus fstat = fileSys.getFileStatus(inPath[i]);
					if (fstat.isDir()) {
						FileStatus[] fstats = fileSys.listStatus(inPath[i]);
						for (int j = 0; j < fstats.length; j++) {
							if (!fstats[j].isDir()) {
								totalSize += fstats[j].getLen();
							}
						}
					} else
						totalSize += fstat.getLen();
				}

				// Without an explicit count, one reducer per whole GiB plus one is used, for
				// example 2.5 GiB gives 2 + 1 = 3 reducers and an empty input gives 1.
				if (mapreduceConfs[k].getReduceTasksNum() > 0)
					job.setNumReduceTasks(mapreduceConfs[k]
							.getReduceTasksNum());
				else
					job.setNumReduceTasks((int) (totalSize / 1024 / 1024 / 1024 + 1));

				if (mapreduceConfs[k].getPartitionerClass() != null)
					job.setPartitionerClass(mapreduceConfs[k]
							.getPartitionerClass());

				// Defaults to CombineFileMultiTextInputFormat when the stage names no input
				// format.
				if (mapreduceConfs[k].getInputFormatClass() != null)
					job.setInputFormatClass(mapreduceConfs[k]
							.getInputFormatClass());
				else
					job.setInputFormatClass(CombineFileMultiTextInputFormat.class);

				if (mapreduceConfs[k].getOutputFormatClass() != null)
					job.setOutputFormatClass(mapreduceConfs[k]
							.getOutputFormatClass());

				FileInputFormat.setInputPaths(job, inPath);
				// Intermediate stages write to "/root/pb/temp/<today>/<jobName><millis>"; the
				// millisecond suffix keeps successive stages apart.
				if (k < tempOutPaths.length) {
					String tempop = "/root/pb/temp/"
							+ ToolKits.getTodayString() + "/" + jobName
							+ System.currentTimeMillis();

					tempOutPath = new Path(tempop);
					tempOutPaths[k] = tempOutPath;
					if (conf.get("UIGSDebug") == null
							|| !conf.get("UIGSDebug").equals("true"))
						fileSys.delete(tempOutPath, true);
					FileOutputFormat.setOutputPath(job, tempOutPath);
				} else
					FileOutputFormat.setOutputPath(job, new Path(
							hdfsOutputPath));

				// Blocks until the job finishes, printing progress.
				runFlag = job.waitForCompletion(true);
				// The next stage reads the directory this stage just wrote.
				if (k < tempOutPaths.length)
					inputPath = new String[] { tempOutPath.toString() };
			}
			// delete the temp file
			if (conf.get("UIGSDebug") == null
					|| !conf.get("UIGSDebug").equals("true"))
				for (int i = 0; i < tempOutPaths.length; i++) {
					// Temporary directories are removed even if a stage failed; a failed delete is
					// printed and the rest are still attempted.
					try {
						fileSys.delete(tempOutPaths[i], true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			try {
				// Removes the job history directory Hadoop may leave inside the output, so the
				// result directory holds only data files.
				fileSys.delete(new Path(hdfsOutputPath + "/_logs"), true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.out.println("done.");
			if (runFlag && !flag)
				return true;
			else {
				// inputPath[0] is by now the last stage's input, so the alert names the point the
				// chain reached.
				alert("Job faild!", productName, date, inputPath[0], jobName,
						mapreduceConfs.toString());
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	
	/**
	 * Seven-argument form used by the public path-based drivers; it never sets an HDFS output
	 * path.
	 */
	private static void driver(String[] inputPath,String productName,
			String date,MapReduceConfigure[] mapredConfs,String jobName,DBConfigure dbConf
			, String localOutputPath) {
		driver(inputPath, productName, date, mapredConfs, jobName, dbConf, localOutputPath, null);
	}
	
	/**
	 * 
	 * @param inputPath 				输入的文件路径<br>
	 * @param productName				日志的产品名称<br>
	 * @param date						日志的日期<br>
	 * @param mapreduceConfs			所有的mapreduce的配置集合<br>
	 * 									一般的情况可以是，一个mapper ,一个reduce<br>
	 * 									也可以是 一个mapper 一个combine 一个partition 一个reduce<br>
	 * @param jobName					每个mapreduce的名称<br>
	 * @param dbConf					如果作为真正的存储，那么需要传入一个配置类<br>
	 * @param localOutputPath			如果需要本地输出，那么需要传入本地的存储目录<br>
	 * @param strHdfsOutputPath			直接将结果输出到hdfs上<br>
	 */
	private static void driver(String[] inputPath,String productName,
			String date,MapReduceConfigure[] mapreduceConfs,String jobName,DBConfigure dbConf
			, String localOutputPath,String strHdfsOutputPath) {
		try {
			// At least one of database, local directory or HDFS path must be given, otherwise the
			// results would have nowhere to go.
			if (dbConf == null && localOutputPath == null && strHdfsOutputPath == null) {
				System.out.println("需要指定输出数据库或输出文件中的至少1个！");
				return;
			}
			if (localOutputPath != null) {
				//需要检查本地的结果输出目录是否存在
				if (!localOutputPath.startsWith("/")) {
					System.out.println("输出路径请指定绝对路径！");
					return;
				}
				File tempFile = new File(localOutputPath);
				if (!tempFile.exists()) {
					System.out.println("指定本地目录 " + localOutputPath + " 不存在！请先创建该目录");
					return;
				}
				
				if (!tempFile.isDirectory()) {
					System.out.println("存在名为" + localOutputPath + "的本地 文件！请先删除该文件，并创建同名目录");
					return;
				}
			}
			FileSystem fileSys = FileSystem.get(conf);
			
			Path hdfsOutputPath = null;
			if (strHdfsOutputPath != null) {
				hdfsOutputPath = new Path(strHdfsOutputPath);
				// An existing HDFS target ends the run, so a previous result is never mixed with a
				// new one.
				if(fileSys.exists(hdfsOutputPath)){
					System.out.println("指定hdfs目录(或文件)"+strHdfsOutputPath+"已经存在！请先删除");
					return;
				}
			}
			// A null or invalid stage list alerts and returns before any job is submitted.
			if (mapreduceConfs == null) {
				//no job
				alert("Job faild!", productName, date, inputPath[0], jobName, String.valueOf(mapreduceConfs));
				return;
			}
			for (int i = 0; i < mapreduceConfs.length; i++) {
				if (mapreduceConfs[i] == null || mapreduceConfs[i].getMapperClass() == null) {
					alert("Job faild!", productName, date, inputPath[0],jobName, mapreduceConfs.toString());
					return;
				}
			}
			
			// Slots 0..N-1 hold the user stages' outputs; slot N, present only with limits, holds
			// the aggregation output that feeds the top-N job.
			Path[] tempOutPaths = new Path[mapreduceConfs.length+limitJobNum];
			
			boolean runFlag = true;
			boolean flag = false;
			boolean isLastStep = false;
			Job job = null;
			Path tempOutPath = null;
			for (int k = 0; k < mapreduceConfs.length; k++) {
				if (!runFlag) {
					flag = true;
					break;
				}
				job = new Job(conf);
				job.setJarByClass(mapreduceConfs[k].getMapperClass());
				if(mapreduceConfs[k].getInputFormatClass()!=null)
					job.setInputFormatClass(mapreduceConfs[k].getInputFormatClass());
				else
					job.setInputFormatClass(CombineFileMultiTextInputFormat.class);
				// The total counts the user stages, the aggregation step and the optional top-N
				// step, for example two stages with limits are named 1/4 and 2/4.
				job.setJobName(productName+" "+jobName+" "+(k+1)+"/"+(mapreduceConfs.length+1+limitJobNum));
				if ( mapreduceConfs[k].getMapOutputKeyClass() != null )
					job.setMapOutputKeyClass(mapreduceConfs[k].getMapOutputKeyClass());
				if ( mapreduceConfs[k].getMapOutputValueClass() != null )
					job.setMapOutputValueClass(mapreduceConfs[k].getMapOutputValueClass());
				if ( mapreduceConfs[k].getOutputKeyClass() != null )
					job.setOutputKeyClass(mapreduceConfs[k].getOutputKeyClass());
				if ( mapreduceConfs[k].getOutputValueClass() != null )
					job.setOutputValueClass(mapreduceConfs[k].getOutputValueClass());
				
				job.setMapperClass(mapreduceConfs[k].getMapperClass());
				if( mapreduceConfs[k].getReducerClass() != null)
				{
					job.setReducerClass(mapreduceConfs[k].getReducerClass());
				} else
					mapreduceConfs[k].setCombinerClass(null);
				
				
				if(mapreduceConfs[k].getCombinerClass()!=null &&
						(
						!mapreduceConfs[k].getCombinerClass().equals(LongSumReducer.class)||
						mapreduceConfs[k].getReducerClass().equals(LongSumReducer.class)
						)
					)
					job.setCombinerClass(mapreduceConfs[k].getCombinerClass());
												
				/*设置需要输出到多个文件的配置*/
				mapreduceConfs[k].checkMultipleOutputConfig(job);
															
				// Same size estimate as in customDriver: one reducer per whole GiB of top-level
				// input files plus one when the stage sets no count.
				long totalSize = 0;
				Path inPath[] = new Path[inputPath.length];
					for(int i=0;i < inputPath.length;i++){
				        inPath[i] = new Path(inputPath[i]);
				        
				        FileStatus fstat = fileSys.getFileStatus(inPath[i]);
				        if (fstat.isDir()) {
				        	FileStatus[] fstats = fileSys.listStatus(inPath[i]);
				        	for (int j = 0; j < fstats.length; j ++) {
				        		if (!fstats[j].isDir())
				        			totalSize += fstats[j].getLen();
				        	}
				        }
				        else
				        	totalSize += fstat.getLen();
					}	
				
				if (mapreduceConfs[k].getReduceTasksNum() > 0)
						job.setNumReduceTasks(mapreduceConfs[k].getReduceTasksNum());
				else
					job.setNumReduceTasks((int) (totalSize / 1024 / 1024 / 1024 + 1));
				
				if (mapreduceConfs[k].getPartitionerClass() != null)
					job.setPartitionerClass(mapreduceConfs[k].getPartitionerClass());
				
				
				String tempop="/root/pb/temp/"+ToolKits.getTodayString()+"/"+jobName+System.currentTimeMillis();
				tempOutPath = new Path(tempop);
				tempOutPaths[k]=tempOutPath;
					
				// Unlike customDriver the temporary directory is cleared even in debug mode,
				// because it was just named and must not exist for FileOutputFormat.
				fileSys.delete(tempOutPath,true);
				FileInputFormat.setInputPaths(job,inPath);
				FileOutputFormat.setOutputPath(job, tempOutPath);
				runFlag = job.waitForCompletion(true);
				// Every stage after the first reads only the previous stage's temporary output.
				inputPath = new String[]{tempOutPath.toString()};
			}
			
			
			if (runFlag) {
				Path outPath;
				// The aggregation job runs only when no HDFS target was given; with an HDFS target
				// the last stage's output is used as is.
				if(hdfsOutputPath==null)
				{
					job = new Job(conf);
					job.setJarByClass(mapreduceConfs[0].getMapperClass());
					job.setJobName(productName+" "+jobName+" "+(mapreduceConfs.length+1)+"/"+(mapreduceConfs.length+1+limitJobNum));
					job.setMapOutputKeyClass(Text.class);
					job.setMapOutputValueClass(Text.class);
					job.setOutputKeyClass(Text.class);
					job.setOutputValueClass(Text.class);
					// Text keys and values with ToolsMultiColReducer used both as combiner and
					// reducer.
					job.setNumReduceTasks(REDUCE_NUM);
					job.setMapperClass(ToolsUVMapper.class);
					job.setCombinerClass(ToolsMultiColReducer.class);
					job.setReducerClass(ToolsMultiColReducer.class);
					
					FileInputFormat.setInputPaths(job, new Path[]{tempOutPath});
					// Without limits the aggregation output is the final result and gets its own
					// temporary directory, which is not in tempOutPaths and is deleted through
					// outPath.
					if (limitHm.size()<=0) {
						String op="/root/pb/temp/"+ToolKits.getTodayString()+"/"+jobName+System.currentTimeMillis();
						outPath=new Path(op);
						fileSys.delete(outPath,true);
						FileOutputFormat.setOutputPath(job, outPath);
					} else {		
						// With limits the aggregation output goes into slot N and tempOutPath is
						// moved there, so the top-N job reads it; outPath stays null because the
						// result is not final.
						String tempop="/root/pb/temp/"+ToolKits.getTodayString()+"/"+jobName+System.currentTimeMillis();
						tempOutPath = new Path(tempop);
						tempOutPaths[mapreduceConfs.length] = tempOutPath;						
						fileSys.delete(tempOutPath,true);
						FileOutputFormat.setOutputPath(job, tempOutPath);
						outPath = null;
					}
					
					runFlag = job.waitForCompletion(true);
					
				}
				else{
					// With an HDFS target the last user stage's directory is both the result and
					// an entry of tempOutPaths.
					outPath=tempOutPath;
				}

				if (runFlag) {
					// 同步到DB
					if (limitHm.size()<=0) {	
						try {
								// isLastStep is set before the sync, so after an exception from
								// FormatToDB the rename below still happens; the failure is alerted.
								isLastStep=true;		
								System.out.println("ToDB...");
								long st=System.currentTimeMillis();
								// FormatToDB.newToDB receives the date, database config, local
								// directory and result path and decides which of them to write.
								FormatToDB.newToDB(date, dbConf, localOutputPath, outPath, fileSys);
								long et=System.currentTimeMillis();
								System.out.println("ToDB done."+"use time "+((et-st)/1000)+" S.");
								
						} catch (Exception e) {
							e.printStackTrace();
							flag = true;
						}
							
					}
				} 
				else
					flag=true;	
				
				//删除产生的文件
				if (limitHm.size()<=0 && (conf.get("UIGSDebug")==null||!conf.get("UIGSDebug").equals("true"))){
					// The final output replaces whatever is at hdfsOutputPath by a delete followed
					// by a rename. The run refused to start earlier if that path already existed.
					// A failed rename is alerted and keeps the result where it is.
					if(isLastStep&&hdfsOutputPath!=null){
						fileSys.delete(hdfsOutputPath, true);
						flag |= !fileSys.rename(outPath, hdfsOutputPath);
					}else{
						fileSys.delete(outPath,true);
					}
					// A temporary entry equal to outPath is kept when the run failed, so the
					// failed result stays inspectable; empty catch blocks ignore missing
					// directories.
					for (int i=0;i<tempOutPaths.length;i++){
						try {
							if(!(flag&&tempOutPaths[i].equals(outPath)))
								fileSys.delete(tempOutPaths[i],true);
						} catch (Exception e) {
						}
					}
				}else if(isLastStep&&hdfsOutputPath!=null){
					fileSys.delete(hdfsOutputPath, true);
					flag |= !fileSys.rename(outPath, hdfsOutputPath);
				}
									
				System.out.println("done.");
			} else
				flag = true;			
			
			//top
			if (runFlag) {
				// The top-N job runs only with registered limits and only if all earlier jobs
				// succeeded.
				if (limitHm.size()>0) {
					
					job = new Job(conf);
					job.setJarByClass(mapreduceConfs[0].getMapperClass());
					job.setJobName(productName+" "+jobName+" "+(mapreduceConfs.length+1+limitJobNum)+"/"+(mapreduceConfs.length+1+limitJobNum));
					job.setMapOutputKeyClass(LongWritable.class);
					job.setMapOutputValueClass(Text.class);
					job.setOutputKeyClass(Text.class);
					job.setOutputValueClass(Text.class);
					// Descending order puts the largest counts first; setLimitedAsc() leaves
					// Hadoop's default ascending order.
					if (isDesc)
						job.setSortComparatorClass(LongWritableDecreasingComparator.class);
					
					job.setNumReduceTasks(REDUCE_NUM);
					job.setMapperClass(ToolsTopMapper.class);
					job.setReducerClass(ToolsTopReducer.class);
					// ToolsTopPartitionerClass decides which of the REDUCE_NUM reducers receive
					// each key.
					job.setPartitionerClass(ToolsTopPartitionerClass.class);
					job.setInputFormatClass(CombineFileMultiTextInputFormat.class);
					
					// Reads the aggregation output, or the last user stage's output when an HDFS
					// target skipped aggregation.
					FileInputFormat.setInputPaths(job, new Path[]{tempOutPath});
					String op="/root/pb/temp/"+ToolKits.getTodayString()+"/"+jobName+System.currentTimeMillis();
					Path outPath=new Path(op);
					if(conf.get("UIGSDebug")==null||!conf.get("UIGSDebug").equals("true"))
						fileSys.delete(outPath,true);
					FileOutputFormat.setOutputPath(job, outPath);
					
					runFlag = job.waitForCompletion(true);
					
					if (runFlag){
						// 同步到DB
						try {
								isLastStep=true;		
								System.out.println("ToDB...");
								long st=System.currentTimeMillis();
								// The top-N output is what gets synced in this mode; the
								// aggregation output was only intermediate.
								FormatToDB.newToDB(date, dbConf, localOutputPath, outPath, fileSys);
								long et=System.currentTimeMillis();
								System.out.println("ToDB done."+"use time "+((et-st)/1000)+" S.");
								
						} catch (Exception e) {
							e.printStackTrace();
							flag = true;
						}
						
					}
					else
						flag=true;	
					
					//删除产生的文件
					if(conf.get("UIGSDebug")==null||!conf.get("UIGSDebug").equals("true")){
						// All temporary directories go before the final rename or delete, since
						// none of them is the top-N output.
						for (int i=0;i<tempOutPaths.length;i++){
							try {
								fileSys.delete(tempOutPaths[i],true);
							} catch (Exception e) {}
							
						}
						// The top-N output replaces the HDFS target only after a sync attempt;
						// otherwise it is deleted with the rest.
						if(isLastStep&&hdfsOutputPath!=null){
							fileSys.delete(hdfsOutputPath, true);
							flag |= !fileSys.rename(outPath, hdfsOutputPath);
						}else{
							fileSys.delete(outPath,true);
						}
					}else if(isLastStep&&hdfsOutputPath!=null){
						fileSys.delete(hdfsOutputPath, true);
						flag |= !fileSys.rename(outPath, hdfsOutputPath);
					}
					
					System.out.println("done.");
				}
			} else
				flag = true;
			
			// One alert for the whole run, covering a failed job, a failed sync or a failed
			// rename.
			if(flag)
				alert("Job faild!",productName,date,inputPath[0],jobName,mapreduceConfs.toString());
		} catch(Exception e) {
			e.printStackTrace();
			// String.valueOf avoids a second exception when the stage list itself is null.
			alert("Job faild!",productName,date,inputPath[0],jobName,String.valueOf(mapreduceConfs));
		}
	}


	/**
	 * Prints the message and reports it through an external command; errors while reporting are
	 * printed only, so a call never throws to the driver.
	 */
	private static void alert(String message,String productName,String date,String inputPath,String jobName,String className) {
		// 邮件 
		
		System.out.println(message);
		MailConfigure mConf = new MailConfigure();
		mConf.setFromMail("alerts@mail.example");
		mConf.setPassword("PASSWORD_PLACEHOLDER");
		mConf.setUsername("alert-user");		
		String[] mailTo={"alerts@mail.example"};
		System.out.println("send mail!");
		
		try {
			// The text is wrapped in quotes and starts with the local IP, the date and the job and
			// product names, so the alert can be traced to a host and run.
			String execStr="\"warning["+OSUtil.getLocalIP()+"]["+date+"]:"+jobName+","+productName+","+message+"\"";
			// Runtime.exec(String) splits its argument on whitespace, so spaces in the message
			// become "/" to keep the text one argument; waitFor blocks until the command exits.
			Runtime.getRuntime().exec("sogou-alert -p OP_INFO_X_HADOOP_APP_MANAGE -d "+execStr.replace(" ", "/")).waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	
	/**
	 * Runs only the result sync: args[0] is the date and args[1] an HDFS result path, written to
	 * the local directory /opt/test without a database config.
	 */
	public static void main(String[] args) throws Exception {
		long st=System.currentTimeMillis();
		FileSystem fileSys = FileSystem.get(conf);
		FormatToDB.newToDB(args[0], null, "/opt/test", new Path(args[1]), fileSys);
		long et=System.currentTimeMillis();
		// The printed value is the elapsed time in milliseconds.
		System.out.println((et-st)+" S");
		Long.parseLong("200911030945");
	}
	
	
}
