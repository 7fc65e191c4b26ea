/*
 * Hashing helpers: SHA-1 of a string rendered as lowercase hex, and MD5 of a file's bytes rendered
 * as uppercase hex, with toHex shared by both. getMD5 returns null on any exception, such as a
 * missing file, which MyView treats as a failed check.
 */
package com.tortarex.http;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestHelper {
	public static String getRecordKey(String record) {
		return "AAABBB" + record + "CCCDDD" + record + "EEEFFF";
	}
	
	public static String getHash(String str) {
    	String hash = toHex(toHash(str));
    	return hash.toLowerCase();
    }

    /**
     * If SHA-1 is unavailable, returns the input's bytes undigested.
     */
    public static byte[] toHash(String passwd) {
        byte[] res = passwd.getBytes();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            res = md.digest(res);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }    
        return res;
    }
	
    /***********************************
     * 获取文件的MD5值
     *
     * @param filename 文件绝对路径
     */

    public static String getMD5(String filename) {
        try {

             InputStream fis;

             fis = new FileInputStream(filename);

            byte[] buffer = new byte[1024];

            MessageDigest md5;

            int numRead = 0;

            md5 = MessageDigest.getInstance("MD5");

            // Hashes in 1024-byte chunks until read returns -1 at end of file.
            while ((numRead = fis.read(buffer)) > 0) {

                 md5.update(buffer, 0, numRead);

            }

          
            fis.close();

            return toHex(md5.digest());

           } catch (Exception e) {

              System.out.println("error");

            return null;

            }

   }

    
    /**
     * Each byte becomes two hex digits, high nibble first. The & 0xf removes sign extension, so
     * byte -1 gives 15 and 15, that is "FF".
     */
    public static String toHex(byte[] ary) {
        String ret = "";
        for (int i = 0; i < ary.length; i++) {
            ret += "0123456789ABCDEF".charAt(ary[i] >> 4 & 0xf);
            ret += "0123456789ABCDEF".charAt(ary[i] & 0xf);
        }
        return ret;
    }
}
