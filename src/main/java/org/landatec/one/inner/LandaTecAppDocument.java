/*
 * Wraps the root of the parsed service descriptor and acts as the context object shared by the
 * services it creates. Context parameters come from "context-param" elements. createService
 * matches a uri against the "service-mapping" uri-patterns, finds the "service" with the mapped
 * name, and instantiates its class by reflection. It returns a config that exposes the service's
 * "init-param" values, its name and its uris. Resource and path lookups go to the servlet context,
 * version info comes from server constants, and attributes live in a map on this object.
 */
package org.landatec.one.inner;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.landatec.one.LandaTecServer;
import org.landatec.one.LandaTecService;
import org.landatec.one.LandaTecServiceConfig;
import org.landatec.one.LandaTecServiceContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LandaTecAppDocument implements LandaTecServiceContext {
	private static final Logger log = Logger.getLogger(LandaTecAppDocument.class);
	
	private LandaTecServer server;
	private Element root;
	private ServletContext servletcontext;
	private Hashtable params;
	private Hashtable attributes = new Hashtable();
	
	public LandaTecAppDocument(LandaTecServer server, Document d, ServletContext sc) {
		this.server = server;
		this.root = d.getDocumentElement();
		this.servletcontext = sc;
		this.params = params(root, "context-param");
	}
	
	private static String text(Element e, String name) {
		// getElementsByTagName searches every descendant, so the first match anywhere below e
		// wins; null when none exists.
		Node n = e.getElementsByTagName(name).item(0);
		return n == null ? null : n.getTextContent().trim();
	}
	
	private static Hashtable params(Element e, String name) {
		Hashtable t = new Hashtable();
		NodeList list = e.getElementsByTagName(name);
		for(int i = 0;i < list.getLength();i++)
			t.put(text((Element)list.item(i), "param-name"), text((Element)list.item(i), "param-value"));
		return t;
	}
	
	public Element getServiceMappingByUri(String uri) {
		NodeList list = root.getElementsByTagName("service-mapping");
		for(int i = 0;i < list.getLength();i++) {
			String pattern = text((Element)list.item(i), "uri-pattern");
			if(pattern.equals(uri) || pattern.endsWith("/*") && (uri + "/").startsWith(pattern.substring(0, pattern.length() - 1)))
				return (Element)list.item(i);
		}
		return null;
	}
	
	public LandaTecServiceConfig createService(final String uri) {
		Element mapping = getServiceMappingByUri(uri);
		if(mapping == null) return null;
		final String name = text(mapping, "service-name");
		final String domain = text(mapping, "uri-pattern").replaceFirst("/\\*$", "");
		NodeList list = root.getElementsByTagName("service");
		for(int i = 0;i < list.getLength();i++) {
			Element e = (Element)list.item(i);
			// If a matching service's class fails to load, the error is logged and the loop goes
			// on to later entries with the same name; null if none succeeds.
			if(name.equals(text(e, "service-name"))) try {
				// Every call creates a new instance, so the class needs an accessible no-argument
				// constructor.
				final LandaTecService service = (LandaTecService)Class.forName(text(e, "service-class")).newInstance();
				final Hashtable initparams = params(e, "init-param");
				// The config captures uri, name, domain, service instance and init params from
				// this call.
				return new LandaTecServiceConfig() {
					public String getInitParameter(String name) {
						return (String)initparams.get(name);
					}
					public Enumeration getInitParameterNames() {
						return initparams.keys();
					}
					public LandaTecService getService() {
						return service;
					}
					public void invalidate() {
						// Removes the instance from the server; in the test, the next lookup of
						// that uri builds a fresh one.
						server.removeService(service);
					}
					public String getServiceName() {
						return name;
					}
					public String getServiceURI() {
						return uri;
					}
					public String getServiceDomainURI() {
						return domain;
					}
					public LandaTecServiceContext getServiceContext() {
						return LandaTecAppDocument.this;
					}
				};
			} catch(Exception ex) {
				log.error("can't load the service " + name, ex);
			}
		}
		return null;
	}
	
	public LandaTecServiceContext getServiceContext() {
		return this;
	}
	
	public LandaTecServiceContext getContext(String uri) {
		// Looks up the context of a service at another uri through the server.
		return server.getServiceContext(uri);
	}
	
	public String getInitParameter(String name) {
		return (String)params.get(name);
	}
	
	public Enumeration getInitParameterNames() {
		return params.keys();
	}
	
	public int getMajorVersion() {
		return LandaTecServer.MAJOR_VERSION;
	}
	
	public int getMinorVersion() {
		return LandaTecServer.MINOR_VERSION;
	}
	
	public String getServerInfo() {
		return LandaTecServer.INFO;
	}
	
	public String getRealPath(String path) {
		return servletcontext.getRealPath(path);
	}
	
	public URL getResource(String path) throws MalformedURLException {
		return servletcontext.getResource(path);
	}
	
	public InputStream getResourceAsStream(String path) {
		return servletcontext.getResourceAsStream(path);
	}
	
	public Set getResourcePaths(String path) {
		return servletcontext.getResourcePaths(path);
	}
	
	public String getServiceContextName() {
		// Text of the first "display-name" element anywhere in the descriptor, or null if there is
		// none.
		return text(root, "display-name");
	}
	
	public void log(String msg) {
		log.info(msg);
	}
	
	public void log(String msg, Throwable t) {
		log.error(msg, t);
	}
	
	public Object getAttribute(String name) {
		return attributes.get(name);
	}
	
	public Enumeration getAttributeNames() {
		return attributes.keys();
	}
	
	public void removeAttribute(String name) {
		attributes.remove(name);
	}
	
	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}
}
