package com.gardelin.engine.scene;

import javax.microedition.lcdui.Graphics;

/**
 * A scene made of its own part (drawSelf, teardownSelf, loadSelf) and an inner scene drawn over it.
 * BaseGame's loop consumes nextScene on both, runs this scene's handleInput while inputEnabled and
 * the inner scene's handleInput every frame.
 */
public abstract class WrappedScene extends Scene {
   public Scene inner;
   /** Set by a scene whose loading runs on across frames; read by nothing in the engine. */
   public boolean chained;
   /** Set once loading has pushed the progress to 100. */
   public boolean paintEnabled;
   /** While false (paused) the loop skips this scene's own handleInput. */
   public boolean inputEnabled = true;
   public int chainMode;
   /** Scene kind given by the scene factory: 4 for the match, never 4 for another scene. */
   public int actionCode;

   public WrappedScene(BaseGame engine, Scene inner) {
      super(engine);
      this.inner = inner;
   }

   public abstract void drawSelf(Graphics g);

   /** Teardown of the own part. */
   public abstract void teardownSelf();

   /** Load of the own part. */
   public abstract void loadSelf();

   public void render(Graphics g) {
      this.drawSelf(g);
      this.inner.render(g);
   }

   public void teardown() {
      this.teardownSelf();
      this.inner.teardown();
      this.initialized = true;
   }

   /** The inner scene loads first: the own part reads what it set up. */
   public void load() {
      this.inner.load();
      this.loadSelf();
   }
}
