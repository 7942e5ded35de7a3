/*
 * Wraps an Android MediaCodec H.264 ("video/avc") encoder. Init configures and starts it,
 * EncodeSample queues raw frames with evenly spaced timestamps, and GetUnit polls for one encoded
 * unit and copies it into a caller's buffer. StaticInitialize runs once per process and logs every
 * codec type and the AVC encoder's profiles and color formats; both Init here and the decoder's
 * Init call it. Init must succeed before EncodeSample or GetUnit, since both use mEncoder, and
 * Dispose stops and releases the codec.
 */
package com.obririo.tinychat.os;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The type Video encoder.
 */
public class VideoEncoder {

	private static final Logger LOG = LoggerFactory.getLogger(VideoEncoder.class);
	private static final String mimeType = "video/avc";
	/**
	 * Tested before and after taking the lock, and set before the codec scan, so the scan runs at
	 * most once even if it throws partway.
	 */
	private static boolean staticInitialized = false;

	private MediaCodec.BufferInfo bufferInfo;
	private MediaCodec mEncoder;
	private ByteBuffer inputBuffers[];
	private ByteBuffer outputBuffers[];
	private long timeStamp;
	/**
	 * Microseconds between queued frames, set by Init from the frame rate.
	 */
	private long delta;

	/**
	 * Bits per second as MediaFormat.KEY_BIT_RATE reads it: 131072 is 128 * 1024.
	 */
	private static final int bitrate = 131072;

	/**
	 * Static initialize.
	 */
	public static void StaticInitialize() {
		if (staticInitialized) return;
		// The static mimeType constant is the lock object.
		synchronized (mimeType) {
			if (staticInitialized) return;
			staticInitialized = true;
			int numCodecs = MediaCodecList.getCodecCount();
			StringBuilder encoders = new StringBuilder("");
			StringBuilder decoders = new StringBuilder("");
			StringBuffer avcProfile = new StringBuffer("");
			StringBuffer avcColor = new StringBuffer("");
			MediaCodecInfo codecInfo = null;
			for (int i = 0; i < numCodecs; i++) {
				MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
				String[] types = info.getSupportedTypes();
				for (int j = 0; j < types.length; j++) {

					if (info.isEncoder()) {
						if (encoders.length() > 0) encoders.append(", ");
						encoders.append(types[j]);
					}
					else {
						if (decoders.length() > 0) decoders.append(", ");
						decoders.append(types[j]);
					}
					// If several encoders list video/avc, case-insensitively, codecInfo keeps the
					// last one.
					if (info.isEncoder() && (types[j].equalsIgnoreCase(mimeType))) {
						codecInfo = info;
					}
				}
			}
			LOG.info("Media codecs encoder: " + encoders.toString());
			LOG.info("Media codecs decoder: " + decoders.toString());
			if (codecInfo != null) {
				MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
				if (capabilities != null) {
					for (int j = 0; j < capabilities.profileLevels.length; j++) {
						if (avcProfile.length() > 0) avcProfile.append(", ");
						avcProfile.append("profile=" + capabilities.profileLevels[j].profile + ";level=" + capabilities.profileLevels[j].level);
					}
					for (int j = 0; j < capabilities.colorFormats.length; j++) {
						if (avcColor.length() > 0) avcColor.append(", ");
						avcColor.append("format=" + capabilities.colorFormats[j]);
					}
					LOG.info("AVC profiles: " + avcProfile.toString());
					LOG.info("AVC color formats: " + avcColor.toString());
				}
			}
		}
	}

	/**
	 * Dispose.
	 */
	public void Dispose() {
		try {
			if (this.mEncoder == null) return;
			try {
				this.mEncoder.stop();
			} finally {
				this.mEncoder.release();
			}
			this.mEncoder = null;
		}
		catch (Throwable e) {
			LOG.error(e.getMessage(), e);
		}
	}

	private boolean threadNameSet = false;

	/**
	 * Encode sample.
	 *
	 * @param sample
	 *            the sample
	 * @param length
	 *            the length
	 */
	public void EncodeSample(byte[] sample, int length) {
		try {

			// Renames the calling thread only on the first call for each instance.
			if (!this.threadNameSet) {
				Thread.currentThread().setName("NativeThread.Encoder");
				LOG.debug("Encoder Thread initialized: [" + Thread.currentThread().getId() + "] - " + Thread.currentThread().getName());
				this.threadNameSet = true;
			}

			// A timeout of -1 blocks until an input buffer is free.
			int index = this.mEncoder.dequeueInputBuffer(-1);
			if (index >= 0) {
				ByteBuffer buffer = this.inputBuffers[index];
				buffer.clear();
				// The sample must match the YUV420 semi-planar layout Init declares, and length
				// must fit the codec's buffer.
				buffer.put(sample, 0, length);
				this.mEncoder.queueInputBuffer(index, 0, length, this.timeStamp, 0);
			}
			// The timestamp advances on every call: at 30 fps the third frame is stamped 66666.
			this.timeStamp += this.delta;
		}
		catch (Throwable e) {
			LOG.error(e.getMessage());
			return;
		}
	}

	/**
	 * Get unit int [ ].
	 *
	 * @param buffer
	 *            the buffer
	 * @return the int [ ]
	 */
	public int[] GetUnit(byte[] buffer) {
		try {

			// Waits at most 100 microseconds for output.
			int index = this.mEncoder.dequeueOutputBuffer(this.bufferInfo, 100);
			if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				// Refreshes the cached array so later indexes map to the new buffers; the negative
				// index then returns null.
				this.outputBuffers = this.mEncoder.getOutputBuffers();
			}
			if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				LOG.debug("INFO_OUTPUT_FORMAT_CHANGED format : " + this.mEncoder.getOutputFormat());
			}

			if (index < 0) return null;
			ByteBuffer outByteBuffer = this.outputBuffers[index];
			outByteBuffer.position(this.bufferInfo.offset);

			int size = this.bufferInfo.size;
			// An oversized unit is released unread and dropped, and the method returns null.
			if (size > buffer.length) {
				LOG.error("skipped unit. buffer overflow");
				this.mEncoder.releaseOutputBuffer(index, false);
				return null;
			}
			outByteBuffer.get(buffer, 0, size);

			this.mEncoder.releaseOutputBuffer(index, false);
			// Returns size, flags, and the 64-bit presentation time split into high and low 32-bit
			// halves; 66666 gives {size, flags, 0, 66666}.
			return new int[] { this.bufferInfo.size, this.bufferInfo.flags, (int) (this.bufferInfo.presentationTimeUs >> 32), (int) this.bufferInfo.presentationTimeUs };
		}
		catch (Throwable e) {
			LOG.error(e.getMessage());
			return null;
		}
	}

	/**
	 * Init boolean.
	 *
	 * @param width
	 *            the width
	 * @param height
	 *            the height
	 * @param fpsMin
	 *            the fps min
	 * @param fpsMax
	 *            the fps max
	 * @return the boolean
	 */
	public boolean Init(int width, int height, int fpsMin, int fpsMax) {
		try {
			StaticInitialize();

			// The encoder runs at the top of the camera's range: 15 to 30 gives 30. fpsMax 0 makes
			// the frame spacing below throw, so Init returns false.
			int fps = fpsMax;

			this.bufferInfo = new MediaCodec.BufferInfo();
			this.mEncoder = MediaCodec.createEncoderByType(mimeType);

			MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
			format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
			format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
			// Requests a key frame every second.
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

			this.mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			this.mEncoder.start();
			this.inputBuffers = this.mEncoder.getInputBuffers();
			this.outputBuffers = this.mEncoder.getOutputBuffers();
			this.timeStamp = 0;
			// Integer division: 1000000 / 30 gives 33333.
			this.delta = 1000000 / fps;
			return true;

		}
		catch (Throwable e) {
			LOG.error(e.getMessage(), e);
			return false;
		}
	}
}
