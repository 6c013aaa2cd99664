/*
 * Writes debug-level Android log entries only while the logging flag is on.
 */
package com.obmevik.android.tools;

import android.util.Log;

public class Logger {
    public static void Log() { Log(""); }
    public static void Log(String s) {
        if (logging) {
            // Index 1 is the method that called Log(String); it supplies both the tag and the
            // prefix.
            StackTraceElement[] stes = new Throwable().getStackTrace();
            String callerClassName = stes[1].getClassName();
            String tag = callerClassName.substring(callerClassName.lastIndexOf(".") + 1);
            Log.d(tag, stes[1].getMethodName() + ": " + s);
        }
    }
    public static String getMethodName(){
        return new Throwable().getStackTrace()[1].toString();
    }
    private static boolean logging = true;
}
