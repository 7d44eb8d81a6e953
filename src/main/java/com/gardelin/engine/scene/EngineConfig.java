package com.gardelin.engine.scene;

/**
 * Loop settings, filled by ResourceLoader from block 9999 of "/engine.sbt" (keys 0, 1 and 2); any
 * other key of that block goes to onCustomEvent.
 */
public class EngineConfig {
   /** System.gc() every gcPeriod frames when set. */
   public boolean periodicGc;
   public int gcPeriod;
   /** System.gc() when fewer than lowMemThreshold bytes are free after a frame, when set. */
   public boolean lowMemGc;
   public int lowMemThreshold;
   /** Frames per second the loop starts at (frameDelay = 1000 / targetFps); scenes set their own. */
   public int targetFps;

   /** Hook for game-specific keys of the settings block; the engine needs none. */
   public void onCustomEvent(int key, short value, short index) {
   }
}
