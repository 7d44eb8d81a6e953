package com.gardelin.engine.config;

import javax.wireless.messaging.MessageConnection;

/** Where the SMS goes: the "sms://" URL and the connection opened to it for one send. */
public class SmsTarget {
   public String url;
   public MessageConnection connection;

   public SmsTarget(String url) {
      this.url = url;
   }
}
