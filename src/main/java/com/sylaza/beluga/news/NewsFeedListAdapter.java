/*
 * Binds NewsItem objects into rows of the news list. update swaps in a new immutable list and the
 * "last viewed" threshold, then notifies the list. getView fills a recycled or newly inflated row
 * with a tile image, the text, a call-to-action line, a relative time and a "new" marker. The
 * type-specific rules for the tile and the call-to-action cover "newuser", "announce" and
 * "version", with a fallback tile for any other type.
 */
package com.sylaza.beluga.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.app.BelugaConfig;
import com.sylaza.beluga.images.ImageIconChoosingUtil;
import com.sylaza.beluga.images.UrlImage;
import com.sylaza.beluga.images.UserTileUtils;
import com.sylaza.beluga.pods.IconTileSize;
import com.sylaza.beluga.pods.PodDateUtil;
import com.sylaza.beluga.pods.User;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

public class NewsFeedListAdapter extends BaseAdapter  {
  
  private final Context context;
  private final LayoutInflater layoutInflater;
  private final BelugaConfig belugaConfig;
  private final UrlImage.ImageLoadedListener roundedCornerImageListener;

  private ImmutableList<NewsItem> newsItems = ImmutableList.of();
  /**
   * Items whose creation time in ms is later than this threshold get the "new" marker; it comes
   * from DataCache's last viewed timestamp.
   */
  private long newTimeStamp;
  
  @Inject
  public NewsFeedListAdapter(
      Context context,
      LayoutInflater layoutInflater,
      BelugaConfig belugaConfig,
      UserTileUtils userTileUtils) {
    this.context = context;
    this.layoutInflater = layoutInflater;
    this.belugaConfig = belugaConfig;
    this.roundedCornerImageListener = userTileUtils.getListenerForRoundedImages();
  }
  
  public void update(ImmutableList<NewsItem> newsItems, long newTimeStamp) {
    this.newsItems = newsItems;
    this.newTimeStamp = newTimeStamp;
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return newsItems.size();
  }

  @Override
  public NewsItem getItem(int i) {
    return newsItems.get(i);
  }

  @Override
  public long getItemId(int i) {
    // Ids are list positions, so they change when update replaces the list.
    return i;
  }

  @Override
  public View getView(int i, View convertView, ViewGroup viewGroup) {
    View v = convertView;

    // Rows are reused, so every field below is reset for each item, including the "new" marker's
    // visibility.
    if (v == null) {
      v = layoutInflater.inflate(R.layout.news_feed_item, null);
    }
    
    NewsItem item = getItem(i);
    
    UrlImage tileImage = (UrlImage) v.findViewById(R.id.news_item_tile_img);
    updateTile(item, tileImage);

    TextView ttMsg = (TextView) v.findViewById(R.id.news_item_msg);
    ttMsg.setText(item.getText());

    TextView ttText = (TextView) v.findViewById(R.id.news_item_cta);
    ttText.setText(getCallToAction(item));

    TextView ttAgo = (TextView) v.findViewById(R.id.news_item_time_ago);
    ttAgo.setText(PodDateUtil.getTimeAgoString(item.getCreationTime()));
    
    TextView ttNew = (TextView) v.findViewById(R.id.news_item_new);
    if(isNew(item)){
      ttNew.setVisibility(View.VISIBLE);
    }else{
      ttNew.setVisibility(View.GONE);
    }

    return v;
  }

  /**
   * Returns null for "version" items, for "newuser" items without a user, and for any other type.
   * For "newuser", the text uses the user's first name.
   */
  private String getCallToAction(NewsItem newsItem) {
    String type = newsItem.getType();
    String cta = null;
    if ("newuser".equals(type)) {
      User user = newsItem.getUser();
      cta = user != null ? 
          context.getString(
              R.string.pod_list_send_user_message_text, user.getName().getFirstName())
          : null;
    } else if ("announce".equals(type)) {
      cta = newsItem.getCallToAction();
    } else if ("version".equals(type)) {
      // TODO no cta.
    }
    
    return cta;
  }

  /**
   * Each branch sets both the placeholder and the URL, so a recycled row does not keep the
   * previous item's image. Only a "newuser" item with a user fetches an image, at medium size,
   * with a placeholder chosen by user id.
   */
  private void updateTile(NewsItem newsItem, UrlImage tileImage) {
    String type = newsItem.getType();
    tileImage.setImageLoadedListener(roundedCornerImageListener);
    if ("newuser".equals(type)) {
      User user = newsItem.getUser();
      if (user != null) {
        tileImage.setPlaceHolderResourceId(
            ImageIconChoosingUtil.getDefaultMediumImageResourceForUser(user.getId()));
        tileImage.setUrl(belugaConfig.getUserImageUri(
            IconTileSize.MEDIUM.getSizeToFetch(), user.getId()).build());
      } else {
        tileImage.setPlaceHolderResourceId(
            ImageIconChoosingUtil.getDefaultMediumImageResourceForUser());
        tileImage.setUrl(null);
      }
    } else if ("announce".equals(type)) {
      tileImage.setPlaceHolderResourceId(R.drawable.launcher_s1);
      tileImage.setUrl(null);    
    } else if ("version".equals(type)) {
      tileImage.setPlaceHolderResourceId(R.drawable.icon_android);
      tileImage.setUrl(null);    
    } else {
      tileImage.setPlaceHolderResourceId(R.drawable.placeholder);
      tileImage.setUrl(null);
    }
  }
  
  private boolean isNew(NewsItem newsItem){
    // getCreationTime converts microseconds to ms, so the comparison is in ms; an item created
    // exactly at the threshold is not marked new.
    return newsItem.getCreationTime() > this.newTimeStamp;
  }

}
