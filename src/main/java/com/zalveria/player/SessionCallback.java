/*
 * Accepts every connecting media controller, granting the default session and player commands of
 * AcceptedResultBuilder.
 */
package com.zalveria.player;

import androidx.media3.session.MediaSession;

public final class SessionCallback implements MediaSession.Callback {

    @Override
    public final MediaSession.ConnectionResult onConnect(MediaSession session, MediaSession.ControllerInfo controller) {
        return new MediaSession.ConnectionResult.AcceptedResultBuilder(session).build();
    }
}
