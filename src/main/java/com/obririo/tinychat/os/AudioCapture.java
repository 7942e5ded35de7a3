package com.obririo.tinychat.os;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records mono 16-bit PCM from the microphone. Recording starts in the constructor, so reads can
 * follow construction directly. Setup failures are logged and not rethrown.
 */
public class AudioCapture {
    private static final Logger LOG = LoggerFactory.getLogger(AudioCapture.class);

    private AudioRecord audioRecord = null;
    private int minBufferSize;
    private byte[] buffer;

    public AudioCapture(final int sampleRate) {
        try {
            minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);

            // The buffer is sized to the device minimum, so each full ReadSample returns one chunk
            // of that size.
            buffer = new byte[minBufferSize];

            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minBufferSize);
            audioRecord.startRecording();

        } catch (Throwable e) {
           LOG.error("failed to AudioCapture.AudioCapture", e);
        }
    }

    public void Dispose() {
        try {
            if (audioRecord != null) {
                try {
                    audioRecord.stop();
                } finally {
                    audioRecord.release();
                }
            }
            audioRecord = null;
        } catch (Throwable e) {
            LOG.error("failed to AudioCapture.Dispose", e);
        }
    }

    public byte[] ReadSample() {
        try {
            int read = audioRecord.read(buffer, 0, minBufferSize);
            // An error code returns null, as a failure does, and a short read only the bytes read.
            if (read <= 0) return null;
            if (read < minBufferSize) return Arrays.copyOf(buffer, read);
            // A full read returns the same array on every call. Consume or copy it before the next
            // read.
            return buffer;
        } catch (Throwable e) {
            LOG.error("failed to AudioCapture.ReadSample", e);
        }
        return null;
    }

}
