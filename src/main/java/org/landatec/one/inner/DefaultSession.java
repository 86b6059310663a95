/*
 * Holds named attributes shared by the users who joined one session id. Each attribute change is
 * announced by name to every joined user still registered on the server, and users who are gone
 * are pruned at the same time. A shared daemon timer checks once per second and invalidates the
 * session once it has been idle longer than maxInactiveInterval seconds. Invalidation cancels that
 * check and removes the session from the server.
 */
package org.landatec.one.inner;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.landatec.one.LandaTecServer;
import org.landatec.one.LandaTecSession;
import org.landatec.one.LandaTecUser;

public class DefaultSession implements LandaTecSession {
	/**
	 * One daemon timer thread serves every session and does not keep the JVM alive.
	 */
	private static final Timer timer = new Timer("DefaultSession", true);
	
	private String id;
	private LandaTecServer server;
	private long creationTime = System.currentTimeMillis();
	/**
	 * Only joinUser refreshes this; reading or writing attributes does not count as access.
	 */
	private long lastAccessedTime = creationTime;
	private int maxInactiveInterval = 1800;
	private Hashtable attributes = new Hashtable();
	private Vector users = new Vector();
	private TimerTask expiry = new TimerTask() {
		public void run() {
			// A negative interval disables expiry; with an interval of 1, the session expires once
			// more than 1000 ms have passed since the last join, detected at the next tick.
			if(maxInactiveInterval >= 0 && System.currentTimeMillis() - lastAccessedTime > maxInactiveInterval * 1000L) invalidate();
		}
	};
	
	public DefaultSession(String id, LandaTecServer server) {
		this.id = id;
		this.server = server;
		// The first check runs after 1 s, then every 1 s.
		timer.schedule(expiry, 1000, 1000);
	}
	
	public void joinUser(LandaTecUser user) {
		lastAccessedTime = System.currentTimeMillis();
		// A repeated join only refreshes the access time; the user is not added twice.
		if(!users.contains(user)) users.add(user);
	}
	
	private void update(String name) {
		Iterator iter = users.iterator();
		while(iter.hasNext()) {
			LandaTecUser user = (LandaTecUser)iter.next();
			// Identity comparison: if the server no longer maps this id to this same object, the
			// user has left and is dropped instead of notified.
			if(server.getUser(user.getUniqueId()) != user) iter.remove();
			else user.fireUpdate(name);
		}
	}
	
	public long getCreationTime() {
		return creationTime;
	}
	
	public String getId() {
		return id;
	}
	
	public long getLastAccessedTime() {
		return lastAccessedTime;
	}
	
	public int getMaxInactiveInterval() {
		return maxInactiveInterval;
	}
	
	public void setMaxInactiveInterval(int interval) {
		maxInactiveInterval = interval;
	}
	
	public Object getAttribute(String name) {
		return attributes.get(name);
	}
	
	public Enumeration getAttributeNames() {
		return attributes.keys();
	}
	
	public void removeAttribute(String name) {
		attributes.remove(name);
		update(name);
	}
	
	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
		update(name);
	}
	
	public void invalidate() {
		// Cancelling the task stops further periodic checks for this session.
		expiry.cancel();
		server.removeSession(this);
	}
}
