/*
 * Runs PipeService against stubs/PipeServer.java, launched as a separate java process before each
 * test on a free port read from its first output line, with the default preferences pointed at it.
 * The service's worker thread talks to the socket while the test thread turns the main looper
 * through await, so provider broadcasts are delivered. The tests cover a round trip to the same
 * user, a refused login and the alarm path.
 */
package net.velvatec.pipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PipeServiceTest {

	Application app = RuntimeEnvironment.getApplication();
	ContentResolver cr = app.getContentResolver();
	Process server;
	int port;
	ServiceController<PipeService> service;

	/** Runs the main looper until done holds, for 30 seconds at most. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// 600 rounds of 50 ms make 30 seconds; on timeout it returns quietly and the next
		// assertion reports the failure.
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	@Before
	public void startServer() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Port 0 lets the server pick a free port; the script path is relative to the working
		// directory.
		server = new ProcessBuilder(java, "stubs/PipeServer.java", "0").start();
		// Blocks until the server prints "listening on N"; the port is the text after the last
		// space.
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		port = Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
		// commit writes synchronously, so the values are in place before the service's first
		// exchange reads them.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
			.putString("hostport", "localhost:" + port).putString("name", "ann").putString("passwd", "pw")
			.commit();
	}

	@After
	public void stop() {
		// service stays null when a test fails before creating it.
		if (service != null) {
			service.destroy();
		}
		// The server keeps passwords and queues in memory, so killing it gives the next test an
		// empty server.
		server.destroy();
	}

	int count(String where, String... args) {
		try (Cursor c = cr.query(PipeDefine.CONTENT_URI, null, where, args, null)) {
			return c.getCount();
		}
	}

	@Test
	public void messageToSelfGoesOutAndComesBack() throws Exception {
		// create starts the worker; the insert's HeartTick causes an exchange that sends the row
		// to ann, and a TICK then returns it as a dir = 1 row.
		service = Robolectric.buildService(PipeService.class).create();
		Uri out = PipeProviderTest.insert(cr, "ann", "hello");
		await(() -> count("dir = 1") == 1);
		// After the server's ACK the outgoing row is marked status 1.
		assertEquals(1, count("_id = ? AND status = 1", out.getLastPathSegment()));
		// exchange decodes the received Base64 and the provider encodes it again, so the stored
		// content equals the sent row's.
		assertEquals(1, count("dir = 1 AND from_who = ? AND to_who = ? AND content = ?", "ann", "ann", "aGVsbG8="));
	}

	@Test
	public void wrongPasswdLeavesTheRowPending() throws Exception {
		// Logging in first as ann with another password makes the stub keep that password, so the
		// service's login with pw gets ERR.
		try (Socket s = new Socket("localhost", port)) {
			new PrintWriter(s.getOutputStream(), true).println("LOGIN\tann\tother\tdevice");
			assertEquals("OK", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
		}
		PipeProviderTest.insert(cr, "ann", "hello");
		service = Robolectric.buildService(PipeService.class).create();
		await(() -> !ShadowLog.getLogsForTag("pipe_PipeService").isEmpty());
		assertEquals("login refused: ERR\twrong passwd", ShadowLog.getLogsForTag("pipe_PipeService").get(0).msg);
		// exchange returns right after the refused login, so the row is never sent and stays
		// status 0.
		assertEquals(1, count("status = 0"));
	}

	@Test
	public void alarmRestartsServiceInForegroundAndTicks() {
		// Calling onReceive directly records both a service start and the HeartTick broadcast on
		// the application.
		new PipeAlarmRecv().onReceive(app, new Intent());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(PipeService.class.getName(), started.getComponent().getClassName());
		assertEquals(PipeService.HEART_TICK, shadowOf(app).getBroadcastIntents().get(0).getAction());

		// startCommand is needed for startForeground; create alone already schedules the repeating
		// alarm.
		service = Robolectric.buildService(PipeService.class, started).create().startCommand(0, 1);
		assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
		ShadowAlarmManager.ScheduledAlarm alarm =
			shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		// The alarm repeats every HEART_TICK_SECOND and fires PipeAlarmRecv, which starts the
		// service and ticks again.
		assertEquals(PipeDefine.HEART_TICK_SECOND * 1000L, alarm.getIntervalMs());
		assertEquals(PipeAlarmRecv.class.getName(),
			shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}
}
