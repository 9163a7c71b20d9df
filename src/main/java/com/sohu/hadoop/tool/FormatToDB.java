/*
 * Loads tab-separated count data into MySQL tables, into local tab-separated files, or both. The
 * public newToDB reads lines of the form "table::title<TAB>value", with one thread per input file,
 * and turns each value into column counts through HadoopTools.valFormatToHm. When writing local
 * files it makes two passes: the first collects each table's columns, the second writes a header
 * and rows into one file per table, and lock1 guards the maps and streams the threads share. toDB
 * and both formatToDB overloads take "table::title::column" keys instead, read from files or from
 * a report table, and group the counts by table and title before inserting them. createTargerTable
 * creates any table that fails a probe select.
 */
package com.sohu.hadoop.tool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class FormatToDB {

	/**
	 * Read only by the report-table getDataHm, which takes its database URL from the uigs.db.url
	 * setting and falls back to the inline default.
	 */
	private static Configuration conf = new Configuration();
	static {
		// Registers driver.xml as a default resource for Hadoop Configuration objects, so the
		// database URL can be set in that file.
		Configuration.addDefaultResource("driver.xml");
	}

	/**
	 * Zero-length array used only as a monitor; every block that reads or changes the shared table
	 * maps or output streams synchronizes on it.
	 */
	private static byte[] lock1 = new byte[0];

	/**
	 * Runs the database load when dbConf is non-null, then the local file output when
	 * localOutputPath is non-empty; the two steps are independent and either can be skipped.
	 * Exceptions are printed, never thrown, so the caller cannot tell a failed load. The date is
	 * passed unchanged, and each worker pads it itself.
	 */
	public static void newToDB(String date, DBConfigure dbConf,
			String localOutputPath, Path f, FileSystem fileSys) {
		if (dbConf != null) {
			try {

				// shared by the file threads: its column maps are read and changed under lock1
				Map<String, Map> createTableHm = new ConcurrentHashMap<String, Map>();
				// A directory is loaded with one thread for each direct child file; subdirectories
				// are skipped, not descended into.
				if (fileSys.getFileStatus(f).isDir()) {
					FileStatus[] fs = fileSys.listStatus(f);
					// Holds one file's arguments so that run can call the private per-file
					// newToDB; all instances share the same createTableHm, which lets threads see
					// tables that other files created.
					class ThreadToDB extends Thread {
						Path f = null;
						FileSystem fileSys = null;
						String date = null;
						DBConfigure dbConf = null;
						Map<String, Map> createTableHm = null;

						ThreadToDB(Path f, FileSystem fileSys, String date,
								DBConfigure dbConf, Map<String, Map> createTableHm) {
							this.f = f;
							this.fileSys = fileSys;
							this.date = date;
							this.dbConf = dbConf;
							this.createTableHm = createTableHm;
						}

						/**
						 * Prints the file name once the load returns, even when lines failed,
						 * because the per-file loader only prints its errors.
						 */
						public void run() {
							newToDB(this.f, this.fileSys, this.date, this.dbConf,
									this.createTableHm);
							System.out.println(this.f.getName() + " done.");
						}
					}

					// Indexed like fs, so slots for subdirectories stay null and the join loop
					// must skip them.
					ThreadToDB[] t = new ThreadToDB[fs.length];
					for (int i = 0; i < fs.length; i++) {
						if (!fs[i].isDir()) {
							t[i] = new ThreadToDB(fs[i].getPath(), fileSys, date,
									dbConf, createTableHm);
							t[i].start();
						}
					}
					// Waits for every loader thread before local output begins, so the two steps
					// never read the input at the same time.
					for (int i = 0; i < t.length; i++) {
						if (t[i] != null)
							t[i].join();
					}
				} else {
					// A single file is loaded on the calling thread with the same shared-map
					// logic.
					newToDB(f, fileSys, date, dbConf, createTableHm);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Local output is optional; a null or empty path ends the method after the database step.
		if (localOutputPath == null || localOutputPath.equals("")) {
			return;
		}
		try {
			// One open stream per table name; the writing pass creates each stream on first use,
			// and they are closed only after all writers finish.
			Map<String, FileOutputStream> osHm = new HashMap<String, FileOutputStream>();
			// Maps each table to a TreeMap from column name to position. The TreeMap keeps columns
			// sorted, so every file of a table uses the same column order: columns pv and clicks
			// become clicks=1, pv=2.
			Map<String, TreeMap<String, Integer>> createTableHm = new HashMap<String, TreeMap<String, Integer>>();
			if (fileSys.getFileStatus(f).isDir()) {
				FileStatus[] fs = fileSys.listStatus(f);
				// Runs one of two passes over a file. The three-argument constructor leaves date
				// and localOutputPath null, which run treats as the column-collecting pass; the
				// six-argument constructor sets up the row-writing pass.
				class ToLocalFolder extends Thread {
					Path f = null;
					FileSystem fileSys = null;
					String date = null;
					String localOutputPath = null;
					Map<String, FileOutputStream> osHm = null;
					Map<String, TreeMap<String, Integer>> createTableHm = null;

					ToLocalFolder(Path f, FileSystem fileSys, String date,
							String localOutputPath,
							Map<String, TreeMap<String, Integer>> createTableHm,
							Map<String, FileOutputStream> osHm) {
						this.f = f;
						this.fileSys = fileSys;
						this.date = date;
						this.localOutputPath = localOutputPath;
						this.createTableHm = createTableHm;
						this.osHm = osHm;
					}

					ToLocalFolder(Path f, FileSystem fileSys,
							Map<String, TreeMap<String, Integer>> createTableHm) {
						this.f = f;
						this.fileSys = fileSys;
						this.createTableHm = createTableHm;

					}

					public void run() {
						// Only both fields being null selects the collecting pass; a null date
						// with a non-null path still runs the writing pass.
						if (this.date == null && this.localOutputPath == null) {
							newToLocalFolder(this.f, this.fileSys,
									this.createTableHm);
						} else {
							newToLocalFolder(this.f, this.fileSys, this.date,
									this.localOutputPath, this.createTableHm,
									this.osHm);
							// Only the writing pass reports completion.
							System.out.println(this.f.getName() + " done.");
						}
					}
				}

				// first pass: collect the columns of every table
				ToLocalFolder[] t = new ToLocalFolder[fs.length];
				for (int i = 0; i < fs.length; i++) {
					if (!fs[i].isDir()) {
						t[i] = new ToLocalFolder(fs[i].getPath(), fileSys,
								createTableHm);
						t[i].start();
					}
				}
				for (int i = 0; i < t.length; i++) {
					if (t[i] != null)
						t[i].join();
				}

				// number the columns; position 0 is reserved for the title
				Iterator<String> ite = createTableHm.keySet().iterator();
				// Positions start at 1 and follow TreeMap key order, so columns clicks and pv get
				// clicks=1 and pv=2, and each row array holds the column count plus 1 slots.
				while (ite.hasNext()) {
					String table = ite.next();
					Iterator<String> ite1 = createTableHm.get(table).keySet()
							.iterator();
					int num = 1;
					while (ite1.hasNext()) {
						String col = ite1.next();
						createTableHm.get(table).put(col, num);
						num++;
					}
				}

				// second pass: write the rows
				for (int i = 0; i < fs.length; i++) {
					// Reuses t; every first-pass thread has already joined, so its slot can be
					// overwritten.
					if (!fs[i].isDir()) {
						t[i] = new ToLocalFolder(fs[i].getPath(), fileSys,
								date, localOutputPath, createTableHm, osHm);
						t[i].start();
					}
				}
				for (int i = 0; i < t.length; i++) {
					if (t[i] != null)
						t[i].join();
				}

				// Streams are closed only after every writer has joined, because threads reading
				// different files append to the same table's stream.
				Iterator<String> osIte = osHm.keySet().iterator();
				while (osIte.hasNext()) {
					String table = osIte.next();
					osHm.get(table).close();
				}
			} else {
				// A single input file runs the same two passes one after the other on the calling
				// thread, with the same column numbering in between.
				newToLocalFolder(f, fileSys, createTableHm);
				Iterator<String> ite = createTableHm.keySet().iterator();
				while (ite.hasNext()) {
					String table = ite.next();
					Iterator<String> ite1 = createTableHm.get(table).keySet()
							.iterator();
					int num = 1;
					while (ite1.hasNext()) {
						String col = ite1.next();
						createTableHm.get(table).put(col, num);
						num++;
					}
				}
				newToLocalFolder(f, fileSys, date, localOutputPath,
						createTableHm, osHm);

				Iterator<String> osIte = osHm.keySet().iterator();
				while (osIte.hasNext()) {
					String table = osIte.next();
					osHm.get(table).close();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Inserts one row per line of one file. The first line seen for a table, by any thread,
	 * records its columns, makes sure the table exists and, when clearOfDate is set, deletes that
	 * date's rows. A later line whose insert fails triggers an ALTER TABLE for each column not yet
	 * recorded, then one retry. A failing line is printed and skipped. Each file opens and closes
	 * its own connection.
	 */
	private static void newToDB(Path f, FileSystem fileSys, String date,
			DBConfigure dbConf, Map<String, Map> createTableHm) {
		try {
			if (dbConf == null) {
				return;
			}
			// For datetime columns the date is padded on the right with zeros to 14 characters, so
			// 20090902 becomes 20090902000000; longer dates are left as given.
			if (dbConf.getDateType().equals(DBConfigure.DateType.datetime)) {
				if (date.length() < 14) {
					int len = 14 - date.length();
					for (int i = 0; i < len; i++) {
						date += "0";
					}
				}
			}
			String strCode = "";
			// Only a latin1 database sets strCode, which switches on the GBK re-encoding of the
			// title before it is bound.
			if (dbConf.getDbCharset().equals(DBConfigure.DBCharset.latin1)) {
				strCode = "ISO-8859-1";
			}
			Connection conn = ToolKits.getConnection(dbConf);
			PreparedStatement pstmt = null;
			// A directory path loads nothing here.
			if (fileSys.getFileStatus(f).isDir()) {

			} else {
				FSDataInputStream in = fileSys.open(f);
				BufferedReader bufferedreader = new BufferedReader(
						new InputStreamReader(in, "UTF-8"));
				String strLine = null;
				while ((strLine = bufferedreader.readLine()) != null) {
					try {
						// A line without a tab, or a key without "::", makes indexOf return -1 and
						// substring throw; the catch at the end of the loop then prints and skips
						// the line. For example, "pv::home%20page<TAB>..." gives table pv and raw
						// title home%20page.
						String key = strLine.substring(0, strLine.indexOf("\t"));
						String value = strLine.substring(strLine.indexOf("\t") + 1,
								strLine.length());
						int index = key.indexOf("::");
						String table = key.substring(0, index);
						String title = key.substring(index + 2, key.length());
						try {
							// Titles are URL-decoded; on a malformed escape the error is printed
							// and the raw title is kept.
							title = URLDecoder.decode(title, "utf-8");
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The resulting column names become this line's SQL column list, and their
						// counts become the inlined values.
						Map<String, Long> colvHm = HadoopTools.valFormatToHm(
								value, 1);

						// Check and create run under lock1 so that only one thread creates a given
						// table and clears its date. Other threads block until the delete is done,
						// so they never insert rows that the delete would then remove.
						// createTargerTable probes every table in the map, not only the new one.
						synchronized (lock1) {
							if (!createTableHm.containsKey(table)) {
								// A copy of the first line's columns becomes the known-column set
								// that the retry path checks before altering the table.
								createTableHm.put(table, new HashMap<String, Long>(colvHm));
								createTargerTable(createTableHm, dbConf);
								if (dbConf.isClearOfDate()) {
									try {
										String sql = "delete from " + table
												+ " where "
												+ dbConf.getDateColName() + "=?";
										pstmt = conn.prepareStatement(sql);
										pstmt.setString(1, date);
										pstmt.executeUpdate();
										pstmt.close();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

							}
						}

						// True for every line once the block above has run, because entries are
						// never removed from createTableHm.
						if (createTableHm.containsKey(table)) {

							// Builds the column list and the value list in colvHm's iteration
							// order, so {a=3,b=5} gives `a`,`b` and 3,5. Counts are written into
							// the SQL text; only the title and the date are bound.
							String keys = "";
							String values = "";
							Iterator<String> colIte = colvHm.keySet().iterator();
							while (colIte.hasNext()) {
								String dbkey = colIte.next();
								long dbvalue = colvHm.get(dbkey);
								if (keys.equals("")) {
									keys = "`" + dbkey + "`";
								} else {
									keys += ",`" + dbkey + "`";
								}
								if (values.equals("")) {
									values += dbvalue;
								} else {
									values += "," + dbvalue;
								}
							}

							// A line with no columns inserts nothing. Title and date take
							// placeholders 1 and 2, and the per-table expressions from
							// getPerColumnMap are appended after them exactly as written in the
							// configuration.
							if (!keys.equals("")) {
								keys += ",title," + dbConf.getDateColName();
								values += ",?,?";
								try {
									@SuppressWarnings("rawtypes")
									Map perhm = dbConf.getPerColumnMap();
									if (perhm != null && perhm.containsKey(table)) {
										@SuppressWarnings("rawtypes")
										Map addcolHm = (Map) perhm
												.get(table);
										Iterator<String> addcolite = addcolHm
												.keySet().iterator();
										while (addcolite.hasNext()) {
											String addcol = addcolite.next();
											String expression = (String) addcolHm
													.get(addcol);
											keys += ",`" + addcol + "`";
											values += "," + expression;
										}
									}
								} catch (Exception ee) {
									ee.printStackTrace();
								}
								String sql = "insert into " + table + " (" + keys
										+ ") values (" + values + ")";
								try {
									pstmt = conn.prepareStatement(sql);
									// For latin1, the title's GBK bytes are read back as
									// ISO-8859-1, one character per byte, so a two-byte GBK
									// character becomes two latin1 characters.
									if (!strCode.equals("")) {
										title = new String(title.getBytes("GBK"),
												strCode);
									}
									pstmt.setString(1, title);
									pstmt.setString(2, date);
									pstmt.executeUpdate();
									pstmt.close();
								} catch (Exception ee) {
									// the insert may fail on columns the table lacks yet: add them and retry
									String addColSql = "";
									try {
										try {
											// Under lock1, each column of this line that is
											// missing from the table's known set is added as a
											// bigint defaulting to 0 and then recorded, so another
											// thread that meets the same column skips its ALTER.
											// When every column is already known, nothing is
											// altered and the retry repeats the same insert.
											synchronized (lock1) {
												colIte = colvHm.keySet().iterator();
												while (colIte.hasNext()) {
													String dbkey = colIte.next();
													if (!createTableHm.get(table)
															.containsKey(dbkey)) {
														addColSql = "alter table "
																+ table
																+ " add `"
																+ dbkey
																+ "` bigint(40) default '0'";
														pstmt = conn
																.prepareStatement(addColSql);
														pstmt.executeUpdate();
														pstmt.close();
														// Only the keys of the known-column map are ever
														// checked.
														createTableHm.get(table).put(
																dbkey, values);
													}
												}
											}
										} catch (Exception e) {
											e.printStackTrace();
										}

										// The retry runs outside lock1 and runs even if the ALTER
										// step failed; if the retry fails too, the error is
										// printed and the line is dropped.
										pstmt = conn.prepareStatement(sql);
										pstmt.setString(1, title);
										pstmt.setString(2, date);
										pstmt.executeUpdate();
										pstmt.close();

									} catch (Exception ex1) {
										ex1.printStackTrace();
									}
								}
							}
						}
					} catch (Exception ee) {
						ee.printStackTrace();
						System.out.println(strLine);
					}
				}
				in.close();
			}
			if (conn != null) {
				conn.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Second pass for one file: appends each line's counts as a row to its table's stream,
	 * creating the stream and its header the first time the table is seen. Column positions come
	 * from the numbered createTableHm, so the first pass and the numbering must already have run.
	 * Each line is handled entirely under lock1, so rows from different threads never interleave
	 * inside a file.
	 */
	private static void newToLocalFolder(Path f, FileSystem fileSys,
			String date, String localOutputPath,
			Map<String, TreeMap<String, Integer>> createTableHm,
			Map<String, FileOutputStream> osHm) {
		try {
			if (fileSys.getFileStatus(f).isDir()) {

			} else {
				FSDataInputStream in = fileSys.open(f);
				BufferedReader bufferedreader = new BufferedReader(
						new InputStreamReader(in, "UTF-8"));
				String strLine = null;
				while ((strLine = bufferedreader.readLine()) != null) {
					try {
						String key = strLine.substring(0, strLine.indexOf("\t"));
						String value = strLine.substring(strLine.indexOf("\t") + 1,
								strLine.length());
						int index = key.indexOf("::");
						String table = key.substring(0, index);
						String title = key.substring(index + 2, key.length());
						
						try {
							title = URLDecoder.decode(title, "utf-8");
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						Map<String, Long> colvHm = HadoopTools.valFormatToHm(
								value, 1);

						// Rows are written only for tables the first pass saw, and only when a
						// stream map is supplied.
						if (createTableHm.containsKey(table) && osHm != null) {
							synchronized (lock1) {
								if (!osHm.containsKey(table)) {
									// The file is named table.date under localOutputPath; passing
									// false truncates any earlier file with that name.
									osHm.put(table, new FileOutputStream(
											localOutputPath + "/" + table
													+ "." + date, false));
									// The header puts title at position 0 and each column at its
									// number, so a=1, b=2 gives "title\ta\tb".
									String[] t = new String[createTableHm
											.get(table).size() + 1];
									t[0] = "title";
									Iterator<String> colIte = createTableHm
											.get(table).keySet().iterator();
									while (colIte.hasNext()) {
										String col = colIte.next();
										t[createTableHm.get(table).get(col)] = col;
									}
									StringBuffer bf = new StringBuffer();
									for (int i = 0; i < t.length; i++) {
										if(i>0)bf.append("\t");
										if(t[i]!=null)bf.append(t[i]);
									}
									bf.append("\n");
									osHm.get(table).write(
											bf.toString().getBytes("UTF-8"));
								}
								// Each row is as wide as the header, and columns missing from this
								// line print as 0; with a=1, b=2, a line holding only b=7 gives
								// "title\t0\t7".
								String[] v = new String[createTableHm.get(table)
										.size() + 1];
								v[0] = title;
								Iterator<String> colIte = colvHm.keySet()
										.iterator();
								while (colIte.hasNext()) {
									String col = colIte.next();
									v[createTableHm.get(table).get(col)] = colvHm
											.get(col) + "";
								}
								StringBuffer bf = new StringBuffer();
								for (int i = 0; i < v.length; i++) {
									if(i>0)bf.append("\t");
									if(v[i]!=null)bf.append(v[i]);
									else bf.append(0);
								}
								
								bf.append("\n");
								osHm.get(table).write(
										bf.toString().getBytes("UTF-8"));
							}
						}
					} catch (Exception ee) {
						ee.printStackTrace();
						System.out.println(strLine);
					}
				}
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * First pass for one file: adds each table's column names from every line into the shared
	 * TreeMap with placeholder position 0, which the caller renumbers afterwards. Titles and
	 * counts are parsed but not kept.
	 */
	private static void newToLocalFolder(Path f, FileSystem fileSys,
			Map<String, TreeMap<String, Integer>> createTableHm) {
		try {
			if (fileSys.getFileStatus(f).isDir()) {

			} else {
				FSDataInputStream in = fileSys.open(f);
				BufferedReader bufferedreader = new BufferedReader(
						new InputStreamReader(in, "UTF-8"));
				String strLine = null;
				while ((strLine = bufferedreader.readLine()) != null) {
					try {
						String key = strLine.substring(0, strLine.indexOf("\t"));
						String value = strLine.substring(strLine.indexOf("\t") + 1,
								strLine.length());
						int index = key.indexOf("::");
						String table = key.substring(0, index);
						String title = key.substring(index + 2, key.length());
						try {
							title = URLDecoder.decode(title, "utf-8");
						} catch (Exception e) {
							e.printStackTrace();
						}
						Map<String, Long> colvHm = HadoopTools.valFormatToHm(
								value, 1);
						// Both the create-if-absent and add-if-absent steps run under lock1,
						// because threads for several files add to the same maps.
						synchronized (lock1) {
							if (!createTableHm.containsKey(table)) {
								createTableHm
										.put(table, new TreeMap<String, Integer>());
							}
							Iterator<String> colIte = colvHm.keySet().iterator();
							while (colIte.hasNext()) {
								String col = colIte.next();
								if (!createTableHm.get(table).containsKey(col)) {
									createTableHm.get(table).put(col, 0);
								}
							}
						}
					} catch (Exception ee) {
						ee.printStackTrace();
						System.out.println(strLine);
					}
				}
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads each direct child file of a directory through getDataHm and the map-based toDB, one
	 * file at a time on the calling thread; a plain file path loads nothing. Any exception,
	 * including one that toDB rethrows, ends the loop, so the remaining files are not loaded.
	 */
	protected static void toDB(String date, DBConfigure dbConf,
			String localOutputPath, Path f, FileSystem fileSys) {
		try {
			if (fileSys.getFileStatus(f).isDir()) {
				FileStatus[] fs = fileSys.listStatus(f);
				for (int i = 0; i < fs.length; i++) {
					if (!fs[i].isDir()) {
						@SuppressWarnings("rawtypes")
						Map dataHm = getDataHm(fs[i].getPath(), fileSys);
						toDB(date, dataHm, dbConf, localOutputPath);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			// thrown on, so that the driver alerts the failed load
			throw new RuntimeException(e);
		}
		return;
	}

	/**
	 * Writes one file's grouped data. dataHm maps table to title to column counts, and its
	 * uigs_createTableHm entry holds each table's column set. When dbConf is set, it creates
	 * missing tables, optionally clears the date and inserts one row per title. Then, when
	 * localOutputPath is set, it writes one file per table, named after the table. Failures
	 * outside the per-row catches are rethrown.
	 */
	@SuppressWarnings("rawtypes")
	private static void toDB(String date, Map<String, Map> dataHm,
			DBConfigure dbConf, String localOutputPath) {
		// Removing the column-set entry first keeps it out of both the insert loop and the file
		// loop.
		Map<String, Map> createTableHm = dataHm.get("uigs_createTableHm");
		dataHm.remove("uigs_createTableHm");
		try {
			if (dbConf != null) {
				if (dbConf.getDateType().equals(DBConfigure.DateType.datetime)) {
					if (date.length() < 14) {
						int len = 14 - date.length();
						for (int i = 0; i < len; i++) {
							date += "0";
						}
					}
				}
				Iterator<String> ite = dataHm.keySet().iterator();
				String strCode = "";
				if (dbConf.getDbCharset().equals(DBConfigure.DBCharset.latin1)) {
					strCode = "ISO-8859-1";
				}

				Connection conn = ToolKits.getConnection(dbConf);
				// Tables missing from the database are created once, up front, with every column
				// seen in this file; tables that already exist are left unchanged.
				createTargerTable(createTableHm, dbConf);
				PreparedStatement pstmt = null;
				while (ite.hasNext()) {
					String table = ite.next();
					// Clearing runs for each table before its rows, so loading the same date again
					// replaces that date's rows rather than adding a second copy.
					if (dbConf.isClearOfDate()) {
						try {
							String sql = "delete from " + table + " where "
									+ dbConf.getDateColName() + "=?";
							pstmt = conn.prepareStatement(sql);
							pstmt.setString(1, date);
							pstmt.executeUpdate();
							pstmt.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					Map<String, Map> tableHm = dataHm.get(table);
					Iterator<String> tbIte = tableHm.keySet().iterator();
					while (tbIte.hasNext()) {
						String title = tbIte.next();
						Map<String, Integer> colvHm = tableHm.get(title);
						String keys = "";
						String values = "";
						// Each title's counts come from a TreeMap, so columns are listed in sorted
						// order and values are inlined as integers.
						Iterator<String> colIte = colvHm.keySet().iterator();
						while (colIte.hasNext()) {
							String key = colIte.next();
							int value = colvHm.get(key);
							if (keys.equals("")) {
								keys = "`" + key + "`";
							} else {
								keys += ",`" + key + "`";
							}
							if (values.equals("")) {
								values += value;
							} else {
								values += "," + value;
							}
						}

						if (!keys.equals("")) {
							keys += ",title," + dbConf.getDateColName();
							values += ",?,?";
							try {
								Map perhm = dbConf.getPerColumnMap();
								if (perhm != null && perhm.containsKey(table)) {
									Map addcolHm = (Map) perhm.get(table);
									Iterator<String> addcolite = addcolHm
											.keySet().iterator();
									while (addcolite.hasNext()) {
										String addcol = addcolite.next();
										String expression = (String) addcolHm
												.get(addcol);
										keys += ",`" + addcol + "`";
										values += "," + expression;
									}
								}
							} catch (Exception ee) {
								ee.printStackTrace();
							}
							String sql = "insert into " + table + " (" + keys
									+ ") values (" + values + ")";
							try {
								pstmt = conn.prepareStatement(sql);
								if (!strCode.equals("")) {
									title = new String(title.getBytes("GBK"),
											strCode);
								}
								pstmt.setString(1, title);
								pstmt.setString(2, date);
								pstmt.executeUpdate();
								pstmt.close();
							} catch (Exception ee) {
								ee.printStackTrace();
								System.out.println(sql);
							}
						}
					}
				}

				conn.close();
			}
			// File output runs after the database step; with a null dbConf it is the only output.
			if (localOutputPath == null || localOutputPath.equals("")) {
				return;
			}
			// Gives each table an index into os and each table_column pair a position starting at
			// 2, so columns a and b give title, date, a, b. The order follows the HashMap's
			// iteration, and it is the same for the header and the rows because both read hmCol.
			Iterator<String> ite = createTableHm.keySet().iterator();
			Map<String, Integer> hmTb = new HashMap<String, Integer>();
			Map<String, Integer> hmCol = new HashMap<String, Integer>();
			FileOutputStream[] os = new FileOutputStream[createTableHm.size()];
			int tNum = 0;
			while (ite.hasNext()) {
				String table = ite.next();
				Iterator<String> colite = createTableHm.get(table).keySet()
						.iterator();
				hmTb.put(table, tNum);
				if (os[hmTb.get(table)] == null) {
					os[hmTb.get(table)] = new FileOutputStream(new File(localOutputPath
							+ "/" + table), false);
				}
				tNum++;
				// Slots 0 and 1 hold title and date.
				int cNum = 2;
				String[] out = new String[createTableHm.get(table).size() + 2];
				while (colite.hasNext()) {
					String colName = colite.next();
					hmCol.put(table + "_" + colName, cNum);
					out[cNum] = colName;
					cNum++;
				}
				out[0] = "title";
				out[1] = "date";
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < out.length; i++) {
					sb.append(out[i]);
					if (i < out.length - 1) {
						sb.append("\t");
					}
				}
				sb.append("\n");
				os[hmTb.get(table)].write(sb.toString().getBytes("UTF-8"));
			}

			// Each table's stream is closed after its rows. Every table in dataHm has a stream,
			// because getDataHm fills both maps from the same lines.
			ite = dataHm.keySet().iterator();
			while (ite.hasNext()) {
				String table = ite.next();
				Map<String, Map> tableHm = dataHm.get(table);
				Iterator<String> tbIte = tableHm.keySet().iterator();
				while (tbIte.hasNext()) {
					String title = tbIte.next();
					Map<String, Integer> colvHm = tableHm.get(title);
					Iterator<String> colIte = colvHm.keySet().iterator();
					try {
						String[] out = new String[createTableHm.get(table)
								.size() + 2];
						out[0] = title;
						out[1] = date;
						while (colIte.hasNext()) {
							String key = colIte.next();
							int value = colvHm.get(key);
							out[hmCol.get(table + "_" + key)] = value + "";
						}
						StringBuffer sb = new StringBuffer();
						for (int i = 0; i < out.length; i++) {
							// Columns absent for a title print as 0, so every row stays as wide as
							// the header.
							if (out[i] == null) {
								out[i] = "0";
							}
							sb.append(out[i]);
							if (i < out.length - 1) {
								sb.append("\t");
							}
						}
						sb.append("\n");
						os[hmTb.get(table)].write(sb.toString().getBytes("UTF-8"));
					} catch (Exception e) {
						// A failed row prints its table and skips only that row.
						System.out.println("table:" + table);
						e.printStackTrace();
					}
				}
				os[hmTb.get(table)].close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Parses "table::title::column<TAB>count" lines from one file, or from every direct child file
	 * of a directory, into table -> title -> column -> count, with TreeMaps sorting titles and
	 * columns. The same map also carries each table's column set, with empty values, under
	 * uigs_createTableHm. A repeated key keeps the last count; a malformed line or a non-integer
	 * count is printed and skipped.
	 */
	@SuppressWarnings("rawtypes")
	private static Map<String, Map> getDataHm(Path f, FileSystem fileSys) {
		Map<String, Map> hm = new HashMap<String, Map>();
		hm.put("uigs_createTableHm", new HashMap<String, Map<String, String>>());
		@SuppressWarnings("unchecked")
		Map<String, Map> createTableHm = hm.get("uigs_createTableHm");
		try {
			if (fileSys.getFileStatus(f).isDir()) {
				FileStatus[] fs = fileSys.listStatus(f);
				for (int i = 0; i < fs.length; i++) {
					if (!fs[i].isDir()) {
						FSDataInputStream in = fileSys.open(fs[i].getPath());
						BufferedReader bufferedreader = new BufferedReader(
								new InputStreamReader(in, "UTF-8"));
						String strLine = null;
						while ((strLine = bufferedreader.readLine()) != null) {
							try {
								// For example, "pv::home::clicks<TAB>12" gives table pv, title
								// home, column clicks and count 12.
								String key = strLine.substring(0, strLine.indexOf("\t"));
								int value = Integer.parseInt(strLine.substring(
										strLine.indexOf("\t") + 1, strLine.length()));
								int index = key.indexOf("::");
								String table = key.substring(0, index);
								// The second "::" is searched for after the first one, so a title
								// cannot contain "::" but the column part may.
								int index2 = key.indexOf("::", index + 2);
								String title = key.substring(index + 2, index2);
								try {
									title = URLDecoder.decode(title, "utf-8");
								} catch (Exception e) {
									e.printStackTrace();
								}
								String col = key.substring(index2 + 2, key.length());
								if (!createTableHm.containsKey(table)) {
									createTableHm.put(table,
											new HashMap<String, String>());
								}
								createTableHm.get(table).put(col, "");
								if (!hm.containsKey(table)) {
									hm.put(table, new TreeMap<String, Map>());
								}
								if (!hm.get(table).containsKey(title)) {
									hm.get(table).put(title,
											new TreeMap<String, Integer>());
								}
								((Map<String, Integer>) hm.get(table).get(title))
										.put(col, value);
							} catch (Exception ee) {
								ee.printStackTrace();
							}

						}
						in.close();
					}
				}
			} else {
				FSDataInputStream in = fileSys.open(f);
				BufferedReader bufferedreader = new BufferedReader(
						new InputStreamReader(in, "UTF-8"));
				String strLine = null;
				while ((strLine = bufferedreader.readLine()) != null) {
					try {
						String key = strLine.substring(0, strLine.indexOf("\t"));
						int value = Integer.parseInt(strLine.substring(
								strLine.indexOf("\t") + 1, strLine.length()));
						int index = key.indexOf("::");
						String table = key.substring(0, index);
						int index2 = key.indexOf("::", index + 2);
						String title = key.substring(index + 2, index2);
						
						try {
							title = URLDecoder.decode(title, "utf-8");
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						String col = key.substring(index2 + 2, key.length());
						if (!createTableHm.containsKey(table)) {
							createTableHm.put(table, new HashMap<String, String>());
						}
						createTableHm.get(table).put(col, "");
						if (!hm.containsKey(table)) {
							hm.put(table, new TreeMap<String, Map>());
						}
						if (!hm.get(table).containsKey(title)) {
							hm.get(table).put(title,
									new TreeMap<String, Integer>());
						}
						((Map<String, Integer>) hm.get(table).get(title)).put(
								col, value);
					} catch (Exception ee) {
						ee.printStackTrace();
					}
				}
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return hm;
	}

	/**
	 * For each table key in hm, runs a "select * ... limit 1" probe; when the probe throws for any
	 * reason, it builds and runs a CREATE TABLE with an auto-increment id, title, the date column,
	 * one bigint per key of the table's inner map and any per-table extra columns. Only the key
	 * sets of the inner maps are used. It opens and closes its own connection, prints every
	 * failure and moves on to the next table.
	 */
	@SuppressWarnings("rawtypes")
	private static void createTargerTable(Map<String, Map> hm,
			DBConfigure dbConf) {
		try {
			Connection conn = ToolKits.getConnection(dbConf);
			Iterator<String> tbite = hm.keySet().iterator();
			PreparedStatement pstmt = null;
			String tbName = "", sql = "";
			while (tbite.hasNext()) {
				tbName = tbite.next();
				sql = "select * from " + tbName + " limit 1";
				try {
					pstmt = conn.prepareStatement(sql);
					pstmt.executeQuery();
					pstmt.close();
				} catch (Exception e) {
					// the table does not exist yet: create it
					try {
						// Closes the statement left by the failed probe; any failure here,
						// including a null pstmt, is ignored.
						pstmt.close();
					} catch (Exception e1) {
					}
					try {
						Iterator<String> colite = hm.get(tbName).keySet()
								.iterator();
						sql = "CREATE TABLE `"
								+ tbName
								+ "` (`id` int(11) NOT NULL auto_increment,`title` varchar(2000) default NULL,`"
								+ dbConf.getDateColName() + "` ";
						// The date column is datetime when configured that way, and varchar(200)
						// otherwise.
						if (dbConf.getDateType().equals(
								DBConfigure.DateType.datetime)) {
							sql += "datetime default NULL,";
						} else {
							sql += "varchar(200) default NULL,";
						}
						while (colite.hasNext()) {
							sql += "`" + colite.next()
									+ "` bigint(40) default '0',";
						}

						try {
							Map perhm = dbConf.getPerColumnMap();
							Map colTypeHm = dbConf.getColumnTypeMap();
							// Extra columns take their type from getColumnTypeMap: varchar becomes
							// varchar(2000), integer becomes bigint, and any other or missing type
							// becomes float(15,4).
							if (perhm != null && perhm.containsKey(tbName)) {
								Map addcolHm = (Map) perhm.get(tbName);
								Map addcolTypeHm = (Map) colTypeHm.get(tbName);
								if (addcolTypeHm == null) {
									addcolTypeHm = new HashMap();
								}
								Iterator<String> addcolite = addcolHm.keySet()
										.iterator();
								while (addcolite.hasNext()) {
									String addcol = addcolite.next();
									if (addcolTypeHm.containsKey(addcol)) {
										if (addcolTypeHm.get(addcol).equals(
												DBConfigure.ColumnType.varchar)) {
											sql += "`" + addcol
													+ "` varchar(2000) default NULL,";
										} else if (addcolTypeHm.get(addcol)
												.equals(DBConfigure.ColumnType.integer)) {
											sql += "`" + addcol
													+ "` bigint(40) default '0',";
										} else {
											sql += "`" + addcol
													+ "` float(15,4) default 0,";
										}
									} else {
										sql += "`" + addcol
												+ "` float(15,4) default 0,";
									}

								}
							}
						} catch (Exception ee) {
							ee.printStackTrace();
						}

						// The optional date_title index covers the date column first, then title;
						// the table charset is the string form of the configured DbCharset.
						sql += "PRIMARY KEY  (`id`)"
								+ (dbConf.isCreateDateTitleIndex() ? ", KEY `date_title` (`"
										+ dbConf.getDateColName()
										+ "`,`title`)"
										: "") + " ) ENGINE=MyISAM AUTO_INCREMENT=1 DEFAULT CHARSET="
								+ dbConf.getDbCharset();
						System.out.println(sql);
						pstmt = conn.prepareStatement(sql);
						pstmt.executeUpdate();
						pstmt.close();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
			}
			conn.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs only the report-table read for a fixed product and date, and discards the result.
	 */
	public static void main(String[] args) {
		Map<String, Map> createTableHm = new HashMap<String, Map>();
		getDataHm("pic", "20090902", createTableHm);
	}

	/**
	 * Reads one date's rows from the report table through getDataHm, makes sure the target tables
	 * exist, optionally clears the date, and inserts one row per table and title. Unlike the
	 * file-based loaders, it binds the date as given, with no datetime padding.
	 */
	public static void formatToDB(String date, String productId,
			DBConfigure dbconf) {
		Map createTableHm = new HashMap();
		Map<String, Map> dataHm = getDataHm(productId, date, createTableHm);
		Iterator<String> ite = dataHm.keySet().iterator();
		try {
			String strCode = "";
			if (dbconf.getDbCharset().equals(DBConfigure.DBCharset.latin1)) {
				strCode = "ISO-8859-1";
			}
			Connection conn = ToolKits.getConnection(dbconf);
			createTargerTable(createTableHm, dbconf);
			PreparedStatement pstmt = null;
			while (ite.hasNext()) {
				String table = ite.next();
				if (dbconf.isClearOfDate()) {
					try {
						String sql = "delete from " + table + " where " + dbconf.getDateColName() + "=?";
						pstmt = conn.prepareStatement(sql);
						pstmt.setString(1, date);
						pstmt.executeUpdate();
						pstmt.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				Map<String, Map> tableHm = dataHm.get(table);
				Iterator<String> tbIte = tableHm.keySet().iterator();
				while (tbIte.hasNext()) {
					String title = tbIte.next();
					Map<String, Integer> colvHm = tableHm.get(title);
					String keys = "";
					String values = "";
					Iterator<String> colIte = colvHm.keySet().iterator();
					while (colIte.hasNext()) {
						String key = colIte.next();
						int value = colvHm.get(key);
						if (keys.equals("")) {
							keys = "`" + key + "`";
						} else {
							keys += ",`" + key + "`";
						}
						if (values.equals("")) {
							values += value;
						} else {
							values += "," + value;
						}
					}

					if (!keys.equals("")) {
						keys += ",title," + dbconf.getDateColName();
						values += ",?,?";
						try {
							Map perhm = dbconf.getPerColumnMap();
							if (perhm != null && perhm.containsKey(table)) {
								Map addcolHm = (Map) perhm.get(table);
								Iterator<String> addcolite = addcolHm.keySet()
										.iterator();
								while (addcolite.hasNext()) {
									String addcol = addcolite.next();
									String expression = (String) addcolHm
											.get(addcol);
									// Per-table expressions that contain a single quote are
									// skipped, so only expressions without quoted literals reach
									// the insert.
									if (expression.indexOf("'") != -1)
										continue;
									keys += ",`" + addcol + "`";
									values += "," + expression;
								}
							}
						} catch (Exception ee) {
							ee.printStackTrace();
						}
						String sql = "insert into " + table + " (" + keys
								+ ") values (" + values + ")";
						try {
							pstmt = conn.prepareStatement(sql);
							if (!strCode.equals("")) {
								title = new String(title.getBytes("GBK"),
										strCode);
							}
							pstmt.setString(1, title);
							pstmt.setString(2, date);
							pstmt.executeUpdate();
							pstmt.close();
						} catch (Exception ee) {
							ee.printStackTrace();
							System.out.println(sql);
						}
					}
				}
			}
			conn.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same flow as the other overload, but with an explicit driver and URL. It creates no tables,
	 * always deletes the date's rows first and uses the fixed column names title and date. A
	 * non-empty strCode names the charset that the title's GBK bytes are read back as.
	 */
	public static void formatToDB(String date, String productId,
			String strCode, String driverClassName, String url) {
		Map createTableHm = new HashMap();
		Map<String, Map> dataHm = getDataHm(productId, date, createTableHm);
		Iterator<String> ite = dataHm.keySet().iterator();
		try {
			Connection conn = ToolKits.getConnection(driverClassName, url);
			PreparedStatement pstmt = null;
			while (ite.hasNext()) {
				String table = ite.next();
				try {
					String sql = "delete from " + table + " where date=?";
					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, date);
					pstmt.executeUpdate();
					pstmt.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

				Map<String, Map> tableHm = dataHm.get(table);
				Iterator<String> tbIte = tableHm.keySet().iterator();
				while (tbIte.hasNext()) {
					String title = tbIte.next();
					Map<String, Integer> colvHm = tableHm.get(title);
					String keys = "";
					String values = "";
					Iterator<String> colIte = colvHm.keySet().iterator();
					while (colIte.hasNext()) {
						String key = colIte.next();
						int value = colvHm.get(key);
						if (keys.equals("")) {
							keys = "`" + key + "`";
						} else {
							keys += ",`" + key + "`";
						}
						if (values.equals("")) {
							values += value;
						} else {
							values += "," + value;
						}
					}

					if (!keys.equals("")) {
						keys += ",title,date";
						values += ",?,?";
						String sql = "insert into " + table + " (" + keys
								+ ") values (" + values + ")";
						try {
							pstmt = conn.prepareStatement(sql);
							if (!strCode.equals("")) {
								title = new String(title.getBytes("GBK"),
										strCode);
							}
							pstmt.setString(1, title);
							pstmt.setString(2, date);
							pstmt.executeUpdate();
							pstmt.close();
						} catch (Exception ee) {
							ee.printStackTrace();
							System.out.println(sql);
						}
					}
				}
			}
			conn.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Queries the table productId + "ReportData" for one date (productId pic reads picReportData).
	 * Each row holds a key k in "table::title::column" form and a count v, and the result has the
	 * same table -> title -> column -> count shape as the file reader, but built on HashMaps, so
	 * order is unspecified. Each table's column names are added to the caller's createTableHm, and
	 * malformed keys are printed and skipped.
	 */
	private static Map<String, Map> getDataHm(String productId, String date,
			Map<String, Map> createTableHm) {
		Map<String, Map> hm = new HashMap<String, Map>();
		Connection conn = null;
		try {
			// The URL comes from uigs.db.url in conf, and the inline string is used when that
			// setting is unset.
			conn = ToolKits
					.getConnection(
							"com.mysql.jdbc.Driver",
							conf.get("uigs.db.url", "jdbc:mysql://db.example:3306/front_uigs?user=report_user&password=YOUR_PASSWORD&useUnicode=true&characterEncoding=utf8"));
			String sql = "select * from " + productId
					+ "ReportData where date=?";
			PreparedStatement pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, date);
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				try {
					String key = rs.getString("k");
					int value = rs.getInt("v");
					int index = key.indexOf("::");
					String table = key.substring(0, index);
					int index2 = key.indexOf("::", index + 2);
					String title = key.substring(index + 2, index2);
					try {
						title = URLDecoder.decode(title, "utf-8");
					} catch (Exception e) {
						e.printStackTrace();
					}
					String col = key.substring(index2 + 2, key.length());
					if (!createTableHm.containsKey(table)) {
						createTableHm.put(table, new HashMap<String, String>());
					}
					createTableHm.get(table).put(col, "");
					if (!hm.containsKey(table)) {
						hm.put(table, new HashMap<String, Map>());
					}
					if (!hm.get(table).containsKey(title)) {
						hm.get(table).put(title, new HashMap<String, Integer>());
					}
					((Map<String, Integer>) hm.get(table).get(title)).put(col,
							value);
				} catch (Exception ee) {
					ee.printStackTrace();
				}

			}
			rs.close();
			pstmt.close();
			conn.close();
		} catch (Exception e) {
			// a failed query is reported and yields no rows rather than part of them
			e.printStackTrace();
			hm.clear();
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			}
		}
		return hm;
	}
}
