/*
 * Runs a product's daily log-counting work on Hadoop. The date-based entry points look for the
 * product's pb logs for that day under an HDFS base path. They copy files that are missing or
 * zero-length there from a locally mounted base path and check that enough files are present. They
 * then hand the input paths to a path-based runner, which chains the configured MapReduce jobs,
 * each reading the previous job's output, and ends with a fixed counting job whose result
 * FormatToDB writes to a database or local directory. All methods share the static conf and the
 * two base paths, and failures raise an alert through an external command.
 */
package com.sohu.hadoop.tool;

import com.sohu.hadoop.tool.MapReduce.UIGSDBReduce;
import com.sohu.hadoop.tool.MapReduce.UIGSPartitioner;
import com.sohu.hadoop.tool.MapReduce.UIGSReduce;
import com.sohu.hadoop.tool.MapReduce.UIGSUVMapper;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.RunningJob;
import org.apache.hadoop.mapred.lib.db.DBConfiguration;
import org.apache.hadoop.mapred.lib.db.DBOutputFormat;

/**
 * All state is static, so every caller in one JVM shares the same configuration and base paths.
 */
public class UIGSDriver {
	
	/**
	 * Each JobConf built below copies this object, so a value passed to set() reaches every job
	 * submitted after that call.
	 */
	private static Configuration conf = new Configuration();
	/**
	 * Read through java.io.File as a local directory, unlike the HDFS path below, which goes
	 * through FileSystem.get(conf).
	 */
	private static String pblogDfsBasePath = "/dfs_ro_uigs_mini/uigs/pblog/";
	private static String pblogHdfsBasePath = "/root/pb/";
	
	static {
		// Registered before the two setters run, so their null argument picks up pblogDfsBasePath
		// and pblogHdfsBasePath from driver.xml when present.
		Configuration.addDefaultResource("driver.xml");
		UIGSDriver.SetDfsPath(null);
		UIGSDriver.SetHdfsPath(null);
	}
	
	/**
	 * Base paths are not re-read here; they change only when SetDfsPath or SetHdfsPath runs again,
	 * or, for the local path, at the start of each date-based run.
	 */
	public static void set(String key, String value){
		conf.set(key, value);
	}
	
	/**
	 * The JDBC URL of front_uigs, user and password included: the uigs.db.url setting of driver.xml.
	 */
	private static String getUIGSDBUrl(){
		// The value is the whole JDBC URL and is passed unchanged to DBConfiguration.configureDB
		// and ToolKits.getConnection.
		return conf.get("uigs.db.url", "jdbc:mysql://10.15.5.19:3306/front_uigs?user=report_user&password=DB_PASSWORD&useUnicode=true&characterEncoding=utf8");
	}
	
	/**
	 * Both setters guarantee a trailing slash, so callers can append the product name directly.
	 */
	public static String GetDfsPath(){
		return pblogDfsBasePath;
	}
	 
	public static String GetHdfsPath(){
		return pblogHdfsBasePath;
	}
	
	/**
	 * 1.set the path , /dfs_ro_uigs/uigs/pblog/ or /dfs_ro_uigs/butest/pblog
	 * 2.if no path is given, get the path from the configuration (driver.xml)
	 * 
	 * @param path
	 */
	public static void SetHdfsPath(String path){
		try{
			// On null or empty input the key is re-read from conf, falling back to the current
			// value rather than the initial one.
			if(path != null && path.length() != 0){
				pblogHdfsBasePath = path;
			}
			else{
				pblogHdfsBasePath = conf.get("pblogHdfsBasePath",pblogHdfsBasePath);
			}
			
			// Appending the slash lets every path below be built as base + product; for example,
			// "/data/pb" becomes "/data/pb/".
			if(!pblogHdfsBasePath.endsWith("/"))
				pblogHdfsBasePath += "/";
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * 1.set the path , /dfs_ro_uigs/uigs/pblog/ or /dfs_ro_uigs/butest/pblog
	 * 2.if no path is given, get the path from the configuration (driver.xml)
	 * 
	 * @param path
	 */
	public static void SetDfsPath(String path){
		try{
			// A path set here survives the SetDfsPath(null) call at the start of each date-based
			// run only when conf has no pblogDfsBasePath key.
			if(path != null && path.length() != 0){
				pblogDfsBasePath = path;
			}
			else{
				pblogDfsBasePath = conf.get("pblogDfsBasePath",pblogDfsBasePath);
			}
			
			// Same normalisation as the HDFS path: "/mnt/pb" becomes "/mnt/pb/".
			if(!pblogDfsBasePath.endsWith("/"))
				pblogDfsBasePath += "/";
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * @param date
	 * @param productName
	 * @param mapredConfs
	 * @param jarName
	 * @param dbConf
	 */
	public static void driver(String date, String productName,  MapRedConfigure[] mapredConfs,  String jarName,  DBConfigure dbConf) throws IOException {
		// Database output only; the local output path is null.
		driver( date,  productName,  mapredConfs,  jarName,  dbConf, null);
	}

	/**
	 * 
	 * @param date 日志年份月份等日期信息
	 * @param productName 产品名称
	 * @param mapredConfs Mapper配置信息，“productId,k,v”的计算过程逻辑配置，数组对象可配置多条
	 * @param jarName jar包的名称
	 * @param localOutputPath 本地输出路径
	 */
	public static void driver(String date, String productName,  MapRedConfigure[] mapredConfs,  String jarName,  String localOutputPath) throws IOException {
		// Local output only; dbConf is null, so the path-based runner takes FormatToDB's local
		// branch.
		driver( date,  productName,  mapredConfs,  jarName,  null, localOutputPath);
	}
	
	/**
	 * @param date YYYYMMDD
	 * @param productName	
	 * @param theMapperClass
	 * @param jarName
	 * @param localOutputPath
	 */
	public static void driver(String date, String productName,  Class<? extends Mapper> theMapperClass,  String jarName,  String localOutputPath) throws IOException {
		// A single mapper becomes a one-element configuration array; all other fields stay unset
		// and get the defaults in the path-based runner.
		MapRedConfigure mapredConf = new MapRedConfigure();
		mapredConf.setMapperClass(theMapperClass);
		driver( date,  productName,  new MapRedConfigure[]{mapredConf},  jarName,  null, localOutputPath);
	}
	
	/**
	 * @param date YYYYMMDD
	 * @param productName	
	 * @param theMapperClass
	 * @param jarName
	 * @param dbConf
	 */
	public static void driver(String date, String productName,  Class<? extends Mapper> theMapperClass,  String jarName,  DBConfigure dbConf) throws IOException {
		MapRedConfigure mapredConf = new MapRedConfigure();
		mapredConf.setMapperClass(theMapperClass);
		driver( date,  productName,  new MapRedConfigure[]{mapredConf},  jarName,  dbConf, null);
	}

	/**
	 * 
	 * @param date 日期时间
	 * @param productName 产品名称
	 * @param mapredConfs Mapper配置信息，“productId,k,v”的计算过程逻辑配置，数组对象可配置多条
	 * @param jarName jar包的名称
	 * @param dbConf 目标数据库配置
	 * @param localOutputPath 本地输出路径
	 */
	private static void driver(String date, String productName,  MapRedConfigure[] mapredConfs,  String jarName,  DBConfigure dbConf, String localOutputPath) throws IOException{
		
		try {
			// The date must be all digits and at least 8 long. A 9-digit date passes this check,
			// but no branch below collects files for it, so it ends in the "inputPath is null"
			// alert.
			Long.parseLong(date);
			if(date.length() < 8){
				System.out.println("时间格式不正确，例：20090909,2009090909,200909090900");
				return;
			}
		} catch (Exception LE) {
			System.out.println("时间格式不正确，例：20090909,2009090909,200909090900");
			return;
		};
		
		try
		{
			// The local base path is re-read from conf before every run.
			SetDfsPath(null);
		}catch(Exception e){System.out.println("no dirver.cfg");}
		
		try{
			// Here the output directory must already exist. The path-based runner could create it,
			// but this check returns first.
			if(localOutputPath != null){
				File ff = new File(localOutputPath);
				if(!ff.exists()){
					System.out.println("指定的结果输出" + localOutputPath + "不存在");
					return;
				}else if(ff.isFile()){
					System.out.println("指定的结果输出路径" + localOutputPath + "不是目录");
					return;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// The month and day directories are the date's first 6 and 8 characters, so "2009090909"
		// reads base + product/200909/20090909. The hour or minute suffix never enters the
		// directory path.
		String month = date.substring(0, 6);
		// The day directory is the same for day, hour and minute runs; only file-name matching
		// below tells them apart.
		String day = date.substring(0, 8);
		String inputPath = pblogHdfsBasePath + productName + "/" + month + "/" + day;
		
		//check pb file in hdfs
		FileSystem fileSys = FileSystem.get(conf);
		Path inPath = new Path(inputPath);
		FileStatus[] fs = null;
		try{
			// This listing is replaced after the copies, and a failure here is ignored.
			fs = fileSys.listStatus(inPath);
		}catch(Exception e){}
	
		// Day run: every local file of the day that HDFS lacks is copied. Names starting with "."
		// are skipped, the source is kept and existing targets are not overwritten.
		if(date.length() == 8) {
			//check drivers' path
			File f = new File(pblogDfsBasePath + productName + "/" + month + "/" + day );
			if(f.isDirectory())
			{
				//check pb file in dfs
				//compare the dfs files to hdfs
				String [] sub = f.list();
				// list() is non-null here because isDirectory() was checked first.
				for(int i = 0 ; i<sub.length;i++)
				{
					if(sub[i].indexOf(".")==0 || fileSys.exists(new Path(pblogHdfsBasePath + productName + "/" + month +"/" + day + "/" + sub[i])))
						continue;
					
					try
					{
						//copy the files missing in hdfs from dfs
						fileSys.copyFromLocalFile(false,false,
								new Path(pblogDfsBasePath + productName + "/" + month +"/" + day + "/" + sub[i]),
								new Path(pblogHdfsBasePath + productName + "/" + month +"/" + day + "/" + sub[i]));
						
						System.out.println(pblogDfsBasePath + productName + "/" + month +"/" + day + "/" + sub[i]);
					}catch(Exception e){}
				}
			}
		}else if(date.length() == 10){
			//check pb file in dfs
			//compare the dfs files to hdfs
			File f = new File(pblogDfsBasePath + productName + "/" + month + "/" + day );
			String [] sub = f.list();
			
			// sub is null when the local day directory is missing
			for(int i = 0 ; sub != null && i<sub.length;i++)
			{
				if(sub[i].indexOf(".")==0 || sub[i].indexOf(date) == -1 || fileSys.exists(new Path(pblogHdfsBasePath + productName + "/" + month +"/" + day + "/" + sub[i])))
					continue;
				
				try
				{
					//copy the files missing in hdfs from dfs
					fileSys.copyFromLocalFile(false,false,
							new Path(pblogDfsBasePath + productName + "/" + month +"/" + day + "/" + sub[i]),
							new Path(pblogHdfsBasePath + productName + "/" + month +"/" + day + "/" + sub[i]));
					
					System.out.println(pblogDfsBasePath + productName + "/" + month +"/" + day + "/" + sub[i]);
				}catch(Exception e){}
			}
		}else if(date.length() == 12){
			// Minute runs copy only for pvinsight, and only the single file named exactly after
			// the 12-digit date.
			if(productName.equals("pvinsight")){
				//copy the file missing in hdfs from dfs
				if(!fileSys.exists(new Path(pblogHdfsBasePath + productName + "/" + month +"/" + day + "/" + date))){
					try{
						fileSys.copyFromLocalFile(false,false,
								new Path(pblogDfsBasePath + productName + "/" + month +"/" + day + "/" + date),
								new Path(pblogHdfsBasePath + productName + "/" + month +"/" + day + "/" + date));
						System.out.println(pblogDfsBasePath + productName + "/" + month +"/" + day + "/" + date);						
					}catch(Exception e){}
				}
			}
		}
		
		// Listed again so the counts and matches below see the files just copied.
		fs = fileSys.listStatus(inPath);
		// HDFS lists a missing directory as null, the local file system as empty
		if(fs == null) fs = new FileStatus[0];
		// A day run reads the whole day directory; hour and minute runs start from null and get
		// input only from matching file names.
		String[] paths = new String[1];
		paths[0] = inputPath;
		if(date.length()>8){
			paths = null;
		}
		List<String> pathList = new ArrayList<String>();
		
		// This repair pass runs for every date length. A zero-length HDFS file is overwritten from
		// the local copy of the same name; if that copy is missing, the IOException is not caught
		// and ends the run.
		for(int i=0;i<fs.length;i++)
		{
			String fn = fs[i].getPath().getName();
			if(date.length() == 10 && fn.indexOf(date)!=-1)
			{
				pathList.add(fs[i].getPath().toString());
			}else if(date.length()==12 && fn.indexOf(date)!=-1){
				pathList.add(fs[i].getPath().toString());
			}
			
			if(fs[i].getLen() <= 0)
			{
				fileSys.copyFromLocalFile(false,true,
						new Path(pblogDfsBasePath + productName + "/" + month +"/" + day + "/" + fn),
						fs[i].getPath());
			}
		}
		
		// For a day run pathList stays empty, so the directory path set above is kept.
		if(pathList.size()>0)
		{
			paths = new String[pathList.size()];
			for( int i=0;i<pathList.size();i++)
				paths[i] = pathList.get(i);
		}
		
		if(date.length() == 8){
			//检查log数目是否足够
			if(productName.equals("pvinsight")){
				// The threshold comes from pvinsight.day.lognum, defaulting to 288; the count is
				// taken from the listing made before the repair pass.
				if(fs.length < conf.getInt("pvinsight.day.lognum", 288)) {
					//修复0byte的log并通知管理员
					for(int i = 0; i<fs.length;i++)
					{
						if(fs[i].getLen() <= 0)
						{
							String fn = fs[i].getPath().getName();
							fileSys.copyFromLocalFile(false,true,
									new Path(pblogDfsBasePath + productName + "/" + month +"/" + day + "/" + fn),
									fs[i].getPath());
						}
					}
					// A short pvinsight day raises an alert and runs no job.
					alert("log Num is " + fs.length,productName,date,inputPath,jarName,mapredConfs.toString());
					return;
				}
			}else{
				// Other products use uigs.day.lognum, defaulting to 384.
				if(fs.length < conf.getInt("uigs.day.lognum", 384)) {
					//修复0byte的log并通知管理员
					for(int i = 0; i<fs.length;i++)
					{
						if(fs[i].getLen() <= 0)
						{
							String fn = fs[i].getPath().getName();
							fileSys.copyFromLocalFile(false,true,
									new Path(pblogDfsBasePath + productName + "/" + month +"/" + day + "/" + fn),
									fs[i].getPath());
						}
					}
					alert("log Num is " + fs.length,productName,date,inputPath,jarName,mapredConfs.toString());
					// Only web stops on a short day; for example, product "news" with 300 files
					// alerts and still runs its jobs.
					if(productName.equals("web") || productName.equals("pvinsight")){
						return;
					}
				}
			}
		}else if(date.length() == 10){
			if(productName.equals("pvinsight")){
				// A pvinsight hour needs exactly 12 matching files; 11 or 13 raises an alert and
				// stops.
				if(paths == null || paths.length != 12){
					//通知管理员
					alert("pvinsight log Num is " + fs.length,productName,date,inputPath,jarName,mapredConfs.toString());
					return;
				}
			}
		}
		
		// Null remains for hour or minute runs with no matching file, and for lengths other than
		// 8, 10 and 12.
		if(paths == null)
		{
			alert("inputPath is null",productName,date,inputPath,jarName,mapredConfs.toString());
			return;
		}
		
		driver(paths,productName,date,mapredConfs,jarName,dbConf, localOutputPath);
	}
	
	/**
	 * @param inputPath
	 * @param productName
	 * @param date
	 * @param mapredConfs
	 * @param jarName
	 * @param dbConf
	 * @throws IOException
	 */
	public static void driver(String[] inputPath, String productName,String date, MapRedConfigure[] mapredConfs, String jarName, DBConfigure dbConf) throws IOException {
		driver( inputPath,  productName, date,  mapredConfs,  jarName,  dbConf,null);
	}
	
	/**
	 * 
	 * @param inputPath  在hadoop上的输入路径
	 * @param productName
	 * @param date
	 * @param mapredConfs
	 * @param jarName
	 * @param localOutputPath
	 * @throws IOException
	 */
	public static void driver(String[] inputPath, String productName,String date, MapRedConfigure[] mapredConfs, String jarName, String localOutputPath) throws IOException{
		driver( inputPath,  productName, date,  mapredConfs,  jarName, null, localOutputPath);
	}
	
	/**
	 * 
	 * @param inputPath  在hadoop上的输入路径
	 * @param productName
	 * @param date 日期时间
	 * @param mapredConfs Mapper配置信息，“productId,k,v”的计算过程逻辑配置，数组对象可配置多条
	 * @param jarName jar包的名称
	 * @param dbConf 目标数据库配置
	 * @param localOutputPath 本地输出路径
	 * @throws IOException
	 */
	private static void driver(String[] inputPath, String productName,String date, MapRedConfigure[] mapredConfs, 
			String jarName, DBConfigure dbConf, String localOutputPath) throws IOException {

		// At least one destination is required; both may be given.
		if(dbConf == null && localOutputPath == null){
			System.out.println("需要指定输出数据库或输出文件中的至少1个！");
			return ;
		}
		
		if(localOutputPath != null){
			// An existing directory is reused, an existing file is refused, and a missing path is
			// created with its parents.
			if (!localOutputPath.startsWith("/")){
				System.out.println("输出路径请指定绝对路径！");
				return;
			}
			
			File tempFile = new File(localOutputPath);
			if (tempFile.exists()) {
				if (tempFile.isDirectory()) {
					;// 目录已存在
				} else {
					System.out.println(localOutputPath + " 该文件已存在！");
					return;
				}
			} else {
				if(!tempFile.mkdirs()){
					System.out.println("无法创建指定目录 " + localOutputPath + " ！");
					return;
				}
			}
		}

		// 配置无效
		if(mapredConfs == null) {
			// String.valueOf is used because mapredConfs is null here.
			alert("Job faild!",productName,date,inputPath[0],jarName,String.valueOf(mapredConfs));
			return;
		}
		for(int i = 0; i < mapredConfs.length; i++){
			// Every entry is checked before any job is submitted, so one bad entry means no job
			// runs.
			if(mapredConfs[i] == null || mapredConfs[i].getMapperClass() == null) {
				alert("Job faild!",productName,date,inputPath[0],jarName,mapredConfs.toString());
				return;
			}
		}
		
		// Each configured job's output path is kept so that all of them can be deleted once the
		// final job finishes.
		Path[] tempOutPaths = new Path[mapredConfs.length];//temp路径(map输出，reduce输入、输出)
		RunningJob runStatus = null;
		JobConf jconf = null;
		Path tempOutPath = null;
		FileSystem fileSys = FileSystem.get(conf);
		// The loop stops after the first job whose status is not successful; runStatus is null
		// only before the first job.
		for(int k = 0; k < mapredConfs.length && (runStatus == null || runStatus.isSuccessful()); k++){
			jconf = new JobConf(conf);
			jconf.setJar(jarName);
			// The count includes the fixed final job, so two configurations give "1/3", "2/3" and
			// then "3/3".
			jconf.setJobName(productName + " UIGS Count " + (k+1) + "/" + (mapredConfs.length+1));
			
			// Unset types default to Text keys and IntWritable values for both map output and job
			// output.
			if(mapredConfs[k].getMapOutputKeyClass() != null)
				jconf.setMapOutputKeyClass(mapredConfs[k].getMapOutputKeyClass());
			else
				jconf.setMapOutputKeyClass(Text.class);
			if(mapredConfs[k].getMapOutputValueClass() != null)
				jconf.setMapOutputValueClass(mapredConfs[k].getMapOutputValueClass());
			else
				jconf.setMapOutputValueClass(IntWritable.class);
			if(mapredConfs[k].getOutputKeyClass() != null)
				jconf.setOutputKeyClass(mapredConfs[k].getOutputKeyClass());
			else
				jconf.setOutputKeyClass(Text.class);
			if(mapredConfs[k].getOutputValueClass() != null)
				jconf.setOutputValueClass(mapredConfs[k].getOutputValueClass());
			else
				jconf.setOutputValueClass(IntWritable.class);
			
			jconf.setMapperClass(mapredConfs[k].getMapperClass());
			if(mapredConfs[k].getReducerClass() != null)
				jconf.setReducerClass(mapredConfs[k].getReducerClass());
			if(mapredConfs[k].getCombinerClass() != null)
				jconf.setCombinerClass(mapredConfs[k].getCombinerClass());
			// Zero or a negative count means 12 reduce tasks.
			if(mapredConfs[k].getReduceTasksNum() > 0)
				jconf.setNumReduceTasks(mapredConfs[k].getReduceTasksNum());
			else
				jconf.setNumReduceTasks(12);
			
			Path[] inPath = new Path[inputPath.length];
			for(int i = 0; i < inputPath.length; i++){
				inPath[i] = new Path(inputPath[i]);
			}
			
			
			// Temporary output lives under today's date (not the processed date) plus the current
			// milliseconds.
			String tempop = "/root/pb/temp/" + ToolKits.getTodayString() + "/" + System.currentTimeMillis();
			
			tempOutPath = new Path(tempop);
			tempOutPaths[k] = tempOutPath;
			
			// The delete is skipped only when UIGSDebug is exactly "true".
			if(conf.get("UIGSDebug") == null || !conf.get("UIGSDebug").equals("true"))
				fileSys.delete(tempOutPath,true);
			
			FileInputFormat.setInputPaths(jconf, inPath);
			FileOutputFormat.setOutputPath(jconf, tempOutPath);
			// runJob blocks until the job ends.
			runStatus = JobClient.runJob(jconf);
			
			// Chaining: the next job reads this job's output. After the loop inputPath holds the
			// last temporary path, which is what the alert below reports.
			inputPath = new String[1];
			inputPath[0] = tempOutPath.toString();
		}
			
		boolean flag = false;
		if(runStatus != null && !runStatus.isSuccessful()){
			flag = true;
		}else {
			// The final job ignores the configured types and classes. It always reads the last
			// temporary output and counts Text keys into IntWritable values.
			jconf = new JobConf(conf);
			jconf.setJar(jarName);
			jconf.setJobName(productName + " UIGS Count " + (mapredConfs.length+1) + "/" + (mapredConfs.length+1));
			
			//mapper key、val指定的不是最终结果的key、val
			//reduce key、val指定的是最终的key、val，与自定义的reduce结果保持一致
			jconf.setMapOutputKeyClass(Text.class);
			jconf.setMapOutputValueClass(IntWritable.class);
			jconf.setOutputKeyClass(Text.class);
			jconf.setOutputValueClass(IntWritable.class);
			
			jconf.setNumReduceTasks(12);
			jconf.setMapperClass(UIGSUVMapper.class);
			jconf.setCombinerClass(UIGSReduce.class);
			jconf.setReducerClass(UIGSReduce.class);
			// UIGSPartitioner decides how keys are spread over the 12 reducers.
			jconf.setPartitionerClass(UIGSPartitioner.class);
			
			Path[] inPath = new Path[1];
			inPath[0] = tempOutPath;
			
			FileInputFormat.setInputPaths(jconf, inPath);
			
			String op = "/root/pb/temp/" + ToolKits.getTodayString() + "/" + System.currentTimeMillis();
			Path outPath = new Path(op);
			if(conf.get("UIGSDebug") == null || !conf.get("UIGSDebug").equals("true"))
				fileSys.delete(outPath,true);
			FileOutputFormat.setOutputPath(jconf, outPath);
	
			runStatus = JobClient.runJob(jconf);
	
			
			// FormatToDB receives both dbConf and localOutputPath, either of which may be null,
			// and writes the final output where they point.
			if(runStatus.isSuccessful()){
				try{
					System.out.println("Start toDB!!!!!");
					// A failure thrown while writing results sets flag, so it is alerted.
					FormatToDB.toDB(date,dbConf,localOutputPath,outPath,fileSys);
					System.out.println("End toDB!!!!!");
				}catch(Exception e){
					e.printStackTrace();
					flag = true;
				}
			}else{
				flag = true;
			}
			
			// In debug mode every intermediate and final output is left on HDFS.
			if(conf.get("UIGSDebug") == null || !conf.get("UIGSDebug").equals("true")){
				for(int i= 0;i<tempOutPaths.length;i++)
				{
					try{
						// Each intermediate delete is guarded, so one failure does not stop the
						// rest; the final output delete below is not guarded.
						fileSys.delete(tempOutPaths[i],true);
					}catch(Exception e){}
				}
				fileSys.delete(outPath,true);
			}
		}
		
		if(flag)
		{
			// Raised for a failed job at any stage and for an exception from FormatToDB.
			alert("Job faild!",productName,date,inputPath[0],jarName,mapredConfs.toString());
		}
	}
	
	/**
	 * 	错误处理
	message 消息内容  productName 产品名 date 日期 
	inputPath 在hadoop上的输入路径 jarName jar包的名称
	className 类名
	 */
	private static void alert(String message, String productName,String date,String inputPath,String jarName,String className)
	{
		System.out.println(message);
		MailConfigure mConf = new MailConfigure();
		mConf.setFromMail("alerts@mail.example");
		mConf.setPassword("MAIL_PASSWORD");
		mConf.setUsername("alerts");
		
		String mailTo[] = {"alerts@mail.example"};
		
		System.out.println("send mail!");

		try {
			// The message becomes one quoted argument with spaces turned into "/"; for example,
			// "log Num is 300" for web on 20090909 becomes
			// "warning[20090909]:<jar>,web,log/Num/is/300" in quotes.
			message = "\"warning[" + date + "]:" + jarName + "," + productName +"," + message + "\"";			
			String[] execCmd = {"sogou-alert", "-p", "OP_INFO_X_HADOOP_APP_MANAGE", "-d", message.replace(" ", "/")};
			// Waits for the external command to finish; any failure is only printed, so the caller
			// continues.
			Runtime.getRuntime().exec(execCmd).waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The date is used directly as the day directory, so this overload expects an 8-digit date.
	 */
	public static void driver(String date, String productName, 
			Class<? extends Mapper> theMapperClass, 
			String jarName
			) throws IOException {
				
		String month = date.substring(0, 6);
		// No slash is added after the date, so the temporary output becomes a sibling such as
		// ".../200909/20090909temp".
		String inputPath = pblogHdfsBasePath + productName + "/" + month + "/" + date;
		
		JobConf jconf = new JobConf(conf);
		jconf.setJar(jarName);
		FileSystem fileSys = FileSystem.get(conf);
		jconf.setJobName(productName + " UIGS Count 1/2");
		jconf.setMapOutputKeyClass(Text.class);
		jconf.setMapOutputValueClass(IntWritable.class);
		jconf.setOutputKeyClass(Text.class);
		jconf.setOutputValueClass(IntWritable.class);
		jconf.setMapperClass(theMapperClass);
		jconf.setCombinerClass(UIGSReduce.class);
		jconf.setReducerClass(UIGSReduce.class);
		jconf.setNumReduceTasks(6);
			
		Path inPath = new Path(inputPath);
		
		Path outPath = new Path(inputPath + "temp");
		// Clearing any output left from an earlier run lets the first job write to the same path.
		fileSys.delete(outPath,true);
	
		FileInputFormat.setInputPaths(jconf, new Path[]{inPath});
		FileOutputFormat.setOutputPath(jconf, outPath);
	
		FileStatus[] fs = null;
		try{
			fs = fileSys.listStatus(inPath);
		}catch(Exception e){}
		
		File f = new File(pblogDfsBasePath + productName + "/" + month + "/" + date );
		if(f.isDirectory())
		{
			String [] sub = f.list();
			// Unlike the date-based path above, hidden files are not skipped here.
			for(int i = 0 ; i<sub.length;i++)
			{
				//copy the files missing in hdfs from dfs
				if(fileSys.exists(new Path(pblogHdfsBasePath + productName + "/" + month +"/" + date + "/" + sub[i])))
					continue;
				
				try
				{
					fileSys.copyFromLocalFile(false,false,
							new Path(pblogDfsBasePath + productName + "/" + month +"/" + date + "/" + sub[i]),
							new Path(pblogHdfsBasePath + productName + "/" + month +"/" + date + "/" + sub[i]));
					
					System.out.println(pblogDfsBasePath + productName + "/" + month +"/" + date + "/" + sub[i]);
				}catch(Exception e){}
			}
		}
		
		fs = fileSys.listStatus(inPath);
		if(fs == null) fs = new FileStatus[0];
		// The job runs only when the file count is a non-zero multiple of 24. Otherwise zero-byte
		// files are repaired, but nothing runs and the day's report rows stay.
		if(fs.length > 0 && fs.length%24 == 0) {
			//修复0byte的log
			for(int i = 0; i<fs.length;i++)
			{
				if(fs[i].getLen() <= 0)
				{
					String fn = fs[i].getPath().getName();
					fileSys.copyFromLocalFile(false,true,
							new Path(pblogDfsBasePath + productName + "/" + month +"/" + date + "/" + fn),
							fs[i].getPath());
				}
			}
			
			// The first job's counts are read by the second job, which writes rows through
			// DBOutputFormat.
			JobClient.runJob(jconf);
			
			jconf = new JobConf(conf);
			jconf.setJar(jarName);
			jconf.setJobName("" + productName + " UIGS Count 2/2");
			jconf.setMapOutputKeyClass(Text.class);
			jconf.setMapOutputValueClass(IntWritable.class);
			jconf.setOutputKeyClass(Text.class);
			jconf.setOutputValueClass(IntWritable.class);
		
			// Two-argument form, so the user and password travel inside the URL.
			DBConfiguration.configureDB(jconf,
				"com.mysql.jdbc.Driver",
				// the URL holds the user and password: a user given here would override them
				getUIGSDBUrl());
			String [] s = {"date","productid","k","v"};
			// Must run before the job so the table exists and the date's earlier rows are gone;
			// without it a rerun would add a second set of rows.
			checkUIGSTable(productName + "ReportData",date);
			DBOutputFormat.setOutput(jconf,productName + "ReportData",s);
			jconf.setOutputFormat(DBOutputFormat.class);
			// date and productId are placed in the job configuration, where the tasks can read
			// them.
			jconf.set("date", date);
			jconf.set("productId", productName);
			jconf.setNumReduceTasks(2);
			jconf.setMapperClass(UIGSUVMapper.class);
			jconf.setCombinerClass(UIGSReduce.class);
			jconf.setReducerClass(UIGSDBReduce.class);
			FileInputFormat.setInputPaths(jconf, new Path[]{outPath});
			JobClient.runJob(jconf);
			// Reached only after both jobs return, so the temporary counts stay on HDFS if either
			// throws.
			fileSys.delete(outPath,true);
			
		}else {
			//修复0byte的log
			for(int i = 0; i<fs.length;i++)
			{
				if(fs[i].getLen() <= 0)
				{
					String fn = fs[i].getPath().getName();
					fileSys.copyFromLocalFile(false,true,
							new Path(pblogDfsBasePath + productName + "/" + month +"/" + date + "/" + fn),
							fs[i].getPath());
				}
			}
			System.out.println("日志不完整！");
		}
		
	}
	
	/**
	 * Probes the table with a one-row select. If the select succeeds, all rows for the date are
	 * deleted; if it throws, the table is taken as missing and created with date, productid, k, v
	 * and timestamp columns.
	 */
	private static void checkUIGSTable(String tableName,String date){
		Connection conn = null;
		try{
			conn = ToolKits.getConnection(
								"com.mysql.jdbc.Driver",
								getUIGSDBUrl());
			String sql = "select * from " + tableName + " limit 1";
			PreparedStatement pstmt   =   conn.prepareStatement(sql);   
		
			try{
				pstmt.executeQuery(); 
				pstmt.close();
				
				try{
					sql = "delete from " + tableName + " where date=?";
					pstmt   =   conn.prepareStatement(sql);   
					pstmt.setString(1, date);
					pstmt.executeUpdate();
					// A failed delete is only printed; the run goes on and the job may add rows
					// next to old ones.
					pstmt.close();
				}catch(Exception e){e.printStackTrace();}
			}catch(Exception e){
				// 表不存在时创建
				pstmt.close();
				sql = "CREATE TABLE `" + tableName + "` (" +
				  "`id` int(11) NOT NULL auto_increment," +
				  "`date` varchar(200) collate utf8_unicode_ci NOT NULL," +
				  "`productid` varchar(200) collate utf8_unicode_ci NOT NULL," +
				  "`k` varchar(2000) collate utf8_unicode_ci NOT NULL," +
				  "`v` int(11) NOT NULL," +
				  "`modifytime` timestamp NULL default CURRENT_TIMESTAMP on update CURRENT_TIMESTAMP," +
				  "PRIMARY KEY  (`id`)" +
				") ENGINE=MyISAM AUTO_INCREMENT=1 DEFAULT CHARSET=utf8 COLLATE=utf8_unicode_ci";
				pstmt = conn.prepareStatement(sql);
				pstmt.executeUpdate();
				pstmt.close();
			}
			conn.close();
		}catch(Exception e){
			e.printStackTrace();
			// conn may be null if getConnection threw, so close() is guarded.
			try{ conn.close(); }catch(Exception e1){}
		}
	}
	
	/**
	 * @param date YYYYMMDD
	 * @param productName
	 * @param theMapperClass
	 * @param theReducerClass
	 * @param jarName
	 * @param dbConf
	 */
	public static void driver(String date, String productName, 
			Class<? extends Mapper>[] theMapperClass,
			Class<? extends Reducer>[] theReducerClass, 
			String jarName, 
			DBConfigure dbConf) throws IOException { 
		// A non-null theReducerClass must be at least as long as theMapperClass, because it is
		// indexed in step with it. Null leaves every reducer unset.
		MapRedConfigure[] mapredConfs = new MapRedConfigure[theMapperClass.length];
		for(int i=0; i<theMapperClass.length;i++){
			mapredConfs[i] = new MapRedConfigure();
			mapredConfs[i].setMapperClass(theMapperClass[i]);
			if(theReducerClass != null)
				mapredConfs[i].setReducerClass(theReducerClass[i]);
		}
		// Same wiring as the overload above, but the output goes to the database.
		driver(date, productName, mapredConfs, jarName, dbConf, null);
	}	
	
	/**
	 * @param date YYYYMMDD
	 * @param productName
	 * @param theMapperClass
	 * @param theReducerClass
	 * @param jarName
	 * @param localOutputPath
	 */
	public static void driver(String date, String productName, 
			Class<? extends Mapper>[] theMapperClass,
			Class<? extends Reducer>[] theReducerClass, 
			String jarName, 
			String localOutputPath) throws IOException { 
		// Local-output twin of the previous overload, with the same pairing of mapper and reducer
		// arrays.
		MapRedConfigure[] mapredConfs = new MapRedConfigure[theMapperClass.length];
		for(int i=0; i<theMapperClass.length;i++){
			mapredConfs[i] = new MapRedConfigure();
			mapredConfs[i].setMapperClass(theMapperClass[i]);
			if(theReducerClass != null)
				mapredConfs[i].setReducerClass(theReducerClass[i]);
		}
		driver(date, productName, mapredConfs, jarName, null, localOutputPath);
	}
	
	/**
	 * @param inputPath
	 * @param productName
	 * @param date
	 * @param theMapperClass
	 * @param theReducerClass
	 * @param jarName
	 * @param localOutputPath
	 */
	public static void driver(String[] inputPath, String productName, String date,
			Class<? extends Mapper>[] theMapperClass,
			Class<? extends Reducer>[] theReducerClass, 
			String jarName, 
			String localOutputPath) throws IOException{
		// Skips the date-based file checks, so the given paths go straight to the job chain.
		MapRedConfigure[] mapredConfs = new MapRedConfigure[theMapperClass.length];
		for(int i=0; i<theMapperClass.length;i++){
			mapredConfs[i] = new MapRedConfigure();
			mapredConfs[i].setMapperClass(theMapperClass[i]);
			if(theReducerClass != null)
				mapredConfs[i].setReducerClass(theReducerClass[i]);
		}
		driver(inputPath, productName, date, mapredConfs, jarName, null, localOutputPath);
	}
	
	
	public static void driver(String[] inputPath, String productName, String date,
			Class<? extends Mapper>[] theMapperClass,
			Class<? extends Reducer>[] theReducerClass, 
			String jarName, 
			DBConfigure dbConf) throws IOException {
		// Database twin of the previous overload; date here only names rows and alerts.
		MapRedConfigure[] mapredConfs = new MapRedConfigure[theMapperClass.length];
		for(int i=0; i<theMapperClass.length;i++){
			mapredConfs[i] = new MapRedConfigure();
			mapredConfs[i].setMapperClass(theMapperClass[i]);
			if(theReducerClass != null)
				mapredConfs[i].setReducerClass(theReducerClass[i]);
		}
		driver(inputPath, productName, date, mapredConfs, jarName, dbConf, null);
	} 
	
	public static void main(String[] args) throws Exception{
		// Parses a fixed 12-digit string and runs no job.
		Long.parseLong("200911030945");
	}

}
