/*
 * Runs a five-item menu with a two-option confirmation dialog. load reads two position tables
 * through loadResource, builds fonts, images and the language's text table, sets the engine
 * viewport and player slots, and then makes the scene visible. handleInput reads
 * GameEngine.keyState, moves between state 1 (the list) and state 2 (the dialog), and reports
 * choices through player.action and player.selection. render draws the current state, and teardown
 * drops what load built.
 */
package com.gardelin.game.menu;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.gardelin.engine.scene.Scene;
import com.gardelin.engine.view.DataTableReader;
import com.gardelin.game.engine.GameEngine;
import com.gardelin.game.engine.Player2;

public final class MenuScreen extends Scene {

  /**
   * 1 shows the item list and 2 shows the dialog drawn over it.
   */
  private byte state = 1;

  private byte selected = 0;

  /**
   * The dialog option, 0 or 1, which is reset to 0 whenever the dialog is confirmed.
   */
  private byte subSelected = 0;

  private GameEngine gameEngine = null;

  private Player2 player = null;

  private String[] labels = null;

  private String yesLabel;

  private String noLabel;

  /**
   * Same six-int item layout as LoadingScreen, with 16 items. load reads x, y of item 12 (76,
   * 77), x of 13 (82), x, y of 14 (88, 89) and x of 15 (94).
   */
  private static int[] DEFAULT_LAYOUT = new int[]{
         0,  0,  0, Integer.MIN_VALUE, 0, 0,
         1,  0,  0, -2147483647, 0, 0,
         2,  0,  0, -2147483646, 0, 0,
         3,  0,  0, -2147483645, 0, 0,
         4,  0,  0, -2147483644, 0, 0,
         5,  0,  0, -2147483643, 0, 0,
         6,  0,  0, -2147483642, 0, 0,
         7,  0,  0, -2147483641, 0, 0,
         8,  0,  0, -2147483640, 0, 0,
         9,  0,  0, -2147483639, 0, 0,
        10,  0,  0, -2147483638, 0, 0,
        11,  0,  0, -2147483637, 0, 0,
        12,  0,  0, -2147483636, 0, 0,
        13,  0,  0, -2147483635, 0, 0,
        14,  0,  0, -2147483634, 0, 0,
        15,  0,  0, -2147483633, 0, 0
  };

  /**
   * Loaded in order into images; render draws images[0] at panel slot 0 and images[1] at slot 1.
   */
  private static final short[] IMAGE_IDS = new short[]
      { 1002, 1003 };

  private Image[] images = null;

  /**
   * These are pair indexes into panelPositions, where slot s keeps x at 2s and y at 2s + 1, so
   * playerSlot 4 reads entries 8 and 9 and gameSlot 5 reads 10 and 11.
   */
  private short playerSlot = 4;

  private short gameSlot = 5;

  /**
   * setViewport reads panelPositions 12, 14, 15 and 17, so group 3 needs a count of at least 9.
   */
  private static short boundsStartSlot  = 6;
  private static short boundsEndSlot = 7;
  private static short boundsBottomSlot = 8;

  private Font[] fonts;

  /**
   * Holds x then y for each entry, as onFrameEntry stores them. render also uses entries 0 and 1
   * as indexes into fonts.
   */
  private short[] itemPositions;

  private short[] panelPositions;

  private boolean waitingRelease = false;

  public MenuScreen(GameEngine engine) {
    super(engine);
    this.gameEngine = engine;
    // Stays hidden until load has loaded everything.
    this.visible = false;
    engine.canvas.setFullScreenMode(true);
  }

  public final void render(Graphics g) {
    // Draws items 4 down to 0. The highlighted item gets fonts[itemPositions[0]] and the rest get
    // fonts[itemPositions[1]], so those two entries must hold 0 to 8.
    int idx = 4;

    while (true) {
      Graphics g1 = g;
      MenuScreen s1 = this;
      if (idx >= 0) {
        if (idx == s1.selected) {
          g1.setColor(16777215);
          g1.setFont(s1.fonts[s1.itemPositions[0]]);
        } else {
          g1.setColor(10066329);
          g1.setFont(s1.fonts[s1.itemPositions[1]]);
        }
        s1.drawItem(g1, idx, false);
        --idx;
      } else {
        Graphics g2 = g;
        MenuScreen s2 = this;
        // The two images are drawn after the items, so they cover any item text they overlap.
        g2.drawImage(s2.images[0], s2.panelPositions[0], s2.panelPositions[1], 0);
        g2.drawImage(s2.images[1], s2.panelPositions[2], s2.panelPositions[3], 0);

        if (s2.state == 2) {
          Graphics g3 = g;
          MenuScreen s3 = this;
          g3.setColor(10066329);
          g3.setFont(Font.getFont(0, 0, 0));

          g3.setColor(16737843);
          // panelPositions 4 to 7 give the dialog box as x, y, width and height.
          g3.fillRect(s3.panelPositions[4], s3.panelPositions[5],
              s3.panelPositions[6], s3.panelPositions[7]);

          g3.setColor(0);
          s3.drawItem(g3, 5, false);

          if (s3.subSelected == 0) {
            g3.setColor(16777215);
          } else {
            g3.setColor(0);
          }
          // On the alternative layout the options sit in the bottom corners: anchor 36 is BOTTOM |
          // LEFT at x 10, and anchor 40 is BOTTOM | RIGHT, 10 pixels from the right edge.
          if (DeviceProfile.altLayout) {
            g3.drawString(s3.yesLabel, 10,
                s3.gameEngine.canvas.getHeight() - 15, 36);
          } else {
            s3.drawItem(g3, 6, true);
          }

          if (s3.subSelected == 1) {
            g3.setColor(16777215);
          } else {
            g3.setColor(0);
          }
          if (DeviceProfile.altLayout) {
            g3.drawString(s3.noLabel,
                s3.gameEngine.canvas.getWidth() - 10,
                s3.gameEngine.canvas.getHeight() - 15, 40);
          } else {
            s3.drawItem(g3, 7, true);
          }
        }

        Graphics g4 = g;
        MenuScreen s4 = this;
        Font f = Font.getFont(0, 1, 0);
        g4.setColor(16737792);
        g4.setFont(f);
        // Item 8 is drawn last in both states, in bold, so it sits above everything else.
        s4.drawItem(g4, 8, false);
        return;
      }
    }

  }

  /**
   * Releases everything load built. images.length is read unguarded, so load must have run
   * first.
   */
  public final void teardown() {
    MenuScreen s = this;

    for (int i = s.images.length - 1; i >= 0; --i) {
      s.images[i] = null;
    }
    s.images = null;

    if (s.labels != null) {
      for (int i = 0; i < s.labels.length; ++i) {
        s.labels[i] = null;
      }
      s.labels = null;
    }

    if (s.fonts != null) {
      for (int i = 0; i < s.fonts.length; ++i) {
        s.fonts[i] = null;
      }
      s.fonts = null;
    }

    s.panelPositions = null;
    s.itemPositions = null;
    s.gameEngine = null;
    s.player = null;

    if (DeviceProfile.altLayout) {
      s.yesLabel = null;
      s.noLabel = null;
    }

    s.initialized = true;
  }

  /**
   * Needs setPlayer first. The group numbers 4 and 3 match those that acceptsEvent allocates and
   * onFrameEntry fills, and panelPositions must exist before setViewport below reads it.
   */
  public final void load() {
    DataTableReader reader = null;

    InputStream stream;
    if (this.gameEngine.settings.language == 1) {
      this.loadResource("/selectguipos_EN.sbt", 4);
      this.loadResource("/selectguipos_EN.sbt", 3);
      stream = this.getClass().getResourceAsStream("/text_EN.sbt");
      reader = new DataTableReader(stream);
    } else {
      this.loadResource("/selectguipos_CH.sbt", 4);
      this.loadResource("/selectguipos_CH.sbt", 3);
      stream = this.getClass().getResourceAsStream("/text_CH.sbt");
      reader = new DataTableReader(stream);
    }

    this.gameEngine.viewHeight = 230;

    this.gameEngine.setViewport(
        this.panelPositions[boundsStartSlot << 1],
        this.panelPositions[boundsEndSlot << 1],
        this.panelPositions[(boundsEndSlot << 1) + 1],
        this.panelPositions[(boundsBottomSlot << 1) + 1]);
    this.gameEngine.setLayer(8, 0);

    this.player.playerSlotX = this.panelPositions[this.playerSlot << 1];
    this.player.playerSlotY = this.panelPositions[(this.playerSlot << 1) + 1];
    this.player.gameSlotX =
        this.panelPositions[this.gameSlot << 1];
    this.player.gameSlotY =
        this.panelPositions[(this.gameSlot << 1) + 1];

    // These use Font.getFont(face, style, size) with MIDP values: style 4 is underlined, 1 bold
    // and 0 plain; size 16 is large, 0 medium and 8 small. So 0 to 2 are underlined large, medium
    // and small, 3 is bold small, 4 to 6 are plain large, medium and small, and 7 and 8 are bold
    // large and medium.
    this.fonts = new Font[9];
    this.fonts[0] = Font.getFont(0, 4, 16);
    this.fonts[1] = Font.getFont(0, 4, 0);
    this.fonts[2] = Font.getFont(0, 4, 8);
    this.fonts[3] = Font.getFont(0, 1, 8);
    this.fonts[4] = Font.getFont(0, 0, 16);
    this.fonts[5] = Font.getFont(0, 0, 0);
    this.fonts[6] = Font.getFont(0, 0, 8);
    this.fonts[7] = Font.getFont(0, 1, 16);
    this.fonts[8] = Font.getFont(0, 1, 0);

    int c = 0;
    this.images = new Image[IMAGE_IDS.length];
    try {
      // An image that fails to load ends the loop, which leaves its entry and every later entry
      // null.
      for (; c < IMAGE_IDS.length; ++c) {
        this.images[c] = Image.createImage(
            new StringBuffer().append("/").append(IMAGE_IDS[c]).toString());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    int[] pairs = null;
    int[] ids = null;
    try {
      ids = reader.readTable(64);
      this.labels = reader.readStrings(ids);
      pairs = reader.readIntPairs(ids);
      // Both calls get the static DEFAULT_LAYOUT, which is also what drawItem reads, so whatever
      // they write there is shared by every instance.
      GameEngine.setMasterLayout(DEFAULT_LAYOUT, ids, pairs);
      GameEngine.loadTable(0, DEFAULT_LAYOUT, ids, pairs);
      reader.close();
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (GameEngine.useLayoutOffsets) {
      this.player.layoutX1 = DEFAULT_LAYOUT[76];
      this.player.layoutY1 = DEFAULT_LAYOUT[77];
      this.player.layoutX2 = DEFAULT_LAYOUT[82];
      this.player.layoutX3 = DEFAULT_LAYOUT[88];
      this.player.layoutY3 = DEFAULT_LAYOUT[89];
      this.player.layoutX4 = DEFAULT_LAYOUT[94];
    }

    if (DeviceProfile.altLayout) {
      this.yesLabel = "是";
      this.noLabel = "否";
    }

    // The scene becomes visible only here, after every table that render reads has been set.
    this.visible = true;
    this.mode = 2;
  }

  public final int resolveNext() {
    return 0;
  }

  public final boolean acceptsEvent(int group, int count) {
    if (group == 3) {
      // count entries need count << 1 shorts, so a count of 9 gives 18, enough for slot 8's y at
      // index 17. Other groups are ignored, and the method returns true for every group.
      this.panelPositions = new short[count << 1];
    } else if (group == 4) {
      this.itemPositions = new short[count << 1];
    }
    return true;
  }

  public final void onFrameEntry(int group, int idx, short x, short y) {
    int base;
    if (group == 3) {
      // idx must be below the count that acceptsEvent was given for the same group, or the store
      // runs out of bounds.
      base = idx << 1;
      this.panelPositions[base]    = x;
      this.panelPositions[base + 1] = y;
    } else if (group == 4) {
      base = idx << 1;
      this.itemPositions[base]    = x;
      this.itemPositions[base + 1] = y;
    }
  }

  public final void handleInput(int keyCode) {
    switch (this.state) {
      case 1:
        MenuScreen s = this;
        // The checks run in order and the first matching mask wins, so a keyState with several
        // bits set takes the earliest branch.
        if ((GameEngine.keyState & 0x10010) != 0) {
          if (s.selected == 0) {
            // Moving back from item 0 wraps to 4, and moving forward from item 4 wraps to 0.
            s.selected = 4;
          } else {
            s.selected--;
          }
          // action 1, together with the new selection, reports a move; action 2 reports a confirm.
          s.player.action = 1;
          s.player.selection = s.selected;
        } else if ((GameEngine.keyState & 0x220) != 0) {
          if (s.selected == 4) {
            s.selected = 0;
          } else {
            s.selected++;
          }
          s.player.action = 1;
          s.player.selection = s.selected;
        } else if ((GameEngine.keyState & GameEngine.confirmKey) != 0) {
          s.player.action = 2;
        } else if ((GameEngine.keyState & GameEngine.backKey) != 0) {
          s.waitingRelease = false;
          s.state = 2;
        }
        break;
      case 2:
        s = this;
        if ((GameEngine.keyState & GameEngine.confirmKey) != 0) {
          // Confirming option 1 returns to the list. Option 0 sets action 3 and mode 3 and hides
          // the scene. Either way subSelected goes back to 0.
          if (s.subSelected == 1) {
            s.state = 1;
          } else {
            s.player.action = 3;
            s.mode = 3;
            s.visible = false;
          }
          s.subSelected = 0;
        } else if ((GameEngine.keyState & 0x4) != 0
            || (GameEngine.keyState & 0x10) != 0) {
          // subSelected only ever holds 0 or 1, so both key groups toggle it between the two.
          if ((s.subSelected != 0)) {
            s.subSelected = 0;
            break;
          }
          s.subSelected = 1;
        } else if ((GameEngine.keyState & 0x8) != 0
            || (GameEngine.keyState & 0x20) != 0) {
          if ((s.subSelected == 1)) {
            s.subSelected = 0;
            break;
          }
          s.subSelected = 1;
        }
        break;
    }
  }

  private void drawItem(Graphics g, int idx, boolean isTitle) {
    int base = idx * 6;
    int stringId = DEFAULT_LAYOUT[base + 3];
    // A row whose string index has the sign bit set is not drawn.
    if ((stringId & Integer.MIN_VALUE) != 0) {
      return;
    }

    // Title rows use anchor 0, which MIDP treats as TOP | LEFT, while other rows centre on x. The
    // alternative layout shifts items 65 left and 30 up, except item 5, which is centred at x 64.
    if (isTitle) {
      g.drawString(this.labels[stringId],
          DEFAULT_LAYOUT[base + 4],
          DEFAULT_LAYOUT[base + 5], 0);
    } else if (DeviceProfile.altLayout) {
      if (idx != 5) {
        g.drawString(this.labels[stringId],
            DEFAULT_LAYOUT[base + 4] - 65,
            DEFAULT_LAYOUT[base + 5] - 30, Graphics.TOP | Graphics.HCENTER);
      } else {
        g.drawString(this.labels[stringId], 64,
            DEFAULT_LAYOUT[base + 5] - 30, Graphics.TOP | Graphics.HCENTER);
      }
    } else {
      g.drawString(this.labels[stringId],
          DEFAULT_LAYOUT[base + 4],
          DEFAULT_LAYOUT[base + 5], Graphics.TOP | Graphics.HCENTER);
    }
  }

  /**
   * Must be called before load, which writes slot and layout positions into this player.
   */
  public final void setPlayer(Player2 player) {
    this.player = player;
  }
}
