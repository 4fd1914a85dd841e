/*
 * Sets a user's image through BaseSetImageHandler, supplying only the configured set-user-image
 * URI and the 'setUserImage' request type. Unlike the pod variant, it does not override addParams.
 */
package com.sylaza.beluga.protocol;

import android.net.Uri;

import com.sylaza.beluga.app.BelugaConfig;
import com.sylaza.beluga.common.BelugaHttpRequestProcessor;
import com.sylaza.beluga.images.ImageScalingUtil;
import com.google.inject.Inject;

/**
 * Allows a new image to be set for a user.
 */
class SetUserImageHandler extends BaseSetImageHandler {
    private static final String TAG = "SetUserImageHandler";

    private final BelugaConfig config;

    @Inject
    SetUserImageHandler(
            BelugaConfig config,
            BelugaHttpRequestProcessor httpRequestProcessor,
            ImageScalingUtil imageScalingUtil) {
        super(httpRequestProcessor, imageScalingUtil);
        this.config = config;
    }

    @Override
    protected Uri getSetImageUri() {
        return config.getSetUserImageUri().build();
    }

    @Override
    protected String getType() {
        return "setUserImage";
    }
}
