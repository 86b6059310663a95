/*
 * Example chat service that accepts every request and greets each connecting user with the
 * "welcome" init parameter. It rebroadcasts each parsed XML message it receives through sendAll.
 */
package org.landatec.example;

import javax.xml.transform.TransformerException;

import org.landatec.one.LandaTecService;
import org.landatec.one.LandaTecUser;
import org.w3c.dom.Document;

public class ChatService extends LandaTecService {
	public boolean onRequest(LandaTecUser user, Document xmldoc) {
		return true;
	}
	
	public void onConnect(LandaTecUser user) {
		send(user, "<welcome>" + getInitParameter("welcome") + "</welcome>");
	}
	
	public void onXML(LandaTecUser user, Document xmldoc) {
		try {
			sendAll(xmldoc);
		} catch(TransformerException e) {
			// A serialization failure is logged and not passed on to the caller.
			log("can't send", e);
		}
	}
	
	public void onClose(LandaTecUser user) {}
	public void onData(LandaTecUser user, String xmlstr) {}
	public void onUpdate(LandaTecUser user, String sessionkey) {}
}
