package com.gardelin.engine.config;

import javax.microedition.midlet.MIDlet;

import com.gardelin.game.engine.GameEngine;

/**
 * Reads the billing settings from the MIDlet's application properties (the JAD) into GameEngine's
 * statics. An absent or malformed property keeps GameEngine's value, and so does a price below 1
 * or a fee level outside 0..2. Whether the pay gate is on (GameEngine.smsEnabled) is no property.
 * <pre>
 * Fee-Title, Fee-Number, Fee-Content, Fee-Hint   feeTitle, feeNumber, feeContent, feeHint (text)
 * Fee-Level                                       feeLevel, fee service level 0..2 ("1".."3")
 * Billing-Mode                                    billingMode, 3 = fee service, other = SMS
 * Sms-Number                                      smsNumber, the "sms://..." URL
 * Sms-Text-A, Sms-Text-B, Sms-Text-C              smsTextA..C, the SMS text per mode
 * Price-A, Price-B, Price-C                       priceA..C, SMS count that unlocks each mode
 * Price-Factor                                    priceFactor, money per SMS (e.g. 2.0)
 * Unit-Price, Total-A, Total-B, Total-C           unitPrice, totalA..C, price texts on the panel
 * Game-State                                      gameState, look of the payment panel (3, 5, other)
 * Allow-A, Allow-B, Allow-C                       allowA..C, 1/true or 0/false
 * </pre>
 */
public class ConfigLoader {
   private final MIDlet midlet;

   public ConfigLoader(MIDlet midlet) {
      this.midlet = midlet;
   }

   public void load() {
      GameEngine.feeTitle = this.text("Fee-Title", GameEngine.feeTitle);
      GameEngine.feeNumber = this.text("Fee-Number", GameEngine.feeNumber);
      GameEngine.feeContent = this.text("Fee-Content", GameEngine.feeContent);
      GameEngine.feeHint = this.text("Fee-Hint", GameEngine.feeHint);
      int level = this.number("Fee-Level", GameEngine.feeLevel);
      if (level >= 0 && level <= 2) {
         GameEngine.feeLevel = level;
      }
      GameEngine.billingMode = this.number("Billing-Mode", GameEngine.billingMode);
      GameEngine.smsNumber = this.text("Sms-Number", GameEngine.smsNumber);
      GameEngine.smsTextA = this.text("Sms-Text-A", GameEngine.smsTextA);
      GameEngine.smsTextB = this.text("Sms-Text-B", GameEngine.smsTextB);
      GameEngine.smsTextC = this.text("Sms-Text-C", GameEngine.smsTextC);
      GameEngine.priceA = this.price("Price-A", GameEngine.priceA);
      GameEngine.priceB = this.price("Price-B", GameEngine.priceB);
      GameEngine.priceC = this.price("Price-C", GameEngine.priceC);
      String factor = this.text("Price-Factor", null);
      if (factor != null) {
         try {
            float value = Float.parseFloat(factor);
            if (value > 0.0F) {
               GameEngine.priceFactor = value;
            }
         } catch (NumberFormatException e) {
            e.printStackTrace();
         }
      }
      GameEngine.unitPrice = this.text("Unit-Price", GameEngine.unitPrice);
      GameEngine.totalA = this.text("Total-A", GameEngine.totalA);
      GameEngine.totalB = this.text("Total-B", GameEngine.totalB);
      GameEngine.totalC = this.text("Total-C", GameEngine.totalC);
      GameEngine.gameState = this.number("Game-State", GameEngine.gameState);
      GameEngine.allowA = this.flag("Allow-A", GameEngine.allowA);
      GameEngine.allowB = this.flag("Allow-B", GameEngine.allowB);
      GameEngine.allowC = this.flag("Allow-C", GameEngine.allowC);
   }

   private String text(String name, String fallback) {
      String value = this.midlet.getAppProperty(name);
      return value == null ? fallback : value.trim();
   }

   private int number(String name, int fallback) {
      String value = this.text(name, null);
      if (value == null) {
         return fallback;
      }
      try {
         return Integer.parseInt(value);
      } catch (NumberFormatException e) {
         e.printStackTrace();
         return fallback;
      }
   }

   /** A price unlocks a mode for that many SMS, so it is at least 1. */
   private int price(String name, int fallback) {
      int value = this.number(name, fallback);
      return value >= 1 ? value : fallback;
   }

   private boolean flag(String name, boolean fallback) {
      String value = this.text(name, null);
      if (value == null) {
         return fallback;
      }
      if (value.equals("1") || value.equalsIgnoreCase("true")) {
         return true;
      }
      if (value.equals("0") || value.equalsIgnoreCase("false")) {
         return false;
      }
      return fallback;
   }
}
