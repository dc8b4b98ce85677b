/*
 * Drives AnalyticsManager through Robolectric activity lifecycles and checks what it stores in
 * preferences, how many Timer threads run and which batches reach a local HTTP collector. setUp
 * resets the manager's static state and points the app's meta-data URL at the collector; inFront
 * fakes the foreground check and leaveAndReturn fakes time away by backdating terminaltime.
 */
package com.drateno.plugin.dmp.drateno.helper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.drateno.sdk.kit.PreferenceUtils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {

	public static class OtherActivity extends Activity {
	}

	private final LinkedBlockingQueue<String> batches = new LinkedBlockingQueue<String>();
	private volatile int answer = 200;
	private final Bundle metaData = new Bundle();
	private HttpServer collector;
	private ActivityController<Activity> main;
	private AnalyticsManager manager;

	@Before
	public void setUp() throws Exception {
		// Robolectric keeps static fields between tests: start each from a new manager and queue.
		for (String name : new String[] { "instance", "reporter" }) {
			// Fields are found by name, so renaming either of them in AnalyticsManager fails every
			// test here.
			Field field = AnalyticsManager.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, name.equals("reporter") ? new LaunchEventReporter() : null);
		}
		manager = AnalyticsManager.getInstance();
		collector = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		collector.createContext("/", exchange -> {
			// The code is read before the body is queued, so changing answer after polling a batch
			// cannot alter that batch's reply; answer is volatile because this runs on the
			// server's thread.
			int code = answer;
			batches.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			exchange.sendResponseHeaders(code, -1);
			exchange.close();
		});
		collector.start();
		main = Robolectric.buildActivity(Activity.class).create();
		metaData.putString("drateno_analytics_url", "http://127.0.0.1:" + collector.getAddress().getPort());
		// The same Bundle is installed, so keys put into metaData later, as
		// excludedActivityIsIgnored does, are seen by getMetaData.
		shadowOf(main.get().getPackageManager()).getInternalMutablePackageInfo(main.get().getPackageName())
				.applicationInfo.metaData = metaData;
	}

	@After
	public void tearDown() {
		// A background pause is what the tests expect to stop the timers, which keeps Timer
		// threads out of the next test's count.
		inFront(false);
		manager.handlePause(main.get());
		collector.stop(0);
	}

	private void inFront(boolean front) {
		// isAppForeground needs IMPORTANCE_FOREGROUND exactly, so cached importance reads as
		// background.
		RunningAppProcessInfo process = new RunningAppProcessInfo();
		process.processName = main.get().getPackageName();
		process.importance = front ? RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) main.get().getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(process));
	}

	private String stored(String key) {
		return PreferenceUtils.getString(main.get(), key);
	}

	private void waitAndIdle(long millis) throws InterruptedException {
		// Real sleep lets the Timer threads fire; idle() then runs what is queued on the main
		// looper.
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int timers() throws InterruptedException {
		// Gives just-cancelled timers time to end; java.util.Timer names its threads Timer-N by
		// default.
		Thread.sleep(200);
		int count = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			count += thread.getName().startsWith("Timer-") ? 1 : 0;
		}
		return count;
	}

	private JSONArray upload() throws Exception {
		manager.handleActivityDestroy(main.get());
		// Waits up to 5 s; with no batch, poll gives null and parsing it fails the test.
		return new JSONArray(batches.poll(5, TimeUnit.SECONDS));
	}

	// Leaves through the last activity's stop and returns after the given time away.
	private void leaveAndReturn(long awayMillis) throws Exception {
		inFront(false);
		main.pause().stop();
		waitAndIdle(0);
		// Backdating terminaltime makes the return look awayMillis after leaving, without waiting
		// that long.
		PreferenceUtils.putString(main.get(), "terminaltime", "" + (System.currentTimeMillis() - awayMillis));
		inFront(true);
		main.start().resume();
	}

	@Test
	public void initBeginsTheFirstSessionAndTheFirstResumeIsIgnored() throws Exception {
		manager.init(main.get(), "p");
		String sessionId = stored("sessionid");
		main.start().resume();
		assertEquals(sessionId, stored("sessionid"));
		// Prefix p then exactly 13 digits; a fresh session has duration 0, two timers and one
		// launch event.
		assertTrue(sessionId.matches("p\\d{13}"));
		assertEquals("0", stored("duration"));
		assertEquals(2, timers());
		JSONArray batch = upload();
		assertEquals(1, batch.length());
		JSONObject launch = batch.getJSONObject(0);
		assertEquals("launch", launch.getString("event"));
		assertEquals(sessionId, launch.getString("sessionid"));
	}

	@Test
	public void heartbeatAddsTheSecondsInFront() throws Exception {
		manager.init(main.get(), "p");
		waitAndIdle(1100);
		long first = Long.parseLong(stored("duration"));
		long terminalTime = Long.parseLong(stored("terminaltime"));
		// One heartbeat per second: 1.1 s gives 1, five more seconds give 6, and each heartbeat
		// rewrites terminaltime.
		assertEquals(1, first);
		waitAndIdle(5000);
		assertEquals(first + 5, Long.parseLong(stored("duration")));
		assertNotEquals(terminalTime, Long.parseLong(stored("terminaltime")));
	}

	@Test
	public void heartbeatInTheBackgroundStopsTheTimersAndKeepsTheValues() throws Exception {
		manager.init(main.get(), "p");
		inFront(false);
		// A heartbeat in the background writes nothing, so terminaltime keeps the empty default,
		// and it ends both timers.
		waitAndIdle(1100);
		assertEquals("0", stored("duration"));
		assertEquals("", stored("terminaltime"));
		assertEquals(0, timers());
	}

	@Test
	public void backgroundStopsTheTimersAndSwitchingActivitiesKeepsOnePair() throws Exception {
		manager.init(main.get(), "p");
		main.start().resume();
		String sessionId = stored("sessionid");
		leaveAndReturn(0);
		main.pause();
		// OtherActivity resumes before main stops, so the app never leaves the front and the timer
		// pair is not doubled.
		ActivityController<OtherActivity> other = Robolectric.buildActivity(OtherActivity.class).setup();
		main.stop();
		assertEquals(sessionId, stored("sessionid"));
		assertEquals(2, timers());
		inFront(false);
		long left = System.currentTimeMillis();
		// Only the last activity's stop in the background ends the timers and records
		// terminaltime.
		other.pause().stop();
		assertEquals(0, timers());
		assertTrue(Long.parseLong(stored("terminaltime")) >= left);
	}

	@Test
	public void returnStartsANewSessionOnlyAfter30Seconds() throws Exception {
		manager.init(main.get(), "p");
		String first = stored("sessionid");
		waitAndIdle(1100);
		// One heartbeat makes the old duration 1; 31 s exceeds 30 s, so a new session starts and
		// its launch, second after init's, names the old id and duration.
		leaveAndReturn(31000);
		String second = stored("sessionid");
		assertNotEquals(first, second);
		assertEquals("0", stored("duration"));
		JSONObject launch = upload().getJSONObject(1);
		assertEquals(second, launch.getString("sessionid"));
		assertEquals(first, launch.getString("lastsessionid"));
		assertEquals("1", launch.getString("lastduration"));
		leaveAndReturn(29000);
		assertEquals(second, stored("sessionid"));
		assertEquals(2, timers());
	}

	@Test
	public void reportEventQueuesTheEventOnlyAfterInit() throws Exception {
		// Expected to be dropped: the batch later holds only init's launch and level_up.
		manager.reportEvent("early", null);
		manager.init(main.get(), "p");
		int threads = Thread.activeCount();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("level", 3);
		manager.reportEvent("level_up", params);
		Thread.sleep(500);
		assertTrue(threads >= Thread.activeCount());
		JSONArray batch = upload();
		assertEquals(2, batch.length());
		JSONObject event = batch.getJSONObject(1);
		assertEquals("level_up", event.getString("event"));
		assertEquals(stored("sessionid"), event.getString("sessionid"));
		assertEquals(3, event.getJSONObject("params").getInt("level"));
	}

	@Test
	public void uploadKeepsTheEventsUntilA2xxAnswer() throws Exception {
		answer = 500;
		manager.init(main.get(), "p");
		// An upload is expected within about 5 s of init with no destroy; the 500 keeps the launch
		// event queued.
		waitAndIdle(5200);
		assertEquals(1, new JSONArray(batches.poll(5, TimeUnit.SECONDS)).length());
		answer = 200;
		assertEquals(1, upload().length());
		manager.handleActivityDestroy(main.get());
		// With the event removed, the empty list makes upload return without posting.
		assertNull(batches.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void excludedActivityIsIgnored() throws Exception {
		metaData.putString("drateno_excluded_activity", OtherActivity.class.getName());
		manager.init(main.get(), "p");
		String sessionId = stored("sessionid");
		inFront(false);
		main.pause().stop();
		inFront(true);
		// As the excluded activity, its start in front neither begins a session nor starts timers.
		Robolectric.buildActivity(OtherActivity.class).setup();
		assertEquals(sessionId, stored("sessionid"));
		assertEquals(0, timers());
	}
}
