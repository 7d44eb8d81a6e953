// Stand-in for JSR-120 (javax.wireless.messaging) TextMessage: API only, the member this game calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
