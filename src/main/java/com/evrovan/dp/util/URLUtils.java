package com.evrovan.dp.util;

public class URLUtils {

	private static final String TAG_HTTP = "http://";
	private static final String TAG_HTTPS = "https://";
	
	/**
	* reverseDomain
	* 
	* eg:neihan8.cq.sina.com.cn -> cn.com.sina.cq.neihan8
	* 		20080.com -> com.20080
	* 		sina.com -> com.sina
	*  		123.sz -> sz.123
	*  		www.com.cn -> cn.com.www
	  
	* @param domain
	* @return 
	*
	 */
	public static String reverseDomain(String domain){

		int len = domain.length();
		StringBuilder sb = new StringBuilder(len);
		// Only the host part is reversed and the port is appended as it is, e.g. "sina.cq.cn:8080"
		// -> "cn.cq.sina:8080".
		int colon = domain.lastIndexOf(':');
		if(colon < 0){ // no port
			URLUtils.reverseDomain(domain, 0, domain.length(), sb);
		}else{ // has port
			URLUtils.reverseDomain(domain, 0, colon, sb);
			sb.append(domain.substring(colon));
		}
		return sb.toString();
	}
	
	// revese string in [start, end),'.' separate
	static void reverseDomain(String domain,int start,int end,StringBuilder sb){
		int left = end;
		while(true){
			// This searches backwards from left-1 for the previous dot. When none is found at or
			// after start, the first label closes the result, e.g. "a.b.c" yields "c." then "b."
			// then "a".
			int idx = domain.lastIndexOf('.', left - 1);
			if(idx < start){
				sb.append(domain,start,left);
				break;
			}
			sb.append(domain,idx + 1,left);
			sb.append('.');
			left = idx;
		}
	}
	
	public static String regulateUrlWithoutCheckingProtocal(String destUrl){
		// The first '/' separates host from path. A bare host gets "/" appended, so "abc.com" ->
		// "com.abc/".
		int idx = destUrl.indexOf('/');
		if(idx < 0){
			return reverseDomain(destUrl) + '/';
		}
		return reverseDomain(destUrl.substring(0, idx)) + destUrl.substring(idx);
	}
	
	/**
	 * eg: abc.com -> com.abc/
	 * 	sina.cq.cn:8080/folder1/folder2/test 
	 * 		-> cn.cq.sina:8080/folder1/folder2/test
	 * @param destUrl
	 * @return
	 */
	public static String regulateUrl(String destUrl){
		if(destUrl.startsWith(TAG_HTTP)){
			return regulateUrlWithoutCheckingProtocal(destUrl.substring(TAG_HTTP.length()));
		}
		if(destUrl.startsWith(TAG_HTTPS)){
			return regulateUrlWithoutCheckingProtocal(destUrl.substring(TAG_HTTPS.length()));
		}
		return regulateUrlWithoutCheckingProtocal(destUrl);
	}
	
	/**
	 * eg: srcUrl = "http://abc1/folder1/folder2/test.html", 
	 * 			   destUrl="test2.html" ==> "abc1/folder1/folder2/test2.html"
	 * 			   destUrl="folder3/test2.html" ==> "abc1/folder1/folder2/folder3/test2.html"
	 * 			   destUrl="/test2.html" ==> "abc1/test2.html"
	 *  eg: srcUrl = "http://abc1", 
	 * 			   destUrl="test2.html" ==> "abc1/test2.html"
	 * 			   destUrl="folder1/test2.html" ==> "abc1/folder1/test2.html"
	 * @param destUrl
	 * @param srcUrl
	 * @return
	 */
	public static String regulateClickUrl(String destUrl,String srcUrl){
		
		if(destUrl.startsWith(TAG_HTTP) || destUrl.startsWith(TAG_HTTPS)){
			return regulateUrl(destUrl);
		}
		if (destUrl.startsWith("/")) { // just as "/folder1/test.html"
			int start = 0;
			// srcurl may have "http" or "https"
			if (srcUrl.startsWith(TAG_HTTP)) {
				start = TAG_HTTP.length();
			} else if (srcUrl.startsWith(TAG_HTTPS)) {
				start = TAG_HTTPS.length();
			}
			// The host ends at the first '/' after the scheme, and the absolute destUrl replaces
			// the whole source path.
			int left = srcUrl.indexOf('/', start);
			if (left < 0) {
				return reverseDomain(srcUrl.substring(start)) + destUrl;
			}
			return reverseDomain(srcUrl.substring(start, left)) + destUrl;
		}
		// all as"test.html", no go up
		int idx = srcUrl.lastIndexOf('/');
		if (idx < 0) { //  no "/" in the srcUrl
			srcUrl = TAG_HTTP + srcUrl + '/';
		} else if (idx < TAG_HTTP.length() || (srcUrl.startsWith(TAG_HTTPS) && idx < TAG_HTTPS.length())) { // only the "//" of the protocol
			srcUrl = srcUrl + '/';
		} else { // keep the directory part of srcUrl
			srcUrl = srcUrl.substring(0, idx + 1);
		}
		return regulateUrl(srcUrl + destUrl);
	}
}
