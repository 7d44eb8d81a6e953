package com.gardelin.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.After;
import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

import com.gardelin.engine.scene.Scene;
import com.gardelin.game.engine.GameEngine;
import com.gardelin.game.menu.GameScreen;
import com.gardelin.game.menu.MainMenuScreen;

public class PayGateTest {
   private Phone phone;
   private Sms sms;

   /** An "sms" protocol for the emulator that sends every message: it records the address and text. */
   static final class Sms extends ConnectorAdapter {
      final Vector sent = new Vector();

      public Connection open(final String name, int mode, boolean timeouts) {
         return new MessageConnection() {
            public Message newMessage(String type) {
               return new TextMessage() {
                  String text;

                  public void setPayloadText(String data) {
                     this.text = data;
                  }

                  public String toString() {
                     return name + " " + this.text;
                  }
               };
            }

            public void send(Message message) {
               Sms.this.sent.addElement(message.toString());
            }

            public void close() {
            }
         };
      }
   }

   /** A new phone with an empty record store, at its main menu. */
   private MainMenuScreen newPhone() throws Exception {
      this.phone = Phone.start();
      return MainMenuTest.toMenu(this.phone);
   }

   private static void waitForState(int state, long timeoutMs) throws Exception {
      Phone.waitForField(GameScreen.class, "state", new Byte((byte) state), timeoutMs);
   }

   private Scene hud() {
      return ((com.gardelin.game.engine.GameScreen) this.phone.engine.currentScene).inner;
   }

   /** Start on the main menu, the free match's banner, then the pause menu's main-menu item. */
   private void playTheFreeMatchOfMode0() throws Exception {
      this.phone.press(Phone.FIRE);
      waitForState(10, 30000);
      assertEquals(1, Phone.freshSaveData().potionCount);
      this.phone.press(Phone.LEFT_SOFT);
      waitForState(2, 2000);
      this.phone.press(Phone.DOWN);
      this.phone.press(Phone.FIRE);
      this.phone.waitFor(MainMenuScreen.class, 10000);
   }

   /** Starts mode 0 again: the payment panel's hint page. */
   private Scene startMode0Again() throws Exception {
      this.phone.press(Phone.FIRE);
      waitForState(9, 30000);
      Scene hud = hud();
      Phone.waitForField(hud, "subState", new Byte((byte) 1), 2000);
      return hud;
   }

   @After
   public void stop() {
      if (this.sms != null) {
         ImplFactory.unregistedGCF("sms", this.sms);
      }
      if (this.phone != null) {
         this.phone.stop();
      }
   }

   @Test
   public void aLaterMatchOpensThePanelWhichStaysUnpaidAndLeavesForTheMainMenu() throws Exception {
      newPhone();
      playTheFreeMatchOfMode0();
      Scene hud = startMode0Again();
      // send: no SMS protocol on this machine, nothing is counted, the panel offers send or leave
      this.phone.press(Phone.RIGHT_SOFT);
      Phone.waitForField(hud, "subState", new Byte((byte) 2), 2000);
      assertEquals("sms://5550100", this.phone.engine.messageApplet.smsSender.url);
      assertEquals(0, GameEngine.currentAmount);
      assertEquals(0, GameEngine.smsCount);
      // the fee service's billing mode answers unpaid the same way
      int billingMode = GameEngine.billingMode;
      GameEngine.billingMode = 3;
      this.phone.press(Phone.RIGHT_SOFT);
      GameEngine.billingMode = billingMode;
      assertEquals(2000, GameEngine.smsCount);
      assertEquals(0, GameEngine.currentAmount);
      assertEquals(new Byte((byte) 2), Phone.field(hud, "subState"));
      assertEquals(new Byte((byte) 9), Phone.field(GameScreen.class, "state"));
      // leave: saved, back to the main menu
      this.phone.press(Phone.LEFT_SOFT);
      this.phone.waitFor(MainMenuScreen.class, 10000);
      assertEquals(0, Phone.freshSaveData().weaponLevel);
   }

   @Test
   public void aSentSmsSavesTheCreditsAndTheNextStartGoesToTheBanner() throws Exception {
      newPhone();
      playTheFreeMatchOfMode0();
      this.sms = new Sms();
      ImplFactory.registerGCF("sms", this.sms);
      Scene hud = startMode0Again();
      this.phone.press(Phone.RIGHT_SOFT);
      // the price page waits for the send's notice, saves and shows the result page
      Phone.waitForField(hud, "subState", new Byte((byte) 3), 2000);
      assertEquals(2, this.sms.sent.size());
      assertEquals("sms://5550100 UNLOCK A", this.sms.sent.elementAt(0));
      assertEquals(2, Phone.freshSaveData().weaponLevel);
      assertNull(this.phone.engine.messageApplet.smsSender.connection);
      // FIRE on the first choice restarts: the new match of mode 0 goes to the banner, not the panel
      this.phone.press(Phone.FIRE);
      long end = System.currentTimeMillis() + 30000;
      while (GameScreen.state != 10) {
         if (GameScreen.state == 9 || System.currentTimeMillis() > end) {
            throw new AssertionError("state " + GameScreen.state);
         }
         Thread.sleep(5);
      }
   }
}
