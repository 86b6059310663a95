/*
 * Exposes to a service the resources, parameters, logging and shared attributes of the application
 * it was loaded from, in the manner of a servlet context. LandaTecServer returns one per
 * application document from getServiceContext, picked by URL path.
 */
package org.landatec.one;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Set;

public interface LandaTecServiceContext {
	public LandaTecServiceContext getContext(String name);
	public String getInitParameter(String name);
	public Enumeration getInitParameterNames();
	public int getMajorVersion();
	public int getMinorVersion();
	public String getServerInfo();
	public String getRealPath(String name);
	public URL getResource(String path) throws MalformedURLException;
	public InputStream getResourceAsStream(String path);
	public Set getResourcePaths(String path);
	public String getServiceContextName();
	public void log(String msg);
	public void log(String msg, Throwable t);
	
	public Object getAttribute(String name);
	public Enumeration getAttributeNames();
	public void removeAttribute(String name);
	public void setAttribute(String name, Object value);
}
