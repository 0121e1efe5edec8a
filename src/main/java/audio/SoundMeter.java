/*
 * Wraps an AudioRecord that start opens and stop releases. Callers run start, then call sample
 * repeatedly and read the latest dBFS value with getLevel, then call stop. All four methods share
 * the instance lock, so stop never releases the recorder during a read. The last level survives
 * stop and a later start.
 */
package audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Records the microphone as 16-bit mono PCM. Each sample() reads one buffer and keeps its level in
 * dBFS, 20 * log10(rms / 32768): 0 for a full-scale square wave, about -3 for a full-scale sine,
 * and negative infinity for silence.
 */
public class SoundMeter {
    private static final int SAMPLE_RATE = 44100;

    private final int bufferSize;
    private final short[] buffer;
    private AudioRecord recorder;
    private double level = Double.NEGATIVE_INFINITY;

    public SoundMeter(Context context) {
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // At least 100 ms of sound per sample, so one buffer covers most of a 150 ms tick.
        bufferSize = Math.max(minSize, SAMPLE_RATE / 10 * 2);
        // Converts bytes to 16-bit samples: with the 8820-byte floor the buffer holds 4410
        // samples, which is 100 ms at 44100 Hz.
        buffer = new short[bufferSize / 2];
    }

    public synchronized void start() {
        // A second start while recording is ignored, so at most one recorder exists.
        if (recorder != null) {
            return;
        }
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        recorder.startRecording();
    }

    public synchronized void stop() {
        if (recorder == null) {
            return;
        }
        recorder.stop();
        recorder.release();
        recorder = null;
    }

    /**
     * Reads one buffer. Without a running recorder, or when nothing is read, the level is kept.
     */
    public synchronized void sample() {
        if (recorder == null) {
            return;
        }
        int read = recorder.read(buffer, 0, buffer.length);
        // A negative read is an AudioRecord error code and 0 means nothing arrived; both leave the
        // previous level.
        if (read > 0) {
            level = levelOf(buffer, read);
        }
    }

    public synchronized double getLevel() {
        return level;
    }

    /**
     * count must be positive: with 0, sum/count is NaN and so is the result. Example: 4410 samples
     * all equal to 3277 give rms 3277, and 3277/32768 is about 0.1, so the level is -20 dB.
     */
    static double levelOf(short[] buffer, int count) {
        double sum = 0;
        for (int i = 0; i < count; i++) {
            sum += (double) buffer[i] * buffer[i];
        }
        double rms = Math.sqrt(sum / count);
        return 20 * Math.log10(rms / 32768.0);
    }
}
