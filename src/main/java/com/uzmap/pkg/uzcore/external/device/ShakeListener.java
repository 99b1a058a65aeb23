/*
 * Receives one call per detected shake, after the device has vibrated.
 */
package com.uzmap.pkg.uzcore.external.device;

public interface ShakeListener {
	void onShake();
}
