/*
 * Sets a pod's image by specialising BaseSetImageHandler. The overrides supply the configured
 * set-pod-image URI, the 'setPodImage' request type and a podid multipart part. The request
 * processor and ImageScalingUtil are handed to the base class for the shared upload work.
 */
package com.sylaza.beluga.protocol;

import android.net.Uri;
import android.os.Bundle;

import com.sylaza.beluga.app.BelugaConfig;
import com.sylaza.beluga.common.BelugaHttpRequestProcessor;
import com.sylaza.beluga.images.ImageScalingUtil;
import com.google.inject.Inject;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Allows a new image to be set for a pod.
 */
public class SetPodImageHandler extends BaseSetImageHandler {
    private final BelugaConfig config;

    @Inject
    public SetPodImageHandler(
            BelugaConfig config,
            BelugaHttpRequestProcessor httpRequestProcessor,
            ImageScalingUtil imageScalingUtil) {
        super(httpRequestProcessor, imageScalingUtil);
        this.config = config;
    }

    @Override
    protected Uri getSetImageUri() {
        return config.getSetPodImageUri().build();
    }

    @Override
    protected String getType() {
        return "setPodImage";
    }

    @Override
    protected void addParams(Bundle bundle, MultipartEntity multipartEntity)
            throws UnsupportedEncodingException {
        // Add pod ID parameter.
        multipartEntity.addPart("podid", new StringBody(bundle.getString("podId")));
    }
}
