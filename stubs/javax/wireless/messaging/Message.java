// Stand-in for JSR-120 (javax.wireless.messaging) Message: API only, no implementation; no member is called by this game.
package javax.wireless.messaging;

public interface Message {
}
