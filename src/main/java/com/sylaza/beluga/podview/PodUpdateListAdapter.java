/*
 * Lays out a pod's feed as list rows in a fixed order: pending sends first, then posted updates,
 * then at most one footer row chosen by loadMoreState. getItem maps each position onto that order,
 * and getItemViewType and getView both branch on the object it returns, so row kind, recycled view
 * type and bound view always agree. The setters only store state; none of them calls
 * notifyDataSetChanged. Update rows are filled from the data cache and config. Inline update
 * images are scaled and rounded when they load, and then their view is resized to the bitmap at
 * display density.
 */
package com.sylaza.beluga.podview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.app.BelugaConfig;
import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.cache.PendingSendUpdate;
import com.sylaza.beluga.common.UpdateRenderingUtil;
import com.sylaza.beluga.images.ImageIconChoosingUtil;
import com.sylaza.beluga.images.ImageScalingUtil;
import com.sylaza.beluga.images.UrlImage;
import com.sylaza.beluga.images.UserTileUtils;
import com.sylaza.beluga.pods.IconTileSize;
import com.sylaza.beluga.pods.PodDateUtil;
import com.sylaza.beluga.pods.PodUpdate;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import java.util.Collections;
import java.util.List;

class PodUpdateListAdapter extends BaseAdapter {
  /**
   * NONE adds no row; LOAD_MORE and LOADING each add one footer row after the last update.
   */
  enum LoadMoreState { NONE, LOAD_MORE, LOADING };
  
  /**
   * Footer markers that getItem returns and callers compare by identity; plain Objects, so no list
   * element can ever equal them.
   */
  public static final Object LOAD_MORE_SENTINEL = new Object();
  public static final Object LOADING_MORE_SENTINEL = new Object();
  
  private final Context context;
  private final DataCache dataCache;
  private final BelugaConfig belugaConfig;
  private final UpdateRenderingUtil updateRenderingUtil;
  private final ImageScalingUtil imageScalingUtil;
  private final UrlImage.ImageLoadedListener userTileImageLoadedListener;

  /**
   * Row type ids must stay within 0 to getViewTypeCount() - 1, because the list keys its recycled
   * views by them.
   */
  private static final int PENDING_SEND_TYPE = 0;
  private static final int UPDATE_TYPE = 1;
  private static final int LOAD_MORE_TYPE = 2;
  private static final int LOADING_TYPE = 3;
  
  /**
   * Static and mutable, so it applies to every adapter at once; when false, getPodUpdateView does
   * not touch the inline image view at all.
   */
  private static boolean ENABLE_INLINE_IMAGES = true;

  private String podId;
  private List<PodUpdate> updates = Collections.emptyList();
  private List<PendingSendUpdate> pendingSends = Collections.emptyList();
  private LoadMoreState loadMoreState = LoadMoreState.NONE;

  /**
   * Resolved once in the constructor rather than on every bind.
   */
  private final int adminUpdateColor;
  
  @Inject PodUpdateListAdapter(Context context, DataCache dataCache,
      BelugaConfig belugaConfig, UpdateRenderingUtil updateRenderingUtil,
      ImageScalingUtil imageScalingUtil,
      UserTileUtils userTileUtils) {
    this.context = context;
    this.dataCache = dataCache;
    this.belugaConfig = belugaConfig;
    this.updateRenderingUtil = updateRenderingUtil;
    this.imageScalingUtil = imageScalingUtil;
    // One rounding listener is created here and shared by the user image of every update row.
    userTileImageLoadedListener = userTileUtils.getListenerForRoundedImages();
    
    adminUpdateColor = context.getResources().getColor(
        R.color.pod_view_admin_update_background_color);
  }

  void setPodId(String podId) {
    this.podId = podId;
  }
  
  @Override
  public int getViewTypeCount() {
    // Must equal the number of distinct ids getItemViewType can return, which is the four
    // constants above.
    return 4;
  }

  void setUpdates(List<PodUpdate> updates) {
    // Stored as an immutable copy, so later edits to the caller's list cannot change the count
    // between getCount and getItem.
    this.updates = ImmutableList.copyOf(updates);
  }

  void setPendingSends(List<PendingSendUpdate> pendingSends) {
    this.pendingSends = ImmutableList.copyOf(pendingSends);
  }

  void setLoadMoreState(LoadMoreState loadMoreState) {
    this.loadMoreState = loadMoreState;
  }
  
  @Override
  public int getCount() {
    // Example: 2 pending sends, 3 updates and LOADING give 2 + 3 + 1 = 6 rows.
    return pendingSends.size() + updates.size() + 
        (loadMoreState == LoadMoreState.NONE ? 0 : 1);
  }

  @Override
  public Object getItem(int position) {
    // With the counts above, positions 0 to 1 map to pending sends, 2 to 4 map to updates 0 to 2,
    // and 5 maps to the footer.
    if (position < pendingSends.size()) {
      return pendingSends.get(position);
    } else if (position < pendingSends.size() + updates.size()) {
      return updates.get(position - pendingSends.size());
    } else if (position == pendingSends.size() + updates.size()) {
      // This row only exists while loadMoreState is not NONE, since getCount adds it only then.
      return loadMoreState == LoadMoreState.LOAD_MORE ? LOAD_MORE_SENTINEL :
          LOADING_MORE_SENTINEL;
    } else {
      throw new IllegalStateException("Unknown item");
    }
  }

  @Override
  public long getItemId(int position) {
    // The position doubles as the id, so ids move whenever rows are added or removed above them.
    return position;
  }

  @Override
  public int getItemViewType(int position) {
    // Routed through getItem so the type follows the same position ordering that getView uses.
    Object object = getItem(position);
    
    if (object == LOAD_MORE_SENTINEL) {
      return LOAD_MORE_TYPE;
    } else if (object == LOADING_MORE_SENTINEL) {
      return LOADING_TYPE;
    } else if (object instanceof PendingSendUpdate) {
      return PENDING_SEND_TYPE;
    } else if (object instanceof PodUpdate) {
      return UPDATE_TYPE;
    } else {
      throw new IllegalStateException("Unknown type");
    }
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    Object item = getItem(position);
    
    View view;
    if (item == LOAD_MORE_SENTINEL) {
      view = getLoadMoreView(convertView, parent);
    } else if (item == LOADING_MORE_SENTINEL) {
      view = getLoadingView(convertView, parent);
    } else if (item instanceof PendingSendUpdate) {
      view = getPendingSendView((PendingSendUpdate) item, convertView);
    } else if (item instanceof PodUpdate) {
      view = getPodUpdateView((PodUpdate) item, convertView);
    } else {
      throw new IllegalStateException("Unknown type");
    }
    
    return view;
  }

  private View getPendingSendView(PendingSendUpdate pendingSendUpdate, View view) {
    // The cast relies on the list passing back only a view it recycled from a PENDING_SEND_TYPE
    // row.
    PodUpdatePendingSendItemView itemView = (PodUpdatePendingSendItemView) view;
    if (itemView == null) {
      itemView = new PodUpdatePendingSendItemView(context);
    }
    itemView.setPendingSendUpdate(pendingSendUpdate);
    
    return itemView;
  }
  
  private View getPodUpdateView(PodUpdate update, View view) {
    if (view == null) {
      LayoutInflater inflater = (LayoutInflater) context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Inflated without a parent, so the layout's root layout params are not applied from the
      // parent.
      view = inflater.inflate(R.layout.pod_update_item, null);
    }
    
    View container = view.findViewById(R.id.update_container);
    // A value of 0 is transparent, which clears any admin colour left on a recycled view.
    container.setBackgroundColor(update.getAdminUpdate() ? adminUpdateColor : 0);
    
    String shortName = dataCache.getShortNameForUserInPod(podId, update.getUserId());
    TextView ttUser = (TextView) view.findViewById(R.id.update_user);
    ttUser.setText(shortName);

    TextView ttText = (TextView) view.findViewById(R.id.update_text);
    ttText.setText(updateRenderingUtil.getSpannedForUpdateContent(update));

    TextView ttTimeAgo = (TextView) view.findViewById(R.id.update_time_ago);
    ttTimeAgo.setText(PodDateUtil.getTimeAgoString(update.getCreationTime()));
    
    ImageView imgHasImage = (ImageView) view.findViewById(R.id.update_has_image_img);

    ImageView imgHasLocation =
        (ImageView) view.findViewById(R.id.update_pin_img);
    // GONE rather than INVISIBLE, so the pin takes no space when the update has no location.
    imgHasLocation.setVisibility(update.hasLocation() ? View.VISIBLE : View.GONE);
    
    UrlImage imgUserImage =
        (UrlImage) view.findViewById(R.id.update_user_img);
    imgUserImage.setImageLoadedListener(userTileImageLoadedListener);
    if (update.hasUserId()) {
      imgUserImage.setUrl(dataCache.getUserImageUri(update.getUserId(),
          IconTileSize.MEDIUM));
      imgUserImage.setPlaceHolderResourceId(
          ImageIconChoosingUtil.getDefaultMediumImageResourceForUser(
              update.getUserId()));
    } else {
      // Clearing the URL stops a recycled row from keeping the previous user's picture.
      imgUserImage.setUrl(null);
      imgUserImage.setPlaceHolderResourceId(R.drawable.p80_0_s1);
    }
    
    if (ENABLE_INLINE_IMAGES) {
      UrlImage imgUpdateImage =
          (UrlImage) view.findViewById(R.id.update_image);
      if (update.getHasImage()) {
        Uri imageUri = belugaConfig.getUpdateImageUri(300,
            podId, update.getCreationTimeMicroSeconds()).build();
  
        // A new listener is attached on each bind, so the image that loads is the one for this
        // update.
        imgUpdateImage.setImageLoadedListener(new UrlImage.ImageLoadedListener() {
          @Override
          public Bitmap onImageLoaded(Bitmap bitmap) {
            return scaleAndAdjustImage(bitmap);
          }
  
          @Override
          public String getCacheKey() {
            // Cache is dependent on bitmap size (variation of images
            // allowed) and rounding.
            return "pod_update_list_1";
          }
        });
        
        // Runs after loading to size the view to the processed bitmap; see adjustImageSize.
        imgUpdateImage.setAfterImageLoadedListener(new UrlImage.AfterImageLoadedListener() {
          @Override
          public Drawable afterImageLoaded(UrlImage image, Drawable drawable) {
            return adjustImageSize(image, drawable);
          }
        });
        imgUpdateImage.setUrl(imageUri);
      
        imgUpdateImage.setVisibility(View.VISIBLE);
      } else {
        // Hidden with GONE so updates without an image leave no gap, including on recycled rows
        // that last showed one.
        imgUpdateImage.setVisibility(View.GONE);
      }
    }
    
    return view;
  }

  private View getLoadMoreView(View view, ViewGroup parent) {
    if (view == null) {
      LayoutInflater inflater = (LayoutInflater) context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      view = inflater.inflate(R.layout.pod_update_load_more_footer, null);
    }
    
    return view;
  }

  private View getLoadingView(View view, ViewGroup parent) {
    if (view == null) {
      LayoutInflater inflater = (LayoutInflater) context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      view = inflater.inflate(R.layout.pod_update_loading_footer, null);
    }
    
    return view;
  }
  
  private Bitmap scaleAndAdjustImage(Bitmap bitmap) {
    // Scale image to fit in allotted space and round it.
    bitmap = imageScalingUtil.scaleToMaxDimension(bitmap, 120);
    // Rounding runs after scaling, so the corners are cut on the final smaller bitmap.
    bitmap = imageScalingUtil.getRoundedCornerBitmap(bitmap);
    
    return bitmap;
  }

  private Drawable adjustImageSize(UrlImage image, Drawable drawable) {
    // Size the view to the bitmap's dimensions, scaled by display density.
    BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
    Bitmap bitmap = bitmapDrawable.getBitmap();
    // The cast requires the update_image view to sit inside a RelativeLayout in pod_update_item.
    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) image.getLayoutParams();
    // Example: a 120 x 90 bitmap at density 2.0 gives 240 x 180 pixels; the int cast truncates any
    // fraction.
    lp.width = (int) (bitmap.getWidth() * context.getResources().getDisplayMetrics().density);
    lp.height = (int) (bitmap.getHeight() * context.getResources().getDisplayMetrics().density);
    image.setLayoutParams(lp);
    
    return drawable;
  }
}
