package com.ralronia.aegis.player;

import com.ralronia.aegis.media.ErrorDescription;

/**
 * What hosts a {@link VdoPlayer}: it is initialized with a listener, which then receives the
 * player or the reason none could be made.
 */
public interface PlayerHost {

    void initialize(InitializationListener listener);

    interface InitializationListener {
        /**
         * @param wasRestored whether the host kept a player from before (its media then needs no
         *                    new load)
         */
        void onInitializationSuccess(PlayerHost playerHost, VdoPlayer player, boolean wasRestored);

        void onInitializationFailure(PlayerHost playerHost, ErrorDescription errorDescription);
    }
}
