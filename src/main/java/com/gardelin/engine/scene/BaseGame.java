package com.gardelin.engine.scene;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import com.gardelin.engine.view.GameCanvas;
import com.gardelin.game.app.BaseMidlet;
import com.gardelin.resource.ResourceLoader;

/**
 * The game loop and the canvas. Each frame: latch the keys; build a scene if there is none (id 1
 * first, then the id the last teardown wrote to nextScene; none before the first paint) and load it; while it runs, hand
 * pending event codes to resolveNext and run handleInput(1); tear it down once its mode is 3;
 * apply the gc policy; repaint; sleep the rest of frameDelay.
 */
public abstract class BaseGame extends EngineConfig implements Runnable {
   /** Keys pressed since the last frame, keys released since the last frame, keys held now. */
   public static int keyState, releasedKeys, heldKeys;

   public MIDlet midlet;
   public GameCanvas canvas;
   /** Next scene id, written by a scene's teardown. */
   public int nextScene;
   /** The current scene, recorded before it loads. */
   public Scene currentScene;
   /** Milliseconds per frame. */
   public int frameDelay = 50;
   /** Frames run so far (also the time stamp of a dunk record). */
   public static int frameTick;
   public BaseGame extension = this, navigator = this;

   private final Object keyLock = new Object();
   private int pressedLatch, releasedLatch, downLatch;
   private int pendingScene = 1;
   private volatile boolean running;
   /** The canvas has been painted: the platform shows it, so the MIDlet has started and its resources can be found. */
   private volatile boolean shown;
   private Thread loop;

   public BaseGame(MIDlet midlet) {
      this.midlet = midlet;
      this.canvas = new GameCanvas(this);
      Display.getDisplay(midlet).setCurrent(this.canvas);
      new ResourceLoader(this).load("/engine.sbt", 0);
      if (this.targetFps > 0) {
         this.frameDelay = 1000 / this.targetFps;
      }
   }

   /** Starts the loop thread; later calls do nothing. */
   protected final void start() {
      if (this.loop == null) {
         this.running = true;
         this.loop = new Thread(this);
         this.loop.start();
      }
   }

   /** The scene for a scene id (1 intro, 2 main menu, 3 character select, 4 match). */
   protected abstract Scene createScene(int id);

   /** Draws the current scene while it is visible and loaded. */
   public void paint(Graphics g) {
      this.shown = true;
      Scene scene = this.currentScene;
      if (scene != null && scene.visible && scene.mode != 0) {
         try {
            scene.render(g);
         } catch (RuntimeException e) {
            // a scene torn down by the loop while this paint was under way
            e.printStackTrace();
         }
      }
   }

   public final void activate() {
      ((BaseMidlet) this.midlet).openUrlAndExit();
   }

   public final void back() {
      ((BaseMidlet) this.midlet).exit();
   }

   /** Stops the loop after the current frame. */
   public void onReset() {
      this.running = false;
   }

   public void run() {
      while (this.running) {
         long start = System.currentTimeMillis();
         try {
            this.frame();
         } catch (RuntimeException e) {
            e.printStackTrace();
         }
         if (this.running) {
            // after exit the destroyed MIDlet's canvas would block serviceRepaints for good
            this.canvas.repaint();
            this.canvas.serviceRepaints();
         }
         long rest = this.frameDelay - (System.currentTimeMillis() - start);
         try {
            Thread.sleep(rest > 0 ? rest : 1);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }
   }

   private void frame() {
      synchronized (this.keyLock) {
         keyState = this.pressedLatch;
         releasedKeys = this.releasedLatch;
         heldKeys = this.downLatch;
         this.pressedLatch = 0;
         this.releasedLatch = 0;
      }

      Scene scene = this.currentScene;
      if (scene == null) {
         if (this.pendingScene == 0 || !this.shown) {
            return;
         }
         scene = this.createScene(this.pendingScene);
         this.pendingScene = 0;
         this.currentScene = scene;
         if (scene == null) {
            return;
         }
      }

      if (scene.mode == 0) {
         scene.load();
      } else if (scene.mode == 2) {
         this.update(scene);
      }

      if (scene.mode == 3) {
         scene.teardown();
         this.pendingScene = this.nextScene;
         this.nextScene = 0;
         this.currentScene = null;
      }

      frameTick++;
      if (this.periodicGc && this.gcPeriod > 0 && frameTick % this.gcPeriod == 0
            || this.lowMemGc && Runtime.getRuntime().freeMemory() < this.lowMemThreshold) {
         System.gc();
      }
   }

   /**
    * One frame of a running scene. A WrappedScene does not drive its inner scene itself, so both
    * are driven here; its own part only while inputEnabled (false while paused).
    */
   private void update(Scene scene) {
      if (scene.nextScene != 0) {
         scene.nextScene = scene.resolveNext();
      }
      Scene inner = scene instanceof WrappedScene ? ((WrappedScene) scene).inner : null;
      if (inner != null && inner.nextScene != 0) {
         inner.nextScene = inner.resolveNext();
      }
      if (scene.mode != 2) {
         return;
      }
      if (inner == null) {
         scene.handleInput(1);
         return;
      }
      if (((WrappedScene) scene).inputEnabled) {
         scene.handleInput(1);
      }
      if (scene.mode == 2) {
         inner.handleInput(1);
      }
   }

   public void keyPressed(int keyCode) {
      int bit = this.keyBit(keyCode);
      synchronized (this.keyLock) {
         this.pressedLatch |= bit;
         this.downLatch |= bit;
      }
   }

   public void keyReleased(int keyCode) {
      int bit = this.keyBit(keyCode);
      synchronized (this.keyLock) {
         this.releasedLatch |= bit;
         this.downLatch &= ~bit;
      }
   }

   /**
    * The key bit of an lcdui key code: soft keys by raw code (-6/-7, MicroEmulator's default device
    * and most handsets; -21/-22 on others), digits, '*' and '#' by code, the rest by game action.
    */
   private int keyBit(int keyCode) {
      switch (keyCode) {
         case -6:
         case -21:
            return 0x1;
         case -7:
         case -22:
            return 0x2;
         case Canvas.KEY_NUM0:
            return 0x80000;
         case Canvas.KEY_NUM1:
            return 0x8000;
         case Canvas.KEY_NUM2:
            return 0x10000;
         case Canvas.KEY_NUM3:
            return 0x20000;
         case Canvas.KEY_NUM4:
            return 0x80;
         case Canvas.KEY_NUM5:
            return 0x40000;
         case Canvas.KEY_NUM6:
            return 0x100;
         case Canvas.KEY_NUM7:
            return 0x400;
         case Canvas.KEY_NUM8:
            return 0x200;
         case Canvas.KEY_NUM9:
            return 0x800;
         case Canvas.KEY_STAR:
            return 0x1000;
         case Canvas.KEY_POUND:
            return 0x2000;
         default:
            break;
      }
      int action;
      try {
         action = this.canvas.getGameAction(keyCode);
      } catch (IllegalArgumentException e) {
         return 0;
      }
      switch (action) {
         case Canvas.LEFT:
            return 0x4;
         case Canvas.RIGHT:
            return 0x8;
         case Canvas.UP:
            return 0x10;
         case Canvas.DOWN:
            return 0x20;
         case Canvas.FIRE:
            return 0x40;
         default:
            return 0;
      }
   }
}
