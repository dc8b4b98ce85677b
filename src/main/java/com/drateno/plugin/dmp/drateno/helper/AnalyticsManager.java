/*
 * Tracks app sessions and foreground time by listening to activity lifecycle callbacks and running
 * two timers. After init registers the listener and opens the first session, a resume from the
 * background either continues the stored session or starts a new one. It then starts a heartbeat
 * that adds elapsed seconds to a stored duration, and an upload timer that asks the reporter to
 * send data. The timer threads only post messages to a main-thread handler, so counting, uploading
 * and stopping run on the main thread. Session state lives in static fields mirrored into
 * preferences, so it survives between app runs.
 */
package com.drateno.plugin.dmp.drateno.helper;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.drateno.sdk.kit.ActivityUtils;
import com.drateno.sdk.kit.AppStateUtils;
import com.drateno.sdk.kit.LogUtils;
import com.drateno.sdk.kit.PreferenceUtils;
import com.drateno.sdk.kit.TimeUtils;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class AnalyticsManager implements Application.ActivityLifecycleCallbacks {

	private String sessionIdPrefix;
	private static AnalyticsManager instance = null;
	/**
	 * Receives launch events, periodic upload requests, custom events and destroy notices.
	 */
	private static LaunchEventReporter reporter = new LaunchEventReporter();
	/**
	 * Foreground seconds counted for the current session, restored from and saved to preferences
	 * under the key duration.
	 */
	private static long duration = 0;
	/**
	 * Time in milliseconds of the last heartbeat or resume; each heartbeat measures its interval
	 * from here.
	 */
	private static long currentTime;
	private static Activity currentActivity;
	private static String sessionId;
	/**
	 * Time in milliseconds of the last stored update; a resume compares it with now to decide
	 * whether the session continues.
	 */
	private static long terminalTime;
	private static Timer uploadTimer;
	private static Timer heartbeatTimer;
	private static TimerTask uploadTask;
	private static TimerTask heartbeatTask;
	/**
	 * Set when a new session starts, so the first heartbeat replaces duration instead of adding to
	 * it.
	 */
	private static boolean sessionJustStarted = false;
	/**
	 * True while the app is treated as backgrounded; handleResume only acts when it is true, so
	 * moving between foreground activities does not restart the timers.
	 */
	private static boolean inBackground = false;
	private static MessageHandler handler;

	/**
	 * Stays false until init, so every public handler returns early before the handler and prefix
	 * exist.
	 */
	private boolean enabled = false;

	public static AnalyticsManager getInstance() {
		// Created on the first call; later calls return the same instance.
		if (instance == null) {
			instance = new AnalyticsManager();
		}
		return instance;
	}

	public void init(Activity activity, String sessionIdPrefix) {
		this.sessionIdPrefix = sessionIdPrefix;
		currentActivity = activity;
		// Timer tasks post to this handler, so it must exist before handleResume starts them.
		handler = new MessageHandler();
		enabled = true;
		activity.getApplication().registerActivityLifecycleCallbacks(this);
		// The first resume after startup is ignored, so the start begins the first session itself.
		inBackground = true;
		handleResume(activity);
	}

	static class MessageHandler extends Handler {

		MessageHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			// Message codes: 5000 asks the reporter to upload, 5001 is a heartbeat tick, and 5002
			// stops both timers.
			switch (msg.what) {
			case 5000:
				reporter.upload(currentActivity);
				break;
			case 5001:
				updateDuration();
				break;
			case 5002:
				stopTimers();
				break;
			}
		}
	}

	private static void stopTimers() {
		// Pending upload and heartbeat messages are dropped too, so one already posted by a timer
		// thread does not run after the stop.
		handler.removeMessages(5000);
		handler.removeMessages(5001);
		if (uploadTimer != null) {
			uploadTimer.cancel();
			uploadTimer = null;
		}
		if (uploadTask != null) {
			uploadTask.cancel();
			uploadTask = null;
		}

		if (heartbeatTimer != null) {
			heartbeatTimer.cancel();
			heartbeatTimer = null;
		}
		if (heartbeatTask != null) {
			heartbeatTask.cancel();
			heartbeatTask = null;
		}
	}

	private void startHeartbeat() {
		heartbeatTask = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 5001;
				handler.sendMessage(message);
			}
		};
		heartbeatTimer = new Timer();
		// First tick after one second, then every five seconds.
		heartbeatTimer.schedule(heartbeatTask,
				1000,
				5 * 1000);
	}

	private void startUploadTimer() {
		uploadTask = new TimerTask() {
			@Override
			public void run() {
				LogUtils.log("[Yodo1AnalyticsManage] 发送数据");
				Message message = new Message();
				message.what = 5000;
				handler.sendMessage(message);
			}
		};
		uploadTimer = new Timer();
		LogUtils.log("[Yodo1AnalyticsManage] 开启定时上传");
		// First upload after five seconds, then every five minutes.
		uploadTimer.schedule(uploadTask,
				5 * 1000,
				5 * 60 * 1000);
	}

	private static void updateDuration() {

		// A heartbeat that finds no activity in front sends message 5002 and leaves the stored
		// values unchanged; a pause stores them.
		if (!inBackground && !AppStateUtils.isAppForeground(currentActivity)) {
			LogUtils.log("[Yodo1AnalyticsManage] onPause " + " 应用在后台 停止数据刷新");
			handler.sendEmptyMessage(5002);
			inBackground = true;
			return;
		}

		long now = TimeUtils.currentTimeMillis();
		terminalTime = now;

		// Integer division drops the remainder of each tick: with currentTime 10,000 and now
		// 15,900, interval is 5 and currentTime moves to 15,900, so those 900 ms are not counted.
		long interval = (now - currentTime) / 1000;
		currentTime = now;

		if (sessionJustStarted) {
			duration = interval;
			sessionJustStarted = false;
		} else {
			duration += interval;
		}

		LogUtils.log("[Yodo1AnalyticsManage] total duration: " + duration + " seconds");
		PreferenceUtils.putString(currentActivity, "duration", String.valueOf(duration));
		PreferenceUtils.putString(currentActivity, "terminaltime", String.valueOf(terminalTime));
	}

	@Override
	public void onActivityCreated(Activity activity,
			Bundle savedInstanceState) {

	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
		if (isExcludedActivity(activity)) {
			return;
		}
		if (AppStateUtils.isAppForeground(activity)) {

			LogUtils.log("[Yodo1AnalyticsManage] 触发onActivityResumed的activity = "
					+ activity.getClass().getSimpleName());
			handleResume(activity);
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {

	}

	@Override
	public void onActivityStopped(Activity activity) {
		if (isExcludedActivity(activity)) {
			return;
		}
		if (!AppStateUtils.isAppForeground(activity)) {
			// onPause 执行
			LogUtils.log("[Yodo1AnalyticsManage] 应用退至后台 触发onActivityStopped的activity = "
					+ activity.getClass().getSimpleName());
			handlePause(activity);
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity,
			Bundle outState) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {

	}

	/**
	 * Called from outside this class; onActivityDestroyed does nothing.
	 */
	public void handleActivityDestroy(Activity activity) {
		if (!enabled) {
			return;
		}
		LogUtils.log("[Yodo1AnalyticsManage] onDestroy...");
		if (reporter != null) {
			reporter.onDestroy(activity);
		}
	}

	public void handlePause(Activity activity) {
		if (!enabled) {
			return;
		}

		// Checked again because handlePause is public and may be called while another activity is
		// still in front.
		if (AppStateUtils.isAppForeground(activity)) {
			LogUtils.log("[Yodo1AnalyticsManage] 应用在前台, 不处理onPause");
			return;
		}
		// Set before updateDuration so that its background branch is skipped and the duration and
		// terminal time are written to preferences.
		inBackground = true;
		LogUtils.log("[Yodo1AnalyticsManage] onPause...");
		updateDuration();
		stopTimers();
	}

	public void handleResume(Activity activity) {
		if (!enabled) {
			return;
		}

		if (!inBackground) {
			LogUtils.log("[Yodo1AnalyticsManage] onResume...  应用没有到过后台 不处理 resume");
			return;
		}

		LogUtils.log("[Yodo1AnalyticsManage] onResume...");
		inBackground = false;
		try {
			currentTime = TimeUtils.currentTimeMillis();
			sessionId = PreferenceUtils.getString(currentActivity, "sessionid");

			String terminaltimeStr = PreferenceUtils.getString(currentActivity, "terminaltime");

			terminalTime = TimeUtils.parseLong(terminaltimeStr);

			String lastDuration = PreferenceUtils.getString(currentActivity, "duration");
			duration = TimeUtils.parseLong(lastDuration);

			// the stored session is kept if the app returns within 30 seconds
			boolean newSession = true;
			// Example: terminalTime 100,000 and a resume at 125,000 give 25,000, so the stored
			// session continues; at 131,000 a new session starts. A missing or empty stored id
			// forces a new one.
			if ((currentTime - terminalTime <= 30000)
					&& !TextUtils.isEmpty(sessionId)) {
				newSession = false;
			}

			LogUtils.log("[Yodo1AnalyticsManage] Need new session id ？ : " + newSession);

			if (newSession) {
				// The previous id and its stored duration are passed on to the launch event.
				String lastTimeSessionID = sessionId;

				sessionId = joinSessionId(sessionIdPrefix,
						"" + TimeUtils.currentTimeMillis());

				PreferenceUtils.putString(currentActivity, "sessionid", sessionId);
				// new session
				duration = 0;
				PreferenceUtils.putString(currentActivity, "duration", "0");
				sessionJustStarted = true;

				LogUtils.log("[Yodo1AnalyticsManage] onResume "
						+ "saveLaunchEvent lastDuration : " + lastDuration
						+ " ,  lastTimeSessionId : " + lastTimeSessionID);
				LogUtils.log("[Yodo1AnalyticsManage] onResume "
						+ "newSession , sessionId : " + sessionId);
				reporter.saveLaunchEvent(
						activity,
						"" + currentTime, sessionId,
						lastTimeSessionID, lastDuration);
			}
			// Both timers start on every handled resume, whether or not the session is new.
			startUploadTimer();
			startHeartbeat();
		} catch (Exception ex) {
			return;
		} catch (Error ex) {
			return;
		}
	}

	public void reportEvent(final String eventName,
			final HashMap<String, Object> params) {
		if (!enabled) {
			return;
		}
		// Each call runs on a new thread, which reads sessionId when it runs.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The worker thread gets its own Looper; loop() handles the messages posted so far
				// and returns, as the looper quits safely.
				Looper.prepare();
				if (reporter != null) {
					reporter.reportEvent(sessionId, eventName, params);
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}).start();
	}

	private boolean isExcludedActivity(Activity activity) {
		// A null activity is never treated as excluded.
		if (activity == null)
			return false;
		String activityName = activity.getClass().getName();
		String currentName = ActivityUtils.getExcludedActivityName(activity);
		// Compares the full class name with the name that ActivityUtils returns.
		return activityName.equals(currentName);
	}

	private static String joinSessionId(String prefix, String suffix) {
		// For example, prefix p and time 123456 give p123456.
		return prefix + suffix;
	}
}
