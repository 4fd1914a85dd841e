/*
 * Configures the icon picker to run the set_user_image operation, passing the chosen photo file as
 * a file Uri under imageUri.
 */
package com.sylaza.beluga.images;

import android.net.Uri;
import android.os.Bundle;

import java.io.File;

public class UserIconPickerActivity extends BaseIconPickerActivity {
  @Override
  protected String getOperationType() {
    return "set_user_image";
  }

  @Override protected Bundle getOperationParams(File photoFile) {
    final Bundle params = new Bundle();
    params.putParcelable("imageUri", Uri.fromFile(photoFile));
    return params;
  }
}
