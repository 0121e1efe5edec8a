/*
 * Watches a stream of sound levels and raises a noise alert when they cross a configured
 * threshold. addSample timestamps each reading, prunes entries older than a minute and then checks
 * the trigger, either on the newest level or on the average over a configured duration. An alert
 * calls the listener's onAlert, posts onAlertHidden 300 ms later, and plays a sound, vibrates, or
 * both, with alerts kept more than one second of sample time apart. Settings come from the default
 * shared preferences and are reread through loadPreferences.
 */
package app.meter;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Iterator;

import chart.ChartSampleBase;

import com.exatools.soundmeter.R;

public class OverLevelMonitor {

	/**
	 * 0 disables alerts, 1 checks the newest sample, 2 checks the rolling average.
	 */
	private int overLevelType = 0;
	/**
	 * 0 sound, 1 vibration, 2 both; any other value gives neither.
	 */
	private int notificationType = 0;
	private int triggerValue = 50;
	private int avgDurationMs = 30000;
	/**
	 * Measured in sample time, not wall clock, since timestamps advance by the durations passed to
	 * addSample.
	 */
	private long lastAlertTime = 0;

	private final ArrayList<ChartSampleBase> samples = new ArrayList<>(200);

	private boolean soundLoaded;
	private int soundId;
	private SoundPool soundPool;
	private final OverLevelListener listener;
	private Vibrator vibrator;
	private final Handler handler;
	private final Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			if (listener != null) {
				listener.onAlertHidden();
			}
		}
	};

	public OverLevelMonitor(Context context, OverLevelListener listener) {
		initSound(context);
		loadPreferences(context);
		// new Handler() binds to the calling thread's Looper, so the monitor must be built on a
		// thread that has one.
		handler = new Handler();
		this.listener = listener;
	}

	/**
	 * Triggers an alert when the configured over-level condition is met.
	 */
	private void checkTrigger() {
		if (samples == null || samples.isEmpty() || overLevelType == 0) {
			return;
		}

		if (overLevelType == 1) {
			if (samples.get(samples.size() - 1).getLevel() >= triggerValue) {
				alert();
			}
		} else if (overLevelType == 2) {
			long timestamp = latestTimestamp();
			long backLogMs = timestamp - samples.get(0).getTimestamp();
			long dtms = timestamp - lastAlertTime;
			// Needs a full averaging window both of history and of time since the last alert;
			// since pruning keeps one minute, durations above 60000 ms never pass.
			if (backLogMs >= avgDurationMs && dtms >= avgDurationMs) {
				int avg = averageLevel();
				if (avg >= triggerValue) {
					alert();
				}
			}
		}

	}

	/**
	 * Remove samples older than 1min.
	 */
	private void pruneSamples() {
		long lastPoint = latestTimestamp();
		long minuteAgo = lastPoint - (1000 * 60);
		Iterator<ChartSampleBase> iter = samples.iterator();
		while (iter.hasNext()) {
			if (iter.next().getTimestamp() < minuteAgo) {
				iter.remove();
			}
		}
	}

	/**
	 * @return average noise level in last ${avgDurationMs}.
	 */
	private int averageLevel() {
		long now = latestTimestamp();
		long avgSince = now - avgDurationMs;
		int count = 0;
		int sum = 0;
		for (ChartSampleBase sample : samples) {
			if (sample.getTimestamp() >= avgSince) {
				sum += sample.getLevel();
				count++;
			}
		}
		// Integer division truncates, e.g. levels 70, 71 and 73 average to 71.
		return count > 0 ? (sum / count) : 0;
	}

	private long latestTimestamp() {
		return samples.get(samples.size() - 1).getTimestamp();
	}

	/**
	 * Initialize sound.
	 * @param context {@link Context}.
	 */
	private void initSound(Context context) {
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			soundPool = SoundPoolCompat.buildSoundPool(SoundPoolBuilderCompat.withMaxStreams(new SoundPool.Builder(), 10));
		} else {
			soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 1);
		}
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				// soundLoaded is set only for a successful load (status 0) of the alarm clip;
				// until then playSound does nothing.
				if (status == 0) {
					if (sampleId == soundId) {
						soundLoaded = true;
					}
				}
			}
		});
		soundId = soundPool.load(context, R.raw.alarm, 1);
	}

	/**
	 * Call on level alert trigger.
	 */
	private void alert() {
		long timestamp = latestTimestamp();
		// Strictly more than 1000 ms must separate alerts: with lastAlertTime 5000, a sample at
		// 6000 is refused and one at 6001 fires.
		if (timestamp - 1000 > lastAlertTime) {
			lastAlertTime = timestamp;
			if (listener != null) {
				listener.onAlert();
				// The hide callback is posted only when a listener exists; sound and vibration do
				// not depend on it.
				handler.postDelayed(hideRunnable, 300);
			}
			switch (notificationType) {
				case 0: playSound(); break;
				case 1: vibrate(); break;
				case 2: playSound(); vibrate(); break;
			}
		}
	}

	/**
	 * Plays warning sound.
	 */
	private void playSound() {
		if (soundLoaded) {
			// Full volume on both channels, loop value 1 which plays the clip one extra time,
			// normal rate.
			soundPool.play(soundId, 1, 1, 0, 1, 1.0f);
		}
	}

	/**
	 * Start vibrate.
	 */
	private void vibrate() {
		vibrator.vibrate(250);
	}

	/**
	 * Adds a decibels point to monitor.
	 * @param value Level in decibels.
	 * @param dtms Sample duration in milliseconds.
	 */
	public void addSample(int value, float dtms) {
		long timestamp;
		if (samples.isEmpty()) {
			// The first sample anchors the timeline to wall clock; later ones add the truncated
			// duration, e.g. 99.7 ms advances 99 ms.
			timestamp = System.currentTimeMillis();
		} else {
			timestamp = latestTimestamp() + (long) dtms;
		}
		samples.add(new ChartSampleBase(timestamp, value));
		// Pruning runs before the check so the trigger sees at most one minute of samples.
		pruneSamples();
		checkTrigger();
	}

	/**
	 * Clears samples.
	 */
	public void reset() {
		// With samples cleared, the next sample restarts the timeline from wall clock.
		lastAlertTime = 0;
		samples.clear();
	}

	/**
	 * Load type and durations.
	 * @param context {@link Context}.
	 */
	public void loadPreferences(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Values are stored as strings; Integer.parseInt throws NumberFormatException for a
		// non-numeric one.
		overLevelType = Integer.parseInt(sharedPrefs.getString("overlevel_type", "0"));
		notificationType = Integer.parseInt(sharedPrefs.getString("overlevel_notif_type", "0"));
		triggerValue = Integer.parseInt(sharedPrefs.getString("overlevel_trigger_value", "50"));
		avgDurationMs = Integer.parseInt(sharedPrefs.getString("overlevel_avg_duration", "30000"));
		// Resets alert spacing so new settings can fire at once; stored samples are kept.
		lastAlertTime = 0;
	}

}
