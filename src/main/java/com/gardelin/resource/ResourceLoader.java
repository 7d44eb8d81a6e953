/*
 * Reads a binary settings resource into EngineConfig. load walks a list of blocks, each with an id
 * and a size, passes block 9999 to readRecords and skips every other block by its size.
 * readRecords sets the GC and frame-rate fields and passes other keys to onCustomEvent. A missing
 * resource is ignored, and an IOException is printed, with the stream still closed in finally.
 */
package com.gardelin.resource;

import com.gardelin.engine.scene.EngineConfig;
import com.gardelin.engine.view.DataTableReader;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceLoader {
  private EngineConfig config;

  public ResourceLoader(EngineConfig eng) {
    this.config = eng;
  }

  private void readRecords(int blockId, DataInputStream stream) throws IOException {
    int stringCount   = stream.readInt();
    // The second and fourth header ints are read only to move the stream forward.
    stream.readInt();
    int entryCount    = stream.readInt();
    stream.readInt();

    // string entries are read past without being kept
    for (int i = 0; i < stringCount; i++) {
      stream.readInt();
      stream.readUTF();
    }

    for (int i = 0; i < entryCount; i++) {
      int sceneId = stream.readInt();
      int valueCount = stream.readInt();

      // Each value takes 8 bytes: an int key, a short value and a short index. Values for other
      // scenes are still read, so the stream stays aligned for the next entry.
      for (int j = 0; j < valueCount; j++) {
        int key        = stream.readInt();
        short value    = stream.readShort();
        short index    = stream.readShort();
        EngineConfig eng = this.config;

        // only the global settings block (9999/9999) is applied
        if (blockId == 9999 && sceneId == 9999) {
          switch (key) {
            case 0:
              // For example, key 0 with value 1 and index 30 turns periodic GC on with gcPeriod
              // 30, and any value other than 1 turns it off.
              eng.periodicGc    = value == 1;
              eng.gcPeriod      = index;
              break;
            case 1:
              eng.lowMemGc      = value == 1;
              eng.lowMemThreshold = index;
              break;
            case 2:
              eng.targetFps     = index;
              break;
            default:
              eng.onCustomEvent(key, value, index);
              break;
          }
        }
      }
    }
  }

  public final void load(String resourcePath, int flag2) {
    InputStream raw = this.getClass().getResourceAsStream(resourcePath);
    if (raw == null) {
      return;
    }

    DataInputStream dis = new DataInputStream(raw);
    try {
      DataTableReader.skipFully(dis, 4);
      int blockCount = dis.readInt();
      for (int i = 0; i < blockCount; i++) {
        int blockId     = dis.readInt();
        int remainingSz = dis.readInt();

        if (blockId == 9999) {
          // remainingSz is not used on this path, so readRecords must consume exactly that many
          // bytes for the next block id to line up.
          this.readRecords(blockId, dis);
        } else {
          DataTableReader.skipFully(dis, remainingSz);
        }
      }
    } catch (IOException ex) {
      ex.printStackTrace();
    } finally {
      try {
        dis.close();
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
  }
}
