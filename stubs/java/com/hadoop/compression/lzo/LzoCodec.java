/*
 * Stand-in for the hadoop-lzo block codec com.hadoop.compression.lzo.LzoCodec (the class that
 * HBase loads by name for LZO families), which no package registry serves. It hands the streams
 * on to aircompressor's pure-Java LzoCodec; it pools no compressors (HBase then passes none back),
 * since the adapter's own ones do not answer HBase's pool checks.
 */
package com.hadoop.compression.lzo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionInputStream;
import org.apache.hadoop.io.compress.CompressionOutputStream;
import org.apache.hadoop.io.compress.Compressor;
import org.apache.hadoop.io.compress.Decompressor;

public class LzoCodec implements Configurable, CompressionCodec {

	private final io.airlift.compress.lzo.LzoCodec codec = new io.airlift.compress.lzo.LzoCodec();

	public void setConf(Configuration conf) {
		codec.setConf(conf);
	}

	public Configuration getConf() {
		return codec.getConf();
	}

	public CompressionOutputStream createOutputStream(OutputStream out) throws IOException {
		return codec.createOutputStream(out);
	}

	public CompressionOutputStream createOutputStream(OutputStream out, Compressor compressor) throws IOException {
		return codec.createOutputStream(out);
	}

	public Class<? extends Compressor> getCompressorType() {
		return null;
	}

	public Compressor createCompressor() {
		return null;
	}

	public CompressionInputStream createInputStream(InputStream in) throws IOException {
		return codec.createInputStream(in);
	}

	public CompressionInputStream createInputStream(InputStream in, Decompressor decompressor) throws IOException {
		return codec.createInputStream(in);
	}

	public Class<? extends Decompressor> getDecompressorType() {
		return null;
	}

	public Decompressor createDecompressor() {
		return null;
	}

	public String getDefaultExtension() {
		return codec.getDefaultExtension();
	}
}
