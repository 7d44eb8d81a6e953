package com.gardelin.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import com.gardelin.game.combatant.Combatant;
import com.gardelin.game.engine.GameScreen;
import com.gardelin.game.menu.MainMenuScreen;

public class MatchTest {
   private static final int PLAY = 1, PAUSE = 2, TABLE = 4, GAME_OVER = 7, PAYMENT = 9;

   private Phone phone;
   private int fireFrames;

   /** A new phone (empty record store, so the first 1-on-1 match is the free trial) at the running match. */
   private GameScreen startMatch() throws Exception {
      this.phone = Phone.start();
      MainMenuTest.toMenu(this.phone);
      this.phone.press(Phone.FIRE);
      GameScreen match = (GameScreen) this.phone.waitFor(GameScreen.class, 30000);
      Phone.waitForField(match, "phase", new Byte((byte) 4), 10000);
      return match;
   }

   private static byte hud() {
      return com.gardelin.game.menu.GameScreen.state;
   }

   private static void waitForHud(int state, long timeoutMs) throws Exception {
      Phone.waitForField(com.gardelin.game.menu.GameScreen.class, "state", new Byte((byte) state), timeoutMs);
   }

   /**
    * One look at the court as a player: with the ball, walk back (DOWN) past z -30, where every shot
    * goes in, and shoot with a short press of FIRE (the opening shot at once); at the check-ball spot
    * pass with FIRE; otherwise let go of the keys.
    */
   private void play(GameScreen match) throws Exception {
      Combatant me = match.playerA;
      if (this.fireFrames > 0) {
         if (--this.fireFrames == 0) {
            this.phone.engine.keyReleased(Phone.FIRE);
         }
         return;
      }
      String state = Phone.field(me, "activeState").getClass().getSimpleName();
      boolean idle = state.equals("ChaseBehavior") || state.equals("GroundState");
      // at the opening shot (nextPhase 6) only FIRE is let through
      if (me.blocked && me.tier == 2 && idle && match.nextPhase != 6 && (match.ball.ready || me.position[2] < -30)) {
         this.phone.engine.keyPressed(Phone.DOWN);
      } else if (me.blocked && idle && (me.tier == 2 || me.actionId == 27)) {
         this.phone.engine.keyReleased(Phone.DOWN);
         this.phone.engine.keyPressed(Phone.FIRE);
         this.fireFrames = 4;
      } else {
         this.phone.engine.keyReleased(Phone.DOWN);
      }
   }

   /** The match clock in seconds. */
   static int clock(GameScreen match) {
      return (match.livesA * 10 + match.livesB) * 60 + match.hitsA * 10 + match.hitsB;
   }

   static int points(GameScreen match, boolean a) {
      return a ? match.scoreA * 10 + match.bestA : match.scoreB * 10 + match.bestB;
   }

   @After
   public void stop() {
      if (this.phone != null) {
         this.phone.stop();
      }
   }

   @Test
   public void aPlayedMatchEndsInTheScoreTableAndTheGameOverMenu() throws Exception {
      GameScreen match = startMatch();
      // 4 minutes at difficulty 0, the default
      assertEquals(240, clock(match));
      long end = System.currentTimeMillis() + 90000;
      while (points(match, true) == 0 && System.currentTimeMillis() < end) {
         play(match);
         Thread.sleep(25);
      }
      assertEquals(2, points(match, true));
      // the rest of the clock: 3 seconds of play
      match.livesB = 0;
      match.hitsA = 0;
      match.hitsB = 3;
      while (hud() != TABLE && System.currentTimeMillis() < end) {
         play(match);
         Thread.sleep(25);
      }
      assertEquals(TABLE, hud());
      this.phone.engine.keyReleased(Phone.DOWN);
      Combatant[] sides = {match.playerA, match.playerB};
      for (int i = 0; i < 2; i++) {
         Combatant side = sides[i];
         // the table's rows are the side's tallies; a basket counts 2 points and one basket row
         assertEquals(points(match, i == 0), side.tallies[0]);
         assertEquals(side.tallies[0], 2 * (side.tallies[1] + side.tallies[2]));
         for (int row = 0; row < 5; row++) {
            assertEquals(Integer.toString(side.tallies[row]), side.labels[row]);
         }
      }
      // the table's banner: 4 "You win!" (a tie counts as a win) or 7 "You lose"
      int mark = match.playerA.tallies[0] >= match.playerB.tallies[0] ? 4 : 7;
      Phone.waitForField(match.inner, "slideValue", new Short((short) mark), 5000);

      this.phone.press(Phone.FIRE);
      waitForHud(GAME_OVER, 2000);
      // main menu, character select and restart (the starting choice); UP twice picks main menu
      assertEquals(new Byte((byte) 2), Phone.field(match.inner, "menuIndex"));
      this.phone.press(Phone.UP, 2);
      this.phone.press(Phone.FIRE);
      this.phone.waitFor(MainMenuScreen.class, 10000);
   }

   @Test
   public void theClockStandsStillWhilePaused() throws Exception {
      GameScreen match = startMatch();
      long end = System.currentTimeMillis() + 60000;
      // play until the clock has started to run
      while (clock(match) == 240 && System.currentTimeMillis() < end) {
         play(match);
         Thread.sleep(25);
      }
      this.phone.engine.keyReleased(Phone.DOWN);
      this.phone.press(Phone.LEFT_SOFT);
      waitForHud(PAUSE, 2000);
      Phone.waitForField(match, "inputEnabled", Boolean.FALSE, 1000);
      int paused = clock(match);
      long frames = match.frameCount;
      Thread.sleep(2500);
      assertEquals(paused, clock(match));
      assertEquals(frames, match.frameCount);

      // continue is the starting choice
      this.phone.press(Phone.FIRE);
      waitForHud(PLAY, 2000);
      assertTrue(match.inputEnabled);
      // the paused time is not counted: the clock goes on a second from where it stood, and does
      // not run on a step a frame to catch up
      end = System.currentTimeMillis() + 3000;
      while (clock(match) == paused && System.currentTimeMillis() < end) {
         Thread.sleep(20);
      }
      Thread.sleep(300);
      assertEquals(paused - 1, clock(match));
   }

   @Test
   public void restartFromTheGameOverMenuBuildsAFreshMatch() throws Exception {
      GameScreen first = startMatch();
      long end = System.currentTimeMillis() + 60000;
      while (hud() != PLAY && System.currentTimeMillis() < end) {
         play(first);
         Thread.sleep(25);
      }
      first.livesB = 0;
      first.hitsA = 0;
      first.hitsB = 1;
      while (hud() != TABLE && System.currentTimeMillis() < end) {
         play(first);
         Thread.sleep(25);
      }
      this.phone.engine.keyReleased(Phone.DOWN);
      this.phone.press(Phone.FIRE);
      waitForHud(GAME_OVER, 2000);
      // restart is the starting choice
      this.phone.press(Phone.FIRE);
      GameScreen second = (GameScreen) this.phone.waitFor(GameScreen.class, 30000);
      assertNotSame(first, second);
      // the trial of this mode is used: the fresh match stops at the payment panel
      waitForHud(PAYMENT, 10000);
      assertEquals(240, clock(second));
      assertEquals(0, second.playerA.tallies[0] + second.playerB.tallies[0]);
      // the panel holds the match as the pause does
      Phone.waitForField(second, "inputEnabled", Boolean.FALSE, 2000);
      // a round reset at the end of track 28 stops the walk of the side that is not tier 2 (the
      // computer) and leaves the player's
      Combatant me = second.playerA, computer = second.playerB;
      me.mover.flags = computer.mover.flags = 1;
      computer.currentTrack = computer.tracks[28];
      second.nextPhase = 2;
      computer.actions[5].signal(5);
      assertEquals(2, me.tier);
      assertEquals(1, me.mover.flags);
      assertEquals(0, computer.mover.flags & 1);
      // closely guarded short of z -44, the holder's position gives the guard plan 2
      me.position[2] = -40;
      me.closing = 100;
      computer.actionId = 5;
      me.decideAction((byte) 0);
      assertEquals(2, computer.actionId);
      // FIRE beside the dribbling holder steals the ball
      second.ball.giveTo(computer);
      computer.currentTrack = computer.tracks[8];
      me.closingRate = 0;
      me.rivalGapSq = 100;
      me.waiting = true;
      Combatant.buttonMask = 0x40;
      me.handleInput();
      assertTrue(me.blocked && !computer.blocked);
   }
}
