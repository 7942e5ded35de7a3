package com.obririo.tinychat.os;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The type Video decoder.
 */
public class VideoDecoder {

	private static final Logger	LOG	= LoggerFactory.getLogger(VideoDecoder.class);

	private MediaCodec	mDecoder;
	private ByteBuffer	inputBuffers[];

	private MediaCodec.BufferInfo	info;
	private Surface		surface;
	private String		mimeType;
	@SuppressWarnings("unused")
	private int			width;
	@SuppressWarnings("unused")
	private MediaFormat	mediaFormat;
	private int			height;

	private Object		sinkSync	= new Object();

	/**
	 * Decode sample int.
	 *
	 * @param sample
	 *            the sample
	 * @param length
	 *            the length
	 * @param position
	 *            the position
	 * @param flags
	 *            the flags
	 * @return the int
	 */
	public int DecodeSample(byte[] sample, int length, long position, int flags) {
		try {

			// Held for the whole call so SetSurface cannot swap or clear the decoder while a
			// sample is queued or output is drained.
			synchronized (this.sinkSync) {

				if (this.mDecoder == null) return -2;
				// Returns -3 for an empty or negative length, before an input buffer is taken, so
				// nothing is queued. Other results: -2 with no decoder, -1 on any exception, 0
				// otherwise.
				if (length <= 0) return -3;
				// Waits up to 10,000 µs (10 ms). A negative index means no input buffer was free:
				// the sample is dropped, but pending output is still drained below.
				int inputBufIndex = this.mDecoder.dequeueInputBuffer(10000);
				if (inputBufIndex >= 0) {
					ByteBuffer inputBuf = this.inputBuffers[inputBufIndex];
					inputBuf.clear();
					inputBuf.put(sample, 0, length);
					this.mDecoder.queueInputBuffer(inputBufIndex, 0, length, position, flags);
				}

				// Drains every ready frame. Releasing with render=true draws it to the configured
				// surface.
				while (true) {
					int index = this.mDecoder.dequeueOutputBuffer(this.info, 10000);
					if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
						ByteBuffer[] buffers = this.mDecoder.getOutputBuffers();
					}
					if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						this.mediaFormat = this.mDecoder.getOutputFormat();
					}
					// Any negative index (none ready, format changed, buffers changed) ends the
					// drain.
					if (index < 0) return 0;
					this.mDecoder.releaseOutputBuffer(index, true);
				}
			}
		}
		catch (Throwable e) {
			LOG.error(e.getMessage(), e);
			return -1;
		}
	}

	/**
	 * Dispose.
	 */
	public void Dispose() {
		try {
			if (this.mDecoder == null) return;

			try {
				this.mDecoder.stop();
			} finally {
				this.mDecoder.release();
			}
			this.mDecoder = null;
		}
		catch (Throwable e) {
			LOG.error("failed to Dispose video decoder", e);
			return;
		}
	}

	/**
	 * Initialize video decoder
	 * 
	 * @param surface
	 *            rendering surface
	 * @param mimeType
	 *            the mime type
	 * @param width
	 *            the width
	 * @param height
	 *            the height
	 */
	public void Init(Surface surface, String mimeType, int width, int height) {
		try {
			VideoEncoder.StaticInitialize();

			this.mimeType = mimeType;
			this.surface = surface;

			this.width = width;
			this.height = height;

			this.info = new MediaCodec.BufferInfo();

			this.mediaFormat = MediaFormat.createVideoFormat(mimeType, width, height);
			this.mDecoder = MediaCodec.createDecoderByType(mimeType);

			this.mDecoder.configure(this.mediaFormat, surface, null, 0);
			this.mDecoder.start();
			// Indices from dequeueInputBuffer index into this cached array.
			this.inputBuffers = this.mDecoder.getInputBuffers();
			ByteBuffer[] outputBuffers = this.mDecoder.getOutputBuffers();

		}
		catch (Throwable e) {
			// A failed Init leaves no decoder, so DecodeSample returns -2.
			this.mDecoder = null;
			LOG.error("failed to initialize video decoder", e);
			return;
		}
	}

	/**
	 * Sets surface.
	 *
	 * @param surface
	 *            the surface
	 */
	public void SetSurface(Surface surface) {
		try {
			synchronized (this.sinkSync) {
				this.surface = surface;

				if (this.mDecoder != null) {
					this.mDecoder.stop();
					this.mDecoder.release();
				}
				this.mDecoder = null;
				// A null surface leaves no decoder, so DecodeSample returns -2 until a non-null
				// surface is set.
				if (this.surface != null) {
					// Rebuilt from the mime type and size stored by Init.
					this.mDecoder = MediaCodec.createDecoderByType(this.mimeType);
					this.mediaFormat = MediaFormat.createVideoFormat(this.mimeType, this.width, this.height);

					this.mDecoder.configure(this.mediaFormat, this.surface, null, 0);
					this.mDecoder.start();
					this.inputBuffers = this.mDecoder.getInputBuffers();
					ByteBuffer[] outputBuffers = this.mDecoder.getOutputBuffers();
				}
			}
		}
		catch (Throwable e) {
			LOG.error(e.getMessage(), e);
		}
	}
}
