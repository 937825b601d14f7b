/*
 * Keeps two static stores: timers maps a caller's flag to a start time for recordTime and
 * timeElapse, and logItems holds every Item recorded while logging is on. Both print methods and
 * all getText variants are synchronized on the class, so those calls never read the list while
 * another of them appends to it. getText formats Items through Item.toString, and saveTo writes
 * that text to a stream.
 */
package com.lanvotec.util;

import android.text.format.DateFormat;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Wrapper over android.util.Log. VERBOSE and DEBUG print only while logOn is set. INFO, WARN and
 * ERROR always print, and any other level is dropped. While logOn is set each message is also kept
 * for getText and saveTo.
 */
public class KTLog {
	
	public static final String DEFAULT_TAG = "UT";
	public static final String DEFAULT_GROUP = "UG";
	public static final String FILE_LOG = "KTLog.txt";
	
	/**
	 * One recorded message with its level, tag, optional exception and the wall-clock time it was
	 * created.
	 */
	public static class Item {
		long time;
		int level;
		String tag;
		String content;
		Exception exception;
		
		public static final Item createInstance(String tag, int level, String content, Exception ex){
			Item item = new Item();
			item.time = System.currentTimeMillis();
			item.level = level;
			item.tag = tag;
			item.content = content;
			item.exception = ex;
			return item;
		}
		
		/**
		 * Builds a newline, an optional [time][tag] header, a newline, the content and a blank
		 * line, then the exception's stack trace if there is one. With both flags off and content
		 * "msg" the result is "\n\nmsg\n\n".
		 */
		public String toString(boolean withTime, boolean withTag) {
			StringBuffer buf = new StringBuffer();
			buf.append('\n');
			if (withTime) {
				buf.append('[');
				buf.append(DateFormat.format("yyyy-MM-dd hh:mm:ss", time));
				buf.append(']');
			}
			if (withTag) {
				buf.append('[');
				buf.append(this.tag);
				buf.append(']');
			}
			buf.append('\n');
			buf.append(this.content);
			buf.append('\n');
			buf.append('\n');
			
			if (this.exception != null) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				PrintWriter writer = new PrintWriter(bos);
				exception.printStackTrace(writer);
				writer.flush();
				try {
					String s = new String(bos.toByteArray(), "utf-8");
					buf.append(s);
				} catch (Exception e) {
					Log.e("Debug", "toString failed", e);
				}
			}
			
			return buf.toString();
		}
		
	}
	private static Hashtable<String, Long> timers;
	private static ArrayList<Item> logItems;
	
	private final static Hashtable<String, Long> getTimers() {
		if (timers == null) {
			timers = new Hashtable<String, Long>();
		}
		return timers;
	}
	
	private final static ArrayList<Item> getLogItems() {
		if (logItems == null) {
			logItems = new ArrayList<Item>();
		}
		return logItems;
	}
	
	/**
	 * Off by default, so VERBOSE and DEBUG output, item recording and timers all stay inactive
	 * until setLogOn(true).
	 */
	private static boolean logOn = false;
	
	public final static void setLogOn(boolean opt) {
		logOn = opt;
	}
	
	public final static void recordTime(String flag) {
		if (!logOn) {
			return;
		}
		// A repeated flag overwrites its earlier start time.
		getTimers().put(flag, System.currentTimeMillis());
	}
	
	public final static long timeElapse(String startFlag) {
		return timeElapse(startFlag, true);
	}
	
	/**
	 * Returns the milliseconds since recordTime(startFlag), or -1 when no start is stored, which
	 * also happens when recordTime ran with logging off. For example, a start at 1000 and a call
	 * at 1250 give 250; with removeEndTime true, a second call then gives -1.
	 */
	public final static long timeElapse(String startFlag, boolean removeEndTime) {
		Long beginTime = getTimers().get(startFlag);
		if (beginTime == null) {
			return -1;
		}
		long cost = System.currentTimeMillis() - beginTime;
		if (removeEndTime) {
			getTimers().remove(startFlag);
		}
		return cost;
	}

	public final static void v(String tag, String msg) {
		print(tag, Log.VERBOSE, msg);
	}
	
	public final static void d(String tag, String msg) {
		print(tag, Log.DEBUG, msg);
	}
	
	public final static void d(String tag, String msg, Exception tr) {
		print(tag, Log.DEBUG, msg, tr);
	}
	
	public final static void i(String tag, String msg) {
		print(tag, Log.INFO, msg);
	}
	
	public final static void w(String tag, String msg) {
		print(tag, Log.WARN, msg);
	}
	
	public final static void w(String tag, String msg, Exception tr) {
		print(tag, Log.WARN, msg, tr);
	}
	
	public final static void e(String tag, String msg) {
		print(tag, Log.ERROR, msg);
	}
	
	public final static void e(String tag, String msg, Exception tr) {
		print(tag, Log.ERROR, msg, tr);
	}
	
	public final static boolean isLogOn() {
		return logOn;
	}

	public final static synchronized void print(String tag, int logLevel, String msg) {
		// Recording happens before the level check, so while logOn is set even a level the switch
		// drops is kept for getText.
		if (logOn)
			getLogItems().add(Item.createInstance(tag, logLevel, msg, null));
		switch (logLevel) {
		case Log.VERBOSE: {
			if (logOn)
				Log.v(tag, msg);
			break;
		}
		case Log.DEBUG: {
			if (logOn)
				Log.d(tag, msg);
			break;
		}
		case Log.INFO: {
			// INFO, WARN and ERROR reach logcat whether or not logOn is set.
			Log.i(tag, msg);
			break;
		}
		case Log.WARN: {
			Log.w(tag, msg);
			break;
		}
		case Log.ERROR: {
			Log.e(tag, msg);
			break;
		}
		default:
			break;
		}
	}

	public final static synchronized void print(String tag, int logLevel, String msg, Exception ex) {
		if (logOn)
			getLogItems().add(Item.createInstance(tag, logLevel, msg, ex));
		switch (logLevel) {
		case Log.VERBOSE: {
			if (logOn)
				Log.v(tag, msg, ex);
			break;
		}
		case Log.DEBUG: {
			if (logOn)
				Log.d(tag, msg, ex);
			break;
		}
		case Log.INFO: {
			Log.i(tag, msg, ex);
			break;
		}
		case Log.WARN: {
			Log.w(tag, msg, ex);
			break;
		}
		case Log.ERROR: {
			Log.e(tag, msg, ex);
			break;
		}
		default:
			break;
		}
	}
	
	public final static void reset() {
	}
	
	private final static ArrayList<Item> filterByTag(String tag) {
		ArrayList<Item> list = new ArrayList<KTLog.Item>();
		for (Item item : getLogItems()) {
			// Exact, case-sensitive match on the tag.
			if (item.tag.equals(tag)) {
				list.add(item);
			}
		}
		return list;
	}
	
	private final static ArrayList<Item> filterByLevel(int level) {
		ArrayList<Item> list = new ArrayList<KTLog.Item>();
		for (Item item : getLogItems()) {
			// Matches one level exactly, not that level and above.
			if (item.level == level) {
				list.add(item);
			}
		}
		return list;
	}
	
	private static final String formatItems(ArrayList<Item> list, boolean withTime, boolean withTag) {
		StringBuffer buf = new StringBuffer();
		
		for (Item item : list) {
			buf.append(item.toString(withTime, withTag));
		}
		
		return buf.toString();
	}
	
	public final static synchronized String getText() {
		// Includes the time and tag header on each item.
		return formatItems(getLogItems(), true, true);
	}
	
	public final static synchronized String getText(boolean withTime, boolean withTag) {
		return formatItems(getLogItems(), withTime, withTag);
	}
	
	public final static synchronized String getText(String tag, boolean withTime, boolean withTag) {
		return formatItems(filterByTag(tag), withTime, withTag);
	}
	
	public final static synchronized String getText(int level, boolean withTime, boolean withTag) {
		return formatItems(filterByLevel(level), withTime, withTag);
	}
	
	public final static void saveTo(OutputStream fileStream, String body) {
		// The stream is flushed but not closed, so the caller keeps ownership of it.
		PrintWriter writer = new PrintWriter(fileStream);
		writer.print(body);
		writer.flush();
	}
	
	public final static void saveTo(OutputStream fileStream) {
		// Takes the full text, with time and tag headers, before writing it.
		String body = getText();
		saveTo(fileStream, body);
	}

}
