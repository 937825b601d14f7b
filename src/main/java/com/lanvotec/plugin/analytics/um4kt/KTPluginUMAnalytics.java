/*
 * Sends analytics events in batches, keeping one instance per app key in a static table. Each
 * instance has its own session, pending list and cache file. The plugin entry points take a params
 * map, find or create the instance and forward to its session and event methods. logEvent appends
 * to the pending list and, when no batch is out and the interval has passed or the list is large,
 * queues flushEvents on a single shared worker thread. flushEvents merges the cache file with the
 * pending events and posts them as JSON form data. Success deletes the file; any failure trims the
 * batch and rewrites the file on the same worker. The volatile sending flag links these steps: it
 * is set when a batch is taken, cleared only after the delete or the rewrite, and no new flush
 * starts while it is set.
 */
package com.lanvotec.plugin.analytics.um4kt;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.Md5Util;
import com.lanvotec.util.SysUtils;
import com.elmetia.network.HttpCallback;
import com.elmetia.network.HttpConnInfo;
import com.elmetia.network.HttpManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Umeng analytics plugin: batches events per app key and posts them to the Umeng log service.
 */
public class KTPluginUMAnalytics extends KTPlugin {

	/**
	 * Created lazily in getInstance and keyed by app key, so repeated calls with one key reach the
	 * same session, pending list and cache file.
	 */
	static Hashtable<String, KTPluginUMAnalytics> instances;

	/**
	 * When true, logged events, request payloads, replies and request errors are written to the
	 * log.
	 */
	static boolean debugLogEnabled = false;

	static long sessionContinueMillis = 30 * 1000;

	static long sendIntervalMillis = 10 * 1000;

	/**
	 * Set once in getInstance; it feeds both the session id hash and the cache file name.
	 */
	String appKey;

	String deviceId;

	/**
	 * An MD5 hash of the time, app key and device id; null after endSession until the next
	 * startSession or logged event.
	 */
	String sessionId;

	/**
	 * An MD5 hash of a fixed prefix plus the app key, naming a file in the app's private files
	 * directory.
	 */
	String cacheFileName;

	/**
	 * Created by the first addEvent; every read and change goes through its own monitor, because
	 * logEvent and flushEvents run on different threads.
	 */
	Vector<Event> pendingEvents;

	/**
	 * Static, so the last non-empty value set goes into the header for every app key.
	 */
	static String channel;

	/**
	 * Starts at 0, so the first logged event always passes the interval check, since the current
	 * time minus 0 is far above 10000. It is reset when a flush is queued, when a batch is cached
	 * and when the cache is cleared.
	 */
	long lastSendTime;

	/**
	 * Set while a batch is out: sent and awaiting its reply, or queued to be cached.
	 */
	volatile boolean sending;

	/**
	 * Each instance gets its own defaults, and nothing shown changes them, so shouldFlush and
	 * trimEvents always see 10000 ms, 200 cached and 1000 stored with batches of 200.
	 */
	Config config = new Config();

	@Override
	public String getName(Context ctx) {
		return "um4kt";
	}

	@Override
	public String getCategory(Context ctx) {
		return "analytics";
	}

	@Override
	public ArrayList<KTPluginError> integrationError(Context ctx, HashMap<String, Object> params) {
		return null;
	}

	@Override
	public void onCreate(Context ctx) {

	}

	@Override
	public int getPriority(Context ctx) {
		return 0;
	}

	@Override
	public String localizedName(Context ctx) {
		return null;
	}

	@Override
	public Object property(Context ctx, String key) {
		return null;
	}

	@Override
	public String getVersion(Context ctx) {
		return "1.0";
	}

	/**
	 * A missing or empty value keeps the channel already set.
	 */
	public void setChannel(Context ctx, HashMap params, KTPluginExecutor.Callback callback){
		if(params != null){
			String channel = (String) params.get("channel");
			if(!TextUtils.isEmpty(channel)){
				KTPluginUMAnalytics.channel = channel;
			}
		}
	}
	
	/**
	 * Calls with no appKey do nothing; the first call for a key creates its instance before the
	 * session starts.
	 */
	public void startSession(Context ctx, HashMap params, KTPluginExecutor.Callback callback) {
		if (params != null) {
			String appKey = (String) params.get("appKey");
			if (!TextUtils.isEmpty(appKey)) {
			    KTPluginUMAnalytics instance = getInstance(ctx, appKey);
			    instance.startSession(ctx);
			}
		}
	}

	public void endSession(Context ctx, HashMap params, KTPluginExecutor.Callback callback) {
		if (params != null) {
			String appKey = (String) params.get("appKey");
			if (!TextUtils.isEmpty(appKey)) {
				KTPluginUMAnalytics instance = getInstance(ctx, appKey);
				instance.endSession(ctx);
			}
		}
	}

	/**
	 * The eventId entry must be a String and the params entry, when present, a Map, as the casts
	 * require.
	 */
	public void logEvent(Context ctx, HashMap params, KTPluginExecutor.Callback callback) {
		if (params != null) {
			String appKey = (String) params.get("appKey");
			if (!TextUtils.isEmpty(appKey)) {
				KTPluginUMAnalytics instance = getInstance(ctx, appKey);
				String eventId = (String) params.get("eventId");
				Map eventParams = (Map) params.get("params");
				instance.logEvent(ctx, eventId, eventParams);
			}
		}
	}

	/**
	 * A missing enabled entry turns logging off.
	 */
	public void setDebugLogEnabled(Context ctx, HashMap params, KTPluginExecutor.Callback callback) {
		if (params != null) {
			Boolean enabled = (Boolean) params.get("enabled");
			debugLogEnabled = (enabled == null ? false : enabled);
		}
	}
	
	/**
	 * The map must hold millis as a Long; the overload then applies its range check.
	 */
	public void setSessionContinueMillis(Context ctx, HashMap params, KTPluginExecutor.Callback callback) {
		if (params != null) {
			long millis = (Long) params.get("millis");
			setSessionContinueMillis(millis);
		}
	}
	
	public void setSendIntervalMillis(Context ctx, HashMap params, KTPluginExecutor.Callback callback) {
		if (params != null) {
			long millis = (Long) params.get("millis");
			setSendIntervalMillis(millis);
		}
	}

	/**
	 * Replacing the id makes later events form a separate group in buildBody, while events already
	 * pending keep the old id.
	 */
	public void startSession(Context ctx) {
		sessionId = createSessionId();
	}
 
	/**
	 * The next logged event creates a fresh session on demand.
	 */
	public void endSession(Context ctx) {
		sessionId = null;
	}

	public void logEvent(final Context ctx, String eventId, Map<String, String> eventParams) {
		if (debugLogEnabled){
			KTLog.v("KTPluginUMAnalytics", "logEvent,eventId=" + eventId + ",eventParams=" + eventParams);
		}
		// Events with a null or empty id are dropped before anything else runs.
		if (!TextUtils.isEmpty(eventId)) {
			final Event event = new Event(appKey, eventId, eventParams);
			// A session starts on demand, so events logged without startSession are still grouped
			// under an id.
			if (sessionId == null){
				sessionId = createSessionId();
			}
			event.session = sessionId;
			addEvent(ctx, event);
			if (!sending && shouldFlush()) {
				// There is one worker thread with room for 50 queued tasks. Flushes and cache
				// writes share it and run one at a time in submission order. The clock starts
				// now, and no flush is queued while a batch is out, so the events that follow
				// before the reply queue no flush of their own.
				lastSendTime = System.currentTimeMillis();
				getExecutor().execute(new Runnable() {
					@Override
					public void run() {
						flushEvents(ctx);
					}
				});
			}
		}
	}

	/**
	 * The executor is static, so every app key's flushes and cache writes share one thread. Under
	 * the default abort policy, execute throws RejectedExecutionException once 50 tasks are
	 * waiting.
	 */
	private static ExecutorService getExecutor() {
		if (executor == null) {
			executor = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(50));
		}
		return executor;
	}

	private static ExecutorService executor;

	/**
	 * Only values from 1 to 59999 are accepted; anything else is ignored.
	 */
	public void setSessionContinueMillis(long millis){
		if(millis > 0 && millis < 60 * 1000){
			sessionContinueMillis = millis;
		}
	}
	
	/**
	 * Only values from 5001 to 299999 are accepted; anything else is ignored.
	 */
	public void setSendIntervalMillis(long millis){
		if(millis > 5000 && millis < 5 * 60 * 1000){
			sendIntervalMillis = millis;
		}
	}

	private String createSessionId() {
		// 生成sessionId
		long time = System.currentTimeMillis();
		// Two calls in the same millisecond for the same key and device produce the same id.
		String string = time + appKey + deviceId;
		return Md5Util.md5(string);
	}

	private void initDeviceId(Context ctx) {
		// 获取设备ID，取不到时生成一个
		deviceId = SysUtils.getMobileDeviceId(ctx);
		if (deviceId == null) {
			deviceId = SysUtils.generateDeviceId(ctx);
		}
	}

	/**
	 * An empty key returns null, so the plugin entry points check the key before calling this.
	 */
	private static KTPluginUMAnalytics getInstance(Context ctx, String appKey) {
		if (TextUtils.isEmpty(appKey)) {
			return null;
		}

		if (instances == null) {
			instances = new Hashtable<String, KTPluginUMAnalytics>();
		}
		KTPluginUMAnalytics instance = instances.get(appKey);
		if (instance == null) {
			instance = new KTPluginUMAnalytics();
			instances.put(appKey, instance);
			instance.appKey = appKey;
			instance.initDeviceId(ctx);
			// Hashing the key gives each app key its own cache file, so batches from different
			// keys never mix.
			instance.cacheFileName = Md5Util.md5("elmetia_analytics_" + appKey);
		}
		return instance;
	}

	private void addEvent(Context ctx, Event event) {

		try {
			if (event != null) {
				// put new event to the pending list
				if (pendingEvents == null) {
					pendingEvents = new Vector<Event>();
				}
				// Events are only appended here; flushEvents drains the list under the same lock,
				// so an event goes either into the current batch or into the next one.
				synchronized (pendingEvents){
					pendingEvents.add(event);
				}
			}
		} catch (Exception e) {
		}
	}

	private boolean shouldFlush() {
		// 1. 已经超过发送的时间间隔
		// 2. 事件已经超过允许的事件缓存范围
		boolean result = ((System.currentTimeMillis() - lastSendTime) > config.sendIntervalMillis)
				|| ((pendingEvents != null && pendingEvents.size() > config.maxCachedEvents));
		// With the defaults, a flush is due more than 10000 ms after lastSendTime, or once the
		// list holds 201 events, since the size must exceed 200.
		return result;
	}

	/**
	 * Reads the layout saveEvents writes: an int count followed by that many modified-UTF JSON
	 * strings. A missing file or a read error returns null, so the flush goes on with the pending
	 * events alone, and entries that fail to parse are skipped.
	 */
	private List<Event> loadEvents(Context ctx) {
		
		File file = new File(ctx.getFilesDir() + File.separator + cacheFileName);
		if(!file.exists()){
			return null;
		}
		
		try {
			FileInputStream fis = ctx.openFileInput(cacheFileName);
			DataInputStream dis = new DataInputStream(fis);
			int count = dis.readInt();
			ArrayList<Event> list = new ArrayList<Event>();
			for (int i = 0; i < count; i++) {
				String json = dis.readUTF();
				Event event = new Event();
				event.fromJson(json);
				if (event.valid) {
					list.add(event);
				}
			}
			dis.close();
			return list;
		} catch (Exception e) {
			KTLog.e("KTPluginUMAnalytics", "", e);
		}

		return null;
	}

	/**
	 * A null or empty list returns false and leaves any existing file as it was. MODE_PRIVATE
	 * replaces the whole file, and writeUTF throws for a string over 65535 encoded bytes, which
	 * ends the write with false.
	 */
	private boolean saveEvents(Context ctx, List<Event> events) {

		if (events == null || events.isEmpty()) {
			return false;
		}

		try {
			FileOutputStream fos = ctx.openFileOutput(cacheFileName, Context.MODE_PRIVATE);
			DataOutputStream dos = new DataOutputStream(fos);
			int count = events.size();
			dos.writeInt(count);
			for (int i = 0; i < count; i++) {
				Event event = events.get(i);
				String json = event.toJson().toString();
				dos.writeUTF(json);
			}
			fos.flush();
			fos.close();
			return true;
		} catch (Exception e) {
			KTLog.e("KTPluginUMAnalytics", "", e);
		}

		return false;
	}

	private JSONObject buildHeader(Context ctx) {
		try {
			JSONObject header = new JSONObject();
			header.put("appkey", appKey);
			header.put("device_id", deviceId);
			header.put("mc", SysUtils.getMac(ctx));
			header.put("sdk_type", "Android");
			header.put("sdk_subtype", "REST");
			header.put("sdk_version", "1.2");
			// The channel key is written only once setChannel has stored a non-empty value.
			if(!TextUtils.isEmpty(channel)){
				header.put("channel", channel);
			}
			header.put("app_version", SysUtils.getVersionName(ctx));
			return header;
		} catch (Exception e) {
			KTLog.e("KTPluginUMAnalytics", "", e);
		}
		return null;
	}

	/**
	 * Groups events by session, keeping their order within each group. For example, A in s1, B in
	 * s2 and C in s1 become ekv [{"s1":[A,C]},{"s2":[B]}]. Hashtable enumeration decides the order
	 * of the sessions, not the order the events arrived in.
	 */
	private JSONObject buildBody(Context ctx, List<Event> events) {
		if (events == null || events.isEmpty()) {
			return null;
		}

		Hashtable<String, ArrayList<Event>> group = new Hashtable<String, ArrayList<Event>>();
		for (Event event : events) {
			String session = event.session;
			if (group.containsKey(session)) {
				ArrayList<Event> array = group.get(session);
				array.add(event);
			} else {
				ArrayList<Event> array = new ArrayList<Event>();
				array.add(event);
				group.put(session, array);
			}
		}

		try {
			JSONObject body = new JSONObject();

			JSONArray sessions = new JSONArray();
			for (Enumeration<String> keys = group.keys(); keys.hasMoreElements();) {
				String session = keys.nextElement();
				ArrayList<Event> list = group.get(session);
				JSONArray ja = new JSONArray();
				for (Event event : list) {
					JSONObject evt = new JSONObject();
					evt.put("id", event.eventId);
					evt.put("ts", event.timestamp);

					if (event.params != null) {
					    for (Enumeration<String> iter = event.params.keys(); iter.hasMoreElements();) {
                            String key = iter.nextElement();
                            String value = event.params.get(key);
                            // Params are written into the same object as id and ts, so a param
                            // named id or ts replaces that value.
                            evt.put(key, value);
                        }
					}

					ja.put(evt);
				}
				JSONObject obj = new JSONObject();
				obj.put(session, ja);
				sessions.put(obj);
			}

			body.put("ekv", sessions);

			return body;
		} catch (Exception e) {
			KTLog.e("KTPluginUMAnalytics", "", e);
		}

		return null;
	}

	/**
	 * If the header or body comes back null, the Android JSONObject.put removes that key rather
	 * than storing null.
	 */
	private JSONObject buildPayload(Context ctx, List<Event> events) {
		try {
			JSONObject obj = new JSONObject();
			obj.put("header", buildHeader(ctx));
			obj.put("body", buildBody(ctx, events));
			return obj;
		} catch (Exception e) {
			KTLog.e("KTPluginUMAnalytics", "", e);
		}
		return null;
	}

	/**
	 * Runs on the executor thread. The saved file and the pending list are merged into one batch.
	 * Success deletes the file. No network, a failed request or a non-ok reply rewrites the file
	 * with the whole batch, so the file holds only the newest unsent set and is never appended to.
	 * While a batch is out, a flush does nothing and the events stay pending.
	 */
	private synchronized void flushEvents(final Context ctx) {

	    try {
	        // Flushes are queued only while sending is false, but two can still be queued before
	        // the first sets it; the later one then returns here with the events left pending.
	        if (sending) {
	            return;
	        }

	        Vector<Event> events = new Vector<Event>();

	        // 1. load saved events from file
	        List<Event> cache = loadEvents(ctx);
	        if (cache != null) {
	            events.addAll(cache);
	        }

	        // 2. take pending events
	        synchronized (pendingEvents) {
	            events.addAll(pendingEvents);
	            pendingEvents.clear();
	        }

	        // With nothing to send the flag stays false, so later events can queue a new flush.
	        if (events.isEmpty()) {
	            return;
	        }
	        // From here every path must end in clearCache or cacheEventsAsync, the only places
	        // that clear the flag again.
	        sending = true;

	        // Offline, the whole batch goes straight back to the cache file without a request.
	        if (!SysUtils.isNetworkAvailable(ctx)) {
	            // 保存所有的事件到缓存文件中
	            cacheEventsAsync(ctx, events);
	            return;
	        }

	        // HTTP REQUEST
	        try { // 网络请求过程中抛出的任何异常
	            // A null payload makes the toString below throw; the inner catch then caches the
	            // batch.
	            JSONObject content = buildPayload(ctx, events);

	            LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();

	            String sContent = content.toString();

	            if (debugLogEnabled) {
	                KTLog.i("KTPluginUMAnalytics", sContent);
	            }

	            // The whole JSON document is URL-encoded into the single form field content.
	            params.put("content", URLEncoder.encode(sContent, "utf-8"));

	            HttpConnInfo info = new HttpConnInfo("https://alog.umeng.com/app_logs");
	            info.setHeader("Content-Type", "application/x-www-form-urlencoded");

	            // Builds a value like "KTSDK/1.2 App/2.0 Brand-Model/10 <md5 of app key>", which
	            // is URL-encoded in turn before it is set as a header.
	            StringBuffer sb = new StringBuffer();
	            sb.append("KTSDK/1.2 ");
	            sb.append(SysUtils.getAppName(ctx));
	            sb.append('/');
	            sb.append(SysUtils.getVersionName(ctx));
	            sb.append(' ');
	            sb.append(Build.BRAND + "-" + Build.MODEL);
	            sb.append('/');
	            sb.append(Build.VERSION.RELEASE);
	            sb.append(' ');
	            sb.append(Md5Util.md5(appKey));

	            String xUmengSdk = sb.toString();
	            info.setHeader("X-Umeng-Sdk", URLEncoder.encode(xUmengSdk, "utf-8"));
	            info.setParams(params);

	            HttpManager.send(info, new HttpCallback() {

	                @Override
	                public void onStart() {
	                }

	                @Override
	                public void onResponse(int code, byte[] data) {

	                    // An empty reply counts as a failure, so the batch is kept for a later
	                    // flush.
	                    if (data == null || data.length == 0) {
	                        // 没有数据，直接缓存起来好
	                        cacheEventsAsync(ctx, events);
	                        return;
	                    }

	                    try {
	                        String sData = new String(data, "utf-8");
	                        if (debugLogEnabled) {
	                            KTLog.i("KTPluginUMAnalytics", sData);
	                        }
	                        JSONObject result = new JSONObject(sData);
	                        String success = result.optString("success");
	                        // Only a JSON reply whose success field equals ok, in any case such as
	                        // {"success":"OK"}, counts as delivered; a missing field yields an
	                        // empty string and fails.
	                        boolean sendSuccessfully = "ok".equalsIgnoreCase(success);
	                        if (sendSuccessfully) {
	                            // The cache file's events were merged into this batch, so deleting
	                            // it drops nothing that is still unsent.
	                            clearCache(ctx);
	                        } else {
	                            cacheEventsAsync(ctx, events);
	                        }
	                    } catch (Exception e) {
	                        if (debugLogEnabled) {
	                            KTLog.e("KTPluginUMAnalytics", "", e);
	                        }
	                        // 失败了也要缓存起来
	                        cacheEventsAsync(ctx, events);
	                    }
	                }

	                // A transport failure keeps the batch in the same way a bad reply does.
	                @Override
	                public void onError() {
	                    // 失败了也要缓存起来
	                    cacheEventsAsync(ctx, events);
	                }
	            });
	        } catch (Exception e) {
	            // 失败了也要缓存起来
	            if (debugLogEnabled) {
	                KTLog.e("KTPluginUMAnalytics", "", e);
	            }
	            cacheEventsAsync(ctx, events);
	        }
	    } catch (Exception e) {
	        // 忽略：pendingEvents可能尚未初始化
	    }
	}

	/**
	 * The trim runs on the calling thread, while the write runs on the worker. The flag is cleared
	 * only after the write, so the next flush cannot read the file before it is replaced.
	 * Resetting the clock delays the next time-based flush by a full interval.
	 */
	private void cacheEventsAsync(final Context ctx, Vector<Event> events) {
		lastSendTime = System.currentTimeMillis();
		final Vector<Event> trimmed = trimEvents(ctx, events);
		getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				saveEvents(ctx, trimmed);
				sending = false;
			}
		});
	}

	/**
	 * Clears the flag at once, since there is no file write to wait for.
	 */
	private void clearCache(Context ctx) {
		lastSendTime = System.currentTimeMillis();
		File file = new File(ctx.getFilesDir() + File.separator + cacheFileName);
		if(file.exists()){
			file.delete();
		}
		sending = false;
	}

	/**
	 * Sorts the vector in place by ascending timestamp and drops the oldest events in blocks of
	 * trimBatchSize. With the defaults, 1150 events lose 200 and keep 950; 1500 lose three blocks
	 * and keep 900. The result can therefore fall up to 199 below the limit.
	 */
	private Vector<Event> trimEvents(Context ctx, Vector<Event> events) {

		if (events != null && events.size() > config.maxStoredEvents) {
			Collections.sort(events, new Comparator<Event>() {
				@Override
				public int compare(Event first, Event second) {
					long delta = first.timestamp - second.timestamp;
					if (delta < 0) {
						return -1;
					} else if (delta > 0) {
						return 1;
					} else {
						return 0;
					}
				}
			});
			
			// Each pass removes a whole block, so the size can end below maxStoredEvents rather
			// than exactly at it.
			while(events.size() > config.maxStoredEvents){
				for(int i = 0; i < config.trimBatchSize; i++){
					events.remove(0);
				}
			}
		}

		return events;
	}

}
