/*
 * Stand-in for the hadoop-lzo codec com.hadoop.compression.lzo.LzopCodec, which no package
 * registry serves. It hands all the work on to aircompressor's pure-Java LzopCodec, which writes
 * and reads real lzop files.
 */
package com.hadoop.compression.lzo;

public class LzopCodec extends io.airlift.compress.lzo.LzopCodec {
}
