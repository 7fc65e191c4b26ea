/*
 * Derives a 12-character id from a device string and an 8-character key from that id, each by
 * digesting and truncating. A key is accepted only if it equals the one recomputed from the
 * string.
 */
package com.tortarex.memopro.upgrade_key_helper;

import com.tortarex.http.DigestHelper;

public class UpgradeKeyHelper {

    public static String getID(String mac) {
        String tmp = DigestHelper.getRecordKey(mac);
        String hash = DigestHelper.getHash(tmp);
        // A hash shorter than 12 characters is padded to at least 16, so the substring below
        // cannot throw.
        if (hash.length() < 12) {
            hash += "aabbccddeeffgghh";
        }
        String ret = hash.substring(0, 12);
        return ret;
    }

    public static String generateKey(String id) {
        String tmp = DigestHelper.getRecordKey(id);
        String hash = DigestHelper.getHash(tmp);
        if (hash.length() < 12) {
            hash += "aabbccddeeffgghh";
        }
        String ret = hash.substring(0, 8);
        return ret;
    }

    public static boolean isKeyOK(String mac, String key) {
        String id = getID(mac);
        String tmpKey = generateKey(id);

        return tmpKey.equals(key);
    }

}
