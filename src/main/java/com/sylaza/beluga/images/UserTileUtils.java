/*
 * Keeps a UrlImage showing the tile image of the cached "me" user. The url is built from that
 * user's id and image hash at the tile's fetch size, and it is cleared, so the placeholder shows,
 * when there is no hash. keepUserTileUpdaded loads once, then registers a listener on the default
 * shared preferences that reloads whenever the hash preference changes.
 * getListenerForRoundedImages supplies the post-processor that rounds corners and caches that
 * version apart from plain images.
 */
package com.sylaza.beluga.images;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.sylaza.beluga.app.BelugaConfig;
import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.pods.IconTileSize;
import com.sylaza.beluga.pods.User;
import com.google.inject.Inject;
import com.google.inject.Provider;

public class UserTileUtils {

  private final Context context;
  private final Provider<UserTilePreferenceChangedListener> userTilePreferenceChangedListenerProvider;
  private final Provider<RoundedCornerImagesListener> roundedCornerImagesListenerProvider;
  private final BelugaConfig belugaConfig;
  private final DataCache dataCache;

  @Inject
  UserTileUtils(Context context,
                Provider<UserTilePreferenceChangedListener> userTilePreferenceChangedListenerProvider,
                Provider<RoundedCornerImagesListener> roundedCornerImagesListenerProvider,
                BelugaConfig belugaConfig,
                DataCache dataCache) {
    this.context = context;
    this.userTilePreferenceChangedListenerProvider = userTilePreferenceChangedListenerProvider;
    this.roundedCornerImagesListenerProvider = roundedCornerImagesListenerProvider;
    this.belugaConfig = belugaConfig;
    this.dataCache = dataCache;
  }

  public UrlImage.ImageLoadedListener getListenerForRoundedImages() {
    return roundedCornerImagesListenerProvider.get();
  }

  /**
   * Returns the registered listener; the caller needs to keep this reference, since
   * SharedPreferences holds its listeners weakly, and unregister it when the view goes away.
   */
  public SharedPreferences.OnSharedPreferenceChangeListener keepUserTileUpdaded(UrlImage userIconButton, IconTileSize iconTileSize) {
    UserTilePreferenceChangedListener listener = userTilePreferenceChangedListenerProvider.get();
    listener.init(userIconButton, iconTileSize);
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    preferences.registerOnSharedPreferenceChangeListener(listener);
    return listener;
  }

  /**
   * Same logic as the listener's updateImage, for a one-off refresh without registering anything.
   */
  public void updateImage(UrlImage userIconButton, IconTileSize iconTileSize) {
    User meUser = dataCache.getMeUser();
    String ihash = meUser.getImageHash();
    if (ihash != null) {
      userIconButton.setUrl(belugaConfig.getUserImageUri(iconTileSize.getSizeToFetch(), meUser.getId(), ihash).build());
    } else {
      userIconButton.setUrl(null);
    }
  }


  /**
   * Each instance is bound to one view and tile size by init, which also loads the image
   * immediately.
   */
  private static class UserTilePreferenceChangedListener
          implements SharedPreferences.OnSharedPreferenceChangeListener {
    private UrlImage userIconButton;
    private IconTileSize iconTileSize;
    private final BelugaConfig belugaConfig;
    private final DataCache dataCache;

    @Inject
    UserTilePreferenceChangedListener(BelugaConfig belugaConfig, DataCache dataCache) {
      this.belugaConfig = belugaConfig;
      this.dataCache = dataCache;
    }

    void init(UrlImage userIconButton, IconTileSize iconTileSize) {
      this.userIconButton = userIconButton;
      this.iconTileSize = iconTileSize;
      updateImage();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
      // Only the image-hash preference triggers a reload; all other keys are ignored.
      if ("/me_user/ihash".equals(key)) {
        onSharedPreferencesChanged();
      }
    }

    private void onSharedPreferencesChanged() {
      // Run updateImage() on the ui thread.
      userIconButton.post(new Runnable() {
        @Override public void run() {
          updateImage();
        }
      });
    }

    private void updateImage() {
      User meUser = dataCache.getMeUser();
      String ihash = meUser.getImageHash();
      if (ihash != null) {
        userIconButton.setUrl(
                belugaConfig
                        .getUserImageUri(iconTileSize.getSizeToFetch(), meUser.getId(), ihash)
                        .build());
      } else {
        userIconButton.setUrl(null);
      }
    }
  }

  /**
   * Its cache key keeps rounded bitmaps apart from plain ones in ImageCache; changing the string
   * makes earlier rounded entries unreachable, so they are built again.
   */
  private static class RoundedCornerImagesListener extends UrlImage.ImageLoadedListener {
    private final ImageScalingUtil imageScalingUtil;

    @Inject RoundedCornerImagesListener(ImageScalingUtil imageScalingUtil) {
      this.imageScalingUtil = imageScalingUtil;
    }

    @Override
    public Bitmap onImageLoaded(Bitmap bitmap) {
      return imageScalingUtil.getRoundedCornerBitmap(bitmap);
    }

    @Override
    public String getCacheKey() {
      return "user_tile_rounded_corners_1";
    }
  }
}
