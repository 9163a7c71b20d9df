/*
 * Decodes a binary page record into a TPage: a fixed header of big-endian numbers, ending with one
 * length per name in DOC_FIELD_LIST, followed by the field texts stored back to back in GBK.
 * formatData reads that header and stores the text bytes, either inflated from the compressed body
 * at byte 192 into the caller's buffer or left in place after the 160-byte header. getField then
 * finds a named text by summing the lengths of the fields before it.
 */
package com.evrovan.web.data;

import com.sohu.common.util.ByteArrayUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.zip.Inflater;

public class TPage {

	public static final String[] DOC_FIELD_LIST = {
		"DESC_TITLE_", "TITLE_", "AUTHOR_", "ANCHOR1_", "ANCHOR2_", "ANCHOR_EXTEND_", "STRIP_URL_",
		"KEYWORD_", "METAINFO_", "CONTENTTITLE_", "TOPIC_", "DESC_CONTENT_", "CONTENT_", "RESERVED4_",
		"OUTANCHOR_", "OTHERTEXT_", "RESERVED6_", "RESERVED7_", "RESERVED8_", "RESERVED9_",
		"URL_", "REDIRECTURL_", "CLUSTERINFO_" };
	/**
	 * Maps each field name to its position in DOC_FIELD_LIST, which is also its index into
	 * field_len and field_idx.
	 */
	private static HashMap<String,Integer> DOC_FIELD_MAP = new HashMap<String,Integer>();
	static{
		for(int i=0;i<DOC_FIELD_LIST.length;i++)
			DOC_FIELD_MAP.put(DOC_FIELD_LIST[i], new Integer(i));
	}
	/**
	 * One int, five longs, four ints, two shorts and one int make 68 bytes; the 23 field lengths
	 * add 92, giving 160.
	 */
	public static final int TPAGE_HEADER_LEN = 160;
	public static final int TPAGE_FIELDCOUNT_ = DOC_FIELD_LIST.length;

	int version;
	long docId_L;
	long docId_H;
	long shortSign;
	long pageCharacter;
	long pageCharacter2;
	int status;
	int pageSize;
	int encoding;
	int lastModified;
	short cateId;
	short initPageRank;
	int reserved;
	int[] field_len = new int[TPAGE_FIELDCOUNT_];
	/**
	 * Start of each field within the texts, filled from field_len on the first getField call and
	 * marked valid by isIdxValid.
	 */
	int[] field_idx = new int[TPAGE_FIELDCOUNT_];
	boolean isIdxValid = false;
	int originalLen;
	
	int startOffset = 0;//offset in the "data" to the start position of documents

	byte[] data;
	public short getCateId() {
		return cateId;
	}
	public void setCateId(short cateId) {
		this.cateId = cateId;
	}
	public long getDocId_H() {
		return docId_H;
	}
	public void setDocId_H(long docIdH) {
		docId_H = docIdH;
	}
	public long getDocId_L() {
		return docId_L;
	}
	public void setDocId_L(long docIdL) {
		docId_L = docIdL;
	}
	public int getEncoding() {
		return encoding;
	}
	public void setEncoding(int encoding) {
		this.encoding = encoding;
	}
	public int[] getField_len() {
		return field_len;
	}
	public void setField_len(int field_len_index, int d) {
		this.field_len[field_len_index] = d;
	}
	public short getInitPageRank() {
		return initPageRank;
	}
	public void setInitPageRank(short initPageRank) {
		this.initPageRank = initPageRank;
	}
	public int getLastModified() {
		return lastModified;
	}
	public void setLastModified(int lastModified) {
		this.lastModified = lastModified;
	}
	public int getPageSize() {
		return pageSize;
	}
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
	public int getReserved() {
		return reserved;
	}
	public void setReserved(int reserved) {
		this.reserved = reserved;
	}
	public long getShortSign() {
		return shortSign;
	}
	public void setShortSign(long shortSign) {
		this.shortSign = shortSign;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public byte[] getData() {
		return data;
	}
	public void setData(byte[] data) {
		this.data = data;
	}
	public long getPageCharacter() {
		return pageCharacter;
	}
	public void setPageCharacter(long pageCharacter) {
		this.pageCharacter = pageCharacter;
	}
	public String getField(String fieldName) {
		// Offsets are computed once, so every setField_len call must come before the first
		// getField; with lengths 5 and 10 first, DESC_TITLE_ starts at 0, TITLE_ at 5 and AUTHOR_
		// at 15.
		if(!isIdxValid) {
			isIdxValid = true;
			int t = 0;
			for( int i=0;i<field_len.length;i++) {
				field_idx[i] = t;
				t+= field_len[i];
			}
		}
		Integer itg = DOC_FIELD_MAP.get(fieldName);
		// Unknown names give null, while a start outside data or a negative length gives an empty
		// string.
		if(itg == null) return null;
		String ret =null;
		
		int start = field_idx[itg.intValue()];
		int len = field_len[itg.intValue()];

		start += startOffset;//start from beginning of documents
		if( start < 0 || start >= data.length || len < 0) return "";
		
		try {
			// A field running past the end is cut: with 100 bytes of data, start 90 and length 20,
			// 10 bytes are decoded; an unsupported charset leaves null.
			ret = new String(data, start, start+len<data.length?len:data.length-start, "GBK");
		} catch (UnsupportedEncodingException e) {
		}

		return ret;
	}
	public String getTitle() {
		return getField("DESC_TITLE_");
	}
	private static final byte[] zeroData = new byte[0];
	public static final TPage formatData(byte[] data,byte[] inflaterBuf) throws Exception {
		TPage tpage = new TPage();
		ByteBuffer iBuffer = ByteBuffer.wrap(data);
		iBuffer.order(ByteOrder.BIG_ENDIAN);
		byte[] content;
		// A non-null buffer selects the compressed layout, where the texts are inflated alone and
		// startOffset stays 0.
		if(inflaterBuf != null){
			Inflater inflater = new Inflater();
			int limit = data.length;
			int p3 = 192;
			inflater.setInput(data,p3,limit - p3);
			int d;
			try {
				// One inflate call yields at most inflaterBuf.length bytes; end() releases the
				// inflater even if inflate throws.
				d = inflater.inflate(inflaterBuf);
			} finally {
				inflater.end();
			}

			if(d==0){
				content = zeroData;
			}
			else{
				content = new byte[d];
				System.arraycopy(inflaterBuf, 0, content, 0, d);
			}
			
			// Skips 32 bytes (three longs and two ints), so the header read below starts at byte
			// 32 and ends at 192, where the compressed body begins.
			iBuffer.getLong();
			iBuffer.getLong();
			iBuffer.getLong();
			iBuffer.getInt();
			htonl(iBuffer.getInt());
		}else{
			// Uncompressed records keep the header in data, so field offsets are shifted past its
			// 160 bytes.
			tpage.setStartOffset(TPAGE_HEADER_LEN);
			content= data;
		}
		tpage.setVersion(htonl(iBuffer.getInt()));
		tpage.setDocId_L(iBuffer.getLong());
		tpage.setDocId_H(iBuffer.getLong());
		tpage.setShortSign(iBuffer.getLong());
		tpage.setPageCharacter(iBuffer.getLong());
		tpage.setPageCharacter2(iBuffer.getLong());
		tpage.setStatus(htonl(iBuffer.getInt()));
		tpage.setPageSize(htonl(iBuffer.getInt()));
		tpage.setEncoding(htonl(iBuffer.getInt()));
		tpage.setLastModified(htonl(iBuffer.getInt()));
		tpage.setCateId(htons(iBuffer.getShort()));
		tpage.setInitPageRank(htons(iBuffer.getShort()));
		tpage.setReserved(htonl(iBuffer.getInt()));
		// Field lengths follow the fixed numbers in DOC_FIELD_LIST order; changing any read above
		// shifts every later value.
		for(int i = 0;i<TPAGE_FIELDCOUNT_;i++){
			int len = htonl(iBuffer.getInt());
			tpage.setField_len(i,len);
		}
		tpage.setData(content);
		return tpage;
	}

	private final static int htonl(int t){
		return ByteArrayUtils.htonl(t);
	}

	private final static short htons(short t){
		return ByteArrayUtils.htons(t);
	}
	public long getPageCharacter2() {
		return pageCharacter2;
	}
	public void setPageCharacter2(long pageCharacter2) {
		this.pageCharacter2 = pageCharacter2;
	}
	public int getOriginalLen() {
		return originalLen;
	}
	public void setOriginalLen(int originalLen) {
		this.originalLen = originalLen;
	}
	public int getStartOffset() {
		return startOffset;
	}
	public void setStartOffset(int startOffset) {
		this.startOffset = startOffset;
	}

}
