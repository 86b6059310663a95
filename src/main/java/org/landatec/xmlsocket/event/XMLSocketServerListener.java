/*
 * Callbacks for the socket server: the outcome of opening, a normal or failed shutdown, each
 * accepted client, and errors on a client connection.
 */
package org.landatec.xmlsocket.event;

import org.landatec.xmlsocket.XMLSocketNIO;

public interface XMLSocketServerListener {
	void onOpen(boolean success);
	void onClose();
	void onClose(Exception e);
	void onNewClient(XMLSocketNIO xmlsocket);
	void onError(Exception e);
}
