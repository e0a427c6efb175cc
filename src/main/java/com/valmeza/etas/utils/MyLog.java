/*
 * Writes log lines to logcat under one tag and, in debug builds, also appends them to an ifaa.log
 * file. init must run first to set the file directory; until then, and in release builds, output
 * goes to logcat only. error always reaches logcat, while warn, info and debug write nothing
 * unless BuildConfig.DEBUG is true.
 */
package com.valmeza.etas.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.valmeza.etas.BuildConfig;
import com.valmeza.etas.ETASManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * 日志处理
 */
public class MyLog {

    /**
     * Directory of the log file. It stays null in release builds and before init runs, and it is
     * also null when no storage directory is available; write2File does nothing while it is null.
     */
    private static String logPath;
    private static String LOGTAG = "valmeza.ifaa.sdk";

    public static void init(Context context) {
        if (BuildConfig.DEBUG) {
            logPath = getFilePath(context);
        }
    }


    private static String getFilePath(Context context) {
        File file;

        // Uses the app's external files directory when external storage is built in, and the
        // internal files directory when that storage is removable.
        if (!Environment.isExternalStorageRemovable()) {
            //外部存储目录
            file = context.getExternalFilesDir(null);
        } else {
            //内部存储目录
            file = context.getFilesDir();
        }
        return (file != null) ? file.getPath() : null;
    }

    private static void write2File(String msg) {
        if (logPath == null) {
            return;
        }
        String logFile = logPath + "/" + "ifaa" + ".log";
        File dir = new File(logPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        FileOutputStream out = null;
        BufferedWriter bw = null;
        try {
            // The file is opened in append mode and closed after each message, so every call adds
            // one line to the same file.
            out = new FileOutputStream(logFile, true);
            bw = new BufferedWriter(new OutputStreamWriter(out));
            bw.write(msg + "\n");
        } catch (IOException e) {
            // Logged to logcat only: going through error would re-enter write2File and fail again.
            Log.e(LOGTAG, "MyLog write2File error:"+ e.getMessage());

        } finally {
            try {
                if (bw != null)
                    bw.close();
                if (out != null)
                    out.close();
            } catch (IOException e) {
                Log.e(LOGTAG, "MyLog write2File error:"+ e.getMessage());
            }
        }
    }

    /**
     * Wraps the version in brackets, while warn prepends it with no separator and info and debug
     * add no version at all.
     */
    public static  void error(String msg) {
        msg = "[" + ETASManager.getVersion() + "] " + msg;
        Log.e(LOGTAG, msg);

        if (BuildConfig.DEBUG)
            write2File(msg);
    }

    public static void warn(String msg) {
        if (BuildConfig.DEBUG) {
            msg = ETASManager.getVersion() + msg;
            write2File(msg);
            Log.w(LOGTAG, msg);
        }
    }

    public static void info(String msg) {
        if (BuildConfig.DEBUG) {
            write2File(msg);
            Log.i(LOGTAG, msg);
        }
    }

    public static void debug(String msg) {
        if (BuildConfig.DEBUG) {
            write2File(msg);
            Log.d(LOGTAG, msg);
        }
    }

}
