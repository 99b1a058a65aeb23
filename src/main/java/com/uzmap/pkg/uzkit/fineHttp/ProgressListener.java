/*
 * A one-method callback whose implementer receives the progress as a float percent.
 */
package com.uzmap.pkg.uzkit.fineHttp;

/**
 * Told how much of a request body has been written, in percent (0 to 100).
 */
public interface ProgressListener {
	void onProgressChanged(float progress);
}
