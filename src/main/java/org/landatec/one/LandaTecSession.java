/*
 * Per-user state shared within one service domain, with timing, attributes and invalidation;
 * LandaTecServer creates and stores these under their id.
 */
package org.landatec.one;

import java.util.Enumeration;

public interface LandaTecSession {
	public long getCreationTime();
	// デフォルトの実装だと "セッションID::サービスドメインURI"
	public String getId(); 
	public long getLastAccessedTime();
	public int getMaxInactiveInterval();
	public void setMaxInactiveInterval(int interval);
	
	public Object getAttribute(String name);
	public Enumeration getAttributeNames();
	public void removeAttribute(String name);
	public void setAttribute(String name, Object value);
	
	public void invalidate();
}
