package com.sylaza.beluga.activity;

import android.content.Intent;

/**
 * Interface to hook an operation into a ComposableView.
 * Must be added to the activity via
 * {@link BelugaActivity#addComposableOperation(ComposableViewOperation)}. 
 */
public interface ComposableViewOperation {
  
  void setRequestCodeRange(final int firstRequestCode, final int numRequestCodes);
  
  int getRequestCodesRequired();
  
  void onActivityResult(final int requestCode, final int resultCode, final Intent data);
  
  void onActivityDestroyed();
  
}
