/*
 * Upload listener that adds a progress callback receiving a percent and the posted data.
 */
package com.uzmap.pkg.uzkit.fineHttp;

import com.uzmap.pkg.uzcore.annotation.UzOpenAPI;

import org.json.JSONObject;

public interface UploadListener extends RequestListener{

    @UzOpenAPI
    public void onProgressChanged(int percent,JSONObject postData);
}
