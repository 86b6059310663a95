/*
 * Callbacks for one framed socket: each complete message as a string, and a notice when the socket
 * closes.
 */
package org.landatec.xmlsocket.event;

public interface XMLSocketListener {
	void onData(String data);
	void onClose();
}
