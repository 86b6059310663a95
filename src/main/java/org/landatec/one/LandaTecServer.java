/*
 * Keeps one shared server that loads service definitions from XML files in the web application and
 * accepts socket clients on a fixed port. init reads every document whose root is landatec-app
 * into appDocList; open then starts the NIO socket server, whose listener updates status and
 * registers each new client as a LandaTecUser keyed by its unique id. getService creates services
 * on first use from the loaded documents and caches them by URI together with their configs.
 * getSession finds or creates sessions keyed by session id plus service domain URI. init must run
 * before getService or getServiceContext, since both search appDocList.
 */
package org.landatec.one;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.landatec.XMLTools;
import org.landatec.one.inner.DefaultSession;
import org.landatec.one.inner.LandaTecAppDocument;
import org.landatec.one.inner.ServiceException;
import org.landatec.xmlsocket.XMLSocketNIO;
import org.landatec.xmlsocket.XMLSocketServerNIO;
import org.landatec.xmlsocket.event.XMLSocketServerListener;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class LandaTecServer {
	private static final Logger log = Logger.getLogger(LandaTecServer.class);
	
	private static LandaTecServer instance = null;
	
	/**
	 * Creates the shared instance on the first call and returns the same one afterwards; the
	 * constructor is public, so other instances can still be built directly.
	 */
	public static LandaTecServer getInstance() {
		if(instance == null) instance = new LandaTecServer();
		return instance;
	}
	
	
	public static final int MAJOR_VERSION = 1;
	public static final int MINOR_VERSION = 0;
	public static final String INFO = "LandaTec - WebSocketServer Ver" + MAJOR_VERSION + "." + MINOR_VERSION;
	
	/**
	 * Values held in status: CLOSED before open, STARTING while the socket server opens, OPEN or
	 * CLOSED again from onOpen, and CLOSING after close until onClose fires.
	 */
	public static final int SERVER_CLOSED = 0;
	public static final int SERVER_STARTING = 1;
	public static final int SERVER_OPEN = 2;
	public static final int SERVER_CLOSING = 3;
	
	private static final int SERVER_PORT = 9601;
	private int status = SERVER_CLOSED;
	/**
	 * appDocList holds one LandaTecAppDocument per accepted XML file, in load order; the user map
	 * is keyed by each user's unique id.
	 */
	private Vector appDocList = new Vector();
	private Hashtable uidToLandaTecUsermap = new Hashtable();
	
	/**
	 * uri-to-service is the cache getService fills, sessionmap is keyed by "sessionId::domainURI",
	 * and service-to-config is what getSession reads to find a user's domain URI.
	 */
	private Hashtable uriToLandaTecServicemap = new Hashtable();
	private Hashtable sessionmap = new Hashtable();
	private Hashtable serviceToConfigmap = new Hashtable();
	
	private XMLSocketServerNIO socketServer;
	
	
	public LandaTecServer() { 
		log.debug("new LandaTecServer();");
	}
	
	private ServletContext servletcontext;
	public void init(ServletContext sc) throws SAXException {
		this.servletcontext = sc;
		// Clearing first means a second init reloads the documents instead of adding duplicates.
		this.appDocList.clear();
		
		// service.xml is added before the files in the services directory, so when both define a
		// URI, getService takes the service.xml definition because it stops at the first match.
		File f = new File(servletcontext.getRealPath("/WEB-INF/service.xml"));
		if(f.exists()) {
			Document d = XMLTools.read(f);
			Element global = d.getDocumentElement();
			// A document whose root element is not landatec-app is skipped without any log.
			if(global.getNodeName().equals("landatec-app")) {
				appDocList.add(new LandaTecAppDocument(this, d, sc));
				log.debug("loaded - /WEB-INF/service.xml");
			}
		}
		
		File dir = new File(servletcontext.getRealPath("/WEB-INF/services"));
		if(dir.exists()) {
			File[] servicelist = dir.listFiles();
			for(int i = 0;i < servicelist.length;i++) {
				// Only names ending in .xml are read, and listFiles gives no fixed order, so the
				// order among these files depends on the file system.
				if(servicelist[i].getName().endsWith(".xml")) {
					Document d = XMLTools.read(servicelist[i]);
					Element global = d.getDocumentElement();
					if(global.getNodeName().equals("landatec-app")) {
						appDocList.add(new LandaTecAppDocument(this, d, sc));
						log.debug("loaded - /WEB-INF/services/" + servicelist[i].getName());
					}
				}
			}
		}
	}
	
	public void open() throws IOException {
		socketServer = new XMLSocketServerNIO();
		socketServer.addXMLSocketServerListener(new XMLSocketServerListener(){
			public void onOpen(boolean success) {
				if(success) {
					log.info("LandaTecServer has started.");
					status = SERVER_OPEN;
				} else {
					status = SERVER_CLOSED;
				}
			}
			public void onClose() {
				log.info("LandaTecServer has closed.");
				status = SERVER_CLOSED;
			}
			public void onClose(Exception e) {
				log.info("LandaTecServer has closed. (with Exception)", e);
				status = SERVER_CLOSED;
			}
			public void onNewClient(XMLSocketNIO xmlsocket) {
				// Each accepted connection becomes a user registered under its unique id;
				// removeUser is what takes it out again.
				LandaTecUser u = new LandaTecUser(LandaTecServer.this, xmlsocket);
				uidToLandaTecUsermap.put(u.getUniqueId(), u);
				log.debug("onNewClient (UID:" + u.getUniqueId() + ")");
			}
			public void onError(Exception e) {}
		});
		
		// STARTING is set before opening so the status shows the start in progress until onOpen
		// reports success or failure.
		status = SERVER_STARTING;
		socketServer.open(SERVER_PORT);
	}
	
	public void close() {
		status = SERVER_CLOSING;
		socketServer.close();
	}
	
	public int getStatus() {
		return status;
	}
	
	public LandaTecUser getUser(String uid) {
		return (LandaTecUser)uidToLandaTecUsermap.get(uid);
	}
	
	public LandaTecUser[] getUsers() {
		return (LandaTecUser[])uidToLandaTecUsermap.values().toArray(new LandaTecUser[0]);
	}
	
	void removeUser(LandaTecUser user) {
		uidToLandaTecUsermap.remove(user.getUniqueId());
	}
	
	/**
	 * On a cache miss, asks each app document in load order to create a config for the URI; the
	 * first non-null one is cached and initialised, and a URI no document knows throws
	 * ServiceException "NoSuchService". A second call for the same URI returns the cached service
	 * without running init again.
	 */
	public LandaTecService getService(String uri) throws ServiceException {
		LandaTecService service = (LandaTecService)uriToLandaTecServicemap.get(uri);
		if(service == null) {
			Iterator iter = appDocList.iterator();
			while(iter.hasNext()) {
				LandaTecAppDocument appdoc = (LandaTecAppDocument)iter.next();
				LandaTecServiceConfig config = appdoc.createService(uri);
				if(config != null) {
					serviceToConfigmap.put(config.getService(), config);
					uriToLandaTecServicemap.put(uri, config.getService());
					// Both maps are filled before init runs, so init code that calls
					// getServiceConfig on this service already finds its config.
					config.getService().init(config);
					return config.getService();
				}
			}
			throw new ServiceException("NoSuchService", null);
		}
		return service;
	}
	
	public void removeService(LandaTecService service) {
		serviceToConfigmap.remove(service);
		// Removing through the values view deletes the URI entry that points at this service, so a
		// later getService for that URI builds a fresh instance.
		uriToLandaTecServicemap.values().remove(service);
		service.destroy();
	}
	
	public LandaTecServiceConfig getServiceConfig(LandaTecService service) {
		return (LandaTecServiceConfig)serviceToConfigmap.get(service);
	}
	
	/**
	 * Returns the context of the first loaded document that maps the path, or null when none does.
	 */
	public LandaTecServiceContext getServiceContext(String urlpath) {
		Iterator iter = appDocList.iterator();
		while(iter.hasNext()) {
			LandaTecAppDocument appdoc = (LandaTecAppDocument)iter.next();
			if(appdoc.getServiceMappingByUri(urlpath) != null)
				return appdoc.getServiceContext();
		}
		return null;
	}
	
	public String[] getServiceURIs() {
		return (String[])uriToLandaTecServicemap.keySet().toArray(new String[0]);
	}
	
	public LandaTecSession getSession(LandaTecUser user) {
		LandaTecSession session = getSession(user, false);
		if(session == null) session = getSession(user, true);
		return session;
	}
	
	public LandaTecSession getSession(LandaTecUser user, boolean create) {
		// The user's service must have been created by getService here; otherwise getServiceConfig
		// returns null and this line throws NullPointerException. With id abc and domain /chat the
		// key is "abc::/chat".
		String sessionDomainId = user.getSessionId() + "::" + getServiceConfig(user.getService()).getServiceDomainURI();
		// With create set, a new session replaces any session already stored under the same key.
		if(create) {
			DefaultSession ds = new DefaultSession(sessionDomainId, this);
			ds.joinUser(user);
			sessionmap.put(sessionDomainId, ds);
			return ds;
		} else {
			DefaultSession ds = (DefaultSession)sessionmap.get(sessionDomainId);
			if(ds != null) ds.joinUser(user);
			return ds;
		}
	}
	
	/**
	 * The session is found only when its getId returns the same key it was stored under.
	 */
	public void removeSession(LandaTecSession session) {
		sessionmap.remove(session.getId());
	}
}
