/*
 * Turns a configured SoundPool.Builder into a SoundPool by calling build.
 */
package app.meter;

import android.media.SoundPool;

public final class SoundPoolCompat {
	public static SoundPool buildSoundPool(SoundPool.Builder builder) {
		return builder.build();
	}
}
