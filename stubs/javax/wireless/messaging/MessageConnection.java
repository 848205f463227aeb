// Stand-in for the Wireless Messaging API's connection, which no served package holds: only the
// members SmsSender calls. Nothing here implements it; Connector.open gives one where the phone
// has an SMS service.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message message) throws IOException;
}
