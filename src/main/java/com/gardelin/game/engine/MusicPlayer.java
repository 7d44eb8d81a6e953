/*
 * Wraps a single MIDP media Player that plays a MIDI resource in a loop. setup builds the player,
 * start and stop switch playback on and off, and clear releases it. A failed setup leaves player
 * null, so start, stop and clear then skip the player.
 */
package com.gardelin.game.engine;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer {
    public Player player = null;
    GameScreen screen = null;

    /**
     * Loads the MIDI resource name as a looping player for the screen's match.
     */
    public final void setup(String name, GameScreen screen) {
        this.screen = screen;
        try {
            this.player = Manager.createPlayer(getClass().getResourceAsStream(name), "audio/midi");
            this.player.realize();
            this.player.prefetch();
            // A loop count of -1 makes playback repeat without end until stop is called.
            this.player.setLoopCount(-1);
        } catch (Exception e) {
            e.printStackTrace();
            this.player = null;
        }
    }

    public final void stop() {
        if (this.player != null) {
            try {
                this.player.stop();
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
    }

    public final void start() {
        // Playback only starts while the sound option is switched on.
        if (this.player == null || !this.screen.context.settings.soundEnabled) {
            return;
        }
        try {
            this.player.start();
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops and frees the player.
     */
    public final void clear() {
        stop();
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
        this.screen = null;
    }
}
