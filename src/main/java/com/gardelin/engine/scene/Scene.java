package com.gardelin.engine.scene;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.gardelin.engine.view.DataTableReader;

import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game, driven by BaseGame's loop: load loads it (mode 0 to 2),
 * handleInput(steps) runs once per frame while mode is 2, render draws it while visible, and when
 * mode is 3 teardown frees it and writes engine.nextScene. nextScene on a scene is an event
 * code from another scene: the loop hands it to resolveNext and stores the result (0) back.
 */
public abstract class Scene {
   public BaseGame engine;
   public boolean visible = true;
   public boolean initialized;
   public boolean acceptsInput = true;
   /** 0 new, 2 running, 3 finished. */
   public byte mode;
   public int nextScene;

   public Scene(BaseGame engine) {
      this.engine = engine;
   }

   public abstract void render(Graphics g);

   /** Teardown: frees the scene and writes the next scene id to engine.nextScene. */
   public abstract void teardown();

   /** Load: runs once before the first handleInput. */
   public abstract void load();

   /** Per-frame update; steps is the number of frames to advance (1). */
   public abstract void handleInput(int steps);

   /** Handles the pending event code in nextScene; the loop stores the result in nextScene. */
   public int resolveNext() {
      return 0;
   }

   /** loadResource: a group with count entries follows; true to receive them. */
   public boolean acceptsEvent(int group, int count) {
      return false;
   }

   /** loadResource: entry index (0..count-1) of the group. */
   public void onFrameEntry(int group, int index, short x, short y) {
   }

   /**
    * Reads one group of a layout resource (big-endian): 4 bytes skipped, int blockCount, then
    * blockCount blocks of { int blockId, int blockSize, payload }. The block whose id is group
    * carries int count, then count x { short x, short y }; it is reported as acceptsEvent(group,
    * count) and, if that returns true, onFrameEntry(group, i, x, y) for i = 0..count-1. A missing
    * resource or group prints the trace and returns.
    */
   protected final void loadResource(String path, int group) {
      InputStream raw = this.getClass().getResourceAsStream(path);
      DataInputStream in = null;
      try {
         if (raw == null) {
            throw new IOException(path + " not found");
         }
         in = new DataInputStream(raw);
         DataTableReader.skipFully(in, 4);
         int blockCount = in.readInt();
         for (int b = 0; b < blockCount; b++) {
            int blockId = in.readInt();
            int blockSize = in.readInt();
            if (blockId != group) {
               DataTableReader.skipFully(in, blockSize);
               continue;
            }
            int count = in.readInt();
            if (this.acceptsEvent(group, count)) {
               for (int i = 0; i < count; i++) {
                  short x = in.readShort();
                  short y = in.readShort();
                  this.onFrameEntry(group, i, x, y);
               }
            }
            return;
         }
         throw new IOException(path + ": no group " + group);
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         try {
            if (in != null) {
               in.close();
            } else if (raw != null) {
               raw.close();
            }
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
   }
}
