// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// the manifest fetcher: loads a manifest through a data source, parses it and keeps it.
package com.obmelia.android.exoplayer.i;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.obmelia.android.exoplayer.h.f;
import com.obmelia.android.exoplayer.h.h;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class k<T> {
	public interface a_2 {
		void onManifestRefreshStarted();

		void onManifestRefreshed();

		void onManifestError(IOException e);
	}

	public interface b<T> {
		void onSingleManifest(T manifest);

		void onSingleManifestError(IOException e);
	}

	public interface Parser<T> {
		T parse(String url, InputStream in) throws IOException;
	}

	private final String url;
	private final f dataSource;
	private final Parser<T> parser;
	private volatile T manifest;

	public k(String url, f dataSource, Parser<T> parser, Handler eventHandler, a_2 listener) {
		this.url = url;
		this.dataSource = dataSource;
		this.parser = parser;
	}

	/** Loads once on a new thread and reports on the given looper. */
	public void singleLoad(Looper looper, final b<T> callback) {
		final Handler handler = new Handler(looper);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final T manifest = load();
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onSingleManifest(manifest);
						}
					});
				} catch (final IOException e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onSingleManifestError(e);
						}
					});
				}
			}
		}).start();
	}

	/** The manifest last loaded, or null. */
	public T a() {
		return manifest;
	}

	private T load() throws IOException {
		dataSource.open(new h(Uri.parse(url)));
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int read; (read = dataSource.read(buffer, 0, buffer.length)) != -1; ) {
				out.write(buffer, 0, read);
			}
			return manifest = parser.parse(url, new ByteArrayInputStream(out.toByteArray()));
		} finally {
			dataSource.close();
		}
	}
}
