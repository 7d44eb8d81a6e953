package com.gardelin.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.gardelin.game.engine.GameEngine;
import com.gardelin.game.engine.GameScreen;
import com.gardelin.game.engine.Player2;
import com.gardelin.game.engine.SaveData;
import com.gardelin.game.menu.IntroScene;
import com.gardelin.game.menu.MainMenuScreen;

public class MainMenuTest {
   private Phone phone;

   /** Starts the game and answers the intro: the running main menu on its root page. */
   static MainMenuScreen toMenu(Phone phone) throws Exception {
      IntroScene intro = (IntroScene) phone.waitFor(IntroScene.class, 10000);
      Phone.waitForField(intro, "state", new Byte((byte) 3), 10000);
      phone.press(Phone.FIRE);
      phone.press(Phone.FIRE);
      return (MainMenuScreen) phone.waitFor(MainMenuScreen.class, 10000);
   }

   /** Confirms the selected item and waits until the page it opens has slid in. */
   static void open(Phone phone, MainMenuScreen menu, int page) throws Exception {
      phone.press(Phone.FIRE);
      Phone.waitForField(menu, "menuPage", new Integer(page), 3000);
      // a list page has slid in when scrollState is 0, a detail page when pendingDirection is 0
      boolean list = ((Integer) Phone.field(menu, "menuMode")).intValue() == 2;
      Phone.waitForField(menu, list ? "scrollState" : "pendingDirection", new Byte((byte) 0), 3000);
   }

   /** Waits until the loop has built a scene of the class, loaded or not. */
   static void waitForScene(Phone phone, Class type) throws InterruptedException {
      long end = System.currentTimeMillis() + 5000;
      while (!type.isInstance(phone.engine.currentScene)) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("no " + type.getName() + "; current: " + phone.engine.currentScene);
         }
         Thread.sleep(20);
      }
   }

   @After
   public void stop() {
      if (this.phone != null) {
         this.phone.stop();
      }
   }

   @Test
   public void startRequestsTheMatchInMode0() throws Exception {
      this.phone = Phone.start();
      toMenu(this.phone);
      GameEngine.gameVariant = 2;
      this.phone.press(Phone.FIRE);
      waitForScene(this.phone, GameScreen.class);
      assertEquals(0, GameEngine.gameVariant);
   }

   @Test
   public void theModePageRecordsThePickAndRequestsCharacterSelect() throws Exception {
      this.phone = Phone.start();
      MainMenuScreen menu = toMenu(this.phone);
      this.phone.press(Phone.DOWN);
      open(this.phone, menu, 4);
      this.phone.press(Phone.DOWN, 2);
      this.phone.press(Phone.FIRE);
      this.phone.waitFor(Player2.class, 5000);
      assertEquals(2, GameEngine.gameVariant);
   }

   @Test
   public void anOptionChangeIsInTheRecord() throws Exception {
      this.phone = Phone.start();
      MainMenuScreen menu = toMenu(this.phone);
      SaveData settings = this.phone.engine.settings;
      boolean music = settings.soundEnabled;
      int difficulty = settings.difficulty;
      this.phone.press(Phone.DOWN, 2);
      open(this.phone, menu, 1);
      this.phone.press(Phone.DOWN);
      this.phone.press(Phone.FIRE);
      this.phone.press(Phone.DOWN, 2);
      this.phone.press(Phone.FIRE);
      SaveData record = Phone.freshSaveData();
      assertEquals(!music, record.soundEnabled);
      assertEquals((difficulty + 1) % 3, record.difficulty);
   }

   @Test
   public void helpStopsScrollingAtItsLastLine() throws Exception {
      this.phone = Phone.start();
      MainMenuScreen menu = toMenu(this.phone);
      this.phone.press(Phone.UP, 2);
      open(this.phone, menu, 6);
      open(this.phone, menu, 3);
      // held down, the cursor repeats one line a frame; held on past the last line, it stays there
      byte last = (byte) (((Byte) Phone.field(menu, "colOptionCount")).byteValue() - 1);
      this.phone.engine.keyPressed(Phone.DOWN);
      Phone.waitForField(menu, "colCursor", new Byte(last), 3000);
      Thread.sleep(300);
      this.phone.engine.keyReleased(Phone.DOWN);
      assertEquals(last, ((Byte) Phone.field(menu, "colCursor")).byteValue());
      assertEquals(last - 4, ((Byte) Phone.field(menu, "colScrollOffset")).intValue());
   }

   @Test
   public void exitDestroysTheMidlet() throws Exception {
      this.phone = Phone.start();
      toMenu(this.phone);
      this.phone.press(Phone.UP);
      this.phone.press(Phone.FIRE);
      // BaseMidlet.exit: destroyApp stops the loop, notifyDestroyed drops the MIDlet's context
      Phone.waitForField(this.phone.engine, "running", Boolean.FALSE, 2000);
      assertNull(MIDletBridge.getMIDletContext(this.phone.midlet));
   }
}
