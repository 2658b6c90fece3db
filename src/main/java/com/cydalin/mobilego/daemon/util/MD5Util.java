/*
 * Turns a string into a 32-character lowercase hex MD5 digest after appending a fixed suffix;
 * MD5Path also lowercases the combined string first, so paths differing only in letter case hash
 * alike. Bytes come from the platform default charset, and an empty string is returned if MD5 is
 * unavailable.
 */
package com.cydalin.mobilego.daemon.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
	/**
	 * 生成包名的MD5，加上固定串ijinshan
	 */
	public static String MD5Pck(String str){
		MessageDigest md5 = null;
		String md5Pck="";
		try {

			md5 = MessageDigest.getInstance("MD5");
			
			str += "ijinshan";
			md5.update(str.getBytes());

			byte[] buffer = md5.digest();
			// 字符数组转换成字符串
			StringBuffer sb = new StringBuffer("");
			for (int i = 0; i < buffer.length; i++) {
				int k = buffer[i];
				// Maps a signed byte to 0 to 255, e.g. -1 becomes 255 and prints ff; 0x0a gets a
				// leading zero, giving 0a, so each byte yields two digits.
				if (k < 0)
					k += 256;
				if (k < 0x10) {
					sb.append("0");
				}
				sb.append(Integer.toHexString(k));

			}
			md5Pck = sb.toString();
		} catch (NoSuchAlgorithmException nex) {
		}
		return md5Pck;
	}

	
	/**
	 * 生成文件路径的MD5，加上固定串ijinshan，并转为小写
	 */
	public static String MD5Path(String str){
		MessageDigest md5 = null;
		String md5Path="";
		try {

			md5 = MessageDigest.getInstance("MD5");
			
			str += "ijinshan";
			str = str.toLowerCase();
			md5.update(str.getBytes());

			byte[] buffer = md5.digest();
			// 字符数组转换成字符串
			StringBuffer sb = new StringBuffer("");
			for (int i = 0; i < buffer.length; i++) {
				int k = buffer[i];
				if (k < 0)
					k += 256;
				if (k < 0x10) {
					sb.append("0");
				}
				sb.append(Integer.toHexString(k));

			}
			md5Path = sb.toString();
		} catch (NoSuchAlgorithmException nex) {
		}
		return md5Path;
	}
}
