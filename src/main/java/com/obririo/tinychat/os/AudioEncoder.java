/*
 * Encodes mono audio at 44100 Hz to AAC-LC with a MediaCodec and hands out each encoded unit
 * behind an 8-byte header. Init must succeed first, because it creates the codec and caches its
 * input and output buffer arrays. EncodeSample then feeds raw bytes in, GetUnit polls for encoded
 * output, and Dispose stops and releases the codec.
 */
package com.obririo.tinychat.os;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioEncoder {
    private static final Logger LOG = LoggerFactory.getLogger(AudioEncoder.class);
    private static final String mimeType = "audio/mp4a-latm";
    /**
     * Target bitrate in bits per second, given as KEY_BIT_RATE.
     */
    private static final int bitrate = 8192;

    private MediaCodec aEncoder;
    /**
     * Output array that every GetUnit call reuses, grown when a unit doesn't fit.
     */
    private byte[] buffer;
    private MediaCodec.BufferInfo bInfo;

    ByteBuffer[] outputBuffers;
    ByteBuffer[] inputBuffers;

    public AudioEncoder() {
    }

    public void Dispose() {
        try {
            if (aEncoder != null) {
                try {
                    aEncoder.stop();
                } finally {
                    aEncoder.release();
                }
            }
            aEncoder = null;
        } catch (Throwable e) {
            LOG.error("failed to AudioEncoder.Dispose", e);
        }
    }

    public void EncodeSample(byte[] data, int len) {

        try {

            // A timeout of -1 blocks until the codec frees an input slot.
            int inputBufIndex = aEncoder.dequeueInputBuffer(-1);

            if (inputBufIndex >= 0) {

                ByteBuffer inputBuffer = inputBuffers[inputBufIndex];

                inputBuffer.clear();
                // len must fit the input buffer's capacity. An overflow is logged and the sample
                // dropped, and the buffer goes back to the codec empty.
                if (len > inputBuffer.capacity()) {
                    LOG.error("failed to encode audio sample: " + len + " bytes do not fit " + inputBuffer.capacity());
                    len = 0;
                }
                inputBuffer.put(data, 0, len);
                // Presentation time and flags are both passed as 0.
                aEncoder.queueInputBuffer(inputBufIndex,
                        0,
                        len,
                        0, 0);
            }

        } catch (Throwable e) {
            LOG.error("failed to encode audio sample", e);
        }
    }

    public byte[] GetUnit() {
        try {
            // Waits at most 100 microseconds for output; the buffers-changed, format-changed and
            // timeout codes all end in a null return.
            int index = aEncoder.dequeueOutputBuffer(bInfo, 100);

            if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // Refreshes the cached array so later indices point at the codec's current
                // buffers.
                outputBuffers = aEncoder.getOutputBuffers();
            }

            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                LOG.debug("INFO_OUTPUT_FORMAT_CHANGED format : " + aEncoder.getOutputFormat());
            }

            if (index < 0) {
                return null;
            }

            ByteBuffer buf = outputBuffers[index];

            buf.position(bInfo.offset);

            int len = bInfo.size;

            //papered only bytes data !  size + flags + buffer
            if (buffer == null || buffer.length < (len + 4 + 4)) {
                // The array only grows, so one left over from a larger unit stays in use and can
                // be longer than 8 + len; readers must take the size from the header.
                buffer = new byte[len + 4 + 4];
            }

            // The payload goes after the 8 header bytes.
            buf.get(buffer, 8, len);

            // little-endian size and flags header
            buffer[0] = (byte)len;   buffer[1] = (byte)(len >> 8);
            // For len 300 and flags 1 the header reads 44, 1, 0, 0, then 1, 0, 0, 0.
            buffer[2] = (byte)(len >> 16);  buffer[3] = (byte)(len >> 24);
            buffer[4] = (byte)(bInfo.flags);  buffer[5] = (byte)(bInfo.flags >> 8);
            buffer[6] = (byte)(bInfo.flags >> 16);  buffer[7] = (byte)(bInfo.flags >> 24);

            // The payload has been copied out, so the codec's buffer can go back before returning.
            aEncoder.releaseOutputBuffer(index, false);
            // The next call returns the same array, so consume or copy it first.
            return buffer;

        } catch (Throwable e) {
            LOG.error("failed to encode audio", e);

        }
        return null;
    }


    public boolean Init() {

        try {
            VideoEncoder.StaticInitialize();

            MediaFormat format = MediaFormat.createAudioFormat(mimeType, 44100, 1 /* Mono */);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);

            aEncoder = MediaCodec.createEncoderByType(mimeType);
            aEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            aEncoder.start();

            // These arrays are indexed by the slot numbers that the dequeue calls return.
            inputBuffers = aEncoder.getInputBuffers();
            outputBuffers = aEncoder.getOutputBuffers();
            bInfo = new MediaCodec.BufferInfo();

            return true;

        } catch (Throwable e) {
            LOG.error("failed to AudioEncoder.Initialize", e);
        }
        return false;
    }
}
