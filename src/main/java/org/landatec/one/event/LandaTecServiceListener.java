/*
 * Callbacks for service startup, shutdown, and each user joining or leaving.
 */
package org.landatec.one.event;

import org.landatec.one.LandaTecUser;

public interface LandaTecServiceListener {
	void onInit();
	void onDestroy();
	
	void onJoin(LandaTecUser user);
	void onLeft(LandaTecUser user);
}
