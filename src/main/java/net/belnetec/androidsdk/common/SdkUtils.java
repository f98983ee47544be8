package net.belnetec.androidsdk.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class SdkUtils {
    public static boolean stringIsBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Copies every key of src into dst. */
    public static void copyJson(JSONObject src, JSONObject dst) throws JSONException {
        copyJsonWithDiff(src, dst);
    }

    /** Copies every key of src into dst and returns the keys that were new or changed in dst. */
    public static JSONObject copyJsonWithDiff(JSONObject src, JSONObject dst) throws JSONException {
        JSONObject diff = new JSONObject();
        for (Iterator<String> keys = src.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = src.get(key);
            if (!EqualsHelper.equals(value, dst.opt(key))) {
                dst.put(key, value);
                diff.put(key, value);
            }
        }
        return diff;
    }

    public static String getPackageName() {
        return CurrentContextStorage.getAppContext().getPackageName();
    }

    public static void ensureDirForFileExists(File file) {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            Log.e("Can't create directory " + dir);
        }
    }

    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** "sound.mp3" gives "sound". */
    public static String removeExt(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
