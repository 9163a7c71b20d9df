/*
 * Exercises FSUtils syncing and the SyncFile command on a temporary local tree. The tree holds
 * four input files, three sharing one tag (one of them empty) and one with another tag. SyncFile
 * merges the matching files into one output per compression kind, while syncLocalDirToHDFS and
 * syncLocalFileToHDFS copy file by file and leave non-empty destinations alone. The
 * TemporaryFolder rule gives each test a fresh tree, and out is only a path until a test or a sync
 * creates it.
 */
package com.evrovan.dp.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.hbase.io.hfile.Compression;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FSUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File in, out;

	static void write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	static String readAll(InputStream in) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// The loop ends at -1 (end of stream). The stream is closed here, so callers must not
		// reuse it.
		for (int n; (n = in.read(buf)) > 0;)
			b.write(buf, 0, n);
		in.close();
		return b.toString("UTF-8");
	}

	/** The lines of a concatenation, sorted (the files are taken in listing order). */
	static String sorted(String text) {
		// split drops trailing empty strings, so a final newline adds no empty line; for example
		// "b1\na1\na2\n" becomes "a1\na2\nb1".
		String[] lines = text.split("\n");
		Arrays.sort(lines);
		return String.join("\n", lines);
	}

	@Before
	public void setUp() throws Exception {
		in = tmp.newFolder("in");
		out = new File(tmp.getRoot(), "out");
		write(new File(in, "pb.2010110822.a"), "a1\na2\n");
		write(new File(in, "pb.2010110822.b"), "b1\n");
		write(new File(in, "pb.2010110822.empty"), "");
		write(new File(in, "pb.2010110823.c"), "c1\n");
	}

	private void syncFile(String compression) throws Exception {
		// The arguments are the input directory, an output URI with the file scheme, the tag, and
		// a compression name; only files carrying the tag are merged.
		SyncFile.main(new String[] { in.getPath(), "file://" + out.getPath(), "2010110822", compression });
	}

	@Test
	public void syncFileConcatenatesTheTaggedFiles() throws Exception {
		// The three runs write .txt, .gz and .lzo outputs under different names, so no run finds
		// another's output already present.
		syncFile("none");
		syncFile("gz");
		syncFile("lzo");
		// The empty file adds nothing and the file with the other tag is left out, leaving three
		// lines.
		String expected = "a1\na2\nb1";
		assertEquals(expected, sorted(read(new File(out, "2010110822.txt"))));
		assertEquals(expected, sorted(readAll(new GZIPInputStream(new FileInputStream(new File(out, "2010110822.gz"))))));
		// The lzop command must be on the PATH; -dc decompresses to standard output. The exit code
		// is checked only after the output is drained, so a full pipe cannot block the process.
		Process lzop = new ProcessBuilder("lzop", "-dc", new File(out, "2010110822.lzo").getPath()).start();
		assertEquals(expected, sorted(readAll(lzop.getInputStream())));
		assertEquals(0, lzop.waitFor());
	}

	@Test
	public void existingOutputIsLeftAsItWas() throws Exception {
		syncFile("none");
		// A second run after adding a matching file leaves the earlier output unchanged, so d1 is
		// absent.
		write(new File(in, "pb.2010110822.d"), "d1\n");
		syncFile("none");
		assertEquals("a1\na2\nb1", sorted(read(new File(out, "2010110822.txt"))));
	}

	@Test
	public void directoryAtTheOutputNameIsRefused() throws Exception {
		// With a directory already at the output name the call returns false and writes no
		// tag.txt; under NONE compression the output name would take a .txt suffix.
		assertTrue(new File(out, "tag").mkdirs());
		PathFilter all = new PathFilter() {
			public boolean accept(Path p) {
				return true;
			}
		};
		assertFalse(FSUtils.syncLocalFileToOneHDFS(in.getPath(), all, out.getPath(), "tag", Compression.Algorithm.NONE));
		assertFalse(new File(out, "tag.txt").exists());
	}

	@Test
	public void syncDirCopiesOnlyWhatTheDestinationLacksOrHoldsEmpty() throws Exception {
		assertTrue(out.mkdirs());
		// A non-empty destination is kept, an empty one is overwritten, a missing one is created
		// even from an empty source, and filtered-out files are not copied.
		write(new File(out, "pb.2010110822.a"), "kept\n");
		write(new File(out, "pb.2010110822.b"), "");
		PathFilter tagged = new PathFilter() {
			public boolean accept(Path p) {
				return p.getName().contains("2010110822");
			}
		};
		assertTrue(FSUtils.syncLocalDirToHDFS(in.getPath(), tagged, "file://" + out.getPath()));
		assertEquals("kept\n", read(new File(out, "pb.2010110822.a")));
		assertEquals("b1\n", read(new File(out, "pb.2010110822.b")));
		assertTrue(new File(out, "pb.2010110822.empty").exists());
		assertFalse(new File(out, "pb.2010110823.c").exists());
		// Once the copy of the empty source holds data the result turns false, although the kept,
		// non-empty destination of a non-empty source did not cause false in the first call.
		write(new File(out, "pb.2010110822.empty"), "x");
		assertFalse(FSUtils.syncLocalDirToHDFS(in.getPath(), tagged, "file://" + out.getPath()));
	}

	@Test
	public void syncOneFile() throws Exception {
		assertTrue(out.mkdirs());
		File a = new File(in, "pb.2010110822.a");
		// A null filter is accepted for a single file, and a directory as destination receives the
		// file under its own name.
		assertTrue(FSUtils.syncLocalFileToHDFS(a.getPath(), null, out.getPath()));
		assertEquals("a1\na2\n", read(new File(out, a.getName())));

		File full = new File(out, "full"), empty = new File(out, "empty");
		write(full, "old\n");
		write(empty, "");
		// With a file path as target, a non-empty target keeps its content and an empty one is
		// replaced; these return values go unchecked.
		FSUtils.syncLocalFileToHDFS(a.getPath(), null, full.getPath());
		FSUtils.syncLocalFileToHDFS(a.getPath(), null, empty.getPath());
		assertEquals("old\n", read(full));
		assertEquals("a1\na2\n", read(empty));
	}
}
