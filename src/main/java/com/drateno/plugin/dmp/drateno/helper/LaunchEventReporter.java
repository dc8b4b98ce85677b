/*
 * Queues analytics events in memory and posts them as one JSON array to the URL in the app's
 * drateno_analytics_url meta-data. Both public event methods end in queueEvent, which stamps the
 * name, session id and time and appends under the list's lock. upload runs on one background
 * thread, sends a copy and, on a 2xx answer, drops that many entries from the front; onDestroy
 * just triggers it.
 */
package com.drateno.plugin.dmp.drateno.helper;

import android.app.Activity;
import android.content.Context;

import com.drateno.sdk.kit.ActivityUtils;
import com.drateno.sdk.kit.TimeUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LaunchEventReporter {

	/**
	 * Only ever appended at the end, so the batch an upload sent is always the list's prefix when
	 * it is removed.
	 */
	private final List<JSONObject> events = new ArrayList<JSONObject>();
	// One upload at a time, so that no batch is sent or removed twice.
	private final ExecutorService uploader = Executors.newSingleThreadExecutor();

	public void saveLaunchEvent(Context context, String time, String sessionId,
			String lastSessionId, String lastDuration) {
		HashMap<String, Object> event = new HashMap<String, Object>();
		event.put("lastsessionid", lastSessionId);
		event.put("lastduration", lastDuration);
		queueEvent("launch", sessionId, time, event);
	}

	public void reportEvent(String sessionId, String eventName,
			HashMap<String, Object> params) {
		HashMap<String, Object> event = new HashMap<String, Object>();
		event.put("params", params);
		queueEvent(eventName, sessionId, "" + TimeUtils.currentTimeMillis(), event);
	}

	private void queueEvent(String eventName, String sessionId, String time,
			HashMap<String, Object> event) {
		event.put("event", eventName);
		event.put("sessionid", sessionId);
		event.put("time", time);
		synchronized (events) {
			events.add(new JSONObject(event));
		}
	}

	public void upload(final Context context) {
		uploader.execute(new Runnable() {
			@Override
			public void run() {
				JSONArray batch;
				synchronized (events) {
					// Copied under the lock; events queued during the POST fall outside the copied
					// length and survive the prefix clear.
					batch = new JSONArray(events);
				}
				if (batch.length() == 0) {
					return;
				}
				try {
					String url = ActivityUtils.getMetaData(context, "drateno_analytics_url");
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/json");
					OutputStream out = connection.getOutputStream();
					out.write(batch.toString().getBytes("UTF-8"));
					out.close();
					int code = connection.getResponseCode();
					connection.disconnect();
					// Any 2xx, e.g. 204 / 100 = 2, counts as accepted; other codes and any
					// exception, such as a missing URL, keep the events for a later upload.
					if (code / 100 == 2) {
						synchronized (events) {
							events.subList(0, batch.length()).clear();
						}
					}
				} catch (Exception ex) {
					return;
				}
			}
		});
	}

	public void onDestroy(Activity activity) {
		upload(activity);
	}
}
