/*
 * Shows an image loaded from a Uri in a frame that stacks three children (the loaded image, a
 * placeholder and a progress bar) and keeps just one of them visible. Setting the url, or
 * inflating with a url attribute, cancels any pending load and builds a Deferred chain. In that
 * chain an injected FetchImageTask checks ImageCache and, on a miss, decodes the bitmap on a keyed
 * background executor. A success callback then shows the drawable, while an errback falls back to
 * the placeholder. An optional ImageLoadedListener post-processes the decoded bitmap and names a
 * cache key for the processed copy, and an optional AfterImageLoadedListener adjusts the drawable
 * just before display.
 */
package com.sylaza.beluga.images;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.sylaza.beluga.R;
import com.sylaza.beluga.app.GuiceUtil;
import com.sylaza.beluga.async.Deferrable;
import com.sylaza.beluga.async.Deferred;
import com.sylaza.beluga.common.KeyedAsyncTask;
import com.sylaza.beluga.common.KeyedAsyncTaskExecutor;
import com.sylaza.beluga.common.StringUtil;
import com.google.common.io.Closeables;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.InputStream;

public class UrlImage extends FrameLayout {

  /**
   * Indexed by the integer value of the placeHolderScaleType attribute, so a value of 3 selects
   * FIT_CENTER; values must stay within 0 to 7.
   */
  private static final ImageView.ScaleType[] sScaleTypeArray =
      { ImageView.ScaleType.MATRIX,
        ImageView.ScaleType.FIT_XY,
        ImageView.ScaleType.FIT_START,
        ImageView.ScaleType.FIT_CENTER,
        ImageView.ScaleType.FIT_END,
        ImageView.ScaleType.CENTER,
        ImageView.ScaleType.CENTER_CROP,
        ImageView.ScaleType.CENTER_INSIDE };

  private ImageView imageView;
  private ImageView imageViewPlaceholder;
  private ProgressBar progressBar;
  private LayoutInflater layoutInflater;
  private Uri url;
  private int placeHolderResourceId;
  private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
  private ImageView.ScaleType placeHolderScaleType = ImageView.ScaleType.CENTER_INSIDE;
  private boolean showProgressBar;
  private ImageLoadedListener imageLoadedListener;
  private AfterImageLoadedListener afterImageLoadedListener;
  /**
   * Chain for the load in progress, or null when none is pending; both completion handlers reset
   * it and a url change cancels it.
   */
  private Deferred deferredImageDownload;

  /**
   * Filled by GuiceUtil.injectMembers in init, so it is null before then; each load gets a fresh
   * task because the task keeps per-request fields.
   */
  @Inject
  private Provider<FetchImageTask> fetchImageTaskProvider;

  public UrlImage(Context context) {
    super(context);
    init(null);
  }

  public UrlImage(Context context, AttributeSet attr) {
    super(context, attr);
    init(attr);
  }

  public UrlImage(Context context, AttributeSet attr, int defStyle) {
    super(context, attr, defStyle);
    init(attr);
  }

  public Uri getUrl() {
    return url;
  }

  public void setUrl(Uri url) {
    this.url = url;
    onImageUrlChanged();
  }

  public ImageView.ScaleType getScaleType() {
    return scaleType;
  }

  /**
   * Affects only the loaded-image child; the placeholder keeps placeHolderScaleType.
   */
  public void setScaleType(ImageView.ScaleType scaleType) {
    this.scaleType = scaleType;
    imageView.setScaleType(scaleType);
  }

  public int getPlaceHolderResourceId() {
    return placeHolderResourceId;
  }

  /**
   * Swaps the placeholder drawable at once but does not restart a load.
   */
  public void setPlaceHolderResourceId(int resourceId) {
    this.placeHolderResourceId = resourceId;
    imageViewPlaceholder.setImageResource(resourceId);
  }

  /**
   * Shared by all constructors; injection must come before onImageUrlChanged at the end, which
   * needs fetchImageTaskProvider.
   */
  private void init(AttributeSet attrs) {
    GuiceUtil.injectMembers(getContext(), this);
    layoutInflater = (LayoutInflater)getContext().getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
    layoutInflater.inflate(R.layout.url_image, this);

    this.imageView = (ImageView) findViewById(R.id.url_image_image);
    this.imageViewPlaceholder = (ImageView) findViewById(R.id.url_image_placeholder_image);
    this.progressBar = (ProgressBar) findViewById(R.id.url_image_progress);

    final TypedArray urlImageAttrs =
        getContext().obtainStyledAttributes(attrs, R.styleable.UrlImage);
    String urlStr = urlImageAttrs.getString(R.styleable.UrlImage_url);
    if (!StringUtil.isEmptyOrNull(urlStr)) {
      this.url = Uri.parse(urlStr);
    }

    // -1 marks an absent attribute, leaving the CENTER_INSIDE default.
    int scaleTypeIndexVal = urlImageAttrs.getInt(R.styleable.UrlImage_placeHolderScaleType, -1);
    if (scaleTypeIndexVal >= 0) {
      placeHolderScaleType = sScaleTypeArray[scaleTypeIndexVal];
    }

    showProgressBar = urlImageAttrs.getBoolean(R.styleable.UrlImage_showProgressBar, false);

    // Without a placeholderSrc attribute the app's placeholder drawable is used.
    placeHolderResourceId = urlImageAttrs.getResourceId(R.styleable.UrlImage_placeholderSrc,
                                                   R.drawable.placeholder);
    // Recycled only after every attribute has been read from it.
    urlImageAttrs.recycle();
    imageViewPlaceholder.setImageResource(placeHolderResourceId);
    imageViewPlaceholder.setScaleType(placeHolderScaleType);

    imageView.setVisibility(View.GONE);
    progressBar.setVisibility(View.GONE);

    // Placeholder on top -- after image loads, we'll show the image
    bringChildToFront(imageViewPlaceholder);

    // Starts a load when the layout supplied a url; otherwise it just shows the placeholder.
    onImageUrlChanged();
  }

  private void onImageUrlChanged() {
    // Cancel previous download if any
    if (deferredImageDownload != null) {
      deferredImageDownload.cancel();
    }

    if (url != null) {
      // Callbacks run in the order added: the fetch task receives the Uri and yields either a
      // drawable from cache or its own Deferred, which onPostExecute fires later, and the display
      // callback casts what reaches it to Drawable.
      deferredImageDownload = new Deferred();
      FetchImageTask fetchImageTask = fetchImageTaskProvider.get();
      // The listener is read now, so setting a different one later does not affect this load.
      fetchImageTask.setListener(imageLoadedListener);
      deferredImageDownload.addCallback(fetchImageTask);
      deferredImageDownload.addCallback(new Deferrable() {
        @Override public Object callDeferred(Object drawable) {
          onImageDownloadSuccess((Drawable)drawable);
          return null;
        }
      });
      deferredImageDownload.addErrback(new Deferrable() {
        @Override public Object callDeferred(Object errResult) {
          onImageDownloadFailure();
          return null;
        }
      });

      // Set before callback(url) so that a result arriving during that call decides the final
      // visible child rather than being hidden afterwards.
      setChildToShow(showProgressBar ? progressBar : imageViewPlaceholder);
      deferredImageDownload.callback(url);
    } else {
      setChildToShow(imageViewPlaceholder);
    }
  }

  public ImageLoadedListener getImageLoadedListener() {
    return imageLoadedListener;
  }

  public void setImageLoadedListener(ImageLoadedListener imageLoadedListener) {
    this.imageLoadedListener = imageLoadedListener;
  }

  public AfterImageLoadedListener getAfterImageLoadedListener() {
    return afterImageLoadedListener;
  }

  public void setAfterImageLoadedListener(
      AfterImageLoadedListener afterImageLoadedListener) {
    this.afterImageLoadedListener = afterImageLoadedListener;
  }

  /**
   * Clears the pending chain first so a later url change does not cancel a finished load; the
   * drawable returned by the after-listener is what gets displayed.
   */
  private void onImageDownloadSuccess(Drawable result) {
    deferredImageDownload = null;
    if (afterImageLoadedListener != null) {
      result = afterImageLoadedListener.afterImageLoaded(this, result);
    }

    imageView.setImageDrawable(result);
    setChildToShow(imageView);
  }

  private void onImageDownloadFailure() {
    deferredImageDownload = null;
    setChildToShow(imageViewPlaceholder);
  }

  /**
   * Leaves exactly one of the three children visible and raises it to the top of the frame's
   * drawing order.
   */
  private void setChildToShow(View childToShow) {
    imageView.setVisibility(imageView == childToShow ? View.VISIBLE : View.GONE);
    imageViewPlaceholder.setVisibility(
        imageViewPlaceholder == childToShow ? View.VISIBLE : View.GONE);
    progressBar.setVisibility(progressBar == childToShow ? View.VISIBLE : View.GONE);
    bringChildToFront(childToShow);
  }

  /**
   * getCacheKey is read both for the cache lookup before loading and again after processing, so it
   * must return the same value each time for cached processed images to be found.
   */
  public static abstract class ImageLoadedListener {
    // Called on url fetch as soon as the image decodes. Allows for
    // post-processing on the bitmap image.
    public abstract Bitmap onImageLoaded(Bitmap bitmap);
    // Key to unique identitfy bitmaps that have had onImageLoaded applied to them
    public abstract String getCacheKey();
  }

  public static abstract class AfterImageLoadedListener {
    // Allows post-processing of image just before onscreen display
    public abstract Drawable afterImageLoaded(UrlImage view, Drawable drawable);
  }

  /**
   * Serves as the first callback of one UrlImage chain. callDeferred checks the cache for the
   * processed key and, on a miss, schedules this task on the keyed executor and returns a fresh
   * Deferred. onPostExecute later fires that Deferred.
   */
  private static class FetchImageTask extends KeyedAsyncTask implements Deferrable {
    private final FetchImageHandler fetchImageHandler;
    private final ImageCache imageCache;
    private final Context context;
    private Uri url;
    private Drawable drawable;
    private Deferred deferred;
    private ImageLoadedListener listener;
    private final KeyedAsyncTaskExecutor keyedAsyncTaskExecutor;

    @Inject
    FetchImageTask(Context context,
                   FetchImageHandler fetchImageHandler, ImageCache imageCache,
                   KeyedAsyncTaskExecutor keyedAsyncTaskExecutor) {
      super();
      this.context = context;
      this.fetchImageHandler = fetchImageHandler;
      this.imageCache = imageCache;
      this.keyedAsyncTaskExecutor = keyedAsyncTaskExecutor;
    }

    void setListener(ImageLoadedListener listener) {
      this.listener = listener;
    }

    @Override
    public Object callDeferred(Object result) {
      url = (Uri)result;

      // With a listener the lookup uses the processed-image key, for example the url paired with
      // "user_tile_rounded_corners_1", so a hit skips both loading and post-processing.
      final ImageCache.Key key;
      if (listener != null) {
        final String bitmapCacheKey = listener.getCacheKey();
        key = new ImageCache.Key(url, bitmapCacheKey);
      } else {
        key = new ImageCache.Key(url);
      }

      Bitmap bitmap = imageCache.getCachedImage(key);
      if (bitmap != null) {
        return new BitmapDrawable(bitmap);
      } else {
        deferred = new Deferred();
        // Hands over this task itself, so its doInBackground and onPostExecute below serve this
        // request and fire the Deferred returned here.
        keyedAsyncTaskExecutor.execute("fetch-image-task", this);
        return deferred;
      }
    }

    @Override
    protected Void doInBackground(Void... params) {
      // Looks up the raw bitmap by url alone; a hit avoids loading again, but post-processing
      // below still runs.
      ImageCache.Key key = new ImageCache.Key(url);

      Bitmap bitmap = imageCache.getCachedImage(key);
      if (bitmap == null) {
        // Only http and content schemes are loaded; any other scheme leaves bitmap null and the
        // chain ends in the errback.
        if ("http".equals(url.getScheme())) {
          bitmap = fetchImageHandler.handle(url);
        } else if ("content".equals(url.getScheme())) {
          ContentResolver cr = context.getContentResolver();
          // A content Uri is read as a contact photo; a null stream leaves bitmap null.
          InputStream contactPhotoStream = ContactsContract.Contacts.openContactPhotoInputStream(cr, url);
          if (contactPhotoStream != null) {
            try {
              bitmap = BitmapFactory.decodeStream(contactPhotoStream);
            } finally {
              Closeables.closeQuietly(contactPhotoStream);
            }
          }
        }

        // The unprocessed bitmap is cached under the url-only key, so loads with a different
        // listener can reuse it.
        if (bitmap != null) {
          imageCache.insertCachedImage(key, bitmap);
        }
      }

      // The processed bitmap is cached under the url paired with the listener's key, which
      // callDeferred checks first next time; with a null key it serves only this load.
      if (bitmap != null && listener != null) {
        bitmap = listener.onImageLoaded(bitmap);

        final String bitmapCacheKey = listener.getCacheKey();
        if (bitmapCacheKey != null) {
          ImageCache.Key newBitmapKey = new ImageCache.Key(url, listener.getCacheKey());
          imageCache.insertCachedImage(newBitmapKey, bitmap);
        }
      }

      if (bitmap != null) {
        drawable = new BitmapDrawable(bitmap);
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      // drawable stays null whenever no bitmap was produced, which routes the chain to the errback
      // with a null error.
      if (drawable != null) {
        deferred.callback(drawable);
      } else {
        deferred.errback(null);
      }
    }
  }

}
