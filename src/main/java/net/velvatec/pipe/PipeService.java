package net.velvatec.pipe;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Carries the pipe's messages to and from the server: one exchange when the worker thread starts
 * and one after each HeartTick, which the alarm (PipeAlarmRecv) and every insert broadcast.
 * The protocol is lines of UTF-8 text, fields split by a tab:
 * LOGIN name passwd device -> OK | ERR reason;
 * SEND type to_who to_device content time_create msgtag -> ACK msgtag;
 * TICK -> MSG type from_who from_device to_device content time_create msgtag ..., END.
 */
public class PipeService extends Service {

	static final String HEART_TICK = "net.velvatec.pipe.HeartTick";

	volatile boolean mTicked = true; // the worker's first pass runs one exchange
	volatile boolean mRunning = true;
	Thread mWorker;
	PendingIntent mAlarm;

	final BroadcastReceiver mTickRecv = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mTicked = true;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(mTickRecv, new IntentFilter(HEART_TICK), Context.RECEIVER_NOT_EXPORTED);

		long tick = PipeDefine.HEART_TICK_SECOND * 1000L;
		mAlarm = PendingIntent.getBroadcast(this, 0, new Intent(this, PipeAlarmRecv.class),
			PendingIntent.FLAG_IMMUTABLE);
		getSystemService(AlarmManager.class).setRepeating(AlarmManager.RTC_WAKEUP,
			System.currentTimeMillis() + tick, tick, mAlarm);

		mWorker = new Thread(new Runnable() {
			@Override
			public void run() {
				while (mRunning) {
					if (mTicked) {
						mTicked = false;
						exchange();
					}
					try {
						Thread.sleep(PipeDefine.THREAD_DELAY_SECOND * 1000L);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		});
		mWorker.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// startForegroundService (PipeAlarmRecv) requires startForeground promptly.
		NotificationManager nm = getSystemService(NotificationManager.class);
		nm.createNotificationChannel(new NotificationChannel("pipe",
			getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		startForeground(1, new Notification.Builder(this, "pipe")
			.setSmallIcon(R.drawable.ic_launcher)
			.setContentTitle(getString(R.string.app_name))
			.build());
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		mRunning = false;
		mWorker.interrupt();
		unregisterReceiver(mTickRecv);
		getSystemService(AlarmManager.class).cancel(mAlarm);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Logs in, drops expired rows, sends the due outgoing rows and takes in what the server holds.
	 * Any failure ends this exchange only; the rows stay pending until the next HeartTick.
	 */
	void exchange() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String name = sp.getString("name", "");
		ContentResolver cr = getContentResolver();
		try (Socket socket = new Socket()) {
			String[] hostport = sp.getString("hostport", "").split(":");
			int timeout = PipeDefine.SOCKET_TIMEOUT_SECOND * 1000;
			socket.connect(new InetSocketAddress(hostport[0], Integer.parseInt(hostport[1])), timeout);
			socket.setSoTimeout(timeout);
			BufferedReader in = new BufferedReader(
				new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);

			String answer = call(in, out, "LOGIN", name, sp.getString("passwd", ""), Build.MODEL);
			if (!"OK".equals(answer)) {
				Log.w("pipe_PipeService", "login refused: " + answer);
				return;
			}

			String now = String.valueOf(System.currentTimeMillis());
			cr.delete(PipeDefine.CONTENT_URI, "time_expire < ?", new String[]{now});

			Cursor c = cr.query(PipeDefine.CONTENT_URI,
				new String[]{"_id", "type", "to_who", "to_device", "content", "time_create", "msgtag"},
				"dir = 0 AND status = 0 AND time_execute <= ?", new String[]{now}, "send_order ASC");
			try {
				while (c.moveToNext()) {
					String msgtag = c.getString(6);
					answer = call(in, out, "SEND", c.getString(1), c.getString(2), c.getString(3),
						c.getString(4), c.getString(5), msgtag);
					if (!("ACK\t" + msgtag).equals(answer)) {
						Log.w("pipe_PipeService", "send refused: " + answer);
						return;
					}
					ContentValues sent = new ContentValues();
					sent.put("status", 1);
					cr.update(ContentUris.withAppendedId(PipeDefine.CONTENT_ID_URI_BASE, c.getLong(0)),
						sent, null, null);
				}
			} finally {
				c.close();
			}

			for (answer = call(in, out, "TICK"); answer != null && answer.startsWith("MSG\t");
					answer = in.readLine()) {
				String[] f = answer.split("\t", -1);
				ContentValues msg = new ContentValues();
				msg.put("dir", 1);
				msg.put("type", f[1]);
				msg.put("from_who", f[2]);
				msg.put("from_device", f[3]);
				msg.put("to_device", f[4]);
				// The provider encodes the content again, so the row holds the same Base64 text.
				msg.put("content", new String(Base64.decode(f[5], Base64.NO_WRAP)));
				msg.put("time_create", Long.parseLong(f[6]));
				msg.put("msgtag", f[7]);
				msg.put("to_who", name);
				cr.insert(PipeDefine.CONTENT_URI, msg);
			}
		} catch (IOException | RuntimeException e) {
			Log.w("pipe_PipeService", "exchange failed: " + e);
		}
	}

	/** Writes one line of tab-separated fields and returns the server's answer line. */
	static String call(BufferedReader in, Writer out, String... fields) throws IOException {
		out.write(String.join("\t", fields) + "\n");
		out.flush();
		return in.readLine();
	}
}
