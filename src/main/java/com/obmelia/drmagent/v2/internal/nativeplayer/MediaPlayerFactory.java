package com.obmelia.drmagent.v2.internal.nativeplayer;

import android.content.Context;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMAgentRuntime;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.PlayerType;
import com.obmelia.drmagent.v2.internal.exoplayer.PlayerFactory;
import com.obmelia.drmagent.v2.internal.natives.ProxyPlayer;
import com.obmelia.drmagent.v2.mediaplayer.MediaPlayer;

import java.net.URI;

/**
 * Creates the media player for opened content, by the player type in use.
 */
public final class MediaPlayerFactory {

    private MediaPlayerFactory() {
    }

    /**
     * uri is where the player reads the stream from (the proxy's output or the content itself).
     */
    public static MediaPlayer create(Context context, URI uri, DRMContentImpl content) {
        DRMAgentRuntime.checkNotNull("context", context);
        DRMAgentRuntime.checkNotNull("uri", uri);
        if (PlayerType.isProxy(DRMAgentRuntime.getPlayerType())) {
            return new DelegatingMediaPlayer(new ProxyPlayer(content, uri, DRMAgentRuntime.getPlayerType()), content);
        }
        if (DRMAgentRuntime.getPlayerType() != PlayerType.EXOPLAYER) {
            throw new DRMAgentException("No media player for " + DRMAgentRuntime.getPlayerType(), DRMError.NOT_SUPPORTED);
        }
        return new DelegatingMediaPlayer(PlayerFactory.createPlayer(context, content), content);
    }
}
