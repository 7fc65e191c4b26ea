package com.tortarex.memopro.upgrade_key_helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

/**
 * The licence check. The app is pro only while the key stored by UpgradeByKey matches this
 * device's ID, the same test UpgradeByKey makes before it stores a key.
 */
public class ProJudger {

    public ProJudger() {
    }

    /**
     * The device identifier the ID and the key are derived from: ANDROID_ID, else the serial,
     * else "". Never null.
     */
    public String getMAC(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // An empty ANDROID_ID falls back to the serial just as a null one does.
        if (id == null || id.length() == 0) {
            id = Build.SERIAL;
        }
        if (id == null) {
            id = "";
        }
        return id;
    }

    /**
     * A missing or empty key is not pro.
     */
    public static boolean isPro(Context context) {
        // The key is read from the "MemoActivity" preferences under this literal name. A key
        // stored under any other file or name is not seen.
        SharedPreferences prefs = context.getSharedPreferences("MemoActivity", 0);
        String key = prefs.getString("Cst.PREFS_NAME_UPGRADE_KEY", "");
        if (key == null || key.length() == 0) {
            return false;
        }
        // The device ID is recomputed on every call, so the answer changes if the device ID
        // changes.
        return UpgradeKeyHelper.isKeyOK(new ProJudger().getMAC(context), key);
    }
}
