/*
 * Gathers diagnostic key/value maps (caller data, an exception's cause chain and stack frames, and
 * device environment) and writes them as one info log line. logError and logMap both end in
 * logWithEnv, which copies the map, appends collectEnvInfo, and hands it to logMapEntries. Both
 * public entry points pass fullTag as true, so the line is written whatever lastReport holds.
 */
package org.lorsalia.app.chants.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Logs environment information and exception details.
 */
public class DiagnosticLog {
  private static final String TAG = "a";

  private static String lastReport;

  private DiagnosticLog() {
  }

  private static void logMapEntries(String tag, Map<String, String> map, boolean fullTag) {
    if (fullTag || (lastReport == null)) {
      // The map's toString joins every entry, so the environment info and all stack frames appear
      // in this single line.
      Log.i(TAG, tag +  (map == null ? "" : (": " + map)));
    }

    if ((map == null) || map.isEmpty()) {
      return;
    }

    if (map.size() > CHUNK_SIZE) {
      List<Map<String, String>> chunks = splitIntoChunks(map);
      for (int i = 0; i < chunks.size(); i++) {
      }
    }
  }

  private static final int CHUNK_SIZE = 10;
  private static final int MAX_CHUNKS = 5;

  /**
   * Sorts the entries by key and fills chunks of up to CHUNK_SIZE entries, stopping once
   * MAX_CHUNKS chunks are full. For example, 23 entries give chunks of 10, 10 and 3, and 60
   * entries stop after the 50th, leaving 10 out. Chunks are allocated lazily, so 20 entries give
   * exactly two chunks and no empty third.
   */
  private static List<Map<String, String>> splitIntoChunks(Map<String, String> map) {
    if (map == null) {
      return null;
    }

    // Sort the map
    SortedMap<String, String> sortedMap = (map instanceof SortedMap)
        ? (SortedMap<String, String>) map
        : new TreeMap<String, String>(map);
    
    List<Map<String, String>> chunks = new ArrayList<Map<String, String>>();
    Map<String, String> chunk = null;
    for (Map.Entry<String, String> entry : sortedMap.entrySet()) {
      if (chunk == null) {
        // Allocate a new chunk
        chunk = new TreeMap<String, String>();
        chunks.add(chunk);
      }
      chunk.put(entry.getKey(), entry.getValue());

      if (chunk.size() < CHUNK_SIZE) {
        continue;
      }
      if (chunks.size() >= MAX_CHUNKS) {
        break;
      }
      chunk = null;
    }
    return chunks;
  }
  
  public static void logMap(String tag, Map<String, String> map, Context ctx) {
    logWithEnv(tag, map, true, ctx);
  }

  private static void logWithEnv(String tag, Map<String, String> map, boolean fullTag, Context ctx) {
    if (map == null) {
      map = new LinkedHashMap<String, String>();
    } else {
      // Copying leaves the caller's map unchanged and keeps insertion order; collectEnvInfo keys
      // then overwrite any caller keys with the same name.
      map = new LinkedHashMap<String, String>(map);
    }
    
    map.putAll(collectEnvInfo(ctx));
    logMapEntries(tag, map, fullTag);
  }

  public static void logError(String message, Throwable t, Context ctx) {
    logErrorWithFlag(message, t, true, ctx);
  }

  private static void logErrorWithFlag(String message, Throwable t, boolean fullTag, Context ctx) {
    logErrorDetailed(message, t, null, fullTag, ctx);
  }

  private static void logErrorDetailed(String message, Throwable t, Map<String, String> context,
      boolean fullTag, Context ctx) {
    final Map<String, String> map;
    if (context == null) {
      // A TreeMap keeps the causing and stack keys in sorted order for the log line.
      map = new TreeMap<String, String>();
    } else {
      map = new TreeMap<String, String>(context);
    }

    if (t == null) {
      // Without a throwable, only the message and the environment are logged.
      logMap(message, map, ctx);
    } else {
      Log.e(TAG, message, t);
      // Record the chain of causes
      int max = 9;
      // Each step records the current throwable and then moves to its cause, stopping at the root,
      // at a self-cause, or after 9 entries. For A caused by B caused by C, this records
      // causing0=A and causing1=B and leaves t at C, so the stack below is C's.
      for (int i = 0; (t.getCause() != null) && (t != t.getCause()) && (i < max); i++, t = t.getCause()) {
        map.put("causing" + i, t.getClass().getName() + ": " + t.getMessage());
      }
      StackTraceElement[] stack = t.getStackTrace();
      String type = t.getClass().getName();
      // With 9 or more frames the keys are stack00 for the header and stack01 to stack09, then
      // stack10 onward, so string sort matches frame order; with fewer frames they are stack0 to
      // stack8.
      String stackDepthTag = (stack.length >= 9) ? "stack0" : "stack";
      map.put(stackDepthTag + "0", type + ": " + t.getMessage());
      for (int i = 0; i < stack.length; i++) {
        StackTraceElement e = stack[i];
        stackDepthTag = (stack.length >= 9) ? (i < 9 ? "stack0" : "stack") : "stack";
        stackDepthTag += String.valueOf((i + 1));
        StringBuilder sb = new StringBuilder();
        sb.append("at ");
        sb.append(e.getClassName());
        sb.append('.');
        sb.append(e.getMethodName());
        sb.append('(');
        String fileName = e.getFileName();
        if (fileName != null) {
          sb.append(fileName);
          sb.append(':');
        }
        sb.append(e.getLineNumber());
        sb.append(')');
        map.put(stackDepthTag, sb.toString());
      }
      // The tag ends with the simple class name of the throwable reached after the cause walk.
      logWithEnv(message + ": " + t.getClass().getSimpleName(), map, fullTag, ctx);
    }
  }

  /**
   * Each call returns a new map, so callers such as Feedback can add keys without affecting other
   * callers.
   */
  public static Map<String, String>  collectEnvInfo(Context ctx) {
    Map<String, String> toMap = new LinkedHashMap<String, String>();

    // Android 'build' info
    toMap.put("envLocale", String.valueOf(Locale.getDefault()));
    toMap.put("envBuild", Build.VERSION.SDK_INT + "|" + Build.MODEL + "|" + Build.DISPLAY
        + "|" + Build.CPU_ABI + "|" + Build.CPU_ABI2);
    // By De Morgan, envCpuAbi is added unless the pair is exactly armeabi-v7a and armeabi; for
    // example, any other primary ABI adds it.
    if (!"armeabi-v7a".equals(Build.CPU_ABI) || !"armeabi".equals(Build.CPU_ABI2)) {
      toMap.put("envCpuAbi", Build.CPU_ABI + "|" + Build.CPU_ABI2);
    }


    return toMap;
  }
}
