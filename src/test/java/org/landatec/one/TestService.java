/*
 * Test service that records events in a static list and reports session state back to the client.
 * A request with a "refuse" attribute is rejected. Each XML message may invalidate the session,
 * set its idle limit to 1 s, or store its "value" attribute under "k". The service then replies
 * with the current value of "k", and echoes session updates as <update>name</update>.
 */
package org.landatec.one;

import java.util.Vector;

import org.landatec.one.event.LandaTecServiceListener;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TestService extends LandaTecService implements LandaTecServiceListener {
	static Vector events = new Vector();
	static LandaTecUser last;
	
	public TestService() {
		// Registering itself as its own listener makes init, destroy and left events land in the
		// events list.
		addLandaTecServiceListener(this);
	}
	
	public boolean onRequest(LandaTecUser user, Document xmldoc) {
		last = user;
		LandaTecServer.getInstance().getSession(user);
		return !xmldoc.getDocumentElement().hasAttribute("refuse");
	}
	
	public void onXML(LandaTecUser user, Document xmldoc) {
		Element e = xmldoc.getDocumentElement();
		LandaTecSession session = LandaTecServer.getInstance().getSession(user);
		if(e.getTagName().equals("invalidate")) session.invalidate();
		if(e.getTagName().equals("expire")) session.setMaxInactiveInterval(1);
		if(e.hasAttribute("value")) session.setAttribute("k", e.getAttribute("value"));
		// The session is looked up again, so after invalidate the reply reads the new session,
		// whose "k" is null.
		send(user, "<value>" + LandaTecServer.getInstance().getSession(user).getAttribute("k") + "</value>");
	}
	
	public void onUpdate(LandaTecUser user, String sessionkey) { send(user, "<update>" + sessionkey + "</update>"); }
	public void onData(LandaTecUser user, String xmlstr) { events.add(xmlstr); }
	public void onClose(LandaTecUser user) { events.add("close"); }
	public void onLeft(LandaTecUser user) { events.add("left"); }
	public void onInit() { events.add("init"); }
	public void onDestroy() { events.add("destroy"); }
	public void onConnect(LandaTecUser user) {}
	public void onJoin(LandaTecUser user) {}
}
