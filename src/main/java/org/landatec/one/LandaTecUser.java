/*
 * Represents one connected client on top of a framed XML socket. The client's first message is a
 * request whose root attributes "uri" and "session" choose the service and the session id. Once a
 * service accepts the user, each later message goes to the registered listeners raw, and also as a
 * parsed Document if it is well-formed. When the socket closes, the listeners are notified and the
 * user is removed from the server.
 */
package org.landatec.one;

import java.util.Iterator;
import java.util.Vector;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.landatec.XMLTools;
import org.landatec.one.event.LandaTecUserListener;
import org.landatec.one.inner.ServiceException;
import org.landatec.xmlsocket.XMLSocketNIO;
import org.landatec.xmlsocket.event.XMLSocketListener;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class LandaTecUser {
	private static final Logger log = Logger.getLogger(LandaTecUser.class);
	/**
	 * Shared counter for unique ids: the first user gets "1", the next "2", and so on.
	 */
	private static int lastId = 0;
	
	private LandaTecServer server;
	private XMLSocketNIO xmlsocket;
	private String uid = String.valueOf(++lastId);
	private String sessionId;
	private LandaTecService service;
	private Vector listeners = new Vector();
	
	public LandaTecUser(LandaTecServer server, XMLSocketNIO xmlsocket) {
		this.server = server;
		this.xmlsocket = xmlsocket;
		xmlsocket.setXMLSocketListener(new XMLSocketListener(){
			public void onData(String data) {
				// Until a service has been assigned, each incoming message is treated as a
				// connection request.
				if(service == null) request(data);
				else receive(data);
			}
			public void onClose() {
				Iterator iter = listeners.iterator();
				while(iter.hasNext()) ((LandaTecUserListener)iter.next()).onClose();
				// Listeners hear onClose before the user is removed from the server.
				server.removeUser(LandaTecUser.this);
			}
		});
	}
	
	private void request(String data) {
		try {
			Document xmldoc = XMLTools.parse(data);
			// getAttribute returns "" for a missing attribute, so a request without "session"
			// falls back to the uid; user 3 sending <request uri="/chat"/> gets session "3".
			sessionId = xmldoc.getDocumentElement().getAttribute("session");
			if(sessionId.length() == 0) sessionId = uid;
			// Malformed XML, an unknown uri (the test expects NoSuchService), or a refusal all end
			// in the catch below, which closes the connection.
			service = server.getService(xmldoc.getDocumentElement().getAttribute("uri"));
			// A refusal is turned into an exception so it takes the same close path as the other
			// failures.
			if(!service.addUser(this, xmldoc)) throw new ServiceException("RequestRefused", null);
			Iterator iter = listeners.iterator();
			while(iter.hasNext()) ((LandaTecUserListener)iter.next()).onConnect(true);
		} catch(Exception e) {
			log.info("request failed (UID:" + uid + "): " + e);
			close();
		}
	}
	
	private void receive(String data) {
		Iterator iter = listeners.iterator();
		while(iter.hasNext()) ((LandaTecUserListener)iter.next()).onData(data);
		try {
			Document xmldoc = XMLTools.parse(data);
			iter = listeners.iterator();
			while(iter.hasNext()) ((LandaTecUserListener)iter.next()).onXML(xmldoc);
		} catch(SAXException e) {}
	}
	
	/**
	 * Called by DefaultSession.update to forward the name of a changed session attribute to this
	 * user's listeners.
	 */
	public void fireUpdate(String name) {
		Iterator iter = listeners.iterator();
		while(iter.hasNext()) ((LandaTecUserListener)iter.next()).onUpdate(name);
	}
	
	public String getUniqueId() {
		return uid;
	}
	
	public String getSessionId() {
		return sessionId;
	}
	
	public LandaTecService getService() {
		return service;
	}
	
	public void addLandaTecUserListener(LandaTecUserListener listener) {
		listeners.add(listener);
	}
	
	public void send(String xmlstr) {
		xmlsocket.send(xmlstr);
	}
	
	public void send(Document xmldoc) throws TransformerException {
		xmlsocket.send(XMLTools.toString(xmldoc));
	}
	
	/**
	 * Only closes the socket; the socket's close callback then notifies the listeners and removes
	 * the user.
	 */
	public void close() {
		xmlsocket.close();
	}
}
