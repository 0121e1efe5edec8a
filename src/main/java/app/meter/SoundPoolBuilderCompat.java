/*
 * Sets the maximum stream count on a SoundPool.Builder and returns that builder.
 */
package app.meter;

import android.media.SoundPool;

public final class SoundPoolBuilderCompat {
	
    public static SoundPool.Builder withMaxStreams(SoundPool.Builder builder, int maxStreams) {
        return builder.setMaxStreams(maxStreams);
    }

}
