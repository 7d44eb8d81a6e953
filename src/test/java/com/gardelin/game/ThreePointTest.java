package com.gardelin.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import com.gardelin.game.ai.DefenderPositioner;
import com.gardelin.game.combatant.Combatant;
import com.gardelin.game.engine.GameEngine;
import com.gardelin.game.engine.GameScreen;
import com.gardelin.game.engine.Player2;
import com.gardelin.game.menu.MainMenuScreen;
import com.scene.anim.TrackGroup;

public class ThreePointTest {
   private static final int PLAY = 1, PAUSE = 2, TABLE = 4, GAME_OVER = 7, PAYMENT = 9;

   private Phone phone;
   private boolean held;
   private long pressedAt;
   private boolean sawMeter;
   private boolean flying;
   private int flights;

   /** A new phone (empty record store: the first three-point contest is the free trial), mode page, three-point, first character. */
   private GameScreen startContest() throws Exception {
      this.phone = Phone.start();
      MainMenuScreen menu = MainMenuTest.toMenu(this.phone);
      this.phone.press(Phone.DOWN);
      MainMenuTest.open(this.phone, menu, 4);
      this.phone.press(Phone.DOWN);
      this.phone.press(Phone.FIRE);
      this.phone.waitFor(Player2.class, 5000);
      this.phone.press(Phone.FIRE);
      GameScreen match = (GameScreen) this.phone.waitFor(GameScreen.class, 30000);
      Phone.waitForField(match, "phase", new Byte((byte) 4), 10000);
      assertEquals(1, GameEngine.gameVariant);
      // the camera the rig built for mode 1 is the one the match switched on
      Object rig = Phone.field(match, "controller");
      assertSame(Phone.field(rig, "sideCamera"), Phone.field(match.world, "activeCamera"));
      assertEquals(120, MatchTest.clock(match));
      // the player's turn label: row 3 of the HUD's table 2 (text key at 6 * row + 3, y at + 5), at the bottom
      int[] labels = ((int[][]) Phone.field(match.inner, "stringTables"))[2];
      assertEquals("轮到你投篮!", ((String[]) Phone.field(match.inner, "texts"))[labels[3 * 6 + 3]]);
      assertEquals(250, labels[3 * 6 + 5]);
      // the contest takes the arrows, '*' and '#' from the player and leaves every other key
      assertEquals(~(0x2000 | 0x1000 | 0x10010 | 0x220 | 0x84 | 0x108), Combatant.fullMask);
      return match;
   }

   private static byte hud() {
      return com.gardelin.game.menu.GameScreen.state;
   }

   /** The player's turn as a player takes it: with the ball in hand press FIRE, hold it while the shot winds up, let go. */
   private void shoot(GameScreen match) throws Exception {
      Combatant me = match.playerA;
      if (match.ball.state == 1 && !this.flying && me.active) {
         this.flights++;
      }
      this.flying = match.ball.state == 1;
      if (!me.active || hud() != PLAY) {
         return;
      }
      Object state = Phone.field(me, "activeState");
      boolean windingUp = state == me.actions[0];
      if (this.held && Boolean.TRUE.equals(Phone.field(match.inner, "showFill"))) {
         this.sawMeter = true;
      }
      if (!this.held && state == me.actions[1] && me.blocked && me.tier == 2) {
         this.phone.engine.keyPressed(Phone.FIRE);
         this.held = true;
         this.pressedAt = System.currentTimeMillis();
      } else if (this.held && windingUp && ((TrackGroup) Phone.field(state, "hitAnim")).state >= ((TrackGroup) Phone.field(state, "recoverAnim")).length) {
         release();
      } else if (this.held && !windingUp && System.currentTimeMillis() - this.pressedAt > 1500) {
         // the press came before the ball was in hand: try again
         release();
      }
   }

   private void release() {
      this.phone.engine.keyReleased(Phone.FIRE);
      this.held = false;
   }

   /** Plays the player's side until the condition holds; fails after the timeout. */
   private void playUntil(GameScreen match, Condition done, long timeoutMs, String what) throws Exception {
      long end = System.currentTimeMillis() + timeoutMs;
      while (!done.holds()) {
         assertTrue("no " + what + " after " + timeoutMs + " ms", System.currentTimeMillis() < end);
         assertTrue("payment panel in the free contest", hud() != PAYMENT);
         shoot(match);
         Thread.sleep(25);
      }
   }

   private interface Condition {
      boolean holds() throws Exception;
   }

   private static void assertTable(GameScreen match, Combatant side, boolean a) {
      // mode 1's table: the total and one row for each spot
      assertEquals(side.tallies[0], side.tallies[1] + side.tallies[2] + side.tallies[3]);
      assertEquals(MatchTest.points(match, a), side.tallies[0]);
      for (int row = 0; row < 4; row++) {
         assertEquals(Integer.toString(side.tallies[row]), side.labels[row]);
      }
   }

   @After
   public void stop() {
      if (this.phone != null) {
         this.phone.stop();
      }
   }

   @Test
   public void bothSidesShootTheirTurnsAndTheTableShowsTheirTallies() throws Exception {
      final GameScreen match = startContest();
      final Combatant player = match.playerA, computer = match.playerB;
      playUntil(match, new Condition() {
         public boolean holds() {
            return player.tallies[0] > 0 && ThreePointTest.this.flights >= 2;
         }
      }, 60000, "two shots and a basket of the player");
      // one point a basket, shown on the HUD; the hold-time meter showed while FIRE was held
      assertEquals(player.tallies[0], MatchTest.points(match, true));
      assertTrue(this.sawMeter);
      // the rest of the player's clock: one second
      match.livesB = 0;
      match.hitsA = 0;
      match.hitsB = 1;
      playUntil(match, new Condition() {
         public boolean holds() {
            return computer.active && hud() == PLAY && computer.tallies[0] > 0 || hud() == TABLE;
         }
      }, 60000, "basket of the computer");
      if (hud() != TABLE) {
         // the computer's next shot is the last of its third spot: its turn, and the contest, end
         // when that ball lands, before its clock runs out
         DefenderPositioner.stage = 2;
         DefenderPositioner.passCount = 2;
         playUntil(match, new Condition() {
            public boolean holds() {
               return hud() == TABLE;
            }
         }, 30000, "score table");
         assertTrue(MatchTest.clock(match) > 0);
      }
      assertTable(match, player, true);
      assertTable(match, computer, false);
      int mark = player.tallies[0] >= computer.tallies[0] ? 4 : 7;
      Phone.waitForField(match.inner, "slideValue", new Short((short) mark), 5000);
      this.phone.press(Phone.FIRE);
      Phone.waitForField(com.gardelin.game.menu.GameScreen.class, "state", new Byte((byte) GAME_OVER), 2000);
   }

   @Test
   public void afterTheThirdSpotTheTurnPassesToTheComputerAndOkEndsItsTurn() throws Exception {
      final GameScreen match = startContest();
      final Combatant player = match.playerA, computer = match.playerB;
      playUntil(match, new Condition() {
         public boolean holds() {
            return match.nextPhase == 2;
         }
      }, 10000, "start of play");
      // the player's next shot is the last one at the third spot
      DefenderPositioner.stage = 2;
      DefenderPositioner.passCount = 2;
      playUntil(match, new Condition() {
         public boolean holds() {
            return computer.active;
         }
      }, 30000, "turn change");
      int kept = player.tallies[0];
      assertFalse(player.active);
      // only the side shooting is on court
      assertEquals(Boolean.FALSE, Phone.field(player.skinnedMesh, "renderingEnabled"));
      assertEquals(Boolean.TRUE, Phone.field(computer.skinnedMesh, "renderingEnabled"));
      // the ball is the computer's, its clock is a fresh 2 minutes and its tallies start at 0
      assertSame(computer, Phone.field(match.ball, "target"));
      assertTrue(computer.blocked);
      assertEquals(120, MatchTest.clock(match));
      assertEquals(0, computer.tallies[0]);
      // its banner, then play; the trial used at the start does not stop the contest here
      playUntil(match, new Condition() {
         public boolean holds() {
            return hud() == PLAY && match.nextPhase == 2;
         }
      }, 10000, "computer's turn");
      assertEquals(kept, player.tallies[0]);
      // the pause key pauses the computer's turn and does not end it
      this.phone.press(Phone.LEFT_SOFT);
      Phone.waitForField(com.gardelin.game.menu.GameScreen.class, "state", new Byte((byte) PAUSE), 2000);
      assertEquals(2, match.nextPhase);
      this.phone.press(Phone.FIRE);
      Phone.waitForField(com.gardelin.game.menu.GameScreen.class, "state", new Byte((byte) PLAY), 2000);
      // OK during the computer's turn rolls the rest of it and ends the contest
      this.phone.press(Phone.FIRE);
      Phone.waitForField(com.gardelin.game.menu.GameScreen.class, "state", new Byte((byte) TABLE), 3000);
      assertEquals(kept, player.tallies[0]);
      assertTable(match, computer, false);
      for (int spot = 1; spot <= 3; spot++) {
         assertTrue(computer.tallies[spot] >= 0 && computer.tallies[spot] <= 3);
      }
   }
}
