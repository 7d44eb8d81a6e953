package com.gardelin.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

import com.gardelin.game.ai.DunkController;
import com.gardelin.game.combatant.Combatant;
import com.gardelin.game.engine.GameScreen;
import com.gardelin.game.engine.Player2;
import com.gardelin.game.engine.SaveData;
import com.gardelin.game.menu.MainMenuScreen;

public class DunkTest {
   private static final int TABLE = 4;

   private Phone phone;

   /** A new phone (empty record store: the first dunk contest is the free trial) at the running contest. */
   private GameScreen startContest() throws Exception {
      this.phone = Phone.start();
      MainMenuScreen menu = MainMenuTest.toMenu(this.phone);
      this.phone.press(Phone.DOWN);
      MainMenuTest.open(this.phone, menu, 4);
      this.phone.press(Phone.DOWN, 2);
      this.phone.press(Phone.FIRE);
      this.phone.waitFor(Player2.class, 5000);
      this.phone.press(Phone.FIRE);
      GameScreen match = (GameScreen) this.phone.waitFor(GameScreen.class, 30000);
      Phone.waitForField(match, "phase", new Byte((byte) 4), 10000);
      // shorter waits between the steps of an attempt
      String[] delays = {"preShotDelay", "dunkWaitDelay", "airHoldDelay", "resetDelay"};
      for (int i = 0; i < delays.length; i++) {
         setStatic(delays[i], 300);
      }
      return match;
   }

   private static void setStatic(String name, int value) throws Exception {
      Field f = DunkController.class.getDeclaredField(name);
      f.setAccessible(true);
      f.setInt(null, value);
   }

   private static int attempts() throws Exception {
      return ((Integer) Phone.field(DunkController.class, "attemptCount")).intValue();
   }

   /** The digit the HUD shows in the combo slot being read (55..60), or -1 while none is read. */
   private static int shownDigit() {
      int slot = com.gardelin.game.menu.GameScreen.barLimitIndex;
      if (DunkController.state != 1 || slot < 55 || slot > 60) {
         return -1;
      }
      byte[] keys = {DunkController.key0, DunkController.key1, DunkController.key2, DunkController.key3,
            DunkController.key4, DunkController.key5};
      return keys[slot - 55];
   }

   /** Types the shown combo of the running attempt with the number keys until it is complete. */
   private void typeCombo() throws Exception {
      long end = System.currentTimeMillis() + 10000;
      while (shownDigit() < 0 && System.currentTimeMillis() < end) {
         Thread.sleep(20);
      }
      for (int digit = shownDigit(); digit >= 0; digit = shownDigit()) {
         this.phone.press('0' + digit);
      }
      // complete: no slot is read any more
      assertEquals(10, com.gardelin.game.menu.GameScreen.barLimitIndex);
   }

   @After
   public void stop() {
      if (this.phone != null) {
         this.phone.stop();
      }
   }

   @Test
   public void typedCombosDunkAndABetterResultIsSavedInTheRecord() throws Exception {
      GameScreen match = startContest();
      SaveData settings = this.phone.engine.settings;
      // the best so far: one plain dunk, from an earlier round
      settings.recordHundreds = 1;
      long end = System.currentTimeMillis() + 60000;
      while (attempts() != 1 && System.currentTimeMillis() < end) {
         Thread.sleep(20);
      }
      // a shorter round: the last two of its attempts
      setStatic("attemptCount", 7);
      typeCombo();
      typeCombo();
      Phone.waitForField(com.gardelin.game.menu.GameScreen.class, "state", new Byte((byte) TABLE), 30000);

      Combatant me = match.playerA;
      // a dunk scores one: the HUD's score and the table's first row
      assertEquals(2, match.scoreA * 10 + match.bestA);
      assertEquals(2, me.tallies[0]);
      assertEquals(2, me.tallies[1] + me.tallies[2] + me.tallies[3]);
      assertEquals("2", me.labels[0]);
      // the other side's rows are the best so far
      assertEquals(1, match.playerB.tallies[0]);
      assertEquals("1", match.playerB.labels[1]);
      // two beat one: the record holds this round's dunks and its time stamp
      SaveData record = Phone.freshSaveData();
      assertEquals(me.tallies[1], record.recordHundreds);
      assertEquals(me.tallies[2], record.recordTens);
      assertEquals(me.tallies[3], record.recordOnes);
      assertTrue(record.recordFrame > 0);
   }

   @Test
   public void aWrongDigitRestartsTheCombo() throws Exception {
      startContest();
      long end = System.currentTimeMillis() + 60000;
      while (shownDigit() < 0 && System.currentTimeMillis() < end) {
         Thread.sleep(20);
      }
      int first = com.gardelin.game.menu.GameScreen.barLimitIndex;
      this.phone.press('0' + shownDigit());
      assertEquals(first + 1, com.gardelin.game.menu.GameScreen.barLimitIndex);
      this.phone.press('0' + (shownDigit() + 1) % 10);
      // back at the first slot, and no slot is marked as hit
      assertEquals(first, com.gardelin.game.menu.GameScreen.barLimitIndex);
      assertFalse(DunkController.hit55 || DunkController.hit56 || DunkController.hit57 || DunkController.hit58
            || DunkController.hit59 || DunkController.hit60);
      // the restarted combo still makes the dunk
      typeCombo();
   }
}
