package com.gardelin.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

import com.gardelin.engine.view.DataTableReader;
import com.gardelin.game.menu.IntroScene;
import com.gardelin.game.menu.MainMenuScreen;

public class StartTest {
   @Test
   public void introLeadsToTheMainMenuAndTheSoundChoiceIsStored() throws Exception {
      Phone phone = Phone.start();
      IntroScene intro = (IntroScene) phone.waitFor(IntroScene.class, 10000);
      // logo, then title, then the sound question (state 3)
      Phone.waitForField(intro, "state", new Byte((byte) 3), 10000);
      phone.press(Phone.RIGHT_SOFT);
      Phone.waitForField(intro, "state", new Byte((byte) 2), 2000);
      assertFalse(Phone.freshSaveData().soundEnabled);
      phone.stop();

      phone = Phone.start();
      intro = (IntroScene) phone.waitFor(IntroScene.class, 10000);
      Phone.waitForField(intro, "state", new Byte((byte) 3), 10000);
      phone.press(Phone.FIRE);
      phone.press(Phone.FIRE);
      MainMenuScreen menu = (MainMenuScreen) phone.waitFor(MainMenuScreen.class, 10000);
      assertEquals(5, ((Integer) Phone.field(menu, "itemCount")).intValue());
      assertTrue(Phone.freshSaveData().soundEnabled);
      phone.stop();
   }

   @Test
   public void aMissingTableResourceIsAnIOException() {
      DataTableReader reader = new DataTableReader(getClass().getResourceAsStream("/text_XX.sbt"));
      try {
         reader.readTable(16);
         fail("read a table from a missing resource");
      } catch (IOException expected) {
      }
   }
}
