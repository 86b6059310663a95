/*
 * Gives a service its init parameters, name, URIs and context, and lets it invalidate itself; the
 * domain URI forms part of session keys.
 */
package org.landatec.one;

import java.util.Enumeration;

public interface LandaTecServiceConfig {
	public String getInitParameter(String name);
	public Enumeration getInitParameterNames();	
	public LandaTecService getService();
	
	public void invalidate();
	
	public String getServiceName();
	public String getServiceURI();
	public String getServiceDomainURI();
	public LandaTecServiceContext getServiceContext();
}
