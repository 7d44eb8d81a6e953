package com.gardelin.game;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.gardelin.engine.scene.Scene;
import com.gardelin.game.app.BaseMidlet;
import com.gardelin.game.engine.GameEngine;
import com.gardelin.game.engine.SaveData;

/** Starts the game's MIDlet in MicroEmulator without a window (240 x 320, as the README's start command) and presses its keys as a player does. */
public final class Phone {
   public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

   public final MIDlet midlet;
   public final GameEngine engine;

   private Phone(MIDlet midlet, GameEngine engine) {
      this.midlet = midlet;
      this.engine = engine;
   }

   /** Starts IUMessageApplet (a new instance on every call) and waits for its engine. */
   public static Phone start() throws Exception {
      System.setProperty("java.awt.headless", "true");
      MIDlet before = MIDletBridge.getCurrentMIDlet();
      // a phone starts a MIDlet in a fresh VM: drop the record singleton of an earlier start
      Field instance = SaveData.class.getDeclaredField("instance");
      instance.setAccessible(true);
      instance.set(null, null);
      com.gardelin.game.menu.GameScreen.state = 0;
      Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system",
            "--propertiesjad", "basketball.jad", "com.gardelin.game.app.IUMessageApplet"});
      MIDlet midlet = null;
      for (int i = 0; i < 200 && (midlet == null || midlet == before); i++) {
         midlet = MIDletBridge.getCurrentMIDlet();
         Thread.sleep(50);
      }
      Field game = BaseMidlet.class.getDeclaredField("game");
      game.setAccessible(true);
      return new Phone(midlet, (GameEngine) game.get(midlet));
   }

   /** Stops this MIDlet's loop, so that it leaves the shared key statics to the next one. */
   public void stop() {
      this.engine.onReset();
   }

   /** A SaveData read afresh from the record store, as after a restart of the phone. */
   public static SaveData freshSaveData() throws Exception {
      Constructor make = SaveData.class.getDeclaredConstructor(new Class[0]);
      make.setAccessible(true);
      return (SaveData) make.newInstance(new Object[0]);
   }

   /** Presses and releases one key, leaving the loop time to see each edge. */
   public void press(int keyCode) throws InterruptedException {
      this.engine.keyPressed(keyCode);
      Thread.sleep(2 * this.engine.frameDelay + 20);
      this.engine.keyReleased(keyCode);
      Thread.sleep(2 * this.engine.frameDelay + 20);
   }

   public void press(int keyCode, int times) throws InterruptedException {
      for (int i = 0; i < times; i++) {
         press(keyCode);
      }
   }

   /** Waits until the current scene is running and of the given class; fails after the timeout. */
   public Scene waitFor(Class type, long timeoutMs) throws InterruptedException {
      long end = System.currentTimeMillis() + timeoutMs;
      while (System.currentTimeMillis() < end) {
         Scene scene = this.engine.currentScene;
         if (type.isInstance(scene) && scene.mode == 2) {
            return scene;
         }
         Thread.sleep(20);
      }
      throw new AssertionError("no running " + type.getName() + " after " + timeoutMs + " ms; current: " + this.engine.currentScene);
   }

   /** Waits until a field of the object holds the value; fails after the timeout. */
   public static void waitForField(Object target, String name, Object value, long timeoutMs) throws Exception {
      long end = System.currentTimeMillis() + timeoutMs;
      while (!value.equals(field(target, name))) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError(name + " is " + field(target, name) + ", not " + value);
         }
         Thread.sleep(20);
      }
   }

   /** Reads a private or public field of an object (or a static one when target is a Class). */
   public static Object field(Object target, String name) throws Exception {
      Class type = target instanceof Class ? (Class) target : target.getClass();
      while (true) {
         try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target instanceof Class ? null : target);
         } catch (NoSuchFieldException e) {
            type = type.getSuperclass();
            if (type == null) {
               throw e;
            }
         }
      }
   }
}
