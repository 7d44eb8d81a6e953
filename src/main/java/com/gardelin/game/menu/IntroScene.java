/*
 * Intro scene that shows a timed logo screen, a timed title screen, a sound on/off prompt and then
 * a blinking prompt over a background, driven by the state byte that handleInput advances and
 * render reads. load must run first: it loads the three images and the text table for the chosen
 * language and sets the state to 0. Input comes from GameEngine.keyState, the sound choice goes
 * into the engine settings, and teardown drops every resource and sets the engine's next scene to
 * 2.
 */
package com.gardelin.game.menu;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.gardelin.engine.scene.Scene;
import com.gardelin.engine.view.DataTableReader;
import com.gardelin.game.engine.GameEngine;

public final class IntroScene extends Scene {
   private GameEngine game = null;
   private Image titleImage = null;
   private Image backgroundImage = null;
   private Image logoImage = null;
   private byte state;
   private int[][] textRecords = null;
   private long lastTick = 0L;
   private long elapsed;
   /**
    * Milliseconds each blink phase lasts in state 2; blinkPhase flips between 1, text shown, and
    * 0.
    */
   private long blinkInterval = 500L;
   private byte blinkPhase = (byte)1;
   private String[] texts = null;
   /**
    * Resource numbers of the logo, title and background images, loaded from the jar root.
    */
   private static short[] imageIds = new short[]{(short)777, (short)888, (short)999};
   private long stateDuration = 1000L;
   public static boolean landscape = true;

   public IntroScene(GameEngine game) {
      super(game);
      this.game = game;
      this.visible = false;
      game.canvas.setFullScreenMode(true);
      this.landscape = false;
   }

   public final void render(Graphics g) {
      switch(this.state) {
      case 0:
         g.drawImage(this.logoImage, this.game.canvas.getWidth() >> 1, this.game.canvas.getHeight() >> 1, 3);
         break;
      case 1:
         g.drawImage(this.titleImage, 0, 0, 0);
         break;
      case 2:
         g.drawImage(this.backgroundImage, 0, 0, 0);
         int[] records = this.textRecords[0];
         int textIndex;
         // entries with the sign bit set are not drawn
         if (((textIndex = records[3]) & -2147483648) == 0) {
            g.setColor(16777215);
            if (GameEngine.useMediumFont) {
               g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            } else {
               g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            }

            // Only phase 1 draws, so the prompt appears and disappears every blinkInterval.
            if (this.blinkPhase == 1) {
               if (landscape) {
                  g.drawString(this.texts[textIndex], this.game.canvas.getWidth() >> 1, this.game.canvas.getHeight(), 33);
               } else {
                  g.drawString(this.texts[textIndex], this.game.canvas.getWidth() >> 1, records[5], 17);
               }
            }
         }
         break;
      case 3:
         g.setColor(0);
         g.fillRect(0, 0, this.engine.canvas.getWidth(), this.engine.canvas.getHeight());
         // Entries 1 to 3 are placed at fixed fractions of the canvas, while entries 4 and 5 use
         // their own x and y.
         records = this.textRecords[0];
         g.setColor(16777215);
         if (((textIndex = records[9]) & -2147483648) == 0) {
            g.drawString(this.texts[textIndex], this.engine.canvas.getWidth() / 2, this.engine.canvas.getHeight() / 3, 17);
         }

         if (((textIndex = records[15]) & -2147483648) == 0) {
            g.drawString(this.texts[textIndex], this.engine.canvas.getWidth() / 5, 5 * this.engine.canvas.getHeight() / 6, 17);
         }

         if (((textIndex = records[21]) & -2147483648) == 0) {
            g.drawString(this.texts[textIndex], 4 * this.engine.canvas.getWidth() / 5, 5 * this.engine.canvas.getHeight() / 6, 17);
         }

         if (landscape) {
            if (((textIndex = records[27]) & -2147483648) == 0) {
               // In landscape the x is fixed at 64 and the y sits 15 pixels above the stored one.
               g.drawString(this.texts[textIndex], 64, records[29] - 15, 17);
            }

            if (((textIndex = records[33]) & -2147483648) == 0) {
               g.drawString(this.texts[textIndex], 64, records[35] - 15, 17);
            }
         } else {
            if (((textIndex = records[27]) & -2147483648) == 0) {
               g.drawString(this.texts[textIndex], records[28], records[29], 17);
            }

            if (((textIndex = records[33]) & -2147483648) == 0) {
               g.drawString(this.texts[textIndex], records[34], records[35], 17);
            }
         }
      default:
      }
   }

   public final void teardown() {
      this.visible = false;
      this.titleImage = null;
      this.backgroundImage = null;
      this.game = null;
      if (this.logoImage != null) {
         this.logoImage = null;
      }

      int i;
      if (this.texts != null) {
         for(i = 0; i < this.texts.length; ++i) {
            this.texts[i] = null;
         }

         this.texts = null;
      }

      this.acceptsInput = false;
      this.initialized = true;

      // textRecords is not null-checked, so load must have run first.
      for(i = this.textRecords.length - 1; i >= 0; --i) {
         this.textRecords[i] = null;
      }

      this.textRecords = null;
      // The next scene is set after every reference is dropped, and System.gc with a 300 ms pause
      // gives the collector a chance to reclaim them.
      this.engine.nextScene = 2;
      System.gc();

      try {
         Thread.currentThread();
         Thread.sleep(300L);
      } catch (InterruptedException e) {
         e.printStackTrace();
      }

   }

   public final void load() {
      try {
         this.logoImage = Image.createImage("/" + imageIds[0]);
         this.titleImage = Image.createImage("/" + imageIds[1]);
         this.backgroundImage = Image.createImage("/" + imageIds[2]);
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.textRecords = new int[1][];
      this.textRecords[0] = null;
      // Six entries of six ints; render reads offset 3 of each as a text index and offsets 4 and 5
      // as x and y. Each text slot starts with the sign bit set, which render treats as hidden.
      int[] records = new int[]{0, 0, 0, -2147482368, 0, 0, 1, 0, 0, -2147482367, 0, 0, 2, 0, 0, -2147482366, 0, 0, 3, 0, 0, -2147482365, 0, 0, 4, 0, 0, -2147482364, 0, 0, 5, 0, 0, -2147482363, 0, 0};
      this.textRecords[0] = records;
      DataTableReader reader;
      // Language 1 reads the English table; any other value reads the Chinese one.
      if (this.game.settings.language == 1) {
         InputStream stream = this.getClass().getResourceAsStream("/text_EN.sbt");
         reader = new DataTableReader(stream);
      } else {
         InputStream stream = this.getClass().getResourceAsStream("/text_CH.sbt");
         reader = new DataTableReader(stream);
      }

      try {
         int[] ids = reader.readTable(16);
         this.texts = reader.readStrings(ids);
         int[] pairs = reader.readIntPairs(ids);
         GameEngine.setMasterLayout(records, ids, pairs);
         GameEngine.loadTable(0, records, ids, pairs);
         reader.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.mode = (byte)2;
      this.acceptsInput = true;
      this.visible = true;
      // The logo's timing counts from the end of loading.
      this.lastTick = System.currentTimeMillis();
      this.state = (byte)0;
   }

   public final int resolveNext() {
      return 0;
   }

   /**
    * steps is not read; timers advance by real elapsed time.
    */
   public final void handleInput(int steps) {
      long now;
      switch(this.state) {
      case 0:
         now = System.currentTimeMillis();
         // Time adds up across calls: with lastTick at 0 and calls at 400, 800 and 1050 ms,
         // elapsed reaches 1050 on the third call and the state moves to 1; earlier calls each
         // sleep 30 ms.
         this.elapsed += now - this.lastTick;
         this.lastTick = now;
         if (this.elapsed >= this.stateDuration) {
            this.elapsed = 0L;
            this.state = 1;
         } else {
            try {
               Thread.currentThread();
               Thread.sleep(30L);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         }
         break;
      case 1:
         now = System.currentTimeMillis();
         this.elapsed += now - this.lastTick;
         this.lastTick = now;
         if (this.elapsed >= this.stateDuration) {
            this.elapsed = 0L;
            // The title screen leads to the sound prompt in state 3, which then leads to state 2.
            this.state = 3;
         } else {
            try {
               Thread.currentThread();
               Thread.sleep(30L);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         }
         break;
      case 2:
         if ((now = System.currentTimeMillis()) - this.lastTick >= this.blinkInterval) {
            this.lastTick = now;
            this.blinkPhase = (byte)(1 - this.blinkPhase);
         }

         // Any key hides the scene and sets mode 3.
         if (GameEngine.keyState != 0) {
            this.visible = false;
            this.mode = (byte)3;
         }
         break;
      case 3:
         // Bit 1 or 64 turns sound on; bit 2 turns it off only when neither is set, so keyState 3
         // turns sound on. Other keys leave the prompt waiting.
         if ((GameEngine.keyState & 1) == 0 && (GameEngine.keyState & 64) == 0) {
            if ((GameEngine.keyState & 2) != 0) {
               this.game.settings.soundEnabled = false;
               this.game.settings.apply();
               this.game.settings.menuStage = 1;
               this.state = (byte)2;
            }
         } else {
            this.game.settings.soundEnabled = true;
            this.game.settings.apply();
            this.game.settings.menuStage = 1;
            this.state = (byte)2;
         }
      default:
      }
   }
}
