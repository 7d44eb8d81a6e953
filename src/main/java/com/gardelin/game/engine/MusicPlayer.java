package com.gardelin.game.engine;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Callable before a player is assigned: a null player is skipped and a failed stop is only
 * printed, never rethrown.
 */
public final class MusicPlayer {
    public Player player = null;
    GameScreen screen = null;

    public final void stop() {
        if (this.player != null) {
            try {
                this.player.stop();
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
    }

    public final void play() {
        // Playback only starts while the sound option is switched on.
        if (!this.screen.game.settings.soundOn) {
            return;
        }
        try {
            this.player.start();
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }
}
