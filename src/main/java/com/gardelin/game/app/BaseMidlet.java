/*
 * Abstract MIDlet base that builds its game once in the constructor through the subclass hook,
 * resets that game when destroyed, and offers exit and open-URL-then-exit helpers that end the
 * MIDlet through notifyDestroyed.
 */
package com.gardelin.game.app;

import com.gardelin.engine.scene.BaseGame;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

public abstract class BaseMidlet extends MIDlet {
   private BaseGame game;

   public BaseMidlet() {
      this.game = this.createGame();
   }

   protected abstract BaseGame createGame();

   protected abstract String getUrl();

   public final void openUrlAndExit() {
      String url = this.getUrl();

      try {
         // If the platform request throws, exit is skipped and the MIDlet keeps running.
         this.platformRequest(url);
         this.exit();
      } catch (ConnectionNotFoundException e) {
         e.printStackTrace();
      }
   }

   protected void destroyApp(boolean unconditional) {
      this.game.onReset();
   }

   protected void pauseApp() {
   }

   protected void startApp() {
   }

   public final void exit() {
      try {
         // Called directly here because notifyDestroyed does not call destroyApp.
         this.destroyApp(false);
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.notifyDestroyed();
   }
}
