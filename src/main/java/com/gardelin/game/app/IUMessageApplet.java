/*
 * MIDlet that creates a GameEngine wired to itself, loads configuration, and handles in-game
 * payment. sendSms charges in one of two ways chosen by GameEngine.billingMode: a fee-service call
 * by level, or repeated text messages over a lazily created SmsTarget until
 * GameEngine.currentAmount reaches the requested count. Both paths update shared GameEngine
 * statics, and closeSms releases the connection the SMS path leaves open.
 */
package com.gardelin.game.app;

import app.FeeTestMidlet;

import com.gardelin.engine.config.ConfigLoader;
import com.gardelin.engine.config.SmsTarget;
import com.gardelin.engine.scene.BaseGame;
import com.gardelin.game.engine.GameEngine;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class IUMessageApplet extends BaseMidlet {
   private GameEngine gameEngine;
   public SmsTarget smsSender;

   protected void destroyApp(boolean unconditional) {
      super.destroyApp(unconditional);
   }

   protected void pauseApp() {
   }

   protected void startApp() {
   }

   protected final BaseGame createGame() {
      // Runs inside the BaseMidlet constructor, before this class's field initializers; gameEngine
      // has none, so this assignment survives.
      this.gameEngine = new GameEngine(this, this);
      ConfigLoader loader;
      (loader = new ConfigLoader(this)).load();
      return this.gameEngine;
   }

   public final void closeSms() {
      if (this.smsSender != null && this.smsSender.connection != null) {
         try {
            ((Connection)this.smsSender.connection).close();
         } catch (IOException e) {
            e.printStackTrace();
         }

         this.smsSender.connection = null;
      }

   }

   protected final String getUrl() {
      return "http://portal.example/forward.jsp?from=kjavagame&bid=4";
   }

   public final void sendSms(String url, int count, String text) {
      if (this.smsSender == null) {
         // url is used only when the target is first created; later calls reuse that target's url.
         this.smsSender = new SmsTarget(url);
      }

      // Nothing is sent or charged unless all four fee strings are set.
      if (GameEngine.feeTitle != null && GameEngine.feeNumber != null && GameEngine.feeContent != null && GameEngine.feeHint != null) {
         SmsTarget sender = this.smsSender;
         String payload = text;
         int total = count;
         // billing mode 3 charges through the fee service instead of SMS
         if (GameEngine.billingMode == 3) {
            String level = null;
            // feeLevel 0, 1 and 2 become the level strings 1, 2 and 3.
            if (GameEngine.feeLevel == 0) {
               level = "1";
            } else if (GameEngine.feeLevel == 1) {
               level = "2";
            } else if (GameEngine.feeLevel == 2) {
               level = "3";
            }

            String phoneNumber = FeeTestMidlet.queryPhoneNumber("YOUR_APP_ID");
            int amount;
            // Only a positive fee-test result updates currentAmount, and the returned value is
            // replaced by the per-level amount.
            if ((amount = FeeTestMidlet.runFeeTest(phoneNumber, "YOUR_APP_ID", level)) > 0) {
               // Level 1 maps to 500 and levels 2 and 3 to 300, giving currentAmount 5 or 3.
               if (level.equals("1")) {
                  amount = 500;
               } else if (level.equals("2")) {
                  amount = 300;
               } else if (level.equals("3")) {
                  amount = 300;
               }

               GameEngine.currentAmount = amount / 100;
            }

            // Set on this path whether or not the charge succeeded; the SMS path sets it only
            // after a successful send.
            GameEngine.smsCount = 2000;
         } else {
            // A new connection is opened on every call; if opening fails, the method returns
            // without changing currentAmount.
            sender.connection = null;
            if (sender.connection == null) {
               try {
                  sender.connection = (MessageConnection)Connector.open(sender.url);
               } catch (IOException e) {
                  return;
               } catch (SecurityException e) {
                  return;
               }
            }

            // One message is built and sent again on every pass.
            TextMessage message = (TextMessage)sender.connection.newMessage("text");
            message.setPayloadText(payload);

            // Runs from currentAmount up to count. With currentAmount 1 and count 3 it makes two
            // passes and ends at 3; a count at or below currentAmount does nothing.
            for(int i = GameEngine.currentAmount; i < total; ++i) {
               // each message sent counts one
               try {
                  sender.connection.send(message);
                  ++GameEngine.currentAmount;
               } catch (IOException e) {
                  // A failed send returns at once, leaving currentAmount at the count already sent
                  // and the connection open for closeSms.
                  return;
               } catch (SecurityException e) {
                  return;
               }

               GameEngine.smsCount = 2000;
            }

         }
      }
   }
}
