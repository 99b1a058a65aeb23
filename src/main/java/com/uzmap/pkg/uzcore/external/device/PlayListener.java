/*
 * Callbacks for the end of playback, either by error or by completion.
 */
package com.uzmap.pkg.uzcore.external.device;

public interface PlayListener {

	void onError();

	void onCompletion();
}
