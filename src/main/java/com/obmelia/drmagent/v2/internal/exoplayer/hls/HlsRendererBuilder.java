/*
 * Prepares HLS playback by choosing an adaptive mode and turning the content's HlsPlaylist into
 * the player's master-playlist objects. It then builds a video source and, when audio renditions
 * exist, an audio source, reading through data sources that are wrapped for decryption when the
 * content is protected. From these it creates video, audio and optional caption renderers and
 * hands them to listener.onSourcesReady. startLoading is the entry point; the static helpers build
 * and filter the playlist objects it uses. Load events from the video sample source go unchanged
 * to request, and any failure ends in listener.onSourceError.
 */
package com.obmelia.drmagent.v2.internal.exoplayer.hls;

import android.content.Context;
import android.os.Handler;

import com.obmelia.android.exoplayer.A;
import com.obmelia.android.exoplayer.e_2;
import com.obmelia.android.exoplayer.f.c;
import com.obmelia.android.exoplayer.f.h;
import com.obmelia.android.exoplayer.f.k;
import com.obmelia.android.exoplayer.f.m;
import com.obmelia.android.exoplayer.f.p;
import com.obmelia.android.exoplayer.h.d;
import com.obmelia.android.exoplayer.h.n;
import com.obmelia.android.exoplayer.l;
import com.obmelia.android.exoplayer.o;
import com.obmelia.android.exoplayer.q;
import com.obmelia.android.exoplayer.r;
import com.obmelia.android.exoplayer.t;
import com.obmelia.android.exoplayer.w;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.DRMAgentRuntime;
import com.obmelia.drmagent.v2.internal.exoplayer.AbstractExoplayerSource;
import com.obmelia.drmagent.v2.internal.exoplayer.DrmAudioRenderer;
import com.obmelia.drmagent.v2.internal.exoplayer.DrmMediaCodecFacade;
import com.obmelia.drmagent.v2.internal.exoplayer.ExoplayerDelegate;
import com.obmelia.drmagent.v2.internal.exoplayer.PlaybackSourceFactory;
import com.obmelia.drmagent.v2.internal.subtitle.playlist.HlsPlaylist;
import com.obmelia.drmagent.v2.internal.util.DrmRuntimeInit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the renderers for HLS playback.
 */
public final class HlsRendererBuilder extends AbstractExoplayerSource implements ExoplayerDelegate.PlayerHost {

  private final Context context;
  /**
   * Both chunk sources receive this same instance.
   */
  private d bandwidthMeter;
  /**
   * -1 asks startLoading to probe the decoder; 0, 1 and 3 are used as given, and any other value
   * is logged and replaced by the default 1.
   */
  private final int adaptiveMode;
  /**
   * Both buffer bounds go unchanged to the video and audio chunk sources.
   */
  private long minBufferUs;
  private long maxBufferUs;
    private final l loadControl;

  public HlsRendererBuilder(Context context, DRMContentImpl drmContent,
      PlaybackSourceFactory request, d bandwidthMeter,
      l loadControl, int adaptiveMode, long minBufferUs, long maxBufferUs) {
    super(drmContent, request);
    this.bandwidthMeter = bandwidthMeter;
    this.adaptiveMode = adaptiveMode;
    this.minBufferUs = minBufferUs;
    this.maxBufferUs = maxBufferUs;
    this.loadControl = loadControl;
    this.context = context;
  }

  @Override
  public final void startLoading() {

    DrmRuntimeInit.initialize();

    // Decides below whether both the video and the audio data source get wrapped in
    // HlsEncryptionConversionDataSource.
    boolean drmEnabled = content.isProtected();

    try {
      // The default 1 stays when a forced value is invalid or when probing the codec throws.
      int adaptiveMode = 1;
      if (this.adaptiveMode != -1) {
        // The adaptive mode is forced to a specific configuration
        new StringBuilder("Forcing adaptive mode: ").append(this.adaptiveMode);
        switch (this.adaptiveMode) {
          // 0, 1 and 3 are the adaptive modes accepted by the chunk source
          case 0:
          case 1:
          case 3:
            adaptiveMode = this.adaptiveMode;
            break;
          default:
            DRMAgentRuntime.logError("HlsRendererBuilder", "Invalid forced adaptive mode: " + this.adaptiveMode,
                new Object[0]);
            break;
        }
      } else {
        // Automatically figure out if the player is adaptive or not
        try {
          // Ask for the hevc decoder if the first video quality level is H265,
          // otherwise (no levels or another codec) ask for the avc decoder
          String mime = !content.getVideoQualityLevels().isEmpty()
              && content.getVideoQualityLevels().get(0).videoCodec
                  .equals(DRMContent.VideoCodec.H265) ?
            "video/hevc" : "video/avc";
          e_2 codecInfo = q.a(mime, false);
          // A null result or a true c flag counts as adaptive and gives mode 1; anything else
          // gives 3. For example, a first level in H265 with q.a returning null probes
          // "video/hevc" and yields 1.
          boolean adaptive = (codecInfo == null || codecInfo.c);
          new StringBuilder("Adaptive Decoder: ").append(adaptive ? "yes" : "no");
          adaptiveMode = adaptive ? 1 : 3;
        } catch (q.b ex) {
          DRMAgentRuntime.logError("HlsRendererBuilder",
              "Error while examining adaptiveness of codecs, will assume adaptive codec", new Object[0]);
        }
      }
      DRMAgentRuntime.logInfo("HlsRendererBuilder", "Adaptive mode: " + adaptiveMode);

      HlsPlaylist hlsPlaylist = content.getHlsPlaylist();

      // For master content this is already a master-playlist object; for a single media playlist
      // it is a plain h built from the URL, which skips the filtering below.
      h playlist =
          createPlaylistDelegate(hlsPlaylist);

      n dataSource = config.createDataSource();

      com.obmelia.android.exoplayer.h.f encryptedDataSource;

      if (drmEnabled) {
        encryptedDataSource = new HlsEncryptionConversionDataSource(dataSource, content);
      } else {
        encryptedDataSource = dataSource;
      }

      // Built separately from playlist, so for master content there are two equal objects; only
      // this one decides the audio path.
      com.obmelia.android.exoplayer.f.e masterPlaylist = getMasterPlaylist(hlsPlaylist);

      // This is 2 when masterPlaylist.b is non-empty and 1 otherwise. The same test decides below
      // whether an audio chunk source is built.
      com.obmelia.android.exoplayer.f.l sampleSource = new com.obmelia.android.exoplayer.f.l(masterPlaylist.b.size() > 0 ?
          2 : 1);

      com.obmelia.android.exoplayer.f.n tsExtractorProvider =
          new com.obmelia.android.exoplayer.f.n();

      k allocator = com.obmelia.android.exoplayer.f.b.a(context);

      c videoChunkSource = new c(sampleSource,
          1, true, encryptedDataSource, playlist, allocator, bandwidthMeter,
          tsExtractorProvider, adaptiveMode, minBufferUs, maxBufferUs);

      // Only master content passes this test, so a single media playlist gets no format filtering
      // and its variants all stay.
      if (playlist instanceof com.obmelia.android.exoplayer.f.e) {
        // Set formats we are allowed to render
        com.obmelia.android.exoplayer.f.e masterPlaylist2 = (com.obmelia.android.exoplayer.f.e) playlist;
        com.obmelia.android.exoplayer.f.e filteredPlaylist = filterVideoFormats(content, masterPlaylist2);
        allocator.a(filteredPlaylist, videoChunkSource);
      }

      com.obmelia.android.exoplayer.f.j videoSampleSource;

      // Each callback passes every argument straight to request, so the video sample source's load
      // events reach whatever listens there.
      com.obmelia.android.exoplayer.f.j.a_2 eventListener = new com.obmelia.android.exoplayer.f.j.a_2() {

        @Override
        public void onLoadStarted(final int sourceId, final long bytesLength, final int type, final int trigger,
            final com.obmelia.android.exoplayer.b.j format, final long mediaStartTimeMs,
            final long mediaEndTimeMs) {
          request.onLoadStarted(sourceId, bytesLength, type, trigger, format, mediaStartTimeMs, mediaEndTimeMs);
        }

        @Override
        public void onLoadCompleted(final int sourceId, final long bytesLength, final int type,
            final int trigger, final com.obmelia.android.exoplayer.b.j format,
            final long mediaStartTimeMs, final long mediaEndTimeMs, final long elapsedRealtimeMs,
            final long loadDurationMs) {
          request.onLoadCompleted(sourceId, bytesLength, type, trigger, format, mediaStartTimeMs, mediaEndTimeMs,
              elapsedRealtimeMs, loadDurationMs);
        }

        @Override
        public void onLoadCanceled(final int sourceId, final long bytesLoaded) {
          request.onLoadCanceled(sourceId, bytesLoaded);
        }

        @Override
        public void onLoadError(final int sourceId, final IOException e) {
          request.onLoadError(sourceId, e);
        }

        @Override
        public void onUpstreamDiscarded(final int sourceId, final long mediaStartTimeMs,
            final long mediaEndTimeMs) {
          request.onUpstreamDiscarded(sourceId, mediaStartTimeMs, mediaEndTimeMs);
        }

        @Override
        public void onDownstreamFormatChanged(final int sourceId,
            final com.obmelia.android.exoplayer.b.j format, final int trigger, final long positionUs) {
          request.onDownstreamFormatChanged(sourceId, format, trigger, positionUs);
        }

      };

      // The video sample source below uses this handler and a size argument of 64 * 1024 * 256 =
      // 16,777,216.
      Handler handler = request.getHandler();

      // Build the video sample source.
      videoSampleSource = new com.obmelia.android.exoplayer.f.j(videoChunkSource, loadControl,
          64 * 1024 * 256, handler, eventListener);

      // This is what DrmAudioRenderer reads: the video sample source when there is no separate
      // audio, or the m built from the audio source when there is.
      w sampleProvider = videoSampleSource;

      // Stays null without separate audio; with it, a three-slot array with only slot 1 filled
      // goes to onSourcesReady.
      t[] sampleSources = null;

      // Build the audio source when the master playlist has separate audio.
      if (masterPlaylist.b.size() > 0) {

        // Audio gets its own data source, wrapped the same way, its own allocator from a fresh
        // call, and a fixed mode of 1 whatever was chosen for video.
        n audioUpstream = config.createDataSource();
        com.obmelia.android.exoplayer.h.f audioDataSource = drmEnabled
            ? new HlsEncryptionConversionDataSource(audioUpstream, content) : audioUpstream;

        // Build the audio chunk source.
        c audioChunkSource =
            new c(sampleSource, 0, false,
                audioDataSource, masterPlaylist, com.obmelia.android.exoplayer.f.b.a(context), bandwidthMeter,
                tsExtractorProvider, 1, minBufferUs, maxBufferUs);

        // Build the audio sample source.
        com.obmelia.android.exoplayer.f.j[] audioSampleSources = {
            new com.obmelia.android.exoplayer.f.j(audioChunkSource, loadControl)};
        m audioRenderer = new m(audioSampleSources);
        sampleProvider = audioRenderer;
        sampleSources = new t[3];
        // Slot 1 lines up with the audio renderer's position in the renderers array.
        sampleSources[1] = audioRenderer;
      }

      // Build the video renderer.
      r videoRenderer = new r(context,
          videoSampleSource, o.a, 0L, request.getHandler(), request);
      // Each renderer gets its own DrmMediaCodecFacade over the same content.
      videoRenderer.setMediaCodecFacade(new DrmMediaCodecFacade(content));

      com.obmelia.android.exoplayer.n audioTrackRenderer = new DrmAudioRenderer(sampleProvider, null,
          handler, request, com.obmelia.android.exoplayer.a.a_2.a(context));

      audioTrackRenderer.setMediaCodecFacade(new DrmMediaCodecFacade(content));
      // Session and aux effect ids come from request at build time; later changes on request are
      // not picked up here.
      audioTrackRenderer.setAudioSessionId(request.getAudioSessionId());
      audioTrackRenderer.setAuxEffectId(request.getAuxEffectId());

      // When close captions are not enabled this is null, which leaves the third renderer slot empty.
      A subtitles = content.isCloseCaptionsEnabled()
          ? new com.obmelia.android.exoplayer.text.a.f(videoSampleSource, request,
              request.getHandler().getLooper())
          : null;

      // Build the renderers.
      A[] renderers = new A[] {videoRenderer, audioTrackRenderer, subtitles};

      // Invoke the callback.
      if (content.isCloseCaptionsEnabled()) {
        // Slot 2 is the caption renderer, so the track is chosen before onSourcesReady sees the
        // renderers.
        request.setSelectedTrack(2, 0);
      }
      // The renderers array always has three slots; slot 2 is null when captions are off.
      listener.onSourcesReady(sampleSources, renderers);

    } catch (Exception e) {
      // Any exception during the build, including one thrown by onSourcesReady, is logged here
      // and handed to onSourceError.
      DRMAgentRuntime.logError("HlsRendererBuilder", "Error while preparing for playback: " + e.getMessage());
      // Only the exception's message is logged; the whole exception goes to the listener.
      listener.onSourceError(e);
    }

  }

  /**
   * The playlist the video chunk source reads: the master playlist, or the media playlist itself
   * when the content is a single media playlist.
   */
  private static h createPlaylistDelegate(HlsPlaylist hlsPlaylist) {
    // Both branches use the playlist's own URL, the master branch through getMasterPlaylist.
    return hlsPlaylist.master ? getMasterPlaylist(hlsPlaylist) : new h(hlsPlaylist.url.toString());
  }

  /**
   * The content's playlist as the player's master playlist: its variants, and its audio
   * renditions that have their own media playlist. A media playlist becomes the only variant.
   */
  private static com.obmelia.android.exoplayer.f.e getMasterPlaylist(HlsPlaylist hlsPlaylist) {
    List<p> variants = new ArrayList<>();
    List<p> audios = new ArrayList<>();
    // The media playlist's own URL becomes the first entry, with a null format.
    if (!hlsPlaylist.master) {
      variants.add(new p(hlsPlaylist.url.toString(), null));
    }
    for (HlsPlaylist.Variant variant : hlsPlaylist.variants) {
      // Each format id is the list size before adding, so three master variants get ids "0", "1"
      // and "2"; after the extra first entry of a media playlist the ids start at "1".
      variants.add(new p(variant.uri.toString(), new com.obmelia.android.exoplayer.b.j(String.valueOf(variants.size()),
          "video/mp2t", variant.width, variant.height, variant.bandwidth, variant.codecs, null)));
    }
    for (HlsPlaylist.Rendition rendition : hlsPlaylist.renditions) {
      // Renditions of other types, or without a URI, are dropped, so muxed audio never sets up the
      // separate audio path.
      if ("AUDIO".equals(rendition.type) && rendition.uri != null) {
        audios.add(new p(rendition.uri.toString(), new com.obmelia.android.exoplayer.b.j(rendition.name,
            "audio/mp2t", 0, 0, 0, null, rendition.language)));
      }
    }
    // The remaining lists start empty and the last two arguments are null.
    return new com.obmelia.android.exoplayer.f.e(hlsPlaylist.url.toString(), variants, audios,
        new ArrayList<p>(), null, null);
  }

  private static com.obmelia.android.exoplayer.f.e filterVideoFormats(DRMContentImpl drmContent,
      com.obmelia.android.exoplayer.f.e masterPlaylist) {
    com.obmelia.android.exoplayer.f.e filteredPlaylist;
    List<DRMContent.VideoQualityLevel> format = drmContent.getSelectedVideoQualityLevels();

    // Filters when exactly one level is selected, even if it is unknownVideoQualityLevel, or when
    // several are selected and the first is known. An empty selection, or several headed by the
    // unknown level, leaves the playlist as it is.
    if (!format.isEmpty() && (format.size() == 1 || format.get(0) != DRMContent.unknownVideoQualityLevel)) {

      List<p> filteredVariants = new ArrayList<>();
      for (p variant : masterPlaylist.a) {
        for (DRMContent.VideoQualityLevel fmt : format) {
          // A variant is added once per matching level, so two selected levels with the same
          // bitRate add it twice, and a variant matching no level is dropped.
          if (variant.b.c_3 == fmt.bitRate) {
            filteredVariants.add(variant);
          }
        }
      }
      // Only the variant list changes; the URL and the other lists are carried over from the
      // input.
      filteredPlaylist = new com.obmelia.android.exoplayer.f.e(masterPlaylist.h, filteredVariants, masterPlaylist.b,
          masterPlaylist.c, masterPlaylist.d, masterPlaylist.e);
    } else {
      // The same object is returned, not a copy.
      filteredPlaylist = masterPlaylist;
    }
    return filteredPlaylist;
  }
}
