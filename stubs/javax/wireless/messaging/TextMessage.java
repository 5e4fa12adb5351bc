// Stand-in for the WMA (JSR 120) interface, which MicroEmulator 2.0.4 lacks: only what SMSSender calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {
	void setPayloadText(String data);
}
