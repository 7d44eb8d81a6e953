package com.gardelin.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.gardelin.game.menu.IntroScene;
import com.gardelin.game.menu.MainMenuScreen;

public class StartTest {
   @Test
   public void introLeadsToTheMainMenuAndTheSoundChoiceIsStored() throws Exception {
      // Yes on the first start, No on the next: the record holds each answer
      Phone phone = Phone.start();
      IntroScene intro = (IntroScene) phone.waitFor(IntroScene.class, 10000);
      // logo, then title, then the sound question (state 3)
      Phone.waitForField(intro, "state", new Byte((byte) 3), 10000);
      phone.press(Phone.FIRE);
      Phone.waitForField(intro, "state", new Byte((byte) 2), 2000);
      assertTrue(Phone.freshSaveData().soundEnabled);
      phone.stop();

      phone = Phone.start();
      intro = (IntroScene) phone.waitFor(IntroScene.class, 10000);
      // a second MIDlet start in one VM: the intro loads its images only once this MIDlet has started
      assertNotNull(Phone.field(intro, "backgroundImage"));
      Phone.waitForField(intro, "state", new Byte((byte) 3), 10000);
      phone.press(Phone.RIGHT_SOFT);
      phone.press(Phone.FIRE);
      MainMenuScreen menu = (MainMenuScreen) phone.waitFor(MainMenuScreen.class, 10000);
      assertEquals(5, ((Integer) Phone.field(menu, "itemCount")).intValue());
      assertFalse(Phone.freshSaveData().soundEnabled);
      phone.stop();
   }
}
