/*
 * Records traffic in two ways. scheduleMonitoring starts the service and sets an inexact repeating
 * wake-up alarm about every 15 minutes. Each delivered intent runs TrafficRecorder2.record on the
 * IntentService worker under a partial wake lock. The first onStartCommand also starts a
 * low-priority thread that calls TrafficRecorder.update every minute while the screen is on and
 * every 15th minute otherwise, until onDestroy clears its running flag.
 */
package jp.prirevia.umobile.traffic;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.util.Date;

public class TrafficMonitorService extends IntentService {
	private static final String TAG = "TrafficMonitorService";
	MonitorThread thread;
	
	public TrafficMonitorService(String name) {
		super(name);
	}

	public TrafficMonitorService() {
		super("TrafficMonitorService");
	}

	/**
	 * The first alarm fires one interval after now. Request code 0 with FLAG_UPDATE_CURRENT gives
	 * the same PendingIntent each time, so calling again replaces the alarm instead of adding
	 * another.
	 */
	public static void scheduleMonitoring(Context context) {
		// 最初にサービス起動
		Intent intent = new Intent(context, TrafficMonitorService.class);
		context.startService(intent);

		// 15 分毎のアラーム設定
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(context, TrafficMonitorService.class);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		long interval = 15 * 60 * 1000;
		am.setInexactRepeating(AlarmManager.RTC_WAKEUP, new Date().getTime() + interval, interval, pendingIntent);
	} 

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i(TAG, "onHandleIntent");
		PowerManager pm = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);
		// The partial wake lock keeps the CPU running while the record is written.
		PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "U-mobile");
		wakeLock.acquire();
		TrafficRecorder2 recorder2 = new TrafficRecorder2(getApplicationContext());
		recorder2.record();
		wakeLock.release();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only one monitor thread is created per service instance, however many start commands
		// arrive.
		if (thread == null) {
			thread = new MonitorThread(getApplicationContext());
			thread.start();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// end only clears the flag, so the thread stops after its current sleep, up to a minute
		// later.
		thread.end();
		thread = null;
		super.onDestroy();
	}
	
	class MonitorThread extends Thread {
		private volatile boolean running = true;
		final TrafficRecorder recorder;
		public MonitorThread(Context context) {
			this.recorder = new TrafficRecorder(context);
			setPriority(Thread.MIN_PRIORITY);
		}
		public void end() {
			this.running = false;
		}
		boolean isScreenOn() {
			final PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			return pm.isScreenOn();
		}
		@Override
		public void run() {
			int count = 0;
			recorder.start();
			while (running) {
				count++;
				// 画面 ON 時は毎分、OFF 時は 15 回に 1 回更新
				if (isScreenOn() || count >= 15) {
					count = 0;
					recorder.update();
				}
				try {
					sleep(60000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
