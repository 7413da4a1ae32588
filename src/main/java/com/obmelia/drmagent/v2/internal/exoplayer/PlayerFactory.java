/*
 * Builds a media player for a piece of DRM content on a dedicated thread. createPlayer reads
 * buffer settings, starts a PlayerThread and blocks until the thread's onLooperPrepared has picked
 * a renderer builder for the content format and created the ExoplayerDelegate and
 * ExoplayerMediaPlayer. A failure on that thread is carried back and rethrown on the caller's
 * thread. The caller then stores any non-default audio choice and any subtitle choice on the
 * delegate and initializes the player. The delegate applies those stored choices once its sources
 * are ready.
 */
package com.obmelia.drmagent.v2.internal.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.obmelia.android.exoplayer.f_2;
import com.obmelia.android.exoplayer.h.d;
import com.obmelia.android.exoplayer.h.i;
import com.obmelia.android.exoplayer.h.j;
import com.obmelia.android.exoplayer.h.n;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMAgentRuntime;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.exoplayer.http.HttpDataSource;
import com.obmelia.drmagent.v2.internal.exoplayer.hls.HlsRendererBuilder;
import com.obmelia.drmagent.v2.internal.exoplayer.manifest.ManifestRendererBuilder;
import com.obmelia.drmagent.v2.internal.exoplayer.manifest.SourceFactory;
import com.obmelia.drmagent.v2.internal.exoplayer.mp4.Mp4RendererBuilder;
import com.obmelia.drmagent.v2.internal.exoplayer.smoothstreaming.SmoothStreamingRendererBuilder;
import com.obmelia.drmagent.v2.internal.nativeplayer.NativeSettings;
import com.obmelia.drmagent.v2.internal.nativeplayer.TrackUtils;
import com.obmelia.drmagent.v2.internal.player.BaseMediaPlayer;
import com.obmelia.drmagent.v2.utils.AudioTrackHelper;

import java.util.concurrent.CountDownLatch;

public final class PlayerFactory {

    /**
     * Blocks the calling thread until setup on the player thread has finished. A DRMAgentException
     * passes through unchanged, and any other exception is wrapped with UNEXPECTED_CONTENT_ERROR.
     */
    public static BaseMediaPlayer createPlayer(Context context, DRMContentImpl content) {
        try {
            int minBufferMs = (Integer) NativeSettings.get(NativeSettings.Player.Buffer.MIN_BUFFER_MS);
            int minRebufferMs = (Integer) NativeSettings.get(NativeSettings.Player.Buffer.MIN_REBUFFER_MS);
            // The latch and the one-slot array carry completion and any failure from the player
            // thread back to this thread.
            final CountDownLatch latch = new CountDownLatch(1);
            final RuntimeException[] failure = new RuntimeException[1];
            // The main looper given here goes to the media player; the delegate gets this thread's
            // own looper.
            PlayerThread thread = new PlayerThread("ExoPlayer/Acme", content, context, Looper.getMainLooper(), minBufferMs, minRebufferMs) {
                @Override
                protected final void onLooperPrepared() {
                    // onLooperPrepared can only throw unchecked exceptions, so a DRMAgentException
                    // from setup lands in this catch too. The thread is quit on failure, and the
                    // latch is released in finally, so await returns in every case.
                    try {
                        super.onLooperPrepared();
                    } catch (RuntimeException exception) {
                        failure[0] = exception;
                        quit();
                    } finally {
                        latch.countDown();
                    }
                }
            };
            thread.start();
            latch.await();
            // failure is written before countDown, so after await returns it is visible here.
            if (failure[0] != null) {
                throw failure[0];
            }
            ExoplayerDelegate exoPlayer = thread.getDelegate();
            // Audio is selected only when it is not the default and differs from the first listed
            // track, because track 0 is already the delegate's default. The delegate is not
            // prepared yet, so it only stores the index.
            if (content.getAudioTrack() != DRMContent.defaultAudioTrack &&
                    !AudioTrackHelper.isSameAudioTrack(content.getAudioTrack(), content.getAudioTracks().get(0))) {
                exoPlayer.setSelectedTrack(1, TrackUtils.indexOf(content.getAudioTracks(), content.getAudioTrack()));
            }
            // Any subtitle other than none is selected by its position in the subtitle list.
            if (content.getSubtitleTrack() != DRMContent.noneSubtitleTrack) {
                exoPlayer.setSelectedTrack(2, TrackUtils.indexOf(content.getSubtitleTracks(), content.getSubtitleTrack()));
            }
            ExoplayerMediaPlayer player = thread.getPlayer();
            player.initialize();
            return player;
        } catch (DRMAgentException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new DRMAgentException("Error while preparing player: " + exception.getMessage(), DRMError.UNEXPECTED_CONTENT_ERROR, exception);
        }
    }

    /**
     * A configured default bitrate wins. Otherwise one quality level gives its own bitrate,
     * several give their mean, and none gives 0. Example: levels of 1000 and 3000 give 4000 / 2 =
     * 2000.
     */
    private static long resolveBitRate(DRMContentImpl content) {
        long defaultBitRate = 0;
        if (NativeSettings.isSet(NativeSettings.Bandwidth.Estimate.DEFAULT_BITRATE)) {
            defaultBitRate = (Long) NativeSettings.get(NativeSettings.Bandwidth.Estimate.DEFAULT_BITRATE);
        } else if (content.getVideoQualityLevels().size() == 1) {
            defaultBitRate = content.getVideoQualityLevels().get(0).bitRate;
        } else if (!content.getVideoQualityLevels().isEmpty()) {
            int totalBitRate = 0;
            for (DRMContent.VideoQualityLevel level : content.getVideoQualityLevels()) {
                totalBitRate += level.bitRate;
            }

            defaultBitRate = Math.round(totalBitRate / content.getVideoQualityLevels().size());
        }
        return defaultBitRate;
    }

    /**
     * A HandlerThread whose onLooperPrepared builds the playback objects on the new thread. The
     * delegate quits it on release.
     */
    public static class PlayerThread extends HandlerThread {
        private DRMContentImpl content;
        private Context context;
        private Looper playerLooper;
        private int minBufferMs;
        private int minRebufferMs;
        private ExoplayerDelegate delegate;
        private ExoplayerMediaPlayer player;

        public PlayerThread(String name, DRMContentImpl content, Context context, Looper playerLooper, int minBufferMs, int minRebufferMs) {
            super(name);
            this.content = content;
            this.context = context;
            this.playerLooper = playerLooper;
            this.minBufferMs = minBufferMs;
            this.minRebufferMs = minRebufferMs;
        }

        @Override
        protected void onLooperPrepared() {
            // Runs on the new thread once its looper exists. Any exception, including the
            // unsupported-format one below, is rethrown as a DRMAgentException with
            // UNEXPECTED_CONTENT_ERROR.
            try {
                content.getOriginalContentURI().toURL().toString();
                int bufferSegmentSize = (Integer) NativeSettings.get(NativeSettings.Player.Buffer.SEGMENT_SIZE);
                final f_2 allocator = new f_2(new i(bufferSegmentSize));
                // Reads the delegate field at call time, and delegate is assigned only at the end
                // of this method.
                d.a_2 bandwidthListener = new d.a_2() {
                    @Override
                    public final void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate) {
                        delegate.onBandwidthSample(elapsedMs, bytes, bitrateEstimate);
                    }
                };
                // Built on a Handler for this thread's looper with the bandwidth listener above,
                // and shared by the data sources and builders below.
                final j eventDispatcher;
                if(content.getDRMContentFormat() == DRMContentFormat.HTTP_LIVE_STREAMING &&
                        (Boolean) NativeSettings.get(NativeSettings.Bandwidth.Estimate.ENABLED)) {
                    resolveBitRate(content);
                    ((Long) NativeSettings.get(NativeSettings.Bandwidth.Estimate.BUFFER_FOR_PLAYBACK_MS)).longValue();
                    ((Integer) NativeSettings.get(NativeSettings.Bandwidth.Estimate.MAX_INITIAL_BITRATE)).intValue();
                    eventDispatcher = new j(new Handler(getLooper()), bandwidthListener);
                } else {
                    eventDispatcher = new j(new Handler(getLooper()), bandwidthListener);
                }

                AbstractExoplayerSource playerHost;
                switch(content.getDRMContentFormat()) {
                    case SMOOTH_STREAMING:
                        // Smooth streaming and HLS get a factory that makes a new data source per
                        // call. Download-and-play content gets the variant with the runtime's
                        // connect and read timeouts converted from seconds to milliseconds; other
                        // content gets a plain HttpDataSource.
                        playerHost = new SmoothStreamingRendererBuilder(context, content, new PlaybackSourceFactory() {
                            @Override
                            public final n createDataSource() {
                                return content.isDownloadAndPlay() ? new DownloadAndPlayHttpDataSource(content, DRMAgentRuntime.getUserAgent(), eventDispatcher, DRMAgentRuntime.connectTimeoutSeconds * 1000, DRMAgentRuntime.readTimeoutSeconds * 1000) : new HttpDataSource(DRMAgentRuntime.getUserAgent(), eventDispatcher);
                            }
                        }, allocator, bufferSegmentSize, eventDispatcher);
                        break;
                    case HTTP_LIVE_STREAMING:
                        // The buffer bounds are always read, and mode stays -1 when its setting is
                        // absent.
                        long minBufferUs = (Long)NativeSettings.get(NativeSettings.Player.Hls.MIN_BUFFER);
                        long maxBufferUs = (Long)NativeSettings.get(NativeSettings.Player.Hls.MAX_BUFFER);
                        int mode = -1;
                        if(NativeSettings.isSet(NativeSettings.Player.Hls.MODE)) {
                            mode = (Integer)NativeSettings.get(NativeSettings.Player.Hls.MODE);
                        }

                        playerHost = new HlsRendererBuilder(context, content, new PlaybackSourceFactory() {
                            @Override
                            public final n createDataSource() {
                                return content.isDownloadAndPlay() ? new DownloadAndPlayHttpDataSource(content, DRMAgentRuntime.getUserAgent(), eventDispatcher, DRMAgentRuntime.connectTimeoutSeconds * 1000, DRMAgentRuntime.readTimeoutSeconds * 1000) : new HttpDataSource(DRMAgentRuntime.getUserAgent(), eventDispatcher);
                            }
                        }, eventDispatcher, allocator, mode, minBufferUs, maxBufferUs);
                        break;
                    case MPEG_DASH:
                        playerHost = new ManifestRendererBuilder(context, content, SourceFactory.createSource(content, eventDispatcher), allocator, bufferSegmentSize, eventDispatcher);
                        break;
                    // CFF, PIFF and MP4 all use the same builder.
                    case CFF:
                    case PIFF:
                        playerHost = new Mp4RendererBuilder(context, content, allocator);
                        break;
                    case MP4:
                        playerHost = new Mp4RendererBuilder(context, content, allocator);
                        break;
                    // The catch below rewraps this, so callers see UNEXPECTED_CONTENT_ERROR rather
                    // than NOT_SUPPORTED.
                    default:
                        throw new DRMAgentException("Unhandled DRM content format: " + content.getDRMContentFormat(), DRMError.NOT_SUPPORTED);
                }

                // The delegate uses this thread's looper and gets this thread so release can quit
                // it. The media player uses playerLooper, which createPlayer sets to the main
                // looper.
                delegate = new ExoplayerDelegate(content, getLooper(), playerHost, minBufferMs, minRebufferMs, this);
                player = new ExoplayerMediaPlayer(content, playerLooper, delegate);
            } catch (Exception exception) {
                throw new DRMAgentException("Error while preparing player: " + exception.getMessage(), DRMError.UNEXPECTED_CONTENT_ERROR, exception);
            }
        }

        public final ExoplayerMediaPlayer getPlayer() {
            return player;
        }

        public final ExoplayerDelegate getDelegate() {
            return delegate;
        }
    }
}
