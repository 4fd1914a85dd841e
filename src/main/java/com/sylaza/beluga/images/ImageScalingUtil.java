package com.sylaza.beluga.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.sylaza.beluga.attachments.Attachment;
import com.sylaza.beluga.debug.BLog;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decoding, scaling and corner rounding of bitmaps. Used off the UI thread as well as on it.
 */
public class ImageScalingUtil {
  private static final String TAG = "ImageScalingUtil";

  /** Corner radius in pixels of getRoundedCornerBitmap(Bitmap). */
  private static final int DEFAULT_CORNER_RADIUS = 5;

  /**
   * Decodes the attachment with a power-of-two sample size that keeps the longer side at least
   * maxDimension, then scales it down to maxDimension. Returns null if it can't be read or
   * decoded.
   */
  public Bitmap decodeAttachment(Attachment attachment, int maxDimension) {
    try {
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      InputStream in = attachment.getInputStream();
      try {
        BitmapFactory.decodeStream(in, null, bounds);
      } finally {
        closeQuietly(in);
      }
      int longerSide = Math.max(bounds.outWidth, bounds.outHeight);
      if (longerSide <= 0) {
        BLog.w(TAG, "Not an image: " + attachment.getUri());
        return null;
      }

      int sampleSize = 1;
      while (longerSide / (sampleSize * 2) >= maxDimension) {
        sampleSize *= 2;
      }

      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inSampleSize = sampleSize;
      Bitmap bitmap;
      in = attachment.getInputStream();
      try {
        bitmap = BitmapFactory.decodeStream(in, null, options);
      } finally {
        closeQuietly(in);
      }
      if (bitmap == null) {
        BLog.w(TAG, "Failed to decode " + attachment.getUri());
        return null;
      }
      return scaleToMaxDimension(bitmap, maxDimension);
    } catch (IOException e) {
      BLog.w(TAG, "Failed to read " + attachment.getUri(), e);
      return null;
    } catch (OutOfMemoryError e) {
      BLog.w(TAG, "Out of memory decoding " + attachment.getUri());
      return null;
    }
  }

  /**
   * Shrinks the bitmap so that its longer side is maxDimension, keeping the aspect ratio. A bitmap
   * that already fits is returned as it is.
   */
  public Bitmap scaleToMaxDimension(Bitmap bitmap, int maxDimension) {
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    if (width <= maxDimension && height <= maxDimension) {
      return bitmap;
    }
    float scale = (float) maxDimension / Math.max(width, height);
    int newWidth = Math.max(1, Math.round(width * scale));
    int newHeight = Math.max(1, Math.round(height * scale));
    return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
  }

  public Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
    return getRoundedCornerBitmap(bitmap, DEFAULT_CORNER_RADIUS, Color.TRANSPARENT);
  }

  /**
   * Rounds the corners with the given radius in pixels and outlines the result in borderColor
   * (no outline for a transparent colour).
   */
  public Bitmap getRoundedCornerBitmap(Bitmap bitmap, int cornerRadius, int borderColor) {
    Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
        Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(output);

    final Paint paint = new Paint();
    final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    final RectF rectF = new RectF(rect);

    paint.setAntiAlias(true);
    canvas.drawARGB(0, 0, 0, 0);
    paint.setColor(Color.BLACK);
    canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);

    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    canvas.drawBitmap(bitmap, rect, rect, paint);

    if (Color.alpha(borderColor) != 0) {
      Paint border = new Paint();
      border.setAntiAlias(true);
      border.setStyle(Paint.Style.STROKE);
      border.setStrokeWidth(1);
      border.setColor(borderColor);
      RectF borderRect = new RectF(0.5f, 0.5f, bitmap.getWidth() - 0.5f, bitmap.getHeight() - 0.5f);
      canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, border);
    }

    return output;
  }

  private static void closeQuietly(InputStream in) {
    if (in != null) {
      try {
        in.close();
      } catch (IOException e) {
        // ignore
      }
    }
  }
}
