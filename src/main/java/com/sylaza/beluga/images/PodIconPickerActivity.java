package com.sylaza.beluga.images;

import android.net.Uri;
import android.os.Bundle;

import java.io.File;

/**
 * Sets a pod's icon; started with the pod's id in the String extra "podId".
 */
public class PodIconPickerActivity extends BaseIconPickerActivity {
  @Override
  protected String getOperationType() {
    return "set_pod_image";
  }

  /**
   * Passes the photo file as a file Uri under "imageUri" and the pod's id under "podId".
   */
  @Override protected Bundle getOperationParams(File photoFile) {
    final Bundle params = new Bundle();
    params.putParcelable("imageUri", Uri.fromFile(photoFile));
    params.putString("podId", getIntent().getStringExtra("podId"));
    return params;
  }
}
