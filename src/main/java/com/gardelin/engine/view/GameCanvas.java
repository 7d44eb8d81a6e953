package com.gardelin.engine.view;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.gardelin.engine.scene.BaseGame;

/** The one lcdui Canvas: hands paint and key events to the engine. Key repeats are ignored. */
public class GameCanvas extends Canvas {
   private final BaseGame engine;

   public GameCanvas(BaseGame engine) {
      this.engine = engine;
   }

   protected void paint(Graphics g) {
      this.engine.paint(g);
   }

   protected void keyPressed(int keyCode) {
      this.engine.keyPressed(keyCode);
   }

   protected void keyReleased(int keyCode) {
      this.engine.keyReleased(keyCode);
   }
}
