/*
 * Runs the game's main menu as a Scene. load reads the position and font tables, the images and
 * the texts, and attaches the static six-int layout tables. handleInput advances navigation and
 * the slide animations by one step per call, and render draws the current page from that same
 * state. teardown releases everything and hands the next scene id to the engine. Pages form a tree
 * through the master table (layoutTables[11]), whose column 1 gives each page's parent and column
 * 2 its mode, while list pages take each row's target page from column 1 of their own table.
 * render reads the menuPage, menuMode, listX and itemOffsets that handleInput leaves, so positions
 * on screen follow the animation state, and both methods write textX.
 */
package com.gardelin.game.menu;

import java.io.IOException;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.gardelin.engine.scene.Scene;
import com.gardelin.engine.view.DataTableReader;
import com.gardelin.game.engine.GameEngine;
import com.gardelin.game.engine.KeyInput;

/**
 * Main menu screen: a root item list with several sub-pages
 * (options, scrolling text lists, key bindings, slot selection).
 *
 * <p>Layout rows are six ints each: id, target/parent page, mode, text index, x, y.</p>
 *
 * @see Scene
 */
public final class MainMenuScreen extends Scene {

    // ========== Layout Data ========
    /** Layout tables indexed by page */
    private int[][] layoutTables = null;

    /** Root layout table */
    private static int[] layoutRoot = {
        0, -1, 0, -2147483648, 0, 0,
        1, 4, 0, -2147483647, 0, 0,
        2, 1, 0, -2147483646, 0, 0,
        3, 6, 0, -2147483645, 0, 0,
        4, 256, 0, -2147483644, 0, 0
    };
    
    /** Layout table for page 4 (three slot entries) */
    private static int[] layoutSlots = {
        0, -1, 0, -2147483648, 0, 0,
        1, -1, 0, -2147483647, 0, 0,
        2, -1, 0, -2147483646, 0, 0
    };
    
    /** Layout table for page 6 */
    private static int[] layoutKeys = {
        1, 3, 0, -2147483647, 0, 0,
        2, 2, 0, -2147483646, 0, 0
    };
    
    /** Layout table 7: text of the page 2 list */
    private static int[] layoutRowOptions = {
        0, 0, 0, -2147482368, 0, 0
    };
    
    /** Layout table 8: option value labels */
    private static int[] layoutOptionValues = {
        0, 0, 0, -2147482368, 0, 0,
        1, 0, 0, -2147482367, 0, 0,
        2, 0, 0, -2147482366, 0, 0,
        3, 0, 0, -2147482365, 0, 0,
        4, 0, 0, -2147482364, 0, 0,
        5, 0, 0, -2147482363, 0, 0,
        6, 0, 0, -2147482362, 0, 0,
        7, 0, 0, -2147482361, 0, 0,
        8, 0, 0, -2147482360, 0, 0,
        9, 0, 0, -2147482359, 0, 0,
        10, 0, 0, -2147482358, 0, 0,
        11, 0, 0, -2147482357, 0, 0,
        12, 0, 0, -2147482356, 0, 0
    };
    
    /** Layout table 10: key binding labels */
    private static int[] layoutKeyBindings = {
        0, 0, 0, -2147483648, 0, 0,
        1, 0, 0, -2147483647, 0, 0,
        2, 0, 0, -2147483646, 0, 0,
        3, 0, 0, -2147483645, 0, 0,
        4, 0, 0, -2147483644, 0, 0,
        5, 0, 0, -2147483643, 0, 0
    };
    
    /** Master page table: parent page, mode and title text per page */
    private static int[] layoutMain = {
        0, 0, 2, -2147482368, 0, 0,
        1, 0, 3, -2147482368, 0, 0,
        2, 6, 3, -2147482368, 0, 0,
        3, 6, 3, -2147482368, 0, 0,
        4, 0, 2, -2147482368, 0, 0,
        5, 6, 3, -2147482368, 0, 0,
        6, 0, 2, -2147482368, 0, 0
    };
    
    /** Layout table 9: static labels and the page 3 text list */
    private static int[] layoutList = {
        0, 0, 0, -2147483648, 0, 0,
        1, 0, 0, -2147483647, 0, 0,
        2, 0, 0, -2147483646, 0, 0,
        3, 0, 0, -2147483645, 0, 0,
        4, 0, 0, -2147483644, 0, 0,
        5, 0, 0, -2147483643, 0, 0,
        6, 0, 0, -2147483642, 0, 0,
        7, 0, 0, -2147483641, 0, 0,
        8, 0, 0, -2147483640, 0, 0,
        9, 0, 0, -2147483639, 0, 0,
        10, 0, 0, -2147483638, 0, 0,
        11, 0, 0, -2147483637, 0, 0,
        12, 0, 0, -2147483636, 0, 0,
        13, 0, 0, -2147483635, 0, 0,
        14, 0, 0, -2147483634, 0, 0,
        15, 0, 0, -2147483633, 0, 0,
        16, 0, 0, -2147483632, 0, 0,
        17, 0, 0, -2147483631, 0, 0,
        18, 0, 0, -2147483630, 0, 0,
        19, 0, 0, -2147483629, 0, 0,
        20, 0, 0, -2147483628, 0, 0,
        21, 0, 0, -2147483627, 0, 0,
        22, 0, 0, -2147483626, 0, 0,
        23, 0, 0, -2147483625, 0, 0,
        24, 0, 0, -2147483624, 0, 0,
        25, 0, 0, -2147483623, 0, 0
    };

    /** Image resource IDs */
    private static final int[] imageIds = { 1000, 1001, 1002, 1003, 1005 };

    // ========== Result/Navigation ==========
    /** Position table index for the clip rectangle (A) */
    private static short posIndexA = 18;
    /** Position table index for the clip rectangle (B) */
    private static short posIndexB = 19;
    /** Position table index for the clip rectangle (C) */
    private static short posIndexC = 20;
    /** List slide state: 0=idle, 1=sliding in, 2=sliding out */
    private byte scrollState = 0;
    /** Pending navigation direction: 0=none, 1=forward, 2=back */
    private byte pendingDirection = 0;
    /** Action after the slide: 1=return to parent, 2=open selected page, 0=none */
    private byte transition = 2;
    /** Page mode from the master table: 2=item list, 1 and 3=detail pages */
    private int menuMode = 2;
    /** Current menu page index */
    private int menuPage = -1;
    
    /** Menu item text strings from resource */
    private String[] texts = null;
    /** Currently selected item index */
    private int selectedItem = 0;
    /** Number of items on current page */
    private int itemCount = 0;
    /** Detail page base x position */
    private int listX = 0;
    /** Visible rows = 5 per page */
    private int visibleRows = 5;
    /** Per-item display positions [itemCount] */
    private int[] itemOffsets = null;
    /** Current text x position */
    private int textX = 0;
    /** Item to reselect when returning to the parent page */
    private int returnItem = 0;
    
    /** Menu images */
    private Image[] images = null;
    
    /** Option cursor (0-4) for setup page */
    private byte optionCursor = 0;
    /** Key config cursor (0-5) */
    private byte keyCursor = 0;
    /** Busy flag, cleared when the dialog closes */
    private boolean busy = false;
    /** Reference to game engine */
    private GameEngine gameEngine = null;

    /** Font array (9 fonts at various sizes) */
    private Font[] fonts;
    /** Font index mapping array */
    private short[] fontIds;
    /** Screen state: 1=menu, 2=dialog, 3=key input, 6=two-choice prompt */
    private byte screenState = 3;
    /** Sub-state (unused) */
    private byte subState = 0;
    /** Scene to switch to on teardown */
    private int nextState = 0;
    /** Menu position/size data */
    private short[] positions;
    /** Highlighted choice (0 or 1) in state 6 */
    private byte toggleValue = 0;
    /** Prompt step (1 or 2) in state 6 */
    private byte pointerMode = 1;

    // ========== Cached Text Fields ========
    /** Cached text string 1 */
    private String cachedText1 = null;
    /** Cached text string 2 */
    private String cachedText2 = null;
    /** Cached text string 3 */
    private String cachedText3 = null;
    /** Cached text string 4 */
    private String cachedText4 = null;
    /** Cached text string 5 */
    private String cachedText5 = null;
    /** Cached text string 6 */
    private String cachedText6 = null;
    /** Cached text string 7 */
    private String cachedText7 = null;
    /** Display width */
    private int screenWidth = 0;
    /** Display height */
    private int screenHeight = 0;
    /** Center x = screenWidth * 0.5 */
    private int centerX = 0;
    /** Center y = screenHeight * 0.5 */
    private int centerY = 0;

    /**
     * Starts hidden. load sets visible only after it has loaded the tables, fonts, images and
     * texts that render reads.
     */
    public MainMenuScreen(GameEngine engine) {
        super(engine);
        visible = false;
        // Full-screen mode is requested on the engine's canvas here, so the canvas sizes that load
        // and render read later describe the full-screen area.
        engine.canvas.setFullScreenMode(true);
        this.gameEngine = engine;
    }

    /**
     * Paints one frame from the current state. Apart from textX, which several draws recompute
     * from listX or itemOffsets, it changes no navigation state.
     */
    public final void render(Graphics graphics) {
        // The whole canvas is cleared to black first, both for the prompt in state 6 and for the
        // menu below.
        graphics.setColor(0);
        graphics.fillRect(0, 0, engine.canvas.getWidth(), engine.canvas.getHeight());
        
        // State 6: two-choice prompt
        if (screenState == 6) {
            // The prompt branch returns at its end, so none of the menu layers, titles or the
            // dialog are drawn while screenState is 6.
            int screenW = ((Displayable)gameEngine.canvas).getWidth();
            int screenH = ((Displayable)gameEngine.canvas).getHeight();
            
            // pointerMode becomes 2 only through handleInput's state 6 first step, which also sets
            // toggleValue to 1.
            if (pointerMode == 2) {
                // Second step: three text rows around the screen center
                graphics.setColor(16777215);
                graphics.drawString((String)null, centerX, centerY - 25, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString((String)null, centerX, centerY, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString((String)null, centerX, centerY + 25, Graphics.TOP | Graphics.HCENTER);
            } else {
                // First step: single centered label
                graphics.setColor(16777215);
                graphics.drawString(
                        new StringBuffer()
                                .append((String)null)
                                .append((String)null)
                                .toString(),
                        (int)(screenW * 0.5F),
                        (int)(screenH * 0.5F),
                        Graphics.TOP | Graphics.HCENTER);
            }
            
            // Toggle indicator
            if (toggleValue == 0) {
                // toggleValue 0 highlights the label at the bottom-right corner and 1 the label at
                // the bottom-left; handleInput flips it on the direction bits.
                graphics.setColor(16737843);
            } else {
                graphics.setColor(16777215);
            }
            graphics.drawString((String)null, ((Displayable)gameEngine.canvas).getWidth(), ((Displayable)gameEngine.canvas).getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
            
            // Second option
            if (toggleValue == 1) {
                graphics.setColor(16737843);
            } else {
                graphics.setColor(16777215);
            }
            graphics.drawString((String)null, 0, screenH, Graphics.BOTTOM | Graphics.LEFT);
            return;
        }
        
        // Other states: draw background layers
        graphics.drawImage(this.images[0], 0, 0, 0);
        // The image index follows the order of imageIds, so images[4] is resource 1005. Layers 1
        // and 4 are placed at position entries 2 and 3, stored as the pairs positions[4..5] and
        // positions[6..7].
        graphics.drawImage(this.images[1], this.positions[4], this.positions[5], 0);
        graphics.drawImage(this.images[4], this.positions[6], this.positions[7], 0);

        // Menu title image
        if (this.menuPage != 0) {
            // Standard page title
            if(menuPage==6||menuPage==4){
              // Title image 3 is drawn on pages 4 and 6 and, in the else branch, on page 0; image
              // 2 is drawn on every page except 0.
              graphics.drawImage(this.images[3], this.positions[0], this.positions[1], 0);
            }
            graphics.drawImage(this.images[2], this.positions[2], this.positions[3], 0);
        } else {
            graphics.drawImage(this.images[3], this.positions[0], this.positions[1], 0);
            graphics.setColor(16777215);
            graphics.setFont(this.fonts[this.fontIds[0]]);
            
            // Only variant 5 draws an extra label on page 0. Index 75 is row 12 * 6 + 3 of table
            // 8, that row's text field, and 76 is its x field. The label is anchored at the
            // canvas's bottom-right corner, so the textX worked out from row 12 only carries over
            // to later draws.
            if (GameEngine.variant == 5) {
                int[] layoutX8 = this.layoutTables[8];
                int textIndex = layoutX8[75];
                if ((textIndex & 0x80000000) == 0) {
                    if (this.menuMode == 3) {
                        int deltaX = layoutX8[76] - this.positions[26];
                        this.textX = this.listX + deltaX;
                    }
                    graphics.drawString(this.texts[textIndex],
                            this.gameEngine.canvas.getWidth(),
                            this.gameEngine.canvas.getHeight(),
                            Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
        }

        // Dispatch to sub-page renderers (menu mode 3 = detail pages)
        if (this.menuMode == 3) {
            // Detail pages dispatch on the page number: 1 draws the options, 2 and 3 the scrolling
            // text lists, and 5 the key bindings. Any other page number draws nothing here.
            switch (this.menuPage) {
                case 1:
                    // Each option draws the table 8 row given by a base plus the current setting.
                    // Language 0 uses row 1 and any other value row 0. Sound on uses row 2 and off
                    // row 3, effects rows 4 and 5, level 0–2 rows 6–8 and difficulty 0–2 rows
                    // 9–11. For example, difficulty 2 draws row 11. setHighlight compares
                    // optionCursor with the option's index, not with its draw order.
                    setHighlight(graphics, this.optionCursor, (byte)0);
                    drawItem(graphics, 8, 0 + (this.gameEngine.settings.language == 0 ? 1 : 0), false);
                    // Item index 3: Level
                    setHighlight(graphics, this.optionCursor, (byte)3);
                    drawItem(graphics, 8, 6 + this.gameEngine.settings.level, false);
                    // Item index 1: Music
                    setHighlight(graphics, this.optionCursor, (byte)1);
                    drawItem(graphics, 8, 2 + (this.gameEngine.settings.soundEnabled ? 0 : 1), false);
                    // Item index 2: Effects
                    if (GameEngine.extendedMenu) {
                        setHighlight(graphics, this.optionCursor, (byte)2);
                        drawItem(graphics, 8, 4 + (this.gameEngine.settings.sfxOn ? 0 : 1), false);
                    }
                    // Item index 4: Difficulty
                    setHighlight(graphics, this.optionCursor, (byte)4);
                    drawItem(graphics, 8, 9 + this.gameEngine.settings.difficulty, false);
                    break;
                case 2:
                    drawRowOptions(graphics, 0);
                    break;
                case 3:
                    drawColumnOptions(graphics, (byte)0);
                    break;
                case 5:
                    // Each key row draws its table 10 label through drawItem, which in mode 3 sets
                    // textX from that row's x and listX. Then the key name from getKeyName is
                    // drawn at textX + positions[52], so the labels and the names slide together.
                    // Rows 0–4 pair with the left, right, up, down and fire settings, and row 5
                    // has no key name.
                    int[] layoutX10 = this.layoutTables[10];
                    if (this.menuMode == 3) {
                        int deltaX = layoutX10[4] - this.positions[26];
                        this.textX = this.listX + deltaX;
                    }

                    setHighlight(graphics, this.keyCursor, (byte)0);
                    drawItem(graphics, 10, 0, false);
                    graphics.drawString(this.gameEngine.canvas.getKeyName(this.gameEngine.settings.keyLeft), this.textX + this.positions[52], this.positions[54], 0);
                    
                    setHighlight(graphics, this.keyCursor, (byte)1);
                    drawItem(graphics, 10, 1, false);
                    graphics.drawString(this.gameEngine.canvas.getKeyName(this.gameEngine.settings.keyRight), this.textX + this.positions[52], this.positions[55], 0);
                    
                    setHighlight(graphics, this.keyCursor, (byte)2);
                    drawItem(graphics, 10, 2, false);
                    graphics.drawString(this.gameEngine.canvas.getKeyName(this.gameEngine.settings.keyUp), this.textX + this.positions[52], this.positions[56], 0);
                    
                    setHighlight(graphics, this.keyCursor, (byte)3);
                    drawItem(graphics, 10, 3, false);
                    graphics.drawString(this.gameEngine.canvas.getKeyName(this.gameEngine.settings.keyDown), this.textX + this.positions[52], this.positions[57], 0);
                    
                    setHighlight(graphics, this.keyCursor, (byte)4);
                    drawItem(graphics, 10, 4, false);
                    graphics.drawString(this.gameEngine.canvas.getKeyName(this.gameEngine.settings.keyFire), this.textX + this.positions[52], this.positions[58], 0);
                    
                    setHighlight(graphics, this.keyCursor, (byte)5);
                    drawItem(graphics, 10, 5, false);
                    break;
            }
        } else {
            drawList(graphics);
        }

        // Subtitle text
        int[] subtitleLayout = this.layoutTables[11];
        // The title text comes from field 3 of the master-table row for menuPage, and fields 4 and
        // 5 give its x and y. For example, page 6 reads index 39 for the text, 40 for x and 41 for
        // y.
        int subtitleText = subtitleLayout[this.menuPage * 6 + 3];
        if ((subtitleText & 0x80000000) == 0) {
            // compactTitle shifts the title 50 left and 15 up. In mode 2, x is measured from
            // itemOffsets[0] relative to positions[30], so the title slides with the first list
            // row. In modes 1 and 3 it is measured from listX relative to positions[26]. Mode -1
            // matches no branch and keeps the textX left by earlier draws.
            if (MenuConfig.compactTitle) {
                int offsetX = 0;
                if (this.menuMode == 2) {
                    offsetX = subtitleLayout[this.menuPage * 6 + 4] - 50 - this.positions[30];
                    this.textX = this.itemOffsets[0] + offsetX;
                } else if (this.menuMode == 1) {
                    offsetX = subtitleLayout[this.menuPage * 6 + 4] - 50 - this.positions[26];
                    this.textX = this.listX + offsetX;
                } else if (this.menuMode == 3) {
                    offsetX = subtitleLayout[this.menuPage * 6 + 4] - 50 - this.positions[26];
                    this.textX = this.listX + offsetX;
                }

                graphics.setColor(16737792);
                graphics.setFont(this.fonts[this.fontIds[6]]);
                graphics.drawString(this.texts[subtitleText], this.textX, subtitleLayout[this.menuPage * 6 + 5] - 15, Graphics.TOP | Graphics.HCENTER);
            } else {
                int offsetX = 0;
                if (this.menuMode == 2) {
                    offsetX = subtitleLayout[this.menuPage * 6 + 4] - this.positions[30];
                    this.textX = this.itemOffsets[0] + offsetX;
                } else if (this.menuMode == 1) {
                    offsetX = subtitleLayout[this.menuPage * 6 + 4] - this.positions[26];
                    this.textX = this.listX + offsetX;
                } else if (this.menuMode == 3) {
                    offsetX = subtitleLayout[this.menuPage * 6 + 4] - this.positions[26];
                    this.textX = this.listX + offsetX;
                }

                graphics.setColor(16737792);
                graphics.setFont(this.fonts[this.fontIds[6]]);
                graphics.drawString(this.texts[subtitleText], this.textX, subtitleLayout[this.menuPage * 6 + 5], Graphics.TOP | Graphics.HCENTER);
            }
        }

        // State 2: Dialog overlay
        if (this.screenState == 2) {
            // The dialog box fills the rectangle of position entries 24 and 25
            // (positions[48..51]). Static rows 1 and 2 of table 9 are drawn on it in black and row
            // 3 in white.
            graphics.setColor(10066329);
            graphics.setFont(this.fonts[this.fontIds[12]]);
            graphics.setColor(16737843);
            graphics.fillRect(this.positions[48], this.positions[49], this.positions[50], this.positions[51]);
            graphics.setColor(0);
            drawStaticItem(graphics, (byte)1, false);
            drawStaticItem(graphics, (byte)2, false);
            graphics.setColor(16777215);
            drawStaticItem(graphics, (byte)3, false);
        }
    }

    // ========== Internal Draw Methods ========
    /** List draw: iterates all items, draws each as text row */
    private void drawList(Graphics graphics) {
        // drawY starts at positions[33] and grows by positions[35] for each row, including rows
        // whose text is skipped, and each row's own y field is added to it.
        int drawY = this.positions[33];
        int currentOffsetX = 0;
        for (int i = 0; i < this.itemCount; i++) {
            int tableIndex = i * 6;
            int textIndex = this.layoutTables[this.menuPage][tableIndex + 3];
            // At rest, rows are centred at 72% of the canvas width, so 240 px gives 172. While
            // sliding, x is baseX - positions[30] + itemOffsets[i]. An offset equal to
            // positions[30] puts the row at its resting x, and larger offsets push it right. With
            // positions[30] = 100 and an offset of 130, the row sits 30 px right of baseX.
            int baseX = (int)(0.72 * this.engine.canvas.getWidth());
            int rowY = this.layoutTables[this.menuPage][tableIndex + 5];

            currentOffsetX = baseX - this.positions[30];
            // The selected row is white in the fontIds[2] font, and every other row is grey in the
            // fontIds[3] font.
            if (i == this.selectedItem) {
                graphics.setColor(16777215);
                graphics.setFont(this.fonts[this.fontIds[2]]);
            } else {
                graphics.setColor(10066329);
                graphics.setFont(this.fonts[this.fontIds[3]]);
            }

            // A text field with the sign bit set is skipped in both branches. The layout tables as
            // declared carry that bit, with the low bits counting up by one per row.
            if (this.scrollState == 0) {
                if ((textIndex & 0x80000000) == 0) {
                    graphics.drawString(this.texts[textIndex], baseX, rowY + drawY, Graphics.TOP | Graphics.HCENTER);
                }
            } else if ((textIndex & 0x80000000) == 0) {
                graphics.drawString(this.texts[textIndex], currentOffsetX + this.itemOffsets[i], rowY + drawY, Graphics.TOP | Graphics.HCENTER);
            }

            drawY += this.positions[35];
        }
    }

    /** 绘制静态项 */
    private void drawStaticItem(Graphics graphics, int itemIndex, boolean resetFlag) {
        // Static rows are drawn at their own table x and y, with no listX or offset shift, so the
        // dialog text does not move during slides.
        int[] staticLayout = this.layoutTables[9];
        int tableIndex = itemIndex * 6;
        int tableEntry = staticLayout[tableIndex + 3];
        if ((tableEntry & 0x80000000) == 0) {
            graphics.drawString(this.texts[tableEntry], staticLayout[tableIndex + 4], staticLayout[tableIndex + 5], Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** Item draw */
    private void drawItem(Graphics graphics, int tableRef, int itemIndex, boolean resetFlag) {
        // In mode 3, textX = listX + (row x - positions[26]), so a row sits at its layout x once
        // listX reaches positions[26] and is displaced by the remaining distance while sliding. In
        // other modes, textX keeps whatever value the last draw gave it.
        int[] dataTable = this.layoutTables[tableRef];
        int tableIndex = itemIndex * 6;
        int slotValue = dataTable[tableIndex + 3];

        int deltaX = 0;
        if ((slotValue & 0x80000000) == 0) {
            if (this.menuMode == 3) {
                deltaX = dataTable[tableIndex + 4] - this.positions[26];
                this.textX = this.listX + deltaX;
            }
            graphics.drawString(this.texts[slotValue], this.textX, dataTable[tableIndex + 5], Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Drops the menu's tables, images, texts and fonts, passes nextState to the engine and marks
     * the scene initialized.
     */
    public final void teardown() {
        this.visible = false;

        // Precondition: load has run. layoutTables and images are dereferenced without a null
        // check, unlike texts and fonts.
        for (int i = this.layoutTables.length - 1; i >= 0; i--) {
            this.layoutTables[i] = null;
        }
        this.layoutTables = null;

        for (int i = this.images.length - 1; i >= 0; i--) {
            this.images[i] = null;
        }
        this.images = null;

        if (this.texts != null) {
            for (int i = 0; i < this.texts.length; i++) {
                this.texts[i] = null;
            }
            this.texts = null;
        }

        this.itemOffsets = null;

        if (this.fonts != null) {
            for (int i = 0; i < this.fonts.length; i++) {
                this.fonts[i] = null;
            }
            this.fonts = null;
        }
        this.fontIds = null;
        this.positions = null;

        this.cachedText1 = null;
        this.cachedText2 = null;
        this.cachedText3 = null;
        this.cachedText4 = null;
        this.cachedText5 = null;
        this.cachedText6 = null;
        this.cachedText7 = null;
        this.gameEngine = null;

        // nextState was set by handleInput: 4 from the start item, and 4 or 3 from page 4
        // depending on hasSave. It stays 0 if the screen is torn down any other way.
        this.engine.nextScene = this.nextState;
        this.initialized = true;

        // A collection is requested after the references above are dropped. The calling thread
        // then blocks for 500 ms, and an interrupt only prints its trace.
        System.gc();

        try {
            Thread.currentThread();
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads everything the screen needs, and the order matters. The position and font tables must
     * be read before setViewport and the list setup index positions, and texts must be loaded before
     * entries 19 and 33 are replaced.
     */
    public final void load() {
        // The sizes and centres are cached once here. The prompt's text rows use centerX and
        // centerY, so they do not follow a later change of canvas size.
        this.screenWidth = this.gameEngine.canvas.getWidth();
        this.screenHeight = this.gameEngine.canvas.getHeight();
        this.centerX = (int)(this.screenWidth * 0.5F);
        this.centerY = (int)(this.screenHeight * 0.5F);

        DataTableReader reader = null;
        // Language 1 selects the _EN files and any other value the _CH files. The position file is
        // loaded for group 3 and then group 2, the two groups that acceptsEvent and onFrameEntry
        // store into fontIds and positions. The text reader opened here is closed after the ids
        // and strings are read.
        if (this.gameEngine.settings.language == 1) {
            loadResource("/mainmenupos_EN.sbt", 3);
            loadResource("/mainmenupos_EN.sbt", 2);

            reader = new DataTableReader(getClass().getResourceAsStream("/text_EN.sbt"));
        } else {
            loadResource("/mainmenupos_CH.sbt", 3);
            loadResource("/mainmenupos_CH.sbt", 2);

            reader = new DataTableReader(getClass().getResourceAsStream("/text_CH.sbt"));
        }

        this.gameEngine.frameDelay = 60;
        // Shifting a position index left by one gives the x slot of that entry. For example, 18 <<
        // 1 = 36, so setViewport receives entry 18's x, entry 19's x and y (38 and 39) and entry
        // 20's y (41).
        this.gameEngine.setViewport(this.positions[this.posIndexA << 1], 
                   this.positions[this.posIndexB << 1], 
                   this.positions[(this.posIndexB << 1) + 1], 
                   this.positions[(this.posIndexC << 1) + 1]);
        // The engine's frame timing is set before the tables are attached: frameDelay to 60 here,
        // and frameLimit to 35 at the end of load.
        this.gameEngine.setLayer(14, 0);

        // Initialize 12 layout table pointers
        this.layoutTables = new int[12][];
        // Slots 0, 4 and 6 hold the page tables, and 7–11 hold the shared tables. Slots 1, 2, 3
        // and 5 stay null, so enterSubMenu gives those detail pages an itemCount of 0.
        this.layoutTables[0] = layoutRoot;
        this.layoutTables[4] = layoutSlots;
        this.layoutTables[6] = layoutKeys;
        this.layoutTables[7] = layoutRowOptions;
        this.layoutTables[8] = layoutOptionValues;
        this.layoutTables[11] = layoutMain;
        this.layoutTables[9] = layoutList;
        this.layoutTables[10] = layoutKeyBindings;

        // Font.getFont takes face, style and size. With the standard constants, style 4 is
        // underlined, 1 is bold and 0 is plain, while size 16 is large, 0 is medium and 8 is
        // small. The values in fontIds index this array, so they must stay within 0–8.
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

        // Each image is read from "/" plus its id, for example "/1000". An IOException is printed
        // and leaves that slot null.
        int imageCount = this.imageIds.length;
        this.images = new Image[imageCount];
        for (int i = 0; i < imageCount; i++) {
            try {
                this.images[i] = Image.createImage("/" + this.imageIds[i]);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            // The same ids and pairs are passed to the engine for every static layout
            // table, including the master table.
            int[] ids = reader.readTable(48);
            // The text indexes used by every draw method are positions in the texts array filled
            // here. If an IOException is thrown before this line completes, texts stays null and
            // the later assignments to entries 19 and 33 cannot run.
            this.texts = reader.readStrings(ids);

            int[] pairs = reader.readIntPairs(ids);
            GameEngine.setMasterLayout(layoutMain, ids, pairs);
            GameEngine.loadTable(0, layoutRoot, ids, pairs);
            GameEngine.loadTable(4, layoutSlots, ids, pairs);
            GameEngine.loadTable(6, layoutKeys, ids, pairs);
            GameEngine.loadTable(7, layoutRowOptions, ids, pairs);
            GameEngine.loadTable(8, layoutOptionValues, ids, pairs);
            GameEngine.loadTable(9, layoutList, ids, pairs);
            GameEngine.loadTable(10, layoutKeyBindings, ids, pairs);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // mode, acceptsInput and visible are set only after the tables, fonts and images above are
        // in place. The screen opens on page 0 with visibleRows (5) items, which matches the five
        // rows of layoutRoot.
        this.mode = 2;
        this.acceptsInput = true;
        this.visible = true;
        this.menuPage = 0;
        this.itemCount = this.visibleRows;
        // listX starts at positions[27], the point from which detail pages slide in and which
        // loadMenuPage restores.
        this.listX = this.positions[27];

        // All five offsets start at positions[30], the value that drawList treats as no
        // displacement.
        this.itemOffsets = new int[this.itemCount];
        for (int i = 0; i < this.itemCount; i++) {
            this.itemOffsets[i] = this.positions[30];
        }

        // This replaces the field's initial value of 3, so the first input goes to the menu branch
        // rather than to key-sequence input.
        this.screenState = 1;

        try {
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Default key configuration
        if (!this.gameEngine.settings.keysSet) {
            this.gameEngine.settings.keyLeft = GameEngine.defaultKey1;
            this.gameEngine.settings.keyRight = GameEngine.defaultKey2;
            this.gameEngine.settings.keyUp = GameEngine.defaultKey3;
            this.gameEngine.settings.keyDown = GameEngine.defaultKey4;
            this.gameEngine.settings.keyFire = GameEngine.defaultKey5;
            this.gameEngine.settings.keysSet = true;
            this.gameEngine.settings.saveRequested = 1;
            this.gameEngine.settings.apply();
        }

        if (GameEngine.demoMode == 1) {
          this.screenState = 1;
        }

        // Entries 33 and 19 are replaced after readStrings, so these literals take the place of
        // whatever the text file held. '$' ends each entry, which is the separator that
        // drawRowOptions and drawColumnOptions split on.
        this.texts[33] = "\u5de6\u8f6f\u952e---\u786e\u5b9a$\u53f3\u8f6f\u952e---\u8fd4\u56de$3D\u8857\u5934\u7bee\u7403.$\u6e38\u620f\u5c06\u4f1a$\u7ed9\u60a8\u5e26\u6765\u7a7a\u524d\u7684$\u89c6\u89c9\u9707\u64bc!$\u5b83\u7eaf\u6b63\u7684$3D\u6280\u672f$\u6beb\u65e0\u7591\u95ee\u7684\u5c06\u4f1a$\u5f81\u670d\u60a8\u7684\u773c\u7403.$\u60a8\u80af\u5b9a\u4f1a\u6ee1\u610f\u7684!!$3D \u8857\u5934\u7bee\u7403$-Example Studio$";

        this.texts[19] = "3D\u8857\u5934\u7bee\u7403$\u7248\u672c:1.0$\u53d1\u884c\u5546:$Sample$Publisher$\u5f00\u53d1\u5546:$Example$Studio$\u5ba2\u670d\u7535\u8bdd:$(000)000-00000000$\u5ba2\u670d\u90ae\u7bb1:$sales@$studio.example$";
        // Distribution variant 3 text
        if (GameEngine.variant == 3) {
            this.texts[19] = "3D\u8857\u5934\u7bee\u7403$\u7248\u672c:1.0$\u53d1\u884c\u5546:$Demo Portal$Demo Portal\u662f$Demo Media\u65d7\u4e0b\u7684$\u5927\u578b\u667a\u80fd\u624b\u673a$\u95e8\u6237\u7f51\u7ad9$ www.portal.example$\u5ba2\u670d\u7535\u8bdd\uff1a$000-000-0000$\u5ba2\u670d\u90ae\u7bb1\uff1a$help@media.example$\u5f00\u53d1\u5546:$Example$Studio$\u5ba2\u670d\u7535\u8bdd:$(000)000-00000000$\u5ba2\u670d\u90ae\u7bb1:$sales@$studio.example$";
        } else if (GameEngine.variant == 5) {
            // Distribution variant 5 copyright/customer service text
            this.texts[19] = "3D\u8857\u5934\u7bee\u7403$\u7248\u672c:1.0$\u7248\u6743\u4fe1\u606f\u4e3a:$Sample Tech$Company$\u5ba2\u670d\u7535\u8bdd\uff1a$000-11111111$\u5ba2\u670dEMAIL\uff1a$service@tech.example$\u516c\u53f8\u7f51\u7ad9:$http://www.tech.example$\u5f00\u53d1\u5546:$Example$Studio$\u5ba2\u670d\u7535\u8bdd:$000-00000000$\u5ba2\u670d\u90ae\u7bb1:$sales@$studio.example$";
        }

        this.gameEngine.refresh();
        this.gameEngine.frameLimit = 35;
    }

    /**
     * Always returns 0.
     */
    public final int resolveNext() {
        return 0;
    }

    public final boolean acceptsEvent(int group, int count) {
        // Group 2 allocates positions and group 3 allocates fontIds, each with room for count (x,
        // y) pairs, so a count of 30 gives 60 shorts. Every group, including unhandled ones,
        // returns true.
        if (group == 2) {
            this.positions = new short[count << 1];
        } else if (group == 3) {
            this.fontIds = new short[count << 1];
        }
        return true;
    }

    /**
     * Writes into the array that acceptsEvent allocated for the same group, so acceptsEvent must
     * run first for that group, and index must be below its count.
     */
    public final void onFrameEntry(int group, int index, short x, short y) {
        if (group == 2) {
            // Entry index is stored as the pair (x, y) at 2*index and 2*index+1; entry 3 lands at 6
            // and 7.
            index <<= 1;
            this.positions[index] = x;
            this.positions[index + 1] = y;
        } else if (group == 3) {
            index <<= 1;
            this.fontIds[index] = x;
            this.fontIds[index + 1] = y;
        }
    }

    /**
     * On page 4 with demoMode 0, this gates whether the selected slot changes gameVariant.
     */
    private boolean hasPendingAction() {
        return this.gameEngine.pointerActive != 0;
    }

    public final void handleInput(int keyEvent) {
        // screenState 1 is menu navigation, 2 the dialog, 3 key-sequence input and 6 the two-step
        // prompt. Any other value ignores input.
        switch(this.screenState){
            case 1:
                // List pages (mode 2) run through three phases held in scrollState: 0 handles
                // cursor, confirm and back, 2 slides the rows out, and 1 slides them in.
                if (this.menuMode == 2) {
                    if (this.scrollState == 0) {
                        // Mask 0x10010 moves up and 0x220 moves down, the same masks
                        // moveOptionCursor uses. Both wrap, so up from item 0 selects itemCount -
                        // 1.
                        if ((GameEngine.keyState & 0x10010) != 0) {
                            this.selectedItem--;
                            if (this.selectedItem < 0) {
                                this.selectedItem = this.itemCount - 1;
                            }
                        } else if ((GameEngine.keyState & 0x220) != 0) {
                            this.selectedItem++;
                            if (this.selectedItem > this.itemCount - 1) {
                                this.selectedItem = 0;
                            }
                        } else if ((GameEngine.keyState & GameEngine.confirmKey) != 0) {
                            // Confirm button pressed
                            if(this.menuPage==0){
                                // The exit item leaves through navigator.back. Variant 3 calls it
                                // once and breaks, variant 5 reaches it twice, and other variants
                                // once.
                                if(this.selectedItem==4){//退出
                                   if(GameEngine.variant==3){
                                       this.gameEngine.navigator.back();
                                        break;
                                    }else if(GameEngine.variant==5) {
                                       this.gameEngine.navigator.back();
                                    }
                                    this.gameEngine.navigator.back();

                                    break;
                                }else if(this.selectedItem==0){
                                  // Start: both branches do the same thing, hiding the screen and
                                  // leaving for scene 4 with gameVariant 0.
                                  if(GameEngine.demoMode==0){

                                      this.visible = false;
                                      this.nextState = 4;
                                      this.mode = 3;
                                      //进入游戏
                                      GameEngine.gameVariant=0;

                                      break;
                                  }else{
                                      GameEngine.gameVariant=0;

                                      this.visible = false;

                                      this.nextState = 4;

                                      this.mode = 3;

                                      break;
                                  }


                                }
                            }else if(this.menuPage==4){
                                // The page 4 slot picks gameVariant 0, 1 or 2, which changes only
                                // in demo mode or when hasPendingAction is true. Every confirm on
                                // this page then hides the screen and chooses scene 4 without a
                                // save or 3 with one.
                                if(this.selectedItem==0){
                                   if(GameEngine.demoMode==0){
                                       if(this.hasPendingAction()){
                                           GameEngine.gameVariant=0;
                                       }
                                   }else{
                                       GameEngine.gameVariant=0;
                                   }

                                }else if(this.selectedItem==1){
                                  if(GameEngine.demoMode==0){
                                      if(this.hasPendingAction()){
                                          GameEngine.gameVariant=1;
                                      }
                                  }else{
                                      GameEngine.gameVariant=1;
                                  }

                                }else if(this.selectedItem==2){
                                  if(GameEngine.demoMode==0){
                                      if(this.hasPendingAction()){
                                          GameEngine.gameVariant=2;
                                      }
                                  }else{
                                      GameEngine.gameVariant=2;
                                  }

                                }
                                this.visible = false;
                                this.mode = 3;
                                if(GameEngine.hasSave==false){
                                  this.nextState = 4;
                                }else{
                                    this.nextState = 3;
                                }
                                this.mode = 3;

                                break;
                            }
                            // Any other confirm on a list page starts the slide-out. transition 2
                            // opens the row's target afterwards, and pendingDirection 1 makes a
                            // detail page, once opened, slide listX in from positions[27].
                            this.pendingDirection = 1;
                            this.transition = 2;
                            this.scrollState = 2;
                        }
                        // Back is tested after the confirm chain on the same call, so it overrides
                        // a pending confirm by setting transition to 1. On page 0, back only
                        // activates the extension, and only for variant 5.
                        if ((GameEngine.keyState & GameEngine.backKey) != 0) {
                            if(this.menuPage!=0){
                                this.transition = 1;
                                this.listX = this.positions[27];
                                this.scrollState = 2;

                            }else{
                                if(GameEngine.variant==5){
                                    this.engine.extension.activate();
                                }
                            }
                        }
                    } else if (this.scrollState == 2) {
                        // Slide-out moves each row 15 right, capped at positions[31]. Row i+1 is
                        // then held at positions[30] while row i is less than 35 past it, so rows
                        // leave one after another. Starting at P, the first call leaves row 0 at
                        // P+15 with the others reset to P. The second call leaves row 0 at P+30
                        // and row 1 reset. The third leaves row 0 at P+45, row 1 at P+15 and row 2
                        // reset.
                        int i1;
                        for (i1 = 0; i1 < this.itemCount; i1++) {
                            if (this.itemOffsets[i1] + 15 > this.positions[31]) {
                                this.itemOffsets[i1] = this.positions[31];
                            } else {
                                this.itemOffsets[i1] += 15;
                            }
                        }

                        for (i1 = 0; i1 < this.itemCount - 1; i1++) {
                            if (this.itemOffsets[i1] < this.positions[30] + 35) {
                                this.itemOffsets[i1 + 1] = this.positions[30];
                            }
                        }

                        // The page changes only when the last row has reached positions[31], after
                        // every earlier row is already out.
                        if (this.itemOffsets[this.itemCount - 1] < this.positions[31]) {
                            return;
                        }

                        if (this.transition == 1) {
                            loadMenuPage();
                            this.selectedItem = this.returnItem;
                        } else if (this.transition == 2) {
                            // Target page of the selected item
                            this.menuPage = this.layoutTables[this.menuPage][this.selectedItem * 6 + 1];
                            if (this.menuPage == -1) {
                                this.itemCount = 0;
                                this.menuMode = -1;
                            } else {
                                enterSubMenu();
                            }

                            // The cursor of the page being left is saved so loadMenuPage can
                            // restore it on the way back, and the new page opens on item 0.
                            this.returnItem = this.selectedItem;
                            this.selectedItem = 0;
                        }

                        this.transition = 0;
                        // After a page change the rows slide in. On detail pages scrollState stays
                        // 1 while the mode 3 branch runs, and on the return to a list page the
                        // rows slide in from positions[31], where the slide-out left them.
                        this.scrollState = 1;
                    } else if (this.scrollState == 1) {
                        int i1;
                        // Slide-in mirrors slide-out. Each row moves 15 left, floored at
                        // positions[30], and row i+1 is held at positions[31] until row i is more
                        // than 35 to its left. The phase ends when the last row reaches
                        // positions[30].
                        for (i1 = 0; i1 < this.itemCount; i1++) {
                            if (this.itemOffsets[i1] - 15 < this.positions[30]) {
                                this.itemOffsets[i1] = this.positions[30];
                            } else {
                                this.itemOffsets[i1] -= 15;
                            }
                        }

                        for (i1 = 0; i1 < this.itemCount - 1; i1++) {
                            if (this.itemOffsets[i1] > this.positions[31] - 35) {
                                this.itemOffsets[i1 + 1] = this.positions[31];
                            }
                        }

                        if (this.itemOffsets[this.itemCount - 1] <= this.positions[30]) {
                            this.scrollState = 0;
                        }
                    }
                } else if (this.menuMode == 1) {
                    // pendingDirection 0 routes keys to the key-binding cursor on page 5 and to
                    // the option and list cursors otherwise. 1 slides listX left by 15 per call:
                    // from 200 with positions[26] = 20, it goes 185, 170 and so on down to 35,
                    // then snaps to 20 because 35 - 15 is not above 20. 2 slides right until
                    // positions[27] and then returns to the parent page.
                    if (this.pendingDirection == 0) {
                        if (this.menuPage == 5) {
                            moveKeyCursor();
                        } else {
                            moveOptionCursor();
                        }
                        break;
                    } else if (this.pendingDirection == 1) {
                        if (this.listX - 15 > this.positions[26]) {
                            this.listX -= 15;
                        } else {
                            this.pendingDirection = 0;
                            this.listX = this.positions[26];
                        }
                    } else if (this.pendingDirection == 2) {
                        if (this.listX < this.positions[27]) {
                            this.listX += 15;
                        } else {
                            this.transition = 1;
                            this.listX = this.positions[27];
                        }
                    }

                    // loadMenuPage switches to the parent page and resets listX. Restoring
                    // selectedItem and clearing both flags lets the list page resume with its old
                    // cursor.
                    if (this.transition == 1) {
                        loadMenuPage();
                        this.selectedItem = this.returnItem;
                        this.pendingDirection = 0;
                        this.transition = 0;
                    }
                } else if (this.menuMode == 3) {
                    // Same as mode 1, except that the back slide stops at positions[29] instead of
                    // positions[27].
                    if (this.pendingDirection == 0) {
                        if (this.menuPage == 5) {
                            moveKeyCursor();
                        } else {
                            moveOptionCursor();
                        }
                        break;
                    } else if (this.pendingDirection == 1) {
                        if (this.listX - 15 > this.positions[26]) {
                            this.listX -= 15;
                        } else {
                            this.pendingDirection = 0;
                            this.listX = this.positions[26];
                        }
                    } else if (this.pendingDirection == 2) {
                        if (this.listX < this.positions[29]) {
                            this.listX += 15;
                        } else {
                            this.transition = 1;
                            this.listX = this.positions[29];
                        }
                    }

                    if (this.transition == 1) {
                        loadMenuPage();
                        this.selectedItem = this.returnItem;
                        this.pendingDirection = 0;
                        this.transition = 0;
                    }
                }
                break;
            case 2:
                // Confirm closes the dialog. It clears confirmLatched and busy and returns to menu
                // navigation.
                if ((GameEngine.keyState & GameEngine.confirmKey) != 0) {
                    this.confirmLatched = false;
                    this.busy = false;
                    this.screenState = 1;
                }
                break;
            case 3:
                // A result of 6 from KeyInput.advance resets the sequence and returns to the menu,
                // and 10 leaves through navigator.back. Any other result stays in state 3.
                switch(KeyInput.advance(GameEngine.keyState)){
                case 6:
                    KeyInput.reset();
                    this.screenState = 1;
                    break;
                case 10:
                    this.gameEngine.navigator.back();
                    break;
            }
                break;
            case 6:
                // In the first prompt step, bits 4 or 16 and bits 8 or 32 both flip the
                // highlighted choice. When bit 1 is clear, bit 2, or bit 64 with choice 0
                // highlighted, moves to the second step with choice 1 highlighted.
                if (this.pointerMode == 1) {
                    if ((GameEngine.keyState & 4) != 0 || (GameEngine.keyState & 16) != 0) {
                        this.toggleValue = this.toggleValue == 0 ? (byte)1 : (byte)0;
                    } else if ((GameEngine.keyState & 8) != 0 || (GameEngine.keyState & 32) != 0) {
                        this.toggleValue = this.toggleValue == 0 ? (byte)1 : (byte)0;
                    } else if ((GameEngine.keyState & 1) == 0) {
                        if ((GameEngine.keyState & 2) != 0) {
                            this.pointerMode = 2;
                            this.toggleValue = 1;
                        } else if ((GameEngine.keyState & 64) != 0 && this.toggleValue == 0) {
                            this.pointerMode = 2;
                            this.toggleValue = 1;
                        }
                    }
                } else {
                    // In the second step, bit 1 activates the extension and bit 2 calls
                    // navigator.back. Bit 64 acts on the highlighted choice: 0 calls
                    // navigator.back and 1 activates the extension.
                    if ((GameEngine.keyState & 4) != 0 || (GameEngine.keyState & 16) != 0) {
                        this.toggleValue = this.toggleValue == 0 ? (byte)1 : (byte)0;
                    } else if ((GameEngine.keyState & 8) != 0 || (GameEngine.keyState & 32) != 0) {
                        this.toggleValue = this.toggleValue == 0 ? (byte)1 : (byte)0;
                    } else if ((GameEngine.keyState & 1) != 0) {
                        this.engine.extension.activate();
                    } else if ((GameEngine.keyState & 2) != 0) {
                        this.gameEngine.navigator.back();
                    } else if ((GameEngine.keyState & 64) != 0) {
                        if (this.toggleValue == 0) {
                            this.gameEngine.navigator.back();
                        } else {
                            this.engine.extension.activate();
                        }
                    }
                }
        }
    }

    /**
     * Back sets pendingDirection 2 so the detail page slides out. Bits 32 or 8 step forward and
     * bits 16 or 4 step back, wrapping over rows 0–5. Only the cursor changes here; the bindings
     * are not.
     */
    private void moveKeyCursor() {
        if ((GameEngine.keyState & GameEngine.backKey) != 0) {
            this.pendingDirection = 2;
        } else if ((GameEngine.keyState & 32) != 0 || (GameEngine.keyState & 8) != 0) {
            if (this.keyCursor == 5) {
                this.keyCursor = 0;
            } else {
                this.keyCursor++;
            }
        } else if ((GameEngine.keyState & 16) != 0 || (GameEngine.keyState & 4) != 0) {
            if (this.keyCursor == 0) {
                this.keyCursor = 5;
            } else {
                this.keyCursor--;
            }
        }
    }

    private void moveOptionCursor() {
        // Back resets both list cursors and both scroll offsets, so pages 2 and 3 reopen at their
        // first entry.
        if ((GameEngine.keyState & GameEngine.backKey) != 0) {
            this.pendingDirection = 2;
            this.rowCursor = this.colCursor = this.rowScrollOffset = this.colScrollOffset = 0;
            return;
        } else if ((GameEngine.keyState & GameEngine.confirmKey) != 0) {
            // Confirm changes only the option under the cursor, and only on page 1. Cursor 0
            // (language) has no action; level and difficulty cycle 0, 1, 2, 0. Any confirm there
            // requests a save and applies the settings.
            if(this.menuPage==1){
                if(this.optionCursor==0){

                }else if(this.optionCursor==1){
                    //音乐开关控制；
                    this.gameEngine.settings.soundEnabled=!this.gameEngine.settings.soundEnabled;
                }else if(this.optionCursor==3){
                    //关卡等级；
                    this.gameEngine.settings.level = (byte)(this.gameEngine.settings.level == 0 ? 1 : (this.gameEngine.settings.level == 1 ? 2 : 0));
                }else if(this.optionCursor==4){
                    //游戏难度
                    this.gameEngine.settings.difficulty = (byte)(this.gameEngine.settings.difficulty == 0 ? 1 : (this.gameEngine.settings.difficulty == 1 ? 2 : 0));
                }else if(this.optionCursor==2){
                    //音效开关控制；
                    this.gameEngine.settings.sfxOn=!this.gameEngine.settings.sfxOn;
                }
                this.gameEngine.settings.saveRequested = 1;
                this.gameEngine.settings.apply();
            }

            return;
        } else {
            // 65536 + 16 is the up mask 0x10010, the same one handleInput uses on list pages.
            if ((GameEngine.keyState & 65536 + 16) != 0) {
                if (this.menuPage == 1) {
                    if (this.optionCursor == 0) {
                        this.optionCursor = 4;
                    } else if (GameEngine.extendedMenu) {
                        this.optionCursor--;
                    } else {
                        // Without the extended entry, index 2 is skipped
                        if (this.optionCursor == 3) {
                            // Without extendedMenu, up from 3 lands on 1, skipping the effects row
                            // that render does not draw.
                            this.optionCursor = (byte)(this.optionCursor - 2);
                        } else {
                            this.optionCursor--;
                        }
                    }
                } else if (this.menuPage == 2) {
                    // Moving up from the first visible entry scrolls the window up one first. For
                    // example, offset 3 and cursor 3 become offset 2 and cursor 2.
                    if (this.rowCursor > 0) {
                        if (this.rowCursor == this.rowScrollOffset) {
                            this.rowScrollOffset--;
                        }
                        this.rowCursor--;
                    }
                } else if (this.menuPage == 3) {
                    if (this.colCursor > 0) {
                        if (this.colCursor == this.colScrollOffset) {
                            this.colScrollOffset--;
                        }
                        this.colCursor--;
                    }
                }
                // A fresh press resets the hold counter and turns auto-repeat off until five more
                // calls have passed.
                this.holdTicks = 0;
                this.repeatReady = false;
            } else if ((GameEngine.keyState & 512 + 32) != 0) {
                if (this.menuPage == 1) {
                    if (this.optionCursor == 4) {
                        this.optionCursor = 0;
                    } else if (GameEngine.extendedMenu) {
                        this.optionCursor++;
                    } else {
                        // Without the extended entry, index 2 is skipped
                        if (this.optionCursor == 1) {
                            // Without extendedMenu, down from 1 lands on 3.
                            this.optionCursor = (byte)(this.optionCursor + 2);
                        } else {
                            this.optionCursor++;
                        }
                    }
                } else if (this.menuPage == 2) {
                    // rowOptionCount is -1 until drawRowOptions counts the entries, so the cursor
                    // cannot move before the list has been drawn once. With 8 entries, offset 0
                    // and cursor 4, moving down gives cursor 5, which equals 0 + 5, so the offset
                    // becomes 1 and entries 1–5 show.
                    if (this.rowCursor < this.rowOptionCount - 1) {
                        this.rowCursor++;
                        if (this.rowCursor == this.rowScrollOffset + this.visibleRows) {
                            this.rowScrollOffset++;
                        }
                    }
                } else if (this.menuPage == 3) {
                    if (this.colCursor < this.colOptionCount - 1) {
                        this.colCursor++;
                        if (this.colCursor == this.colScrollOffset + this.visibleRows) {
                            this.colScrollOffset++;
                        }
                    }
                }
                this.holdTicks = 0;
                this.repeatReady = false;
            } else if (!this.repeatReady) {
                this.holdTicks++;
                if (this.holdTicks >= 5) {
                    this.repeatReady = true;
                }
            } else if ((GameEngine.heldKeys & 16) != 0 & this.repeatReady) {
                if (this.menuPage == 2) {
                    if (this.rowCursor > 0) {
                        if (this.rowCursor == this.rowScrollOffset) {
                            this.rowScrollOffset--;
                        }
                        this.rowCursor--;
                    }
                } else if (this.menuPage == 3 && this.colCursor > 0) {
                    if (this.colCursor == this.colScrollOffset) {
                        this.colScrollOffset--;
                    }
                    this.colCursor--;
                }
            } else if ((GameEngine.heldKeys & 32) != 0 & this.repeatReady) {
                if (this.menuPage == 2) {
                    if (this.rowCursor < this.rowOptionCount - 1) {
                        this.rowCursor++;
                        if (this.rowCursor == this.rowScrollOffset + this.visibleRows) {
                            this.rowScrollOffset++;
                        }
                    }
                } else if (this.menuPage == 3 && this.colCursor < this.colOptionCount - 1) {
                    this.colCursor++;
                    if (this.colCursor == this.colScrollOffset + this.visibleRows) {
                        this.colScrollOffset++;
                    }
                }
            }
        }
    }

    // ========== Page Navigation ========
    /** Reads the mode and item count of the current page */
    private void enterSubMenu() {
        // Page mode comes from the master layout table
        this.menuMode = this.layoutTables[11][this.menuPage * 6 + 2];
        // The item count is the table length divided by six, or 0 for pages with no table.
        // compactMode limits page 4 to its first two slots.
        if (this.layoutTables[this.menuPage] != null) {
            this.itemCount = this.layoutTables[this.menuPage].length / 6;
        } else {
            this.itemCount = 0;
        }
        if (GameEngine.compactMode && this.menuPage == 4) {
            this.itemCount = 2;
        }
    }

    /** Returns to the parent page */
    private void loadMenuPage() {
        // Parent page comes from the master layout table
        int previousPage = this.menuPage;
        // The parent page comes from column 1 of the master table, for example page 2 returns to 6
        // and page 6 returns to 0.
        this.menuPage = this.layoutTables[11][this.menuPage * 6 + 1];

        enterSubMenu();
        // Returning from page 6 or page 4 selects root item 3 or 1, the items that open those
        // pages. The saved returnItem was overwritten when the user went one level deeper, for
        // example from page 6 into page 2. Other pages keep the saved value.
        if (previousPage == 6) {
            this.returnItem = 3;
        } else if (previousPage == 4) {
            this.returnItem = 1;
        }

        this.listX = this.positions[27];
        // Both counts go back to -1, so the next draw of page 2 or page 3 counts its entries
        // again.
        this.rowOptionCount = this.colOptionCount = -1;
    }

    // ========== Cursor/Navigation State ========
    /** Cursor in the page 2 list */
    private byte rowCursor = 0;
    /** Cursor in the page 3 list */
    private byte colCursor = 0;
    /** First visible entry of the page 2 list */
    private byte rowScrollOffset = 0;
    /** First visible entry of the page 3 list */
    private byte colScrollOffset = 0;
    /** Key hold tick counter */
    private int holdTicks = 0;
    /** Auto-repeat enabled after the hold delay */
    private boolean repeatReady = true;
    /** Entry count of the page 2 list, -1 until counted */
    private byte rowOptionCount = -1;
    /** Entry count of the page 3 list, -1 until counted */
    private byte colOptionCount = -1;
    /** Flag cleared when the dialog closes */
    private boolean confirmLatched = false;
    /** Text separator character */
    private char separator = '$';

    private void setHighlight(Graphics graphics, byte cursorPos, byte itemPos) {
        // The entry under the cursor is white in the fontIds[7] font, and every other entry is
        // grey in the fontIds[8] font.
        if (cursorPos == itemPos) {
            graphics.setColor(16777215);
            graphics.setFont(this.fonts[this.fontIds[7]]);
        } else {
            graphics.setColor(10066329);
            graphics.setFont(this.fonts[this.fontIds[8]]);
        }
    }

    private void drawColumnOptions(Graphics graphics, int mode) {
        // The page 3 list text is the text field of table 9 row 0; rows 1–3 of the same table hold
        // the dialog labels.
        int[] layoutX9 = this.layoutTables[9];
        int textIndex = layoutX9[3];
        if ((textIndex & 0x80000000) == 0) {
            int optionCount = 0;
            int lineStart = 0;
            int scrollSlot = 0;
            int subStart = -1;
            int optionIndex = 0;

            // Each '$' closes one entry, so any characters after the last '$' are never counted or
            // drawn.
            for (int i = 0; i < this.texts[textIndex].length(); i++) {
                if (this.separator == this.texts[textIndex].charAt(i)) {
                    optionCount++;
                }
            }

            // The count is stored only while it is still -1, which moveOptionCursor uses as the
            // lower bound for the cursor.
            if (this.colOptionCount == -1) {
                this.colOptionCount = (byte)optionCount;
            }

            for (int i = 0; i < this.texts[textIndex].length(); i++) {
                if (this.separator == this.texts[textIndex].charAt(i)) {
                    // Only entries with index from colScrollOffset to colScrollOffset + 4 are
                    // drawn. Each takes the next slot, at y = positions[11] + slot *
                    // positions[13].
                    if (optionIndex >= this.colScrollOffset && optionIndex <= this.colScrollOffset + this.visibleRows - 1) {
                        graphics.setFont(this.fonts[this.fontIds[9]]);
                        if (this.colScrollOffset + scrollSlot == this.colCursor) {
                            graphics.setColor(6404055);
                        } else {
                            graphics.setColor(16777215);
                        }

                        // subStart is the previous '$' position, or -1 before the first. For
                        // "ab$cd$", the first entry ends at i = 2 with start 0 and length 2 - (-1)
                        // - 1 = 2, and the second ends at i = 5 with start 3 and length 2.
                        int entryLength = i - subStart - 1;
                        int deltaX = 0;

                        // In mode 3, x is row 0's x field relative to positions[28], shifted by
                        // listX, so the list slides with the page.
                        if (this.menuMode == 3) {
                            deltaX = layoutX9[4] - this.positions[28];
                            this.textX = (short)(this.listX + deltaX);
                        }

                        graphics.drawSubstring(this.texts[textIndex], lineStart, entryLength, this.textX,
                                this.positions[11] + scrollSlot * this.positions[13], Graphics.TOP | Graphics.HCENTER);
                        scrollSlot++;
                    }

                    subStart = i;
                    lineStart = i + 1;
                    optionIndex++;
                }
            }
        }
    }

    private void drawRowOptions(Graphics graphics, int mode) {
        // Works like drawColumnOptions for page 2, with the text from table 7 row 0, the
        // fontIds[10] font and the row cursor, offset and count.
        int[] layoutX7 = this.layoutTables[7];
        int textIndex = layoutX7[3];
        if ((textIndex & 0x80000000) == 0) {
            int optionCount = 0;
            int lineStart = 0;
            int scrollSlot = 0;
            int subStart = -1;
            int optionIndex = 0;

            for (int i = 0; i < this.texts[textIndex].length(); i++) {
                if (this.separator == this.texts[textIndex].charAt(i)) {
                    optionCount++;
                }
            }

            // The count is stored once per visit and reset by loadMenuPage; moveOptionCursor
            // bounds rowCursor by it.
            if (this.rowOptionCount == -1) {
                this.rowOptionCount = (byte)optionCount;
            }

            for (int i = 0; i < this.texts[textIndex].length(); i++) {
                if (this.separator == this.texts[textIndex].charAt(i)) {
                    // Only entries with index from rowScrollOffset to rowScrollOffset + 4 are
                    // drawn, the same five-entry window that moveOptionCursor scrolls.
                    if (optionIndex >= this.rowScrollOffset && optionIndex <= this.rowScrollOffset + this.visibleRows - 1) {
                        graphics.setFont(this.fonts[this.fontIds[10]]);

                        if (this.rowScrollOffset + scrollSlot == this.rowCursor) {
                            graphics.setColor(6404055);
                        } else {
                            graphics.setColor(16777215);
                        }

                        // The length runs from the character after the previous '$' up to the
                        // current one. For example, a '$' at i = 9 after one at 4 gives start 5
                        // and length 4.
                        int entryLength = i - subStart - 1;
                        int deltaX = 0;

                        if (this.menuMode == 3) {
                            deltaX = layoutX7[4] - this.positions[28];
                            this.textX = (short)(this.listX + deltaX);
                        }

                        graphics.drawSubstring(this.texts[textIndex], lineStart, entryLength,
                                this.textX, this.positions[11] + scrollSlot * this.positions[13], Graphics.TOP | Graphics.HCENTER);
                        scrollSlot++;
                    }

                    subStart = i;
                    lineStart = i + 1;
                    optionIndex++;
                }
            }
        }
    }
}
