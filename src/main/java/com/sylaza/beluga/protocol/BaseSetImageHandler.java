/*
 * Uploads a local image as a JPEG in a multipart POST and returns the "ihash" string from the
 * server's reply. A subclass supplies the endpoint and the request label, and it may add extra
 * form parts through addParams. run reads the image location from the bundle, decodes and scales
 * the image, compresses it, attaches it as the "image" part, then adds the subclass parts before
 * sending.
 */
package com.sylaza.beluga.protocol;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.sylaza.beluga.common.BelugaHttpRequestProcessor;
import com.sylaza.beluga.common.JSONUtil;
import com.sylaza.beluga.images.ImageScalingUtil;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/* package */ abstract class BaseSetImageHandler {
  private static final String TAG = "BaseSetImageHandler";
  
  private final ImageScalingUtil imageScalingUtil;
  private final BelugaHttpRequestProcessor httpRequestProcessor;

  public BaseSetImageHandler(BelugaHttpRequestProcessor httpRequestProcessor, 
      ImageScalingUtil imageScalingUtil) {
    this.httpRequestProcessor = httpRequestProcessor;
    this.imageScalingUtil = imageScalingUtil;
  }
  
  protected abstract String getType();
  protected abstract Uri getSetImageUri();
  
  String run(Bundle bundle) throws Exception {
    HttpPost httpPost = new HttpPost(getSetImageUri().toString());
    
    MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
    
    // The bundle must hold a Uri under "imageUri"; if it is absent, the getPath call below throws
    // a NullPointerException.
    Uri imagePath = (Uri) bundle.getParcelable("imageUri");
    Bitmap originalBitmap = BitmapFactory.decodeFile(imagePath.getPath());
    // decodeFile returns null when the file is missing or cannot be decoded, so a BackendException
    // naming the path is thrown instead of failing later on a null bitmap.
    if (originalBitmap == null) {
      throw new BackendException("Could not load " + imagePath.getPath());
    }
    // Scaled by the utility with a limit of 600 before compression.
    Bitmap uploadBitmap = imageScalingUtil.scaleToMaxDimension(originalBitmap, 600);
    
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // Quality 100 is the highest JPEG quality setting; the bytes stay in memory until they are
    // wrapped in the part below.
    uploadBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
    
    long now = System.currentTimeMillis();
    // The part's filename is the current time in milliseconds plus ".jpg", for example 12345.jpg.
    ByteArrayBody imageBody = new ByteArrayBody(baos.toByteArray(), "image/jpeg", now + ".jpg");
    entity.addPart("image", imageBody);

    // Runs after the image part has been added, so any parts from a subclass follow it in the
    // entity.
    addParams(bundle, entity);
    
    httpPost.setEntity(entity);
    ResponseHandler<String> responseHandler = new BasicResponseHandler();
    String response = httpRequestProcessor.execute(getType(), httpPost, responseHandler);
    return parseResponse(response);
  }

  /**
   * Hook for subclasses to add form parts; the default adds nothing.
   */
  protected void addParams(Bundle bundle, MultipartEntity entity) throws UnsupportedEncodingException {
  }

  private String parseResponse(String response) throws JSONException {
    JSONObject jsonResult = new JSONObject(new JSONTokener(response)).getJSONObject("result");
    // The key is obtained through JSONUtil.getStringNoLeak; getString throws JSONException if that
    // key is missing from "result".
    return jsonResult.getString(JSONUtil.getStringNoLeak("ihash"));
  }
}
