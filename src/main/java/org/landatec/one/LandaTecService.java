/*
 * Base class for a service that users join over a socket: subclasses implement the on* hooks, and
 * this class keeps the member list, broadcasts to members and notifies registered service
 * listeners. addUser admits a user only when onRequest accepts its request document, then attaches
 * a per-user listener that forwards connect, data, XML and update events to the hooks. On close
 * that listener runs onClose, tells service listeners onLeft and drops the user. init(config) must
 * be called before any method that reads config.
 */
package org.landatec.one;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import javax.xml.transform.TransformerException;

import org.landatec.one.event.LandaTecServiceListener;
import org.landatec.one.event.LandaTecUserListener;
import org.w3c.dom.Document;

public abstract class LandaTecService {
	/**
	 * Null until init(config) runs; the getters and log methods throw NullPointerException before
	 * then.
	 */
	private LandaTecServiceConfig config;
	private LinkedList userlist = new LinkedList(); 
	/**
	 * Maps each admitted user to the listener attached to it, which lets removeUser recognise
	 * members of this service.
	 */
	private Hashtable userToListenerMap = new Hashtable();
	public LandaTecService()
	{
	}
	
	public String getInitParameter(String name) {
		return config.getInitParameter(name);
	}
	
	public Enumeration getInitParameterNames() {
		return config.getInitParameterNames();
	}
	
	public LandaTecServiceConfig getServiceConfig() {
		return config;
	}
	
	public LandaTecServiceContext getServiceContext() {
		return config.getServiceContext();
	}
	
	public String getServiceName() {
		return config.getServiceName();
	}
	
	public void log(String msg) {
		config.getServiceContext().log(msg);
	}
	
	public void log(String message, Throwable t) {
		config.getServiceContext().log(message, t);
	}
	
	public void invalidate() {
		config.invalidate();
	}
	
	/**
	 * When onRequest returns false the user is neither listed nor given a listener, and false is
	 * returned.
	 */
	public final boolean addUser(final LandaTecUser user, Document xmldoc) {
		if(onRequest(user, xmldoc)) {
			userlist.add(user);
			LandaTecUserListener listener = new LandaTecUserListener(){
				public void onConnect(boolean success) {
					if(success) LandaTecService.this.onConnect(user);
				}
				public void onClose() {
					
					LandaTecService.this.onClose(user);
					Iterator iter = servicelistener.iterator();
					while(iter.hasNext()) {
						LandaTecServiceListener listener = (LandaTecServiceListener)iter.next();
						listener.onLeft(user);
					}
					// The user is dropped only after the hook and onLeft, so while onClose runs it
					// still appears in getUsers and in sendAll.
					userlist.remove(user);
					userToListenerMap.remove(user);
				}
				public void onXML(Document xmldoc) {
					LandaTecService.this.onXML(user, xmldoc);
				}
				public void onData(String xmlstr) {
					LandaTecService.this.onData(user, xmlstr);
				}
				public void onUpdate(String sessionkey) {
					LandaTecService.this.onUpdate(user, sessionkey);
				}
			};
			userToListenerMap.put(user, listener);
			user.addLandaTecUserListener(listener);
			
			Iterator iter = servicelistener.iterator();
			while(iter.hasNext()) {
				LandaTecServiceListener listener2 = (LandaTecServiceListener)iter.next();
				listener2.onJoin(user);
			}
			
			return true;
		}
		return false;
	}
	
	public final void removeUser(LandaTecUser user) {
		// For a user of this service, closing it sets off the listener's onClose, which does the
		// list cleanup; otherwise only the local entries are dropped.
		if(user.getService() == this) 
			user.close();
		else if(userToListenerMap.containsKey(user)) {
			userlist.remove(user);
			userToListenerMap.remove(user);
		}
	}
	
	public final LandaTecUser[] getUsers() {
		// Returns a new array, so later joins or leaves do not change it.
		return (LandaTecUser[])userlist.toArray(new LandaTecUser[userlist.size()]);
	}

	public final void send(LandaTecUser user, String xmlstr) {
		user.send(xmlstr);
	}
	
	public final void send(LandaTecUser user, Document xmldoc) throws TransformerException {
		user.send(xmldoc);
	}
	
	public final void sendAll(String xmlstr) {
		Iterator iter = userlist.iterator();
		while(iter.hasNext()) {
			LandaTecUser user = (LandaTecUser)iter.next();
			user.send(xmlstr);
		}
	}
	
	public final void sendAll(Document xmldoc) throws TransformerException {
		Iterator iter = userlist.iterator();
		while(iter.hasNext()) {
			LandaTecUser user = (LandaTecUser)iter.next();
			user.send(xmldoc);
		}
	}
	
	public final void sendAllExcept(LandaTecUser user_exp, String xmlstr) {
		Iterator iter = userlist.iterator();
		while(iter.hasNext()) {
			LandaTecUser user = (LandaTecUser)iter.next();
			// Compares by identity, so only that exact user object is skipped.
			if(user != user_exp) user.send(xmlstr);
		}
	}
	
	public final void sendAllExcept(LandaTecUser user_exp, Document xmldoc) throws TransformerException {
		Iterator iter = userlist.iterator();
		while(iter.hasNext()) {
			LandaTecUser user = (LandaTecUser)iter.next();
			if(user != user_exp) user.send(xmldoc);
		}
	}

	
	public void init() {
		
	}
	
	public void init(LandaTecServiceConfig config) {
		// A second call is ignored, so onInit and the subclass init run once per instance.
		if(this.config != null) return;
		this.config = config;
		
		// Listeners hear onInit before the subclass init runs, and only listeners added before
		// this call are told.
		Iterator iter = servicelistener.iterator();
		while(iter.hasNext()) {
			LandaTecServiceListener listener = (LandaTecServiceListener)iter.next();
			listener.onInit();
		}
		
		init();
	}
	
	/**
	 * Only notifies listeners; users stay connected and config is kept.
	 */
	public void destroy() {
		Iterator iter = servicelistener.iterator();
		while(iter.hasNext()) {
			LandaTecServiceListener listener = (LandaTecServiceListener)iter.next();
			listener.onDestroy();
		}
	}
	
	abstract public boolean onRequest(LandaTecUser user, Document xmldoc);
	abstract public void onConnect(LandaTecUser user);
	abstract public void onClose(LandaTecUser user);
	abstract public void onData(LandaTecUser user, String xmlstr);
	abstract public void onXML(LandaTecUser user, Document xmldoc);
	abstract public void onUpdate(LandaTecUser user, String sessionkey);
	
	/**
	 * Declared after the methods that use it, but field initializers run before the constructor
	 * body, so it is never null.
	 */
	private LinkedList servicelistener = new LinkedList();
	
	public void addLandaTecServiceListener(LandaTecServiceListener listener)
	{
		servicelistener.add(listener);
	}
	
	public void removeLandaTecServiceListener(LandaTecServiceListener listener)
	{
		servicelistener.remove(listener);
	}
}
