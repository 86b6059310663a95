/*
 * Callbacks reporting connect success, close, and received XML, text data or updates.
 */
package org.landatec.one.event;

import org.w3c.dom.Document;

public interface LandaTecUserListener {
	void onConnect(boolean success);
	void onClose();
	
	void onXML(Document xml);
	void onData(String data);
	void onUpdate(String update);
}
