/*
 * Serves one MP4 fragment at a time from the native bridge. open looks up the URI path in the
 * content's MP4 manifest and keeps the returned ByteBuffer and its length. read copies bytes out
 * in order until that length is used up. close returns the buffer to the shared pool. open must be
 * called before read.
 */
package com.obmelia.drmagent.v2.internal.exoplayer.mp4;

import android.util.Pair;

import com.obmelia.android.exoplayer.h.f;
import com.obmelia.android.exoplayer.h.h;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.internal.DRMAgentNativeBridge;
import com.obmelia.drmagent.v2.internal.DRMAgentRuntime;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.nativeplayer.mp4.MP4Manifest;
import com.obmelia.drmagent.v2.internal.nativeplayer.mp4.MP4NativeBridge;
import com.obmelia.drmagent.v2.internal.pool.ObjectPool;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class Mp4DataSource implements f {

	private String logTag = "MP4DataSource";

	private MP4Manifest manifest;
	private String path;
	private Pair<ByteBuffer, Integer> buffer;
	private int readOffset = 0;
	private DRMContentImpl content;

	public Mp4DataSource(DRMContentImpl content) {
		this.content = content;
		this.manifest = content.getMp4Manifest();
	}

	@Override
	public long open(h dataSpec) throws IOException {
		// The state is reset first, so a new open never continues reading from an earlier
		// fragment.
		buffer = null;
		readOffset = 0;
		path = dataSpec.a.getPath();

		// HTTP caching is turned on for this thread only while the fragment is being retrieved.
		// The finally block turns it off again, even when retrieval fails.
		if (content.isDownloadAndPlay()) {
			DRMAgentNativeBridge.enableHTTPCachingForThread();
		}

		try {
			buffer = MP4NativeBridge.retrieveFragment(manifest, path, true);
			((Buffer) buffer.first).rewind();
			// The fragment length reported by the bridge is returned, not the buffer's capacity.
			return buffer.second;
		} catch (DRMAgentException e) {
			DRMAgentRuntime.logError(logTag, "Error while retrieving fragment: " + e.getMessage() + " (" + e.getDRMError() + ")", e);
			// Bridge errors are wrapped as IOException with the cause kept; an IOException passes
			// through unchanged, and any other exception is wrapped as well.
			throw new IOException("Error while retrieving fragment: " + e.getMessage(), e);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			DRMAgentRuntime.logError(logTag, "Error while retrieving fragment: " + e.getMessage(), e);
			throw new IOException("Error while retrieving fragment: " + e.getMessage(), e);
		} finally {
			if (content.isDownloadAndPlay()) {
				DRMAgentNativeBridge.disableHTTPCachingForThread();
			}
		}
	}

	@Override
	public void close() throws IOException {
		if (buffer != null && buffer.first != null) {
			ObjectPool.getByteBufferPool().release(buffer.first);
		}
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		// The stored length is the end of the stream. For example, with a length of 1000, a read
		// offset of 900 and a request for 4096 bytes, 100 bytes are copied, and the next call
		// returns -1.
		if (readOffset >= this.buffer.second) {
			return -1;
		} else {
			int bytesToRead = Math.min(length, this.buffer.second - readOffset);
			this.buffer.first.get(buffer, offset, bytesToRead);
			readOffset += bytesToRead;
			return bytesToRead;
		}
	}
}
