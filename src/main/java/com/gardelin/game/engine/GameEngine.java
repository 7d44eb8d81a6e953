package com.gardelin.game.engine;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import com.gardelin.engine.scene.BaseGame;
import com.gardelin.engine.scene.Scene;
import com.gardelin.game.app.IUMessageApplet;
import com.gardelin.game.menu.IntroScene;
import com.gardelin.game.menu.LoadingScreen;
import com.gardelin.game.menu.MainMenuScreen;

/**
 * The game on top of BaseGame's loop: its statics, the scene factory (1 intro, 2 main menu, 3
 * character select, 4 loading and match) and the loading screen of the match. The per-frame key
 * sets are BaseGame's keyState, releasedKeys and heldKeys.
 */
public final class GameEngine extends BaseGame {
   /** Confirm: left soft key, FIRE or 5. */
   public static final int confirmKey = 0x40041;
   /** Back: right soft key. */
   public static final int backKey = 0x2;
   /** Pause in the match: left soft key, as the loading screen tells the player. */
   public static final int keyBack = 0x1;
   /** Every key bit. */
   public static final int allKeysMask = 0xFBFFF;
   /** lcdui codes of the default left, right, up, down and fire keys. */
   public static final int defaultKey1 = Canvas.KEY_NUM4, defaultKey2 = Canvas.KEY_NUM6,
         defaultKey3 = Canvas.KEY_NUM2, defaultKey4 = Canvas.KEY_NUM8, defaultKey5 = Canvas.KEY_NUM5;

   /** The game mode picked in the main menu: 0 1-on-1, 1 three-point contest, 2 dunk contest. */
   public static byte gameVariant;
   /** Indices into GameScreen.characterFiles (0..4). */
   public static byte playerCharacter, opponentCharacter;
   /** Rows of the HUD's name table drawn for the player and the opponent (0..4). */
   public static int textRowA, textRowB;
   /** Milliseconds per clock step in modes 0 and 1. */
   public static int clockInterval = 1000, clockIntervalAlt = 350;
   /** fullVersion false keeps court and opponent 1. */
   public static boolean firstLoad = true, lowMemory, fullVersion;
   /** Matches built so far. */
   public static int sessionCounter;
   /** A shot was taken in mode 0, 1 or 2. */
   public static boolean attackFlagA, attackFlagB, attackFlagC;

   /** Distribution variant (3 and 5 have their own about text and exit) and demo switch. */
   public static int variant, demoMode = 1;
   /** The mode page leads to character select; the pause and game-over menus offer it. */
   public static boolean hasSave = true, hasSecondOption = true;
   public static boolean extendedMenu, compactMode, compactLayout, useMediumFont, useLayoutOffsets;

   /** Billing, set by ConfigLoader from the application properties; these are the defaults. */
   public static int smsEnabled = 1;
   /** 3 charges through the fee service, any other value by SMS. */
   public static int billingMode = 0;
   /** Look of the payment panel: 3 pay page, 5 per-mode page, other price summary. */
   public static int gameState = 0;
   public static int feeLevel = 0;
   /** The mode is cut off mid-match until paid. */
   public static boolean allowA, allowB, allowC;
   /** SMS needed to unlock mode 0, 1 and 2. */
   public static int priceA = 1, priceB = 1, priceC = 1;
   /** Yuan per SMS. */
   public static float priceFactor = 2.0F;
   public static String unitPrice = "2元", totalA = "2元", totalB = "2元", totalC = "2元";
   public static String smsNumber, smsTextA, smsTextB, smsTextC;
   /** sendSms does nothing while one of these is null. */
   public static String feeTitle, feeNumber, feeContent, feeHint;
   /** SMS paid so far in the panel; set to 2000 when a send completes; a send is under way. */
   public static int currentAmount, smsCount;
   public static boolean smsPending;

   public IUMessageApplet messageApplet;
   public SaveData settings;
   /** Combatant type of the match players. */
   public byte controlMode = 1;
   /** Milliseconds per frame during play. */
   public int gameFrameDelay = 50;
   public int frameLimit;
   /** Height of the 3-D view under the HUD or the character-select panels. */
   public int viewHeight;
   /** The screen region and the layer that the last scene set up. */
   public final int[] viewArea = new int[4];
   public int layer, layerMode;
   /** Lets a mode pick register while demoMode is 0. */
   public int pointerActive;
   /** A key is held; input.pressed lets the camera shake vibrate. */
   public boolean pressed;
   public final GameEngine input = this;
   private LoadingScreen loadingScreen;

   public GameEngine(MIDlet midlet, IUMessageApplet messageApplet) {
      super(midlet);
      this.settings = SaveData.getInstance();
      this.messageApplet = messageApplet;
      this.start();
   }

   protected final Scene createScene(int id) {
      switch (id) {
      case 1:
         return new IntroScene(this);
      case 2:
         return new MainMenuScreen(this);
      case 3:
         return new Player2(this);
      case 4:
         // Shown by paint until onSceneReady: a 200 x 8 px bar, repainted every 100 ms.
         this.loadingScreen = new LoadingScreen(this.canvas, 100, 200, 0, 0, 8);
         GameScreen match = new GameScreen(this);
         ++sessionCounter;
         return match;
      default:
         return null;
      }
   }

   public final void paint(Graphics g) {
      this.pressed = heldKeys != 0;
      LoadingScreen loading = this.loadingScreen;
      if (loading != null) {
         loading.paint(g);
      } else {
         super.paint(g);
      }
   }

   public final void setProgress(int current, int target) {
      LoadingScreen loading = this.loadingScreen;
      if (loading != null) {
         loading.setProgress(current, target);
      }
   }

   /** The match has loaded: drops the loading screen and names both characters on the HUD. */
   public final void onSceneReady() {
      LoadingScreen loading = this.loadingScreen;
      this.loadingScreen = null;
      if (loading != null) {
         loading.stop();
      }
      textRowA = playerCharacter;
      textRowB = opponentCharacter;
   }

   public final void setViewport(int x, int y, int width, int height) {
      this.viewArea[0] = x;
      this.viewArea[1] = y;
      this.viewArea[2] = width;
      this.viewArea[3] = height;
   }

   public final void setLayer(int layer, int mode) {
      this.layer = layer;
      this.layerMode = mode;
   }

   public final void refresh() {
      this.canvas.repaint();
   }

   public void onReset() {
      super.onReset();
      this.settings.apply();
      this.messageApplet.closeSms();
   }

   /**
    * Fills a layout table from a text section: rows are six ints, and a row whose column 3 has the
    * sign bit set takes the record with id (table << 16 | column 3 without the sign bit), if there
    * is one: column 3 becomes the record's index into the texts, columns 4 and 5 its x and y. Rows
    * without a record keep the sign bit and are not drawn.
    */
   public static void loadTable(int table, int[] rows, int[] ids, int[] pairs) {
      for (int r = 0; r + 5 < rows.length; r += 6) {
         if ((rows[r + 3] & 0x80000000) == 0) {
            continue;
         }
         int id = table << 16 | rows[r + 3] & 0x7FFFFFFF;
         for (int i = 0; i < ids.length; ++i) {
            if (ids[i] == id) {
               rows[r + 3] = i;
               rows[r + 4] = pairs[2 * i];
               rows[r + 5] = pairs[2 * i + 1];
               break;
            }
         }
      }
   }

   /** loadTable with the master table 0xFFFF. */
   public static void setMasterLayout(int[] rows, int[] ids, int[] pairs) {
      loadTable(0xFFFF, rows, ids, pairs);
   }
}
