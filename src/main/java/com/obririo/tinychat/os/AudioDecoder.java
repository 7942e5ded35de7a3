/*
 * Plays streamed 16-bit PCM through an AudioTrack that one background thread feeds. Init creates
 * the track and the thread. DecodeSample cuts incoming bytes into chunks of the device's minimum
 * buffer size and queues each full chunk, and the playback thread takes chunks off the queue and
 * writes them to the track. The queue and a one-shot latch, both guarded by sync, form the
 * handoff: the thread sleeps on the latch while the queue is empty, and the producer counts it
 * down when the queue turns non-empty. Dispose queues a null chunk, which makes the thread release
 * the track and exit.
 */
package com.obririo.tinychat.os;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioDecoder {
    private static final Logger LOG = LoggerFactory.getLogger(AudioDecoder.class);

    private AudioTrack track =null;
    private AudioTrack btrack =null;
    /**
     * Non-null from start until the playback thread's finally block; CreateTrack spins on it so a
     * new thread starts only after the previous one has released its track.
     */
    private volatile Thread playbackThread = null;
    /**
     * Guards queue and latch across DecodeSample, Dispose and the playback thread.
     */
    private Object sync = new Object();

    private Queue<byte[]> queue = new LinkedList<>();
    /**
     * Chunk being filled by DecodeSample; bufferPos counts its filled bytes.
     */
    byte[] buffer = null;
    private int bufferPos = 0;
    private int minBufferSize = 0;
    private float milisecondsPerBuffer;

    /**
     * While the queue is empty this holds a count-one latch for the playback thread to wait on;
     * the thread sets it to null under sync on each pass.
     */
    private java.util.concurrent.CountDownLatch latch = null;

    private void CreateTrack(final int sampleRate, int channels) {
        try {
            while (playbackThread != null) Thread.sleep(1);

            // A thread that failed leaves its queue behind, and the new latch is released only
            // when the queue turns non-empty.
            queue.clear();
            latch = new CountDownLatch(1);

            minBufferSize = AudioTrack.getMinBufferSize(sampleRate,
                    (channels == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT);

            // Milliseconds of sound in one chunk, counting two bytes per sample: a 3528-byte
            // minimum at 44100 Hz gives 1764 samples, about 40 ms.
            milisecondsPerBuffer = minBufferSize / 2.0f * 1000f / sampleRate;

            LOG.debug("Audio latency ~ " + milisecondsPerBuffer + "ms");


            track = new AudioTrack(AudioManager.STREAM_MUSIC,
                    sampleRate,
                    (channels == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minBufferSize,
                    AudioTrack.MODE_STREAM);

            buffer = new byte[minBufferSize];

            playbackThread = new Thread(() -> {
                boolean needWait = true;
                try {
                    while (true) {

                        if (needWait) {
                            // The first pass waits on the latch CreateTrack armed; later passes
                            // wait only after finding the queue empty.
                            latch.await();
                            needWait = false;
                        }

                        byte[] buffer = null;
                        synchronized (sync) {
                            latch = null;
                            buffer = queue.poll();
                            // The null chunk queued by Dispose ends the loop.
                            if (buffer == null) //exit
                                break;
                            // The queue is empty after this poll, so a fresh latch is armed for
                            // the next DecodeSample to count down.
                            if (queue.size() == 0) {
                                latch = new CountDownLatch(1);
                                needWait = true;
                            }
                        }
                        // The write happens outside sync, so a blocking write never holds up
                        // queueing in DecodeSample.
                        track.write(buffer, 0, buffer.length);
                        track.play();
                    }

                } catch (Throwable e) {
                    LOG.error("audio failed", e);
                } finally {
                    // playbackThread is cleared last, so a waiting CreateTrack goes on only after
                    // the track is freed.
                    track.release();
                    track = null;
                    playbackThread = null;
                }

            });

            playbackThread.start();

        } catch (Throwable e) {
            LOG.error("failed to create audio track", e);

            track = null;
        }

    }

    /**
     * Copies len bytes of data into chunks and returns 0 once all are taken, or -1 if an exception
     * stops it. Example: with 3528-byte chunks, bufferPos 3000 and len 1000, 528 bytes complete
     * the chunk and queue it, and the other 472 start a new one.
     */
    public synchronized int DecodeSample(byte[] data, int len, long nPts, int nFlags) {
        int pos = 0;
        int needSamples = 0;
        int cpy = 0;

        while (pos != len) {
            needSamples = len - pos;
            try {
                cpy = Math.min(needSamples, (minBufferSize - bufferPos));

                for (int i = 0; i < cpy; i++) {
                    buffer[bufferPos + i] = data[i + pos];
                }

                pos += cpy;
                bufferPos += cpy;

                if (bufferPos == buffer.length) {
                    synchronized (sync) {

                        boolean wasEmpty = (queue.size() == 0);

                        // With 40 ms chunks, 26 queued (1040 ms) are cleared but 25 (1000 ms) are
                        // kept. wasEmpty is read first, because a non-empty queue means the latch
                        // was already counted down when the queue last turned non-empty.
                        if (queue.size() * milisecondsPerBuffer > 1000)  // if queue delay over 1 sec clear queue
                            queue.clear();


                        queue.add(buffer); //add buffer to queue
                        if (wasEmpty) latch.countDown(); //signal if queue was zero until adding buffer
                        // The queued array now belongs to the playback thread, so filling goes on
                        // in a new one.
                        buffer = new byte[minBufferSize];
                        bufferPos = 0;
                    }
                }

            } catch (Throwable e) {
                LOG.error(e.getMessage(), e);

                return -1;
            }
        }
        return 0;
    }

    /**
     * Drops pending audio and leaves only the null end marker. The latch is counted down only when
     * the queue was empty, the one case where the thread may be waiting on it.
     */
    public synchronized void Dispose() {
        try {

            synchronized (sync) {

                int size = queue.size();

                queue.clear(); //delete current
                queue.add(null); //signal exit playback thread

                if (size == 0 && latch != null)
                    latch.countDown();
            }

        } catch (Throwable e) {
            LOG.error("failed to Dispose audio decoder", e);
        }
    }

    /**
     * Proceeds only when lp is null.
     */
    public void Init(String lp, int sampleRate, int channels) {
        if (lp != null) {
            LOG.error("failed to initialize audio decoder");
            return;
        }

        CreateTrack(sampleRate, channels);
    }
}
