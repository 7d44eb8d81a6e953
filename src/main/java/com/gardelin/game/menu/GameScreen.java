/*
 * Draws the in-match overlay above the engine's current scene and turns key input into moves of a
 * shared screen state. load reads layout coordinates and font choices into coords and fontIds,
 * fills the text tables from the chosen language's text resource and loads the images. render then
 * draws scores, timers, buttons, a sliding message banner, per-variant power bars, the pause and
 * result menus and, in state 9, a panel for unlocking a game variant by SMS. handleInput reads the
 * static state, which it and resolveNext set, writes nextScene and nextPhase on the engine scene
 * and asks the message applet to send or close SMS; much of the behaviour switches on
 * GameEngine.gameVariant 0, 1 or 2 and on static flags in GameEngine, DunkController and
 * DefenderPositioner. teardown drops what load built, so load must run again before the next
 * render.
 */
package com.gardelin.game.menu;

import com.gardelin.engine.scene.Scene;
import com.gardelin.engine.view.DataTableReader;
import com.gardelin.game.app.IUMessageApplet;
import com.gardelin.game.engine.GameEngine;
import com.gardelin.game.ai.DefenderPositioner;
import com.gardelin.game.ai.DunkController;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scene drawn over the running match. It keeps the loaded layout, texts and images, the banner
 * animation and payment-panel selection, and a static state number that handleInput advances and
 * render reads to pick what to draw.
 */
public final class GameScreen extends Scene {
    /**
     * Screen state shared by render and handleInput: 1 and 10 draw the in-play buttons, 2 draws
     * the pause menu, 4 the score table, 7 the score table with the result menu, 9 the payment
     * panel, and 8 ignores input; resolveNext sets 4 or 6 and handleInput moves between the rest.
     */
    public static byte state = 0;
    /**
     * Highlighted menu entry in 0..2, starting on 2. Confirming entry 2 leads to state 3 in the
     * pause menu and to scene 12 in the result menu; entry 1 is only reachable when
     * GameEngine.hasSecondOption is set.
     */
    private byte menuIndex = 2;
    /**
     * The engine's current scene, cast in load; it supplies the counters, timers and players drawn
     * here and receives the nextScene, nextPhase, visible and chainMode values this screen writes.
     */
    private com.gardelin.game.engine.GameScreen gameData = null;
    private GameEngine gameCanvas = null;
    /**
     * One slot per entry of imageIds, in the same order; a slot stays null if its image failed to
     * load.
     */
    private Image[] images = null;
    /**
     * Seven tables of six ints per entry; the draw helpers read slot 3 as an index into texts and
     * slots 4 and 5 as a position.
     */
    private int[][] stringTables = null;
    /**
     * Strings read from the text resource in load; the table entries refer to them by index.
     */
    private String[] texts = null;
    /**
     * One-character strings indexed directly by counter values, so any counter drawn through this
     * array must stay in 0..9.
     */
    private static final String[] digits = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    private short barWidth = 0;
    /**
     * Entry numbers into coords. Entry n occupies coords[2n] for x and coords[2n+1] for y, so
     * item1Index 28 reads its y from coords[57].
     */
    private int item1Index = 28;
    private int item2Index = 29;
    private int item3Index = 30;
    private int resultIconIndex = 31;
    /**
     * labelColumnIndex 44 gives every menu label its x from coords[88]; column1Index and
     * column2Index give the score table columns coords[90] and coords[92].
     */
    private int labelColumnIndex = 44;
    private int column1Index = 45;
    private int column2Index = 46;
    /**
     * barIndex 47 makes coords[95] the banner's current y, which render moves by 9 each frame
     * while sliding.
     */
    private int barIndex = 47;
    private static short areaX = 48;
    private static short areaY = 49;
    private static short areaIndex = 50;
    private short viewOriginIndex = 51;
    private short heroY = 52;
    /**
     * digitOffsetIndex 53 makes coords[106] the horizontal gap between the two score digits of one
     * side.
     */
    private short digitOffsetIndex = 53;
    public static byte barLimitIndex = 55;
    /**
     * Only the x slot of entries 62, 63 and 64 is read: coords[124] scales the variant 1 fill
     * length, coords[126] caps its visible width and coords[128] is its height.
     */
    private static int barLengthIndex = 62;
    private static int barThresholdIndex = 63;
    private static int barHeightIndex = 64;
    /**
     * textRowIndex 65 puts every counter digit drawn by drawCounters on the row coords[130].
     */
    private int textRowIndex = 65;
    /**
     * Layout shorts, two per entry, sized by acceptsEvent and filled by onFrameEntry; load and
     * every draw helper read it.
     */
    private short[] coords;
    /**
     * Nine fonts built in load; fontIds values are used directly as indexes here, so they must lie
     * in 0..8.
     */
    private Font[] fonts;
    private short[] fontIds;
    /**
     * Five-line prompts, one set per variant, shown by drawHints when GameEngine.gameState is 5.
     */
    private String mode0Line1;
    private String mode0Line2;
    private String mode0Line3;
    private String mode0Line4;
    private String mode0Line5;
    private String mode1Line1;
    private String mode1Line2;
    private String mode1Line3;
    private String mode1Line4;
    private String mode1Line5;
    private String mode2Line1;
    private String mode2Line2;
    private String mode2Line3;
    private String mode2Line4;
    private String mode2Line5;
    /**
     * Six ints per entry. The draw helpers treat a negative slot 3 as an entry without text and
     * use slots 4 and 5 as x and y. load hands each table to GameEngine.loadTable together with
     * the text table it has just read.
     */
    private static int[] menuTable0 = {0, 0, 0, Integer.MIN_VALUE, 0, 0, 1, 0, 0, -2147483647, 0, 0, 2, 0, 0, -2147483646, 0, 0, 3, 0, 0, -2147483645, 0, 0, 4, 0, 0, -2147483644, 0, 0};
    private static int[] menuTable5 = {0, 0, 0, Integer.MIN_VALUE, 0, 0, 1, 0, 0, -2147483647, 0, 0, 2, 0, 0, -2147483646, 0, 0, 3, 0, 0, -2147483645, 0, 0};
    private static int[] menuTable1 = {0, 0, 0, Integer.MIN_VALUE, 0, 0, 1, 0, 0, -2147483647, 0, 0, 2, 0, 0, -2147483646, 0, 0, 3, 0, 0, -2147483645, 0, 0, 4, 0, 0, -2147483644, 0, 0, 5, 0, 0, -2147483643, 0, 0, 6, 0, 0, -2147483642, 0, 0, 7, 0, 0, -2147483641, 0, 0, 8, 0, 0, -2147483640, 0, 0, 9, 0, 0, -2147483639, 0, 0, 16, 0, 0, -2147483638, 0, 0};
    private static int[] menuTable2 = {0, 0, 0, Integer.MIN_VALUE, 0, 0, 1, 0, 0, -2147483647, 0, 0, 2, 0, 0, -2147483646, 0, 0, 4, 0, 0, -2147483645, 0, 0, 3, 0, 0, -2147483644, 0, 0, 5, 0, 0, -2147483643, 0, 0, 6, 0, 0, -2147483642, 0, 0, 7, 0, 0, -2147483641, 0, 0, 8, 0, 0, -2147483640, 0, 0, 9, 0, 0, -2147483639, 0, 0, 10, 0, 0, -2147483638, 0, 0, 11, 0, 0, -2147483637, 0, 0, 12, 0, 0, -2147483636, 0, 0, 13, 0, 0, -2147483635, 0, 0, 14, 0, 0, -2147483634, 0, 0, 15, 0, 0, -2147483633, 0, 0, 16, 0, 0, -2147483632, 0, 0, 17, 0, 0, -2147483631, 0, 0, 18, 0, 0, -2147483630, 0, 0, 19, 0, 0, -2147483629, 0, 0, 20, 0, 0, -2147483628, 0, 0, 21, 0, 0, -2147483627, 0, 0, 22, 0, 0, -2147483626, 0, 0, 23, 0, 0, -2147483625, 0, 0, 24, 0, 0, -2147483624, 0, 0, 25, 0, 0, -2147483623, 0, 0, 26, 0, 0, -2147483622, 0, 0, 27, 0, 0, -2147483621, 0, 0, 28, 0, 0, -2147483620, 0, 0, 29, 0, 0, -2147483619, 0, 0, 30, 0, 0, -2147483618, 0, 0, 31, 0, 0, -2147483617, 0, 0, 32, 0, 0, -2147483616, 0, 0, 33, 0, 0, -2147483615, 0, 0, 34, 0, 0, -2147483614, 0, 0, 35, 0, 0, -2147483613, 0, 0};
    private static int[] menuTable3 = {0, 0, 0, -2147482368, 0, 0, 1, 0, 0, -2147482367, 0, 0, 2, 0, 0, -2147482366, 0, 0, 3, 0, 0, -2147482365, 0, 0, 4, 0, 0, -2147482364, 0, 0};
    private static int[] menuTable4 = {0, 0, 0, Integer.MIN_VALUE, 0, 0, 0, 0, 0, -2147483647, 0, 0, 0, 0, 0, -2147483646, 0, 0, 0, 0, 0, -2147483645, 0, 0, 0, 0, 0, -2147483644, 0, 0, 0, 0, 0, -2147483643, 0, 0};
    private static int[] menuTable6 = {0, 0, 0, Integer.MIN_VALUE, 0, 0, 1, 0, 0, -2147483647, 0, 0, 2, 0, 0, -2147483646, 0, 0, 3, 0, 0, -2147483645, 0, 0, 4, 0, 0, -2147483644, 0, 0};
    /**
     * Resource numbers of the thirteen images, each loaded as "/" plus the number. A position here
     * is the images slot used by the draw code, so images[9], drawn first in render, comes from
     * "/3051".
     */
    private static short[] imageIds = {3035, 3036, 3038, 3039, 3041, 3042, 3043, 3045, 3047, 3051, 3034, 901, 902};
    /**
     * Counts the 500 ms blinks in state 10; when it reaches 6, variants 1 and 2 return to state 1.
     */
    private byte blinkTicks = 0;
    /**
     * Scratch values for drawProgressBar and the variant 2 power bar, recomputed on every frame
     * before use.
     */
    private short barFullWidth = 0;
    private float barRatio = 0.0F;
    private short barDrawWidth = 0;
    private short imageWidth = 0;
    private float imageScale = 0.0F;
    private short srcX = 0;
    private short srcWidth = 0;
    private short overflowWidth = 0;
    private short clipWidth = 0;
    /**
     * Banner animation step: 1 slides down, 2 slides back up, 3 rests and waits for a new pending
     * value. It starts at rest.
     */
    private byte slideState = 3;
    /**
     * Table and item the banner shows now; type 10 shows images[8] instead of text.
     */
    private byte slideType = 0;
    private short slideValue = 0;
    /**
     * Banner message requested by setPending, copied into slideType and slideValue once the banner
     * has slid down far enough.
     */
    private byte pendingType = 0;
    private short pendingValue = 0;
    private boolean hasPending = false;
    /**
     * blinkOn toggles every 500 ms and flashOn every 200 ms while handleInput runs in state 10;
     * the two timestamps hold the last toggle times.
     */
    private boolean blinkOn = false;
    private boolean flashOn = false;
    private long lastBlinkTime = 0L;
    private long lastFlashTime = 0L;
    /**
     * Source start, width and destination x of the variant 1 fill, recomputed each frame by
     * render.
     */
    private int regionSrcStart = 0;
    private int regionWidth = 0;
    private int regionDestStart = 0;
    /**
     * showFill turns the variant 1 fill on; fillReady makes gameData.reset(true) run once per
     * DefenderPositioner.inPosition until secondPass re-arms it.
     */
    private boolean showFill = false;
    private boolean fillReady = true;
    private boolean loaded = false;
    /**
     * Step of the payment panel in state 9: 0 decides where to go, 1 shows the hints and a choice,
     * 2 shows paid and remaining amounts, 3 shows the result with a choice.
     */
    private byte subState = 0;
    /**
     * Which of the panel's two options is highlighted, 0 or 1; the keys in handleSelect and
     * subState 3 flip it.
     */
    private byte selectedIndex = 0;
    private IUMessageApplet messageApplet = null;
    /**
     * Panel rectangle from coords[136] to coords[139], set in load.
     */
    private int panelX = 0;
    private int panelY = 0;
    private int panelWidth = 0;
    private int panelHeight = 0;
    /**
     * Cached text of the last paid and remaining amounts; render calls Float.toString only when
     * the value differs from lastPrice or lastTotal.
     */
    private String priceText = "0.0";
    private String totalText = "0.0";
    private float lastPrice = 0.0F;
    private float lastTotal = 0.0F;
    /**
     * Payment hint strings set in load; drawHints joins them with prices and totals from
     * GameEngine.
     */
    private String hintText1 = null;
    private String hintText2 = null;
    private String hintText3 = null;
    private String hintText4 = null;
    private String totalLabel = null;
    private String serviceText = null;
    private String smsLabel = null;
    private String activateHint = null;
    private String payHint = null;
    /**
     * Y positions of the five hint rows, chosen from the screen height in load; drawCentered
     * centres each line on centerX.
     */
    private int row1Y = 0;
    private int row2Y = 0;
    private int row3Y = 0;
    private int row4Y = 0;
    private int row5Y = 0;
    private int centerX = 0;
    private int screenHeight = 0;
    /**
     * Menu labels drawn at fixed positions in landscape; load sets them only when
     * IntroScene.landscape is true at that time.
     */
    private String mainMenuLabel;
    private String characterLabel;
    private String restartLabel;
    private String continueLabel;

    /**
     * Keeps the engine and its message applet; nothing is loaded until load runs.
     */
    public GameScreen(GameEngine engine) {
        super(engine);
        this.gameCanvas = engine;
        this.messageApplet = engine.messageApplet;
    }

    /**
     * Draws one frame. The digit fields index digits[], so each must be between 0 and 9. gameData
     * must be set by load.
     */
    public final void render(Graphics graphics) {
        // Anchor 17 is Graphics.HCENTER | Graphics.TOP and anchor 0 places the top-left corner at
        // the point.
        graphics.drawImage(images[9], coords[6], coords[7], 17);
        graphics.drawImage(images[0], coords[4], coords[5], 17);
        graphics.drawImage(images[3], coords[12], coords[13], 17);
        graphics.drawImage(images[1], coords[8], coords[9], 0);
        graphics.drawImage(images[5], coords[10], coords[11], 0);
        graphics.setColor(255, 255, 255);
        graphics.setFont(fonts[fontIds[0]]);
        // Four single-digit counters on the row coords[77]; each value must be in 0..9 because it
        // indexes digits.
        graphics.drawString(digits[gameData.livesA], coords[78], coords[77], 17);
        graphics.drawString(digits[gameData.livesB], coords[80], coords[77], 17);
        graphics.drawString(digits[gameData.hitsA], coords[82], coords[77], 17);
        graphics.drawString(digits[gameData.hitsB], coords[84], coords[77], 17);
        graphics.drawString(":", coords[86], coords[77], 0);
        // The left bar grows rightward from coords[20] and the right bar grows leftward from
        // coords[28], both from the same speedFactor.
        drawProgressBar(graphics, gameData.elapsedA, gameData.speedFactor, true);
        drawProgressBar(graphics, gameData.elapsedB, gameData.speedFactor, false);
        graphics.setFont(fonts[fontIds[3]]);
        graphics.setColor(16777215);
        graphics.drawString(digits[gameData.scoreA], coords[14], coords[15], 17);
        // The second digit of each side is placed coords[106] to the right of the first.
        graphics.drawString(digits[gameData.bestA], coords[14] + coords[digitOffsetIndex << 1], coords[15], 17);
        graphics.drawString(digits[gameData.scoreB], coords[16], coords[15], 17);
        graphics.drawString(digits[gameData.bestB], coords[16] + coords[digitOffsetIndex << 1], coords[15], 17);
        graphics.setColor(16777215);
        graphics.setFont(fonts[fontIds[4]]);
        // Table 0 items chosen by the engine's textRowA and textRowB are drawn at entries 16 and
        // 17.
        drawTextAt(graphics, (byte) 0, GameEngine.textRowA, coords[32], coords[33]);
        drawTextAt(graphics, (byte) 0, GameEngine.textRowB, coords[34], coords[35]);
        // State-specific drawing; every case that shows buttons also asks for a banner message
        // through setPending.
        switch (state) {
            case 1:
                // Variant 0 shows the second button frame in the first round and the first frame
                // later. The banner asks for table 2 item 11 when flagA and flagB are both set,
                // item 6 for flagA alone and item 8 otherwise.
                if (GameEngine.gameVariant == 0) {
                    if (com.gardelin.game.engine.GameScreen.firstRound) {
                        drawButton(graphics, false, false);
                        drawButton(graphics, false, true);
                    } else {
                        drawButton(graphics, true, false);
                        drawButton(graphics, true, true);
                    }

                    if (com.gardelin.game.engine.GameScreen.flagA) {
                        if (com.gardelin.game.engine.GameScreen.flagB) {
                            setPending((byte) 2, (short) 11, true);
                        } else {
                            setPending((byte) 2, (short) 6, true);
                        }
                    } else {
                        setPending((byte) 2, (short) 8, true);
                    }
                } else if (GameEngine.gameVariant == 1) {
                    // Variant 1 swaps which button uses which frame depending on whether playerA
                    // is active; the active case asks for banner type 10, which shows images[8]
                    // rather than text.
                    if (gameData.playerA.active) {
                        drawButton(graphics, false, true);
                        drawButton(graphics, true, false);
                        setPending((byte) 10, (short) 2, true);
                    } else {
                        drawButton(graphics, true, true);
                        drawButton(graphics, false, false);
                        setPending((byte) 2, (short) 5, true);
                    }
                } else {
                    // Variants other than 0 and 1 draw the same layout as active variant 1 plus
                    // the counter row from drawCounters.
                    drawButton(graphics, false, true);
                    drawButton(graphics, true, false);
                    setPending((byte) 10, (short) 2, true);
                    drawCounters(graphics);
                }
                break;
            case 2:
                // Pause menu; variant 2 still shows its counter row behind it.
                if (GameEngine.gameVariant == 2) {
                    drawCounters(graphics);
                }

                drawMenu(graphics, false);
                break;
            case 4:
                drawScoreTable(graphics);
                break;
            case 7:
                drawScoreTable(graphics);
                drawMenu(graphics, true);
                break;
            // State 10 flashes a button with flashOn and blinks a table item in yellow (0xFFFF00)
            // with blinkOn; both flags are toggled by handleInput, not here.
            case 10:
                if (GameEngine.gameVariant == 0) {
                    drawButton(graphics, true, true);
                    drawButton(graphics, true, false);
                    setPending((byte) 2, (short) 11, true);
                } else if (GameEngine.gameVariant == 1) {
                    if (gameData.playerA.active) {
                        if (flashOn) {
                            drawButton(graphics, true, true);
                        }

                        if (blinkOn) {
                            graphics.setColor(16776960);
                            drawMenuItem(graphics, (byte) 2, 3, false);
                        }

                        drawButton(graphics, true, false);
                        setPending((byte) 2, (short) 10, true);
                    } else {
                        if (flashOn) {
                            drawButton(graphics, true, false);
                        }

                        if (blinkOn) {
                            graphics.setColor(16776960);
                            drawMenuItem(graphics, (byte) 4, 5, false);
                        }

                        drawButton(graphics, true, true);
                        setPending((byte) 2, (short) 5, true);
                    }
                } else if (GameEngine.gameVariant == 2) {
                    if (flashOn) {
                        drawButton(graphics, true, true);
                    }

                    drawButton(graphics, true, false);
                    setPending((byte) 2, (short) 10, true);
                }
                break;
            default:
                break;
        }

        // Banner slides down, swaps to the pending message, then slides back up
        switch (slideState) {
            case 1:
                // Moving 9 px per frame, a banner starting at y 20 with coords[55] at 50 passes
                // the limit on the fourth frame (29, 38, 47, 56) and then takes on the pending
                // message.
                coords[(barIndex << 1) + 1] += 9;
                if (coords[(barIndex << 1) + 1] > coords[55] && hasPending) {
                    slideType = pendingType;
                    slideValue = pendingValue;
                    slideState = 2;
                }
                break;
            case 2:
                coords[(barIndex << 1) + 1] -= 9;
                // The return slide ends once the y drops below coords[53].
                if (coords[(barIndex << 1) + 1] < coords[53]) {
                    slideState = 3;
                }
                break;
            case 3:
                // Only a new value restarts the slide: with (2, 11) both showing and pending, the
                // banner stays at rest even though setPending runs every frame.
                if (pendingValue != slideValue) {
                    slideState = 1;
                }
                break;
            default:
                break;
        }

        // Text banners draw images[2] centred behind the item; type 10 draws images[8] offset by 4
        // and 2 px instead.
        if (slideType != 10) {
            graphics.setColor(5592405);
            graphics.setFont(fonts[fontIds[2]]);
            graphics.drawImage(images[2], coords[50], coords[(barIndex << 1) + 1], 3);
            drawTextAt(graphics, slideType, slideValue, coords[48], coords[(barIndex << 1) + 1]);
        } else {
            graphics.drawImage(images[8], coords[50] + 4, coords[(barIndex << 1) + 1] + 2, 0);
        }

        if (GameEngine.gameVariant == 1) {
            if (gameData.playerA.active) {
                // The fill appears once DefenderPositioner.inPosition is set; fillReady makes the
                // reset happen on the first such frame only.
                if (DefenderPositioner.inPosition) {
                    if (fillReady) {
                        fillReady = false;
                        gameData.reset(true);
                    }

                    showFill = true;
                }

                // secondPass clears both positioner flags and hides the fill, so the next
                // inPosition resets again.
                if (DefenderPositioner.secondPass) {
                    DefenderPositioner.inPosition = false;
                    DefenderPositioner.secondPass = false;
                    showFill = false;
                    fillReady = true;
                }

                // Fill length is elapsed seconds times coords[124]: elapsedTotal 1500 with
                // coords[124] 20 gives 30 px.
                regionWidth = (int) (gameData.elapsedTotal * 0.001F * coords[barLengthIndex << 1]);
                int fillEnd = regionWidth + coords[18];
                // Below the cap the image's right-hand part is shown from coords[18]: cap 50 and
                // width 30 give source start 20. At width 80 the drawn part stays 50 px wide from
                // source 0 and starts at coords[18] + 30, so it slides right as the fill grows.
                if (regionWidth < coords[barThresholdIndex << 1]) {
                    regionSrcStart = coords[barThresholdIndex << 1] - regionWidth;
                    regionDestStart = coords[18];
                } else {
                    regionSrcStart = 0;
                    regionDestStart = fillEnd - coords[barThresholdIndex << 1];
                    regionWidth = coords[barThresholdIndex << 1];
                }

                if (showFill) {
                    graphics.drawRegion(images[7], regionSrcStart, 0, regionWidth, coords[barHeightIndex << 1], 0, regionDestStart, coords[19], 0);
                }
            }
        } else if (GameEngine.gameVariant == 2 && DunkController.state == 1) {
            // Variant 2 power bar: its length is images[8]'s width scaled by the player's third
            // position value times DunkController.inverseBaseline.
            float power = gameData.playerA.position[2];
            imageWidth = (short) images[8].getWidth();
            imageScale = power * DunkController.inverseBaseline;
            barWidth = (short) (imageWidth * imageScale);
            srcX = 0;
            srcWidth = 0;
            overflowWidth = 0;
            clipWidth = (short) images[7].getWidth();
            // The bar is cut to images[7]'s width and any excess moves it right. With width 30, a
            // 20 px bar draws source 10..29 at coords[18]; a 40 px bar draws all 30 px at
            // coords[18] + 10.
            if (barWidth >= clipWidth) {
                srcX = 0;
                srcWidth = clipWidth;
                overflowWidth = (short) (barWidth - clipWidth);
            } else {
                srcX = (short) (clipWidth - barWidth);
                srcWidth = barWidth;
            }

            // Bars shorter than 1 px are skipped.
            if (barWidth >= 1) {
                graphics.drawRegion(images[7], srcX, 0, srcWidth, images[7].getHeight(), 0, coords[18] + overflowWidth, coords[19], 0);
            }
        }

        if (state == 9) {
            // subState 1 is skipped because drawHints paints its own, taller background.
            if (subState != 1) {
                graphics.setFont(Font.getFont(0, 0, 8));
                graphics.setColor(16737843);
                graphics.fillRect(panelX, panelY, panelWidth, panelHeight);
            }

            switch (subState) {
                case 1:
                    drawHints(graphics);
                    break;
                case 2:
                    // In gameState 5, subState 2 shows the hint panel instead of the amounts.
                    if (GameEngine.gameState == 5) {
                        drawHints(graphics);
                        break;
                    }

                    float remaining = 0.0F;
                    graphics.setColor(0);
                    float paid;
                    // Paid amount is currentAmount times priceFactor; the text is rebuilt only
                    // when this value changes.
                    if ((paid = GameEngine.currentAmount * GameEngine.priceFactor) != lastPrice) {
                        priceText = Float.toString(paid);
                        lastPrice = paid;
                    }

                    drawFormattedText(graphics, 20, priceText + "元");
                    if (GameEngine.gameVariant == 0) {
                        // Remaining amount uses the variant's price: priceA 6, currentAmount 2 and
                        // priceFactor 1.0 give "4.0元".
                        remaining = (GameEngine.priceA - GameEngine.currentAmount) * GameEngine.priceFactor;
                    } else if (GameEngine.gameVariant == 1) {
                        remaining = (GameEngine.priceB - GameEngine.currentAmount) * GameEngine.priceFactor;
                    } else if (GameEngine.gameVariant == 2) {
                        remaining = (GameEngine.priceC - GameEngine.currentAmount) * GameEngine.priceFactor;
                    }

                    if (remaining != lastTotal) {
                        totalText = Float.toString(remaining);
                        lastTotal = remaining;
                    }

                    drawFormattedText(graphics, 21, totalText + "元");
                    drawText(graphics, 22);
                    // The selected option is drawn in 0x61B7D7 and the other in black;
                    // compactLayout picks items 26 and 27 instead of 34 and 35.
                    if (selectedIndex == 0) {
                        graphics.setColor(6404055);
                    } else {
                        graphics.setColor(0);
                    }

                    if (GameEngine.compactLayout) {
                        drawText(graphics, 26);
                    } else {
                        drawText(graphics, 34);
                    }

                    if (selectedIndex == 1) {
                        graphics.setColor(6404055);
                    } else {
                        graphics.setColor(0);
                    }

                    if (GameEngine.compactLayout) {
                        drawText(graphics, 27);
                    } else {
                        drawText(graphics, 35);
                    }
                    break;
                // Result step: items 23, 24 and 28 in black, then the two options 26 and 27 with
                // the selected one highlighted.
                case 3:
                    graphics.setColor(0);
                    drawText(graphics, 23);
                    drawText(graphics, 24);
                    drawText(graphics, 28);
                    graphics.setColor(16777215);
                    if (selectedIndex == 0) {
                        graphics.setColor(6404055);
                    } else {
                        graphics.setColor(0);
                    }

                    drawText(graphics, 26);
                    if (selectedIndex == 1) {
                        graphics.setColor(6404055);
                    } else {
                        graphics.setColor(0);
                    }

                    drawText(graphics, 27);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Paints the panel extended 65 px upward and picks the text by GameEngine.gameState: 3 shows
     * the activate prompt and the variant's total, 5 shows that variant's five prompt lines, and
     * any other value shows the price breakdown and service line. It then draws the two options
     * with selectedIndex highlighted.
     */
    private void drawHints(Graphics graphics) {
        graphics.setFont(Font.getFont(0, 0, 8));
        graphics.setColor(16737843);
        graphics.fillRect(panelX, panelY - 65, panelWidth, panelHeight + 65);
        if (GameEngine.gameState == 3) {
            graphics.setColor(0);
            if (GameEngine.gameVariant == 0) {
                drawCentered(graphics, activateHint, centerX, row2Y);
                drawCentered(graphics, payHint + GameEngine.totalA, centerX, row4Y);
            } else if (GameEngine.gameVariant == 1) {
                drawCentered(graphics, activateHint, centerX, row2Y);
                drawCentered(graphics, payHint + GameEngine.totalB, centerX, row4Y);
            } else if (GameEngine.gameVariant == 2) {
                drawCentered(graphics, activateHint, centerX, row2Y);
                drawCentered(graphics, payHint + GameEngine.totalC, centerX, row4Y);
            }
        } else if (GameEngine.gameState == 5) {
            graphics.setColor(0);
            graphics.setFont(Font.getFont(0, 0, 8));
            if (GameEngine.gameVariant == 0) {
                drawCentered(graphics, mode0Line1, centerX, row1Y);
                drawCentered(graphics, mode0Line2, centerX, row2Y);
                drawCentered(graphics, mode0Line3, centerX, row3Y);
                drawCentered(graphics, mode0Line4, centerX, row4Y);
                drawCentered(graphics, mode0Line5, centerX, row5Y);
            } else if (GameEngine.gameVariant == 1) {
                drawCentered(graphics, mode1Line1, centerX, row1Y);
                drawCentered(graphics, mode1Line2, centerX, row2Y);
                drawCentered(graphics, mode1Line3, centerX, row3Y);
                drawCentered(graphics, mode1Line4, centerX, row4Y);
                drawCentered(graphics, mode1Line5, centerX, row5Y);
            } else if (GameEngine.gameVariant == 2) {
                drawCentered(graphics, mode2Line1, centerX, row1Y);
                drawCentered(graphics, mode2Line2, centerX, row2Y);
                drawCentered(graphics, mode2Line3, centerX, row3Y);
                drawCentered(graphics, mode2Line4, centerX, row4Y);
                drawCentered(graphics, mode2Line5, centerX, row5Y);
            }
        } else {
            graphics.setColor(0);
            drawCentered(graphics, hintText1, centerX, row1Y);
            if (GameEngine.gameVariant == 0) {
                // Price lines join the hint strings with the variant's priceA, priceB or priceC
                // and totalA, totalB or totalC.
                drawCentered(graphics, hintText2 + GameEngine.priceA + smsLabel, centerX, row2Y);
                drawCentered(graphics, totalLabel + GameEngine.totalA, centerX, row4Y);
            } else if (GameEngine.gameVariant == 1) {
                drawCentered(graphics, hintText2 + GameEngine.priceB + smsLabel, centerX, row2Y);
                drawCentered(graphics, totalLabel + GameEngine.totalB, centerX, row4Y);
            } else if (GameEngine.gameVariant == 2) {
                drawCentered(graphics, hintText2 + GameEngine.priceC + smsLabel, centerX, row2Y);
                drawCentered(graphics, totalLabel + GameEngine.totalC, centerX, row4Y);
            }

            drawCentered(graphics, hintText3 + GameEngine.unitPrice + hintText4, centerX, row3Y);
            drawCentered(graphics, serviceText, centerX, row5Y);
        }

        if (selectedIndex == 0) {
            graphics.setColor(6404055);
        } else {
            graphics.setColor(0);
        }

        // In landscape the labels are drawn directly at y 120, anchored top-left (20) at x 10 or
        // top-right (24) at x 118. compactLayout flips the send label's side, which matches
        // handleSelect, where compactLayout flips which of key bits 1 and 2 sends.
        if (GameEngine.compactLayout) {
            if (IntroScene.landscape) {
                graphics.drawString("发送", 10, 120, 20);
            } else {
                drawText(graphics, 30);
            }
        } else if (IntroScene.landscape) {
            graphics.drawString("发送", 118, 120, 24);
        } else {
            drawText(graphics, 32);
        }

        if (selectedIndex == 1) {
            graphics.setColor(6404055);
        } else {
            graphics.setColor(0);
        }

        if (GameEngine.compactLayout) {
            if (IntroScene.landscape) {
                graphics.drawString("退出", 118, 120, 24);
            } else {
                drawText(graphics, 31);
            }
        } else if (IntroScene.landscape) {
            graphics.drawString("退出", 10, 120, 20);
        } else {
            drawText(graphics, 33);
        }

    }

    /**
     * Centres the text horizontally on x with its top at y.
     */
    private static void drawCentered(Graphics graphics, String text, int x, int y) {
        graphics.drawString(text, x, y, 17);
    }

    /**
     * Draws a table 2 item with the given suffix appended, at the item's own slots 4 and 5.
     */
    private void drawFormattedText(Graphics graphics, int item, String suffix) {
        int[] table = this.stringTables[2];
        int offset = item * 6;
        int textIndex;
        // a negative text index marks an entry without text
        if ((textIndex = table[offset + 3]) >= 0) {
            graphics.drawString(this.texts[textIndex] + suffix, table[offset + 4], table[offset + 5], 17);
        }

    }

    /**
     * Draws a table 2 item at its stored position. In gameState 5 it replaces the stored "激活" with
     * "发送" inside texts, so the new wording stays until load reads the texts again.
     */
    private void drawText(Graphics graphics, int item) {
        int[] table = this.stringTables[2];
        int offset = item * 6;
        int textIndex;
        if ((textIndex = table[offset + 3]) >= 0) {
            if (GameEngine.gameState == 5 && this.texts[textIndex].equals("激活")) {
                this.texts[textIndex] = "发送";
            }

            graphics.drawString(this.texts[textIndex], table[offset + 4], table[offset + 5], 17);
        }

    }

    /**
     * Draws the counter row only while DunkController.state is 1. Each slot shows a key digit over
     * images[6], in red (0xFF0000) when its hit flag is set and black otherwise. dunkLevel 4 adds
     * the coords[120] slot, 5 adds coords[112] and coords[120], and 6 adds those plus coords[110].
     */
    private void drawCounters(Graphics graphics) {
        if (DunkController.state == 1) {
            graphics.drawImage(images[6], coords[114], coords[115], 17);
            if (DunkController.hit57) {
                graphics.setColor(16711680);
            } else {
                graphics.setColor(0);
            }

            // The three middle slots at coords[114], coords[116] and coords[118] appear at every
            // dunkLevel.
            graphics.drawString(digits[DunkController.key2], coords[114], coords[textRowIndex << 1], 17);
            graphics.drawImage(images[6], coords[116], coords[117], 17);
            if (DunkController.hit58) {
                graphics.setColor(16711680);
            } else {
                graphics.setColor(0);
            }

            graphics.drawString(digits[DunkController.key3], coords[116], coords[textRowIndex << 1], 17);
            graphics.drawImage(images[6], coords[118], coords[119], 17);
            if (DunkController.hit59) {
                graphics.setColor(16711680);
            } else {
                graphics.setColor(0);
            }

            graphics.drawString(digits[DunkController.key4], coords[118], coords[textRowIndex << 1], 17);
            if (DunkController.dunkLevel == 5 || DunkController.dunkLevel == 6) {
                graphics.drawImage(images[6], coords[112], coords[113], 17);
                if (DunkController.state == 1 || DunkController.state == 2) {
                    if (DunkController.hit56) {
                        graphics.setColor(16711680);
                    } else {
                        graphics.setColor(0);
                    }

                    graphics.drawString(digits[DunkController.key1], coords[112], coords[textRowIndex << 1], 17);
                }

                graphics.drawImage(images[6], coords[120], coords[121], 17);
                if (DunkController.hit60) {
                    graphics.setColor(16711680);
                } else {
                    graphics.setColor(0);
                }

                graphics.drawString(digits[DunkController.key5], coords[120], coords[textRowIndex << 1], 17);
            }

            if (DunkController.dunkLevel == 4) {
                if (DunkController.hit60) {
                    graphics.setColor(16711680);
                } else {
                    graphics.setColor(0);
                }

                graphics.drawImage(images[6], coords[120], coords[121], 17);
                if (DunkController.hit60) {
                    graphics.setColor(16711680);
                } else {
                    graphics.setColor(0);
                }

                graphics.drawString(digits[DunkController.key5], coords[120], coords[textRowIndex << 1], 17);
            }

            if (DunkController.dunkLevel == 6) {
                graphics.drawImage(images[6], coords[110], coords[111], 17);
                if (DunkController.hit55) {
                    graphics.setColor(16711680);
                } else {
                    graphics.setColor(0);
                }

                graphics.drawString(digits[DunkController.key0], coords[110], coords[textRowIndex << 1], 17);
                if (DunkController.hit60) {
                    graphics.setColor(16711680);
                } else {
                    graphics.setColor(0);
                }

                graphics.drawImage(images[6], coords[120], coords[121], 17);
                if (DunkController.hit60) {
                    graphics.setColor(16711680);
                } else {
                    graphics.setColor(0);
                }

                graphics.drawString(digits[DunkController.key5], coords[120], coords[textRowIndex << 1], 17);
            }
        }

    }

    /**
     * This releases every loaded resource and leaves initialized true. render and drawing helpers
     * need coords, images, texts and fonts, so they must not run until load reloads them. Only
     * the slot references are dropped; the static menuTable arrays themselves remain.
     */
    public final void teardown() {
        this.initialized = true;

        int i;
        // images and stringTables are read without a null check, so this expects a load since the
        // previous teardown; texts and fonts are checked first.
        for (i = this.images.length - 1; i >= 0; --i) {
            this.images[i] = null;
        }

        this.images = null;

        for (i = this.stringTables.length - 1; i >= 0; --i) {
            this.stringTables[i] = null;
        }

        this.stringTables = null;
        if (this.texts != null) {
            for (i = 0; i < this.texts.length; ++i) {
                this.texts[i] = null;
            }

            this.texts = null;
        }

        this.coords = null;
        if (this.fonts != null) {
            for (i = 0; i < this.fonts.length; ++i) {
                this.fonts[i] = null;
            }

            this.fonts = null;
        }

        this.fontIds = null;
        this.gameData = null;
        this.gameCanvas = null;
        this.hintText1 = null;
        this.hintText2 = null;
        this.hintText3 = null;
        this.hintText4 = null;
        this.totalLabel = null;
        this.serviceText = null;
        this.smsLabel = null;
        this.activateHint = null;
        this.payHint = null;
        this.mainMenuLabel = null;
        this.characterLabel = null;
        this.restartLabel = null;
        this.continueLabel = null;
        this.mode0Line1 = null;
        this.mode0Line2 = null;
        this.mode0Line3 = null;
        this.mode0Line4 = null;
        this.mode0Line5 = null;
        this.mode1Line1 = null;
        this.mode1Line2 = null;
        this.mode1Line3 = null;
        this.mode1Line4 = null;
        this.mode1Line5 = null;
        this.mode2Line1 = null;
        this.mode2Line2 = null;
        this.mode2Line3 = null;
        this.mode2Line4 = null;
        this.mode2Line5 = null;
        this.initialized = true;
    }

    public final void load() {
        // Horizontal centre used by every hint line drawn through drawCentered.
        this.centerX = (int) (this.gameCanvas.canvas.getWidth() * 0.5F);
        this.screenHeight = this.gameCanvas.canvas.getHeight();
        DataTableReader reader;
        // Language 1 reads the English resources and any other value reads the Chinese ones.
        if (this.gameCanvas.settings.language == 1) {
            // coords is read just below, and this class assigns it only through acceptsEvent and
            // onFrameEntry, so these two passes must have supplied both kind 2 (fontIds) and kind
            // 1 (coords).
            this.loadResource("/gameguipos_EN.sbt", 2);
            this.loadResource("/gameguipos_EN.sbt", 1);
            reader = new DataTableReader(this.getClass().getResourceAsStream("/text_EN.sbt"));
        } else {
            this.loadResource("/gameguipos_CH.sbt", 2);
            this.loadResource("/gameguipos_CH.sbt", 1);
            reader = new DataTableReader(this.getClass().getResourceAsStream("/text_CH.sbt"));
        }

        this.gameCanvas.viewHeight = 230;
        // Viewport from coords[96], coords[98], coords[99] and coords[101], the slots of entries
        // 48, 49 and 50.
        this.gameCanvas.setViewport(this.coords[areaX << 1], this.coords[areaY << 1], this.coords[(areaY << 1) + 1], this.coords[(areaIndex << 1) + 1]);
        this.gameCanvas.setLayer(8, 0);
        // The engine's current scene must be the engine-side GameScreen at this point or the cast
        // throws.
        this.gameData = (com.gardelin.game.engine.GameScreen) this.gameCanvas.currentScene;
        this.gameData.viewX = this.coords[viewOriginIndex << 1];
        this.gameData.viewY = this.coords[(viewOriginIndex << 1) + 1];
        // All nine use the system face: 0 to 2 are underlined large, medium and small, 3 is bold
        // small, 4 to 6 are plain large, medium and small, and 7 and 8 are bold large and medium.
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
        this.images = new Image[imageIds.length];

        // A missing image is printed and leaves a null slot; the loop goes on with the rest.
        for (int i = 0; i < imageIds.length; ++i) {
            try {
                this.images[i] = Image.createImage("/" + imageIds[i]);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Slots hold references to the static tables, so whatever GameEngine.loadTable stores in
        // them is what the draw helpers read; teardown drops only these references.
        this.stringTables = new int[7][];
        this.stringTables[0] = menuTable0;
        this.stringTables[1] = menuTable1;
        this.stringTables[2] = menuTable2;
        this.stringTables[3] = menuTable3;
        this.stringTables[4] = menuTable4;
        this.stringTables[5] = menuTable5;
        this.stringTables[6] = menuTable6;

        try {
            // A failure anywhere in this block is only printed, and whatever was read before it
            // stays in place.
            int[] table = reader.readTable(80);
            this.texts = reader.readStrings(table);
            int[] pairs = reader.readIntPairs(table);
            GameEngine.loadTable(0, menuTable0, table, pairs);
            GameEngine.loadTable(1, menuTable1, table, pairs);
            GameEngine.loadTable(2, menuTable2, table, pairs);
            GameEngine.loadTable(3, menuTable3, table, pairs);
            GameEngine.loadTable(4, menuTable4, table, pairs);
            GameEngine.loadTable(5, menuTable5, table, pairs);
            GameEngine.loadTable(6, menuTable6, table, pairs);
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Panel rectangle from entries 68 and 69, x, y, width and height in turn.
        this.panelX = this.coords[136];
        this.panelY = this.coords[137];
        this.panelWidth = this.coords[138];
        this.panelHeight = this.coords[139];
        this.loaded = false;
        // Marks the screen as loaded; teardown sets initialized back to true.
        this.initialized = false;
        this.hintText1 = "该模式一次激活终生";
        this.hintText2 = "免费,激活须";
        this.hintText3 = "每条短信";
        this.hintText4 = "不含通信费";
        this.totalLabel = "共计";
        this.serviceText = "客服电话 000-00000000";
        this.smsLabel = "条短信";
        // The activate prompt exists only when gameState is 3 at load, the only case in which
        // drawHints uses it.
        if (GameEngine.gameState == 3) {
            this.activateHint = "如需激活本模式";
            this.payHint = "需要支付";
        }

        this.serviceText = "客服电话 000-00000001";
        this.mode0Line1 = "燃烧运动激情,做篮球达人";
        this.mode0Line2 = "开启该模式,需发送";
        this.mode0Line3 = "1条短信,6元/条";
        this.mode0Line4 = "(不含通信费)永久开启.";
        this.mode0Line5 = "是否发送?";
        this.mode1Line1 = "热血三分,我的运动我做主";
        this.mode1Line2 = "开启该模式,需发送";
        this.mode1Line3 = "1条短信,2元/条";
        this.mode1Line4 = "(不含通信费）永久开启";
        this.mode1Line5 = "是否发送";
        this.mode2Line1 = "精彩灌篮,挑战你的反";
        this.mode2Line2 = "应极限,开启该模式,需";
        this.mode2Line3 = "发送1条短信,2元/条";
        this.mode2Line4 = "(不含通信费）永久开启";
        this.mode2Line5 = "是否发送";
        if (IntroScene.landscape) {
            this.mainMenuLabel = "主菜单";
            this.characterLabel = "人物选择";
            this.restartLabel = "重新开始";
            this.continueLabel = "继续游戏";
        }

        if (GameEngine.gameState == 3) {
            this.serviceText = " ";
        }

        // Row band by screen height: a height of 240 falls in the under-245 band and gives rows 45
        // to 145 in 25 px steps. Heights of 325 or more match no band, so the rows keep their
        // earlier values.
        if (this.screenHeight < 165) {
            this.row1Y = 30;
            this.row2Y = 50;
            this.row3Y = 70;
            this.row4Y = 90;
            this.row5Y = 110;
        } else if (this.screenHeight < 213) {
            this.row1Y = 40;
            this.row2Y = 65;
            this.row3Y = 90;
            this.row4Y = 115;
            this.row5Y = 140;
        } else if (this.screenHeight < 225) {
            this.row1Y = 40;
            this.row2Y = 65;
            this.row3Y = 90;
            this.row4Y = 115;
            this.row5Y = 140;
        } else if (this.screenHeight < 245) {
            this.row1Y = 45;
            this.row2Y = 70;
            this.row3Y = 95;
            this.row4Y = 120;
            this.row5Y = 145;
        } else if (this.screenHeight < 265) {
            this.row1Y = 95;
            this.row2Y = 120;
            this.row3Y = 145;
            this.row4Y = 170;
            this.row5Y = 195;
        } else if (this.screenHeight < 325) {
            this.row1Y = 135;
            this.row2Y = 160;
            this.row3Y = 185;
            this.row4Y = 210;
            this.row5Y = 235;
        }

    }

    /**
     * Sizes coords (kind 1) or fontIds (kind 2) to two shorts per entry, dropping any earlier
     * array; other kinds allocate nothing, and every kind returns true.
     */
    public final boolean acceptsEvent(int kind, int count) {
        if (kind == 1) {
            this.coords = new short[count << 1];
        } else if (kind == 2) {
            this.fontIds = new short[count << 1];
        }

        return true;
    }

    /**
     * Stores one entry's pair at index * 2; index must be below the count given to acceptsEvent
     * for that kind.
     */
    public final void onFrameEntry(int kind, int index, short first, short second) {
        if (kind == 1) {
            this.coords[index << 1] = first;
            this.coords[(index << 1) + 1] = second;
        } else if (kind == 2) {
            this.fontIds[index << 1] = first;
            this.fontIds[(index << 1) + 1] = second;
        }
    }

    /**
     * Scene 3 leads to the score table (state 4) and scene 1 to state 6; other values leave state
     * as it is.
     */
    public final int resolveNext() {
        if (this.nextScene == 3) {
            state = 4;
        } else if (this.nextScene == 1) {
            state = 6;
        }

        return 0;
    }

    /**
     * Records the banner message wanted this frame; the slide in render picks it up when its value
     * differs from the one shown.
     */
    private void setPending(byte type, short value, boolean unused) {
        this.pendingType = type;
        this.pendingValue = value;
        this.hasPending = true;
    }

    /**
     * Dispatches on the static state; most branches only change state or write nextScene and
     * nextPhase on gameData for the engine to act on.
     */
    public final void handleInput(int key) {
        switch (state) {
            case 1: {
                // While SMS is enabled, when the variant's stored level is below its price and its
                // allow flag is set, any key in state 1 opens the payment panel (state 9 with
                // scene 7) and nothing else runs.
                if (GameEngine.smsEnabled == 1) {
                    boolean blocked;
                    if (GameEngine.gameVariant == 0) {
                        if (gameCanvas.settings.weaponLevel < GameEngine.priceA && GameEngine.allowA) {
                            gameData.nextScene = 7;
                            state = 9;
                            blocked = true;
                        } else {
                            blocked = false;
                        }
                    } else if (GameEngine.gameVariant == 1) {
                        if (gameCanvas.settings.armorLevel < GameEngine.priceB && GameEngine.allowB) {
                            gameData.nextScene = 7;
                            state = 9;
                            blocked = true;
                        } else {
                            blocked = false;
                        }
                    } else if (GameEngine.gameVariant == 2 && gameCanvas.settings.shieldLevel < GameEngine.priceC
                            && GameEngine.allowC) {
                        gameData.nextScene = 7;
                        state = 9;
                        blocked = true;
                    } else {
                        blocked = false;
                    }

                    if (blocked) {
                        return;
                    }
                }

                // Back opens the pause menu with scene 7.
                if ((GameEngine.keyState & GameEngine.keyBack) != 0) {
                    state = 2;
                    gameData.nextScene = 7;
                    return;
                }

                // In variant 1, confirm while playerB is active raises playerB's tallies and
                // requests phase 5.
                if (GameEngine.gameVariant == 1 && (GameEngine.keyState & GameEngine.confirmKey) != 0 && gameData.playerB.active) {
                    DefenderPositioner.raiseTallies(gameData.playerB);
                    gameData.nextPhase = 5;
                }
                return;
            }
            case 2:
                handleMenuKeys(true);
                return;
            case 3:
                // Resume: clears the pending SMS flag and goes back to play with phase 2 and scene
                // 8.
                GameEngine.smsPending = false;
                state = 1;
                gameData.nextPhase = 2;
                gameData.nextScene = 8;
                return;
            case 4:
                // Back or confirm on the score table moves to the result menu.
                if ((GameEngine.keyState & GameEngine.keyBack) != 0 || (GameEngine.keyState & GameEngine.confirmKey) != 0) {
                    state = 7;
                }
                return;
            case 6:
                if (GameEngine.smsEnabled == 1) {
                    boolean paid;
                    // the prompt text below is built but never shown
                    if (GameEngine.gameVariant == 0) {
                        if (gameCanvas.settings.weaponLevel >= GameEngine.priceA) {
                            paid = true;
                        } else {
                            new StringBuffer().append("需发送").append(Integer.toString(GameEngine.priceA))
                                    .append("条短信").toString();
                            paid = false;
                        }
                    } else if (GameEngine.gameVariant == 1) {
                        if (gameCanvas.settings.armorLevel >= GameEngine.priceB) {
                            paid = true;
                        } else {
                            new StringBuffer().append("需发送").append(Integer.toString(GameEngine.priceB))
                                    .append("条短信").toString();
                            paid = false;
                        }
                    } else if (GameEngine.gameVariant == 2) {
                        if (gameCanvas.settings.shieldLevel >= GameEngine.priceC) {
                            paid = true;
                        } else {
                            new StringBuffer().append("需发送").append(Integer.toString(GameEngine.priceC))
                                    .append("条短信").toString();
                            paid = false;
                        }
                    } else {
                        paid = false;
                    }

                    // A stored level at or above the price counts as paid: blink timing restarts
                    // and the screen goes to state 10.
                    if (paid) {
                        blinkTicks = 0;
                        lastBlinkTime = System.currentTimeMillis();
                        GameEngine.smsPending = false;
                        state = 10;
                        return;
                    }

                    // Variant 1 also needs playerA to be active for the flag to count.
                    boolean unlocked;
                    if (GameEngine.gameVariant == 0) {
                        unlocked = gameCanvas.settings.potionCount == 1;
                    } else if (GameEngine.gameVariant == 1) {
                        unlocked = gameCanvas.settings.keyCount == 1 && gameData.playerA.active;
                    } else if (GameEngine.gameVariant == 2 && gameCanvas.settings.mapFlags == 1) {
                        unlocked = true;
                    } else {
                        unlocked = false;
                    }

                    // currentAmount takes the stored level, so the panel can show how much is
                    // already paid.
                    switch (GameEngine.gameVariant) {
                        case 0:
                            GameEngine.currentAmount = gameCanvas.settings.weaponLevel;
                            break;
                        case 1:
                            GameEngine.currentAmount = gameCanvas.settings.armorLevel;
                            break;
                        case 2:
                            GameEngine.currentAmount = gameCanvas.settings.shieldLevel;
                            break;
                        default:
                            break;
                    }

                    subState = 0;
                    // With the variant's flag already 1 the payment panel opens, starting at
                    // subState 0.
                    if (unlocked) {
                        gameData.nextScene = 7;
                        state = 9;
                        return;
                    }

                    // The first time the flag is 0: it is set to 1 and saved, currentAmount is
                    // cleared and play goes on through state 10, so later visits open the panel.
                    // Any variant other than 0 and 1 sets mapFlags.
                    GameEngine.currentAmount = 0;
                    if (GameEngine.gameVariant == 0) {
                        gameCanvas.settings.potionCount = 1;
                    } else if (GameEngine.gameVariant == 1) {
                        gameCanvas.settings.keyCount = 1;
                    } else {
                        gameCanvas.settings.mapFlags = 1;
                    }

                    gameCanvas.settings.saveRequested = 1;
                    gameCanvas.settings.save();
                    blinkTicks = 0;
                    lastBlinkTime = System.currentTimeMillis();
                    state = 10;
                    return;
                }

                // With SMS disabled every key goes straight to state 10.
                blinkTicks = 0;
                lastBlinkTime = System.currentTimeMillis();
                state = 10;
                return;
            case 7:
                handleMenuKeys(false);
                return;
            case 8:
                return;
            case 9:
                switch (subState) {
                    case 0:
                        // A nonzero stored level skips the hints and shows the amounts (subState
                        // 2); otherwise the hints and choice appear (subState 1).
                        if (GameEngine.gameVariant == 0) {
                            if (gameCanvas.settings.weaponLevel != 0) {
                                subState = 2;
                                return;
                            }
                        } else if (GameEngine.gameVariant == 1) {
                            if (gameCanvas.settings.armorLevel != 0) {
                                subState = 2;
                                return;
                            }
                        } else if (GameEngine.gameVariant == 2 && gameCanvas.settings.shieldLevel != 0) {
                            subState = 2;
                            return;
                        }

                        subState = 1;
                        return;
                    case 1:
                        handleSelect();
                        return;
                    case 2: {
                        boolean enough;
                        if (GameEngine.gameVariant == 0) {
                            enough = GameEngine.currentAmount >= GameEngine.priceA;
                        } else if (GameEngine.gameVariant == 1) {
                            enough = GameEngine.currentAmount >= GameEngine.priceB;
                        } else if (GameEngine.gameVariant == 2 && GameEngine.currentAmount >= GameEngine.priceC) {
                            enough = true;
                        } else {
                            enough = false;
                        }

                        // When enough is paid, input waits until smsCount + 8 equals 2008; only
                        // then is the amount saved, the applet's SMS closed and the result step
                        // shown. Until then keys do nothing.
                        if (enough) {
                            if (GameEngine.smsCount + 8 == 2008) {
                                saveScore();
                                messageApplet.closeSms();
                                subState = 3;
                            }
                            return;
                        }

                        handleSelect();
                        return;
                    }
                    case 3:
                        // Key bits 4, 0x10, 8 and 0x20 flip the selection. Bit 0x40 acts on it, 1
                        // resuming (state 3) and 0 calling finishGame. Bits 1 and 2 pick directly:
                        // without compactLayout bit 1 resumes and bit 2 finishes, and with it the
                        // two are swapped.
                        if ((GameEngine.keyState & 4) == 0 && (GameEngine.keyState & 0x10) == 0) {
                            if ((GameEngine.keyState & 8) == 0 && (GameEngine.keyState & 0x20) == 0) {
                                if ((GameEngine.keyState & 0x40) != 0) {
                                    if (selectedIndex == 1) {
                                        state = 3;
                                        return;
                                    }
                                    finishGame();
                                    return;
                                }

                                if ((GameEngine.keyState & 1) != 0) {
                                    if (!GameEngine.compactLayout) {
                                        state = 3;
                                        return;
                                    }
                                } else {
                                    if ((GameEngine.keyState & 2) == 0) {
                                        return;
                                    }

                                    if (GameEngine.compactLayout) {
                                        state = 3;
                                        return;
                                    }
                                }

                                finishGame();
                                return;
                            }

                            selectedIndex = selectedIndex == 0 ? (byte) 1 : (byte) 0;
                            return;
                        }

                        selectedIndex = selectedIndex == 0 ? (byte) 1 : (byte) 0;
                        return;
                    default:
                        return;
                }
            // Blink phase: flashOn toggles after 200 ms and blinkOn after 500 ms. Variant 0
            // returns to state 1 once gameData reaches phase 2, and the others after six blinks,
            // about 3 s, with scene 2. Back, checked last, overrides both with the pause menu.
            case 10: {
                long now;
                if ((now = System.currentTimeMillis()) - lastFlashTime > 200L) {
                    lastFlashTime = now;
                    flashOn = !flashOn;
                }

                if (now - lastBlinkTime > 500L) {
                    lastBlinkTime = now;
                    blinkOn = !blinkOn;
                    ++blinkTicks;
                }

                if (GameEngine.gameVariant == 0) {
                    if (gameData.nextPhase == 2) {
                        state = 1;
                    }
                } else if (blinkTicks >= 6) {
                    gameData.nextScene = 2;
                    state = 1;
                }

                if ((GameEngine.keyState & GameEngine.keyBack) != 0) {
                    state = 2;
                    gameData.nextScene = 7;
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * Hides the scene, requests scene 12 with chainMode 2 and parks input in state 8; the same
     * effect as confirming entry 2 in the result menu.
     */
    private void finishGame() {
        this.gameData.visible = false;
        this.gameData.nextScene = 12;
        this.gameData.chainMode = 2;
        state = 8;
    }

    /**
     * Writes currentAmount into the variant's stored level and saves. The byte cast keeps only the
     * low 8 bits, so 130 would be stored as -126.
     */
    private void saveScore() {
        if (GameEngine.gameVariant == 0) {
            this.gameCanvas.settings.weaponLevel = (byte) GameEngine.currentAmount;
        } else if (GameEngine.gameVariant == 1) {
            this.gameCanvas.settings.armorLevel = (byte) GameEngine.currentAmount;
        } else if (GameEngine.gameVariant == 2) {
            this.gameCanvas.settings.shieldLevel = (byte) GameEngine.currentAmount;
        }

        this.gameCanvas.settings.saveRequested = 1;
        this.gameCanvas.settings.save();
    }

    /**
     * Direction bits flip the selection, and bit 0x40 does nothing in this step. Bits 1 and 2
     * first save the amount, then either end through abortSms or send, with compactLayout choosing
     * which bit does which. A send marks the SMS pending and moves to subState 2, where the count
     * is awaited.
     */
    private void handleSelect() {
        if ((GameEngine.keyState & 4) == 0 && (GameEngine.keyState & 0x10) == 0) {
            if ((GameEngine.keyState & 8) == 0 && (GameEngine.keyState & 0x20) == 0) {
                if ((GameEngine.keyState & 0x40) == 0) {
                    if ((GameEngine.keyState & 1) != 0) {
                        this.saveScore();
                        if (!GameEngine.compactLayout) {
                            this.abortSms();
                            return;
                        }
                    } else {
                        if ((GameEngine.keyState & 2) == 0) {
                            return;
                        }

                        this.saveScore();
                        if (GameEngine.compactLayout) {
                            this.abortSms();
                            return;
                        }
                    }

                    GameEngine.smsPending = true;
                    this.sendSms();
                    this.subState = 2;
                }

            } else {
                if (this.selectedIndex == 0) {
                    this.selectedIndex = 1;
                } else {
                    this.selectedIndex = 0;
                }

            }
        } else {
            if (this.selectedIndex == 0) {
                this.selectedIndex = 1;
            } else {
                this.selectedIndex = 0;
            }

        }
    }

    /**
     * Resets smsCount to 0 before asking the applet to send, so the count checked in subState 2
     * starts fresh. It passes the shared number together with the variant's price and message
     * text.
     */
    private void sendSms() {
        if (GameEngine.gameVariant == 0) {
            GameEngine.smsCount = 0;
            this.messageApplet.sendSms(GameEngine.smsNumber, GameEngine.priceA, GameEngine.smsTextA);
        } else if (GameEngine.gameVariant == 1) {
            GameEngine.smsCount = 0;
            this.messageApplet.sendSms(GameEngine.smsNumber, GameEngine.priceB, GameEngine.smsTextB);
        } else if (GameEngine.gameVariant == 2) {
            GameEngine.smsCount = 0;
            this.messageApplet.sendSms(GameEngine.smsNumber, GameEngine.priceC, GameEngine.smsTextC);
        }

    }

    /**
     * Hides the scene, requests scene 10 with chainMode 2 and parks input in state 8; the same
     * effect as confirming entry 0 in either menu.
     */
    private void abortSms() {
        this.gameData.visible = false;
        this.gameData.nextScene = 10;
        this.gameData.chainMode = 2;
        state = 8;
    }

    /**
     * Confirm acts on menuIndex: 2 resumes when paused or requests scene 12, 0 requests scene 10
     * and 1 requests scene 11. Key bits in 0x10010 step back and bits in 0x220 step forward,
     * wrapping around 0..2. Without hasSecondOption both directions just swap between 0 and 2, so
     * entry 1 is never reached.
     */
    private void handleMenuKeys(boolean paused) {
        if ((GameEngine.keyState & GameEngine.confirmKey) != 0) {
            if (this.menuIndex == 2) {
                if (paused) {
                    state = 3;
                    return;
                }

                this.gameData.visible = false;
                this.gameData.nextScene = 12;
                this.gameData.chainMode = 2;
                state = 8;
                return;
            }

            if (this.menuIndex == 0) {
                this.gameData.visible = false;
                this.gameData.nextScene = 10;
                this.gameData.chainMode = 2;
                state = 8;
                return;
            }

            if (this.menuIndex == 1) {
                this.gameData.visible = false;
                this.gameData.nextScene = 11;
                this.gameData.chainMode = 2;
                state = 8;
            }
        } else {
            if ((GameEngine.keyState & 0x10010) != 0) {
                if (!GameEngine.hasSecondOption) {
                    if (this.menuIndex == 0) {
                        this.menuIndex = 2;
                    } else {
                        this.menuIndex = 0;
                    }
                } else if (this.menuIndex == 0) {
                    this.menuIndex = 2;
                } else {
                    --this.menuIndex;
                }
                return;
            }

            if ((GameEngine.keyState & 0x220) != 0) {
                if (!GameEngine.hasSecondOption) {
                    if (this.menuIndex == 2) {
                        this.menuIndex = 0;
                    } else {
                        this.menuIndex = 2;
                    }
                } else if (this.menuIndex == 2) {
                    this.menuIndex = 0;
                } else {
                    ++this.menuIndex;
                }
            }
        }
    }

    /**
     * images[4] holds two button frames side by side, each coords[46] wide: firstFrame takes x 0,
     * otherwise x coords[46]. leftSide draws at coords[36] and the other side at coords[38], both
     * at y coords[39].
     */
    private void drawButton(Graphics graphics, boolean firstFrame, boolean leftSide) {
        short width = this.coords[46];
        short height = this.coords[47];
        short y = this.coords[39];
        short frameX;
        if (firstFrame) {
            frameX = 0;
        } else {
            frameX = this.coords[46];
        }

        short x;
        if (leftSide) {
            x = this.coords[36];
        } else {
            x = this.coords[38];
        }

        graphics.drawRegion(this.images[4], frameX, 0, width, height, 0, x, y, 0);
    }

    /**
     * Draws both buttons, a header image centred on the canvas and one table row per label.
     * Variants 0 and 2 use five rows from tables 3 and 6, and variant 1 uses four rows from table
     * 4. playerA's labels go in column coords[92] and playerB's in coords[90], so each player
     * needs at least that many labels.
     */
    private void drawScoreTable(Graphics graphics) {
        this.drawButton(graphics, true, true);
        this.drawButton(graphics, true, false);
        int row;
        if (GameEngine.gameVariant == 0) {
            graphics.drawImage(images[10], (int) (engine.canvas.getWidth() * 0.5), coords[45], 17);
            row = 4;
            graphics.setColor(16737843);

            while (row >= 0) {
                drawMenuItem(graphics, (byte) 3, row--, false);
            }

            graphics.drawString(gameData.playerA.labels[0], coords[column2Index << 1], coords[65], 17);
            graphics.drawString(gameData.playerA.labels[1], coords[column2Index << 1], coords[67], 17);
            graphics.drawString(gameData.playerA.labels[2], coords[column2Index << 1], coords[69], 17);
            graphics.drawString(gameData.playerA.labels[3], coords[column2Index << 1], coords[71], 17);
            graphics.drawString(gameData.playerA.labels[4], coords[column2Index << 1], coords[73], 17);
            graphics.drawString(gameData.playerB.labels[0], coords[column1Index << 1], coords[65], 17);
            graphics.drawString(gameData.playerB.labels[1], coords[column1Index << 1], coords[67], 17);
            graphics.drawString(gameData.playerB.labels[2], coords[column1Index << 1], coords[69], 17);
            graphics.drawString(gameData.playerB.labels[3], coords[column1Index << 1], coords[71], 17);
            graphics.drawString(gameData.playerB.labels[4], coords[column1Index << 1], coords[73], 17);
        } else if (GameEngine.gameVariant == 1) {
            graphics.drawImage(images[10], engine.canvas.getWidth() >> 1, coords[45], 17);
            row = 3;
            graphics.setColor(16737843);

            while (row >= 0) {
                drawMenuItem(graphics, (byte) 4, row--, false);
            }

            graphics.drawString(gameData.playerA.labels[0], coords[column2Index << 1], coords[65], 17);
            // Variant 1 takes the y of rows 2 to 4 from entries 28 to 30, coords[57], coords[59]
            // and coords[61].
            graphics.drawString(gameData.playerA.labels[1], coords[column2Index << 1], coords[(item1Index << 1) + 1], 17);
            graphics.drawString(gameData.playerA.labels[2], coords[column2Index << 1], coords[(item2Index << 1) + 1], 17);
            graphics.drawString(gameData.playerA.labels[3], coords[column2Index << 1], coords[(item3Index << 1) + 1], 17);
            graphics.drawString(gameData.playerB.labels[0], coords[column1Index << 1], coords[65], 17);
            graphics.drawString(gameData.playerB.labels[1], coords[column1Index << 1], coords[(item1Index << 1) + 1], 17);
            graphics.drawString(gameData.playerB.labels[2], coords[column1Index << 1], coords[(item2Index << 1) + 1], 17);
            graphics.drawString(gameData.playerB.labels[3], coords[column1Index << 1], coords[(item3Index << 1) + 1], 17);
        } else if (GameEngine.gameVariant == 2) {
            graphics.drawImage(images[10], engine.canvas.getWidth() >> 1, coords[45], 17);
            row = 4;
            graphics.setColor(16737843);

            while (row >= 0) {
                drawMenuItem(graphics, (byte) 6, row--, false);
            }

            graphics.drawString(gameData.playerA.labels[0], coords[column2Index << 1], coords[65], 17);
            graphics.drawString(gameData.playerA.labels[1], coords[column2Index << 1], coords[67], 17);
            graphics.drawString(gameData.playerA.labels[2], coords[column2Index << 1], coords[69], 17);
            graphics.drawString(gameData.playerA.labels[3], coords[column2Index << 1], coords[71], 17);
            graphics.drawString(gameData.playerA.labels[4], coords[column2Index << 1], coords[73], 17);
            graphics.drawString(gameData.playerB.labels[0], coords[column1Index << 1], coords[65], 17);
            graphics.drawString(gameData.playerB.labels[1], coords[column1Index << 1], coords[67], 17);
            graphics.drawString(gameData.playerB.labels[2], coords[column1Index << 1], coords[69], 17);
            graphics.drawString(gameData.playerB.labels[3], coords[column1Index << 1], coords[71], 17);
            graphics.drawString(gameData.playerB.labels[4], coords[column1Index << 1], coords[73], 17);
        }

        // Compares the first tally: a tie counts for playerA, giving images[11] and banner item 4;
        // otherwise images[12] and item 7.
        if (this.gameData.playerA.tallies[0] >= this.gameData.playerB.tallies[0]) {
            this.drawResultIcon(graphics, true);
            this.setPending((byte) 2, (short) 4, true);
        } else {
            this.drawResultIcon(graphics, false);
            this.setPending((byte) 2, (short) 7, true);
        }

    }

    /**
     * Draws the result image centred on entry 31 (coords[62], coords[63]); anchor 3 is HCENTER |
     * VCENTER.
     */
    private void drawResultIcon(Graphics graphics, boolean won) {
        graphics.setColor(16722688);
        graphics.setFont(this.fonts[this.fontIds[5]]);
        if (won) {
            graphics.drawImage(this.images[11], this.coords[this.resultIconIndex << 1], this.coords[(this.resultIconIndex << 1) + 1], 3);
        } else {
            graphics.drawImage(this.images[12], this.coords[this.resultIconIndex << 1], this.coords[(this.resultIconIndex << 1) + 1], 3);
        }

    }

    /**
     * Paints the menu box, extended 30 px up and 5 px down in landscape, then draws each entry in
     * white when selected and black otherwise. Entry 1 appears only with hasSecondOption, matching
     * handleMenuKeys. The last entry is table 5 item 3 after a game and item 2 in the pause menu;
     * landscape draws fixed labels at x 64 instead.
     */
    private void drawMenu(Graphics graphics, boolean gameOver) {
        graphics.setFont(Font.getFont(0, 0, 0));
        this.drawButton(graphics, true, true);
        this.drawButton(graphics, true, false);
        graphics.setColor(16737843);
        if (IntroScene.landscape) {
            graphics.fillRect(this.coords[0], this.coords[1] - 30, this.coords[2], this.coords[3] + 35);
        } else {
            graphics.fillRect(this.coords[0], this.coords[1], this.coords[2], this.coords[3]);
        }

        graphics.setColor(16711680);
        if (this.menuIndex == 0) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(0);
        }

        if (IntroScene.landscape) {
            graphics.drawString(this.mainMenuLabel, 64, 70, 17);
        } else {
            this.drawMenuItem(graphics, (byte) 5, 0, false);
        }

        if (GameEngine.hasSecondOption) {
            if (this.menuIndex == 1) {
                graphics.setColor(16777215);
            } else {
                graphics.setColor(0);
            }

            if (IntroScene.landscape) {
                graphics.drawString(this.characterLabel, 64, 85, 17);
            } else {
                this.drawMenuItem(graphics, (byte) 5, 1, false);
            }
        }

        if (this.menuIndex == 2) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(0);
        }

        if (gameOver) {
            if (IntroScene.landscape) {
                graphics.drawString(this.restartLabel, 64, 100, 17);
            } else {
                this.drawMenuItem(graphics, (byte) 5, 3, false);
            }
        } else if (IntroScene.landscape) {
            graphics.drawString(this.continueLabel, 64, 100, 17);
        } else {
            this.drawMenuItem(graphics, (byte) 5, 2, false);
        }

    }

    /**
     * Draws a table item with x from coords[88] and y from the item's slot 5; its slot 4 is not
     * used. In landscape tables 3, 4 and 6 are moved up 30 px to fit the score table.
     */
    private void drawMenuItem(Graphics graphics, byte tableIndex, int item, boolean unused) {
        int[] table = this.stringTables[tableIndex];
        int offset = item * 6;
        int textIndex;
        if ((textIndex = table[offset + 3]) >= 0) {
            if (IntroScene.landscape) {
                if (tableIndex != 6 && tableIndex != 4 && tableIndex != 3) {
                    graphics.drawString(this.texts[textIndex], this.coords[this.labelColumnIndex << 1], table[offset + 5], 17);
                } else {
                    graphics.drawString(this.texts[textIndex], this.coords[this.labelColumnIndex << 1], table[offset + 5] - 30, 17);
                }
            } else {
                graphics.drawString(this.texts[textIndex], this.coords[this.labelColumnIndex << 1], table[offset + 5], 17);
            }
        }

    }

    /**
     * Draws a table item at the given position instead of its stored one, skipping entries whose
     * text index is negative.
     */
    private void drawTextAt(Graphics graphics, byte tableIndex, int item, int x, int y) {
        int textIndex;
        if ((textIndex = this.stringTables[tableIndex][item * 6 + 3]) >= 0) {
            graphics.drawString(this.texts[textIndex], x, y, 17);
        }

    }

    /**
     * Bar width is the full span times (roundLength - start) * rate. With a 60 px span,
     * roundLength 3000, start 1000 and rate 0.00025 the ratio is 0.5, so 30 px are filled. The
     * short cast drops any fraction.
     */
    private void drawProgressBar(Graphics graphics, long start, float rate, boolean leftSide) {
        this.barFullWidth = 0;
        this.barRatio = 0.0F;
        this.barDrawWidth = 0;
        if (leftSide) {
            this.barFullWidth = (short) (this.coords[22] - this.coords[20]);
            this.barRatio = (this.gameData.roundLength - start) * rate;
            this.barDrawWidth = (short) (this.barFullWidth * this.barRatio);
            graphics.setColor(16737843);
            graphics.fillRect(this.coords[20], this.coords[21], this.barDrawWidth, this.coords[25]);
        } else {
            this.barFullWidth = (short) (this.coords[28] - this.coords[26]);
            this.barRatio = (this.gameData.roundLength - start) * rate;
            this.barDrawWidth = (short) (this.barFullWidth * this.barRatio);
            graphics.setColor(16737843);
            graphics.fillRect(this.coords[28] - this.barDrawWidth, this.coords[27], this.barDrawWidth, this.coords[31]);
        }

    }
}
