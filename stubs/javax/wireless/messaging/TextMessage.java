// Stand-in for the Wireless Messaging API's text message: only the member SmsSender calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {

	void setPayloadText(String data);
}
