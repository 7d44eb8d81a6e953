/*
 * Drives the game on an emulated phone to the character select and checks what it shows and how it
 * is left. toCharacterSelect starts a new phone, opens mode page 4 from the main menu and confirms
 * its starting choice, then waits for the Player2 screen. One test moves the highlight and starts
 * a match, the other opens and answers the back dialog. The @After method stops whatever phone the
 * test started.
 */
package com.gardelin.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;

import com.gardelin.game.engine.GameEngine;
import com.gardelin.game.engine.GameScreen;
import com.gardelin.game.engine.Player2;
import com.gardelin.game.menu.MainMenuScreen;

public class CharacterSelectTest {
   private Phone phone;

   /** Main menu, mode page, 1-on-1: the running character select. */
   private Player2 toCharacterSelect() throws Exception {
      this.phone = Phone.start();
      MainMenuScreen menu = MainMenuTest.toMenu(this.phone);
      this.phone.press(Phone.DOWN);
      MainMenuTest.open(this.phone, menu, 4);
      this.phone.press(Phone.FIRE);
      return (Player2) this.phone.waitFor(Player2.class, 5000);
   }

   @After
   public void stop() {
      // phone stays null when Phone.start() threw, so there is nothing to stop.
      if (this.phone != null) {
         this.phone.stop();
      }
   }

   @Test
   public void theThirdCharacterStartsTheMatchUnderItsName() throws Exception {
      Player2 select = toCharacterSelect();
      Object first = Phone.field(select, "shown");
      // Two DOWN presses bring selection to index 2, the third row; the rebuilt shown combatant
      // then has type 3.
      this.phone.press(Phone.DOWN, 2);
      // the highlighted character is shown as a display-only combatant of its own
      assertEquals(2, select.selection);
      assertNotSame(first, Phone.field(select, "shown"));
      assertEquals(new Byte((byte) 3), Phone.field(Phone.field(select, "shown"), "type"));
      this.phone.press(Phone.FIRE);
      GameScreen match = (GameScreen) this.phone.waitFor(GameScreen.class, 30000);
      Phone.waitForField(match, "phase", new Byte((byte) 4), 10000);
      // the HUD names player A by its row of table 0 (text key at 6 * row + 3): the third name
      int[] names = ((int[][]) Phone.field(match.inner, "stringTables"))[0];
      // With textRowA 1, for example, entry 9 of table 0 gives the index into texts.
      assertEquals("爱丽丝", ((String[]) Phone.field(match.inner, "texts"))[names[GameEngine.textRowA * 6 + 3]]);
   }

   @Test
   public void backAsksNoKeepsTheListYesLeavesForTheMainMenu() throws Exception {
      Player2 select = toCharacterSelect();
      // The right soft key opens the back dialog, seen as inner state 2.
      this.phone.press(Phone.RIGHT_SOFT);
      assertEquals(new Byte((byte) 2), Phone.field(select.inner, "state"));
      // RIGHT then FIRE answers no: the state returns to 1 and the same scene stays current.
      this.phone.press(Phone.RIGHT);
      this.phone.press(Phone.FIRE);
      assertEquals(new Byte((byte) 1), Phone.field(select.inner, "state"));
      assertSame(select, this.phone.engine.currentScene);
      this.phone.press(Phone.RIGHT_SOFT);
      // FIRE on the dialog's starting choice answers yes and leaves for the main menu.
      this.phone.press(Phone.FIRE);
      this.phone.waitFor(MainMenuScreen.class, 5000);
   }
}
