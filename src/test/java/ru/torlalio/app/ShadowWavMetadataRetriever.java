/*
 * Robolectric shadow for MediaMetadataRetriever: setDataSource works out a duration in
 * milliseconds from a WAV header, and extractMetadata returns only that value.
 */
package ru.torlalio.app;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.RandomAccessFile;

/**
 * Test stand-in for the device's media parser: reads the duration from a plain PCM WAV header
 * (byte rate at offset 28, data size at offset 40) and knows no other format.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowWavMetadataRetriever {
    /**
     * This stays null unless a WAVE header was read, so the duration query then gives null.
     */
    private String duration;

    @Implementation
    protected void setDataSource(String path) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            byte[] header = new byte[44];
            // A file shorter than 44 bytes, or one without "WAVE" at offset 8, leaves duration as
            // it was.
            if (file.read(header) < 44 || !new String(header, 8, 4, "US-ASCII").equals("WAVE")) return;
            // Milliseconds are 1000 × data size / byte rate; 88200 data bytes at 44100 bytes/s
            // give "2000". A byte rate of 0 throws ArithmeticException.
            duration = String.valueOf(1000L * littleEndian(header, 40) / littleEndian(header, 28));
        }
    }

    private static long littleEndian(byte[] bytes, int at) {
        // Masking with 0xffL stops sign extension, so bytes 0x44 0xAC 0x00 0x00 read as 44100.
        return (bytes[at] & 0xffL) | (bytes[at + 1] & 0xffL) << 8 | (bytes[at + 2] & 0xffL) << 16 | (bytes[at + 3] & 0xffL) << 24;
    }

    @Implementation
    protected String extractMetadata(int key) {
        return key == MediaMetadataRetriever.METADATA_KEY_DURATION ? duration : null;
    }

    @Implementation
    protected void release() {}
}
