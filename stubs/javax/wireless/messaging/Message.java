// Stand-in for the Wireless Messaging API's message type, which no served package holds.
package javax.wireless.messaging;

public interface Message {
}
