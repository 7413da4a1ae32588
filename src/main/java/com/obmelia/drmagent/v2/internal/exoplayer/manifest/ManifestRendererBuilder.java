/*
 * Builds the player's renderers after a single manifest load. The constructor creates
 * manifestLoader for the content's original URI. Its refresh callback pushes each refreshed
 * manifest into the content's DashManifestListener and posts onManifestUpdated to the main thread.
 * startLoading must be called first; it starts the load with this object as the callback.
 * onSingleManifest removes video representations that were not selected, then builds video, audio
 * and optional text sample sources that share manifestLoader, loadControl and bufferScale, and
 * hands the renderers to listener; a load error is logged and passed to listener instead.
 */
package com.obmelia.drmagent.v2.internal.exoplayer.manifest;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obmelia.android.exoplayer.A;
import com.obmelia.android.exoplayer.b.f;
import com.obmelia.android.exoplayer.c.a.d;
import com.obmelia.android.exoplayer.c.a.h;
import com.obmelia.android.exoplayer.h.n;
import com.obmelia.android.exoplayer.i.k;
import com.obmelia.android.exoplayer.l;
import com.obmelia.android.exoplayer.o;
import com.obmelia.android.exoplayer.r;
import com.obmelia.android.exoplayer.text.i;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.MediaManifest;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.DRMAgentRuntime;
import com.obmelia.drmagent.v2.internal.exoplayer.AbstractExoplayerSource;
import com.obmelia.drmagent.v2.internal.exoplayer.AdaptiveQualityEvaluator;
import com.obmelia.drmagent.v2.internal.exoplayer.DrmMediaCodecFacade;
import com.obmelia.drmagent.v2.internal.exoplayer.ExoplayerDelegate;
import com.obmelia.drmagent.v2.internal.exoplayer.PlaybackSourceFactory;
import com.obmelia.drmagent.v2.internal.nativeplayer.dash.DashManifestListener;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class ManifestRendererBuilder extends AbstractExoplayerSource implements k.b, ExoplayerDelegate.PlayerHost {

	private static final String TAG = ManifestRendererBuilder.class.getSimpleName();

	private final Context context;
	private final k<d> manifestLoader;

	private final l loadControl;
	private final int bufferScale;
	private final com.obmelia.android.exoplayer.h.d allocator;

	public ManifestRendererBuilder(Context context, DRMContentImpl content, PlaybackSourceFactory dataSourceFactory, l loadControl, int bufferScale, com.obmelia.android.exoplayer.h.d allocator) {
		super(content, dataSourceFactory);
		this.context = context;

		// The loader reads from the content's original URI through a data source made by config,
		// and it is given a handler on the main looper together with the refresh callbacks below.
		manifestLoader = new k<d>(content.getOriginalContentURI().toString(), config.createDataSource(), new com.obmelia.android.exoplayer.c.a.e(),
			new Handler(Looper.getMainLooper()), new k.a_2() {
				@Override
				public void onManifestRefreshed() {
					// The update listener is read again on every refresh, so one set after
					// construction is still used; while it is null, refreshes are not copied into
					// getMediaManifest at all.
					MediaManifest.MediaManifestUpdateListener updateListener = content.getManifestUpdateListener();

					if (updateListener != null) {
						((DashManifestListener)content.getMediaManifest()).updateManifest(content.getExoManifest());

						final Handler handler = new Handler(Looper.getMainLooper());
						
						Runnable runnable = new Runnable() {
							@Override
							public void run() {
								DRMContentImpl current = content;
								updateListener.onManifestUpdated(content.getMediaManifest());
							}
						};

						// Posting instead of calling directly runs onManifestUpdated in a later
						// main-looper message, after this callback has returned.
						handler.post(runnable);
					}
				}

				@Override
				public void onManifestRefreshStarted() {}

				@Override
				public void onManifestError(IOException e) {}
			});

		this.loadControl = loadControl;
		this.bufferScale = bufferScale;
		this.allocator = allocator;
	}

	@Override
	public final void startLoading() {
		// The load runs on the looper of the request's handler, and this object is the callback,
		// so its onSingleManifest or onSingleManifestError handles the outcome.
		manifestLoader.singleLoad(request.getHandler().getLooper(), this);
	}

	@Override
	public void onSingleManifest(Object manifestObj) {

		d manifest = (d) manifestObj;

		// If no quality levels are selected, every video representation is removed.
		List<DRMContent.VideoQualityLevel> allowedQualities = content.getSelectedVideoQualityLevels();

		// Drop video representations whose bitrate is not among the selected quality levels
		for (com.obmelia.android.exoplayer.c.a.a_2 adaptationSet : manifest.a(0).c) {
			String type = "";

			Iterator<h> it = adaptationSet.c.iterator();

			while (it.hasNext()) {
				h drcontentExoPlayerTrackInfo = it.next();
				type = drcontentExoPlayerTrackInfo.c.b;
				// Only representations whose c.b contains "video" are filtered; audio and text
				// representations are left untouched.
				if (type.contains("video")) {
					// Matching uses exact equality with the selected bitRate values. For example,
					// with selected bitrates 800000 and 1500000, a representation of 1500000 stays
					// and one of 3000000 is removed.
					int qualityLevelThatWeProvide = drcontentExoPlayerTrackInfo.c.c_3;

					boolean isQualityLevelAllowed = false;

					for (DRMContent.VideoQualityLevel allowedVideoQualityLevel : allowedQualities) {
						if (allowedVideoQualityLevel.bitRate == qualityLevelThatWeProvide) {
							isQualityLevelAllowed = true;
							break;
						}
					}

					if (!isQualityLevelAllowed) {
						// Removing through the iterator edits the list held by this manifest
						// object, so the sources built below see only the allowed representations.
						it.remove();
					}
				}
			}
		}

		// Slot 0 holds video, slot 1 audio and slot 2 text; slot 2 stays null when no text
		// renderer is built.
		A[] renderers = new A[3];
		n videoDataSource = config.createDataSource();
		// qualityEvaluator is replaced for each loaded manifest, and only the video source
		// receives it; the audio and text sources get null.
		qualityEvaluator = new AdaptiveQualityEvaluator(allocator, content, levelEvaluator);
		com.obmelia.android.exoplayer.c.a_2 videoSource = new com.obmelia.android.exoplayer.c.a_2(manifestLoader, com.obmelia.android.exoplayer.c.e.a(context), videoDataSource, qualityEvaluator,
			request.getHandler(), request, 0);
		// Buffer sizes scale with bufferScale: 200, 54 and 2 for video, audio and text. With
		// bufferScale 2 these become 400, 108 and 4.
		f videoSampleSource = new f(videoSource, loadControl, 200 * bufferScale, request.getHandler(),
			request, 0);
		// Each track gets its own data source from config, and the trailing index 0, 1 or 2
		// matches its renderer slot.
		renderers[0] = new r(context, videoSampleSource, o.a, 5000L, null, true, request.getHandler(), request);
		((r) renderers[0]).setMediaCodecFacade(new DrmMediaCodecFacade(content));

		n audioDataSource = config.createDataSource();
		com.obmelia.android.exoplayer.c.a_2 audioSource = new com.obmelia.android.exoplayer.c.a_2(manifestLoader, com.obmelia.android.exoplayer.c.e.a(), audioDataSource, null,
			request.getHandler(), request, 1);
		f audioSampleSource = new f(audioSource, loadControl, 54 * bufferScale, request.getHandler(),
			request, 1);
		renderers[1] = new com.obmelia.android.exoplayer.n(audioSampleSource, o.a, null, true, request.getHandler(), request,
			com.obmelia.android.exoplayer.a.a_2.a(context), 3);
		((com.obmelia.android.exoplayer.n) renderers[1]).setMediaCodecFacade(new DrmMediaCodecFacade(content));

		// A text renderer is built only when the content lists subtitle tracks and none of them
		// are sideloaded; otherwise slot 2 stays null.
		if (content.getSubtitleTracks().size() > 0 && !content.getSideloadedSubtitleManager().hasSideloadedSubtitleTracks()) {
			n textDataSource = config.createDataSource();
			com.obmelia.android.exoplayer.c.a_2 textSource = new com.obmelia.android.exoplayer.c.a_2(manifestLoader, com.obmelia.android.exoplayer.c.e.b(), textDataSource, null,
				request.getHandler(), request, 2);
			f textSampleSource = new f(textSource, loadControl, 2 * bufferScale, request.getHandler(),
				request, 2);
			renderers[2] = new i(textSampleSource, request, request.getHandler().getLooper());
		}

		listener.onSourcesReady(null, renderers);
	}
	
	@Override
	public void onSingleManifestError(IOException e) {
		// The error is logged before it is passed on, so the failure is recorded even if the
		// listener throws.
		DRMAgentRuntime.logError(TAG, "Error while processing manifest: " + e.getMessage());
		listener.onSourceError(e);
	}
}
