package com.obmelia.drmagent.v2.internal.nativeplayer.proxy;

import com.obmelia.drmagent.v2.internal.nativeplayer.NativePlayer;
import com.obmelia.drmagent.v2.internal.nativeplayer.proxy.response.ResponseData;
import com.obmelia.drmagent.v2.internal.nativeplayer.request.Request;

/**
 * Answers the proxy's requests for media segments of one player.
 */
public abstract class AbstractRequestHandler {

    protected final NativePlayer player;

    public AbstractRequestHandler(NativePlayer player) {
        this.player = player;
    }

    /**
     * Lets the player load the segment, then fills the response; false when not handled.
     */
    final boolean handle(Request request, ResponseData response) throws Exception {
        player.handleRequest(request);
        handleMediaSegment(request, response);
        return response.handled;
    }

    protected abstract void handleMediaSegment(Request request, ResponseData response);
}
