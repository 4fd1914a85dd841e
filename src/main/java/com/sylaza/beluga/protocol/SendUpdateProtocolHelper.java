/*
 * Builds the request bodies for sending a pod update. addOutgoingUpdateParameters turns an
 * OutgoingUpdate into form name/value pairs. It folds any poll into the text field between marker
 * strings and adds location fields only when a location exists. setPostParameters then wraps those
 * pairs as a UTF-8 URL-encoded form. When an image URI is given, it builds a multipart body
 * instead, which also carries the image, decoded and scaled by ImageScalingUtil against
 * MAX_IMAGE_DIMENSION and re-encoded as JPEG. Callers fill the list first and pass it to
 * setPostParameters afterwards.
 */
package com.sylaza.beluga.protocol;

import android.graphics.Bitmap;
import android.net.Uri;

import com.sylaza.beluga.attachments.Attachment;
import com.sylaza.beluga.attachments.AttachmentFactory;
import com.sylaza.beluga.common.StringUtil;
import com.sylaza.beluga.images.ImageScalingUtil;
import com.sylaza.beluga.pods.PollDeserializer;
import com.sylaza.beluga.server.OutgoingUpdate;
import com.google.inject.Inject;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;

class SendUpdateProtocolHelper {
    /**
     * The same bound is passed both when decoding the attachment and when scaling the decoded
     * bitmap for upload.
     */
    static final int MAX_IMAGE_DIMENSION = 600;

    private final PollDeserializer pollDeserializer;
    private final AttachmentFactory attachmentFactory;
    private final ImageScalingUtil imageScalingUtil;

    @Inject
    SendUpdateProtocolHelper(
            PollDeserializer pollDeserializer,
            AttachmentFactory attachmentFactory,
            ImageScalingUtil imageScalingUtil) {
        this.pollDeserializer = pollDeserializer;
        this.attachmentFactory = attachmentFactory;
        this.imageScalingUtil = imageScalingUtil;
    }

    /**
     * Adds to the passed-in nameValuePairs list all the parameters necessary to send the outgoingUpdate
     * to the server.
     * @param outgoingUpdate the outgoing update
     * @param nameValuePairs the list of NameValuePairs to add parameters to
     * @param nameValueParamPrefix prefix to prepend to the names of the parameters
     */
    void addOutgoingUpdateParameters(
            OutgoingUpdate outgoingUpdate,
            List<NameValuePair> nameValuePairs,
            @Nullable String nameValueParamPrefix)
            throws JSONException {
        // Normalised once so that every parameter name below is this prefix followed by a fixed
        // suffix such as text, lat or dir.
        nameValueParamPrefix = StringUtil.makeSafe(nameValueParamPrefix);
        StringBuilder sbText = new StringBuilder();
        if (outgoingUpdate.hasText()) {
            sbText.append(outgoingUpdate.getText());
        }
        // A poll is serialized to JSON and appended after any text, delimited by start and end
        // markers. For example, text 'Lunch?' plus a poll gives
        // 'Lunch?%%%ATTACH_START%%%{...}%%%ATTACH_END%%%', and a poll alone gives only the marked
        // JSON.
        if (outgoingUpdate.hasPoll()) {
            String pollJson =
                    pollDeserializer.serialize(outgoingUpdate.getPoll());
            sbText.append("%%%ATTACH_START%%%");
            sbText.append(pollJson);
            sbText.append("%%%ATTACH_END%%%");
        }
        // The text parameter is left out entirely when there is neither text nor a poll, rather
        // than sent as an empty value.
        if (sbText.length() > 0) {
            nameValuePairs.add(new BasicNameValuePair(nameValueParamPrefix + "text",
                    sbText.toString()));
        }

        // lat and lon are always sent together. The optional rad (accuracy), spd (speed) and dir
        // (bearing) fields are only checked inside this block, so none of them is sent without a
        // location. Values are formatted with Double.toString or Float.toString, e.g. 37.5 becomes
        // '37.5'.
        if (outgoingUpdate.hasLocation()) {
            nameValuePairs.add(new BasicNameValuePair(nameValueParamPrefix + "lat",
                    Double.toString(outgoingUpdate.getLatitude()))); // lat
            nameValuePairs.add(new BasicNameValuePair(nameValueParamPrefix + "lon",
                    Double.toString(outgoingUpdate.getLongitude()))); // lon
            if (outgoingUpdate.hasAccuracy())
                nameValuePairs.add(new BasicNameValuePair(nameValueParamPrefix + "rad",
                        Float.toString(outgoingUpdate.getAccuracy())));
            if (outgoingUpdate.hasSpeed())
                nameValuePairs.add(new BasicNameValuePair(nameValueParamPrefix + "spd",
                        Float.toString(outgoingUpdate.getSpeed())));
            if (outgoingUpdate.hasBearing())
                nameValuePairs.add(new BasicNameValuePair(nameValueParamPrefix + "dir",
                        Float.toString(outgoingUpdate.getBearing())));
        }
    }

    void setPostParameters(
            HttpPost httpPost, List<NameValuePair> nameValuePairs, @Nullable Uri imagePath)
            throws UnsupportedEncodingException {
        if (imagePath == null) {
            // With no image the pairs go out as an application/x-www-form-urlencoded body encoded
            // in UTF-8.
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
        } else {
            // If an imageUri path was provided, then attach the image to the request body.
            MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

            // Each form pair becomes a UTF-8 text part, so the same field names reach the server
            // whichever body type is chosen.
            for (NameValuePair nameValuePair : nameValuePairs) {
                multipartEntity.addPart(
                        nameValuePair.getName(), new StringBody(nameValuePair.getValue(), Charset.forName(HTTP.UTF_8)));
            }

            // If the URI yields no attachment, or the attachment cannot be decoded, the request is
            // still sent as multipart with only the text parts and no image part.
            Attachment attachment = attachmentFactory.createAttachmentOrNull(imagePath);
            if (attachment != null) {
                Bitmap originalBitmap = imageScalingUtil.decodeAttachment(
                        attachment, MAX_IMAGE_DIMENSION);
                if (originalBitmap != null) {
                    // Scale the image as necessary before uploading.
                    Bitmap uploadBitmap = imageScalingUtil.scaleToMaxDimension(
                            originalBitmap, MAX_IMAGE_DIMENSION);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The bitmap is re-encoded as JPEG at quality 100 whatever the source format,
                    // matching the image/jpeg type declared on the part below.
                    uploadBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                    // Add the scaled, JPEG-encoded image to the request.
                    long now = System.currentTimeMillis();
                    // The part's filename is the current millisecond time plus .jpg, e.g. a time
                    // of 1234 gives '1234.jpg'.
                    ContentBody bodyPart = new ByteArrayBody(baos.toByteArray(),
                            "image/jpeg", now + ".jpg");
                    multipartEntity.addPart("image", bodyPart);
                }
            }

            httpPost.setEntity(multipartEntity);
        }
    }
}
