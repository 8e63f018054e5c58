/*
 * Picks a directory for stored files when init runs and offers typed get and put helpers over
 * private SharedPreferences named by the caller. init must come before any getter or setter, since
 * each one dereferences the weakly held application context. For the directory it tries the app's
 * external files subfolder, then a package-named folder on mounted external storage, and otherwise
 * a fixed /sdcard path, logging the choice. Writes use apply, so they reach disk later while reads
 * see them at once.
 */
package com.ralleza.androidhost.base.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.ralleza.androidhost.base.log.LogX;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class StorageHelper {

    private static String DIR_NAME = "st_data";

    private static String FILE_DIR = "";

    private static ConcurrentHashMap<String, JSONObject> dataMap = new ConcurrentHashMap<>();
    /**
     * Null until init runs, so an earlier getter or setter call throws NullPointerException.
     */
    private static WeakReference<Context> contextRef;

    public static void init(Context ctx) {
        contextRef = new WeakReference<>(ctx.getApplicationContext());

        // Returns null when external storage is unavailable, which selects the fallbacks below.
        File dirTmp = ctx.getExternalFilesDir(DIR_NAME + "/");
        if (dirTmp != null) {
            if (!dirTmp.exists()) {
                dirTmp.mkdirs();
            }
            FILE_DIR = dirTmp.getAbsolutePath();
        } else {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File sdDir = Environment.getExternalStorageDirectory();
                // For package a.b this gives the external storage root followed by /a.b/st_data/.
                String path = sdDir.getAbsolutePath() + "/" + ctx.getPackageName() + "/" + DIR_NAME + "/";
                dirTmp = new File(path);
                try {
                    // mkdirs reports failure by returning false, so the path is recorded even when
                    // the folder wasn't created.
                    dirTmp.mkdirs();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FILE_DIR = dirTmp.getAbsolutePath();
            } else {
                FILE_DIR = "/sdcard/" + DIR_NAME;
            }
        }
        LogX.e("storage dir", FILE_DIR);
    }

    public static void preload(String prefName) {
        File file = new File(prefName);
        if (file == null || !file.exists()) {
            return;
        }
    }

    /**
     * Absent keys read as an empty string here, false or 0 in the getters below, so a stored
     * default can't be told from a missing key.
     */
    public static String getString(String prefName, String key) {
        SharedPreferences sp = contextRef.get().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return sp.getString(key, "");
    }

    public static void putString(String prefName, String key, String val) {
        SharedPreferences sp = contextRef.get().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, val);
        // apply updates the in-memory copy now and writes to disk in the background, unlike
        // commit, which blocks.
        editor.apply();
    }

    public static boolean getBoolean(String prefName, String key) {
        SharedPreferences sp = contextRef.get().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return sp.getBoolean(key, false);
    }

    public static void putBoolean(String prefName, String key, boolean val) {
        SharedPreferences sp = contextRef.get().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, val);
        editor.apply();
    }

    /**
     * Reading a key stored under another type, such as getLong on a key written by putString,
     * throws ClassCastException.
     */
    public static long getLong(String prefName, String key) {
        SharedPreferences sp = contextRef.get().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return sp.getLong(key, 0);
    }

    public static void putLong(String prefName, String key, long val) {
        SharedPreferences sp = contextRef.get().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key, val);
        editor.apply();
    }
}
