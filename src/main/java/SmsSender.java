import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends the order code as a text SMS. sent is set only when the message went; any failure, such
 * as a phone without an SMS service, leaves it false.
 */
public final class SmsSender {
	public boolean sent;

	public SmsSender(String phone, String code) {
		try {
			MessageConnection connection = (MessageConnection) Connector.open("sms://" + phone);
			TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(code);
			connection.send(message);
			connection.close();
			sent = true;
		} catch (Exception ex) {
		}
	}
}
