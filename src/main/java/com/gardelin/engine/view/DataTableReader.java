package com.gardelin.engine.view;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one section of a text table (/text_EN.sbt, /text_CH.sbt), big-endian: 4 bytes skipped,
 * int blockCount, then blockCount blocks of { int blockId, int blockSize, payload }; the block id
 * is the section (16 intro, 32 loading, 48 main menu, 64 character select, 80 match) and its
 * payload is int count, then count x { int id, short x, short y, UTF text }, where id is
 * (layout table << 16) | row key (table 0xFFFF for the master table). Blocks are read in file
 * order, so sections are asked for at most once each, in that order.
 */
public class DataTableReader {
   private final DataInputStream in;
   private boolean headerRead;
   private int blocksLeft;
   private int[] ids;
   private String[] texts;
   private int[] pairs;

   public DataTableReader(InputStream stream) {
      this.in = stream == null ? null : new DataInputStream(stream);
   }

   /** The record ids of a section; IOException if the stream is null or the section is absent. */
   public int[] readTable(int section) throws IOException {
      if (this.in == null) {
         throw new IOException("no text table");
      }
      if (!this.headerRead) {
         skipFully(this.in, 4);
         this.blocksLeft = this.in.readInt();
         this.headerRead = true;
      }
      while (this.blocksLeft > 0) {
         this.blocksLeft--;
         int blockId = this.in.readInt();
         int blockSize = this.in.readInt();
         if (blockId != section) {
            skipFully(this.in, blockSize);
            continue;
         }
         int count = this.in.readInt();
         this.ids = new int[count];
         this.texts = new String[count];
         this.pairs = new int[count << 1];
         for (int i = 0; i < count; i++) {
            this.ids[i] = this.in.readInt();
            this.pairs[i << 1] = this.in.readShort();
            this.pairs[(i << 1) + 1] = this.in.readShort();
            this.texts[i] = this.in.readUTF();
         }
         int[] result = new int[count];
         System.arraycopy(this.ids, 0, result, 0, count);
         return result;
      }
      throw new IOException("no text section " + section);
   }

   /** The texts of the given ids, in their order, in a new array. */
   public String[] readStrings(int[] ids) throws IOException {
      String[] result = new String[ids.length];
      for (int i = 0; i < ids.length; i++) {
         result[i] = this.texts[this.indexOf(ids, i)];
      }
      return result;
   }

   /** The x, y of the given ids: x at 2i, y at 2i + 1. */
   public int[] readIntPairs(int[] ids) throws IOException {
      int[] result = new int[ids.length << 1];
      for (int i = 0; i < ids.length; i++) {
         int j = this.indexOf(ids, i);
         result[i << 1] = this.pairs[j << 1];
         result[(i << 1) + 1] = this.pairs[(j << 1) + 1];
      }
      return result;
   }

   public void close() throws IOException {
      if (this.in != null) {
         this.in.close();
      }
   }

   private int indexOf(int[] wanted, int i) throws IOException {
      if (this.ids == null) {
         throw new IOException("no text section read");
      }
      int id = wanted[i];
      if (i < this.ids.length && this.ids[i] == id) {
         return i;
      }
      for (int j = 0; j < this.ids.length; j++) {
         if (this.ids[j] == id) {
            return j;
         }
      }
      throw new IOException("no text record " + Integer.toHexString(id));
   }

   /** Skips n bytes, reading where skipBytes skips short. */
   public static void skipFully(DataInputStream in, int n) throws IOException {
      while (n > 0) {
         int skipped = in.skipBytes(n);
         if (skipped <= 0) {
            in.readByte();
            skipped = 1;
         }
         n -= skipped;
      }
   }
}
