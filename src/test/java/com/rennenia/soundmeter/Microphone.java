/*
 * Feeds test audio to Robolectric's AudioRecord: play() stores samples in a shared static and
 * installs a source that copies them in a loop, and tone() and readWav() build the arrays to play.
 * Each source rereads the shared array on every read but keeps its own position.
 */
package com.rennenia.soundmeter;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Feeds AudioRecord: the given 16-bit mono PCM samples, over and over; play() switches what
 * every recorder hears.
 */
public final class Microphone {
    private static volatile short[] sound = new short[1];

    private Microphone() {
    }

    public static void play(short[] pcm) {
        sound = pcm;
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private int position;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                short[] pcm = sound;
                for (int i = 0; i < size; i++) {
                    // Wrapping before each read keeps position inside the array even after play()
                    // swaps in a shorter one; an empty array would make the modulo divide by zero.
                    position = position % pcm.length;
                    buffer[offset + i] = pcm[position++];
                }
                return size;
            }
        });
    }

    /**
     * One second of a 1 kHz sine at 44.1 kHz with the given peak (0 to 32767).
     */
    public static short[] tone(int peak) {
        short[] pcm = new short[44100];
        for (int i = 0; i < pcm.length; i++) {
            // That is 44.1 samples a cycle, so the second holds exactly 1000 cycles and loops
            // without a jump; at i = 11 the angle is about 1.567 rad, near the peak.
            pcm[i] = (short) Math.round(peak * Math.sin(2 * Math.PI * 1000 * i / 44100.0));
        }
        return pcm;
    }

    /**
     * The first channel of a 16-bit PCM WAV file.
     */
    public static short[] readWav(Path file) throws IOException {
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file)).order(ByteOrder.LITTLE_ENDIAN);
        int channels = 1;
        // Skips the RIFF header; each chunk after it is an id, a little-endian size and a body
        // padded to an even length.
        int position = 12;
        while (position + 8 <= wav.limit()) {
            String id = new String(wav.array(), position, 4, "US-ASCII");
            int size = wav.getInt(position + 4);
            if (id.equals("fmt ")) {
                if (wav.getShort(position + 8) != 1 || wav.getShort(position + 22) != 16) {
                    throw new IOException("not a 16-bit PCM WAV file: " + file);
                }
                channels = wav.getShort(position + 10);
            } else if (id.equals("data")) {
                // Reads only the bytes present if the stated size runs past the end of the file;
                // 4000 bytes of stereo data give 1000 first-channel samples. A data chunk met
                // before fmt is read as mono.
                int frames = Math.min(size, wav.limit() - position - 8) / (2 * channels);
                short[] pcm = new short[frames];
                for (int i = 0; i < frames; i++) {
                    pcm[i] = wav.getShort(position + 8 + i * 2 * channels);
                }
                return pcm;
            }
            position += 8 + size + (size & 1);
        }
        throw new IOException("no data in " + file);
    }
}
