// Stand-in for the WMA (JSR 120) interface, which MicroEmulator 2.0.4 lacks and no Maven Central artifact serves:
// only what SMSSender calls. Connector.open("sms://...") finds no such protocol in the emulator and throws.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message msg) throws IOException;
}
