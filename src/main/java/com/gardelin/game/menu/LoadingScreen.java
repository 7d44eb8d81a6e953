/*
 * Shows a loading screen: a TimerTask repaints its canvas at a fixed rate, and paint draws a
 * background, a framed progress bar and up to eight text labels placed by a layout table.
 * setProgress sets the bar's bounds, and each paint then moves the drawn value one step toward
 * current. paint, run and stop all lock this object, and stop clears running before nulling
 * references, so later ticks and paints return early.
 */
package com.gardelin.game.menu;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.gardelin.engine.view.DataTableReader;
import com.gardelin.engine.view.GameCanvas;
import com.gardelin.game.engine.GameEngine;
import com.gardelin.game.engine.SaveData;

public final class LoadingScreen extends TimerTask {

  private int[][] layout = null;

  private String[] labels = null;

  /**
   * Each label row is six ints: drawLabel reads slot 3 as an index into labels and slots 4 and 5
   * as x and y. Every default slot 3 has the sign bit set, which drawLabel treats as nothing to
   * draw, so a row appears only when slot 3 holds a non-negative index.
   */
  private static int[] DEFAULT_LAYOUT = new int[] {
         0,  0,  0, Integer.MIN_VALUE,  0,   0,
         1,  0,  0, -2147483647, 0,  0,
         2,  0,  0, -2147483646, 0,  0,
         3,  0,  0, -2147483645, 0,  0,
         4,  0,  0, -2147483644, 0,  0,
         5,  0,  0, -2147483643, 0,  0,
         6,  0,  0, -2147483642, 0,  0,
         7,  0,  0, -2147483641, 0,  0
  };

  private int current = 0;

  private int target = 0;

  private int displayed = 0;

  private GameCanvas owner = null;

  private Timer timer = null;

  private float scale = 1.0F;

  private int barWidth = 0;

  private Image frameImage = null;

  private Image backgroundImage = null;

  private short barHeight = 0;

  private int barX;

  private int barY;

  private boolean running = false;

  private SaveData settings;

  private String pauseLabel = null;

  public final void setProgress(int newCurrent, int newTarget) {
    this.current = newCurrent;
    this.target = newTarget;
    // displayed jumps to target, then each paint adds one until it reaches current, so
    // setProgress(50, 40) draws 41, 42 and so on up to 50. A target above current is cut back to
    // current on the next paint.
    this.displayed = this.target;

    this.owner.repaint();
  }

  public LoadingScreen(GameCanvas canvas, int periodMillis, int maxProgress, int look, int j, int height) {
    this.current = 0;
    this.target = 0;
    this.displayed = 0;
    // For example, maxProgress 120 gives scale 1.2, so displayed 50 fills 60 pixels, and barWidth
    // caps the fill at 120.
    this.scale = maxProgress / 100.0F;
    this.barWidth = (short) maxProgress;
    this.barHeight = (short) height;
    this.layout = new int[1][];
    // layout[0] is the shared static array passed to loadTable below, so drawLabel reads
    // whatever it holds, and every instance sees the same array.
    this.layout[0] = DEFAULT_LAYOUT;

    this.settings = SaveData.getInstance();
    InputStream stream = null;
    DataTableReader reader;
    // Language 1 selects text_EN.sbt; every other value selects text_CH.sbt.
    if (this.settings.language == 1) {
      stream = this.getClass().getResourceAsStream("/text_EN.sbt");
      reader = new DataTableReader(stream);
    } else {
      stream = this.getClass().getResourceAsStream("/text_CH.sbt");
      reader = new DataTableReader(stream);
    }

    int[] pairs = null;
    int[] ids = null;
    try {
      ids = reader.readTable(32);
      this.labels = reader.readStrings(ids);
      pairs = reader.readIntPairs(ids);
      GameEngine.loadTable(0, DEFAULT_LAYOUT, ids, pairs);
      reader.close();
    } catch (Exception e) {
      e.printStackTrace();
    }

    int frameImgWidth;
    try {
      this.frameImage = Image.createImage("/4444");
      this.backgroundImage = Image.createImage("/1000");
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    frameImgWidth = this.frameImage.getWidth();
    this.owner = canvas;
    this.running = true;
    this.timer = new Timer();
    this.pauseLabel = "左软键暂停";

    Runtime.getRuntime().freeMemory();
    // Centres the frame horizontally: a 240-pixel canvas and a 100-pixel frame give barX = 120 -
    // 50 = 70.
    this.barX = frameImgWidth >> 1;
    this.barX = (this.owner.getWidth() >> 1) - this.barX;
    this.barY = this.owner.getHeight() - 40;

    // Scheduled last, with no delay and periodMillis as the period, because run may fire at
    // once and needs owner and running already set.
    this.timer.scheduleAtFixedRate(this, 0L, periodMillis);
  }

  public final void paint(Graphics g) {
    synchronized (this) {
      if (!this.running) {
        return;
      }

      int fillWidth;
      g.drawImage(this.backgroundImage, 0, 0, 0);
      this.displayed++;

      if (this.displayed > this.current) {
        this.displayed = this.current;
      }

      if ((fillWidth = (int) (this.displayed * this.scale)) >= this.barWidth) {
        fillWidth = this.barWidth;
      }

      g.drawImage(this.frameImage, this.barX, this.barY, 0);

      g.setColor(13395456);
      g.fillRect(this.barX, this.barY + 1, fillWidth, this.barHeight);

      this.drawLabel(g, 0, false);
      this.drawLabel(g, 1, false);
      this.drawLabel(g, 2, false);
      this.drawLabel(g, 3, false);
      this.drawLabel(g, 4, false);
      this.drawLabel(g, 5, false);
      this.drawLabel(g, 6, false);
      this.drawLabel(g, 7, false);

      // Once a frame is drawn, wakes one thread, if any, that is waiting on this object's monitor.
      this.notify();
    }
  }

  private void drawLabel(Graphics g, int itemIdx, boolean isTitle) {
    int[] table = this.layout[0];
    int base = itemIdx * 6;
    int strId = table[base + 3];

    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

    if ((strId & Integer.MIN_VALUE) != 0) {
      return;
    }

    // Row 3 always shows pauseLabel, which overwrites its entry in labels before drawing.
    if (itemIdx == 3) {
      this.labels[strId] = this.pauseLabel;
    }

    if (DeviceProfile.altLayout) {
      // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so x marks the centre of the text; the
      // alternative layout moves it 30 left and 35 up.
      g.drawString(this.labels[strId],
          table[base + 4] - 30, table[base + 5] - 35, 17);
    } else {
      g.drawString(this.labels[strId],
          table[base + 4], table[base + 5], 17);
    }
  }

  public final void stop() {
    synchronized (this) {
      this.running = false;
      this.timer.cancel();
      super.cancel();

      this.layout = null;
      this.labels = null;
      this.frameImage = null;
      this.backgroundImage = null;
      this.timer = null;
      this.owner = null;
      this.pauseLabel = null;
      this.notify();
    }
  }

  public final synchronized void run() {
    if (this.running) {
      // The running check keeps a tick that fires after stop from calling repaint on the owner
      // that stop set to null.
      this.owner.repaint();
    }
  }
}
