// Stand-in for JSR-120 (javax.wireless.messaging) MessageConnection: API only, the members this game calls. No "sms://"
// protocol is registered, so Connector.open fails as on a phone that cannot send.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
