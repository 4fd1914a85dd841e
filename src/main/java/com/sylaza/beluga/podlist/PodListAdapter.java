/*
 * Builds the flat row list for the pod list screen and renders each row. Marker objects stand in
 * for buttons and headers, mixed with PodSummary and Contact entries. update stores the three
 * input lists and rebuilds items according to the current mode. getItemViewType and getView
 * dispatch on the same identity and type checks, so a recycled view always comes from a row of the
 * same kind. The per-row helpers inflate a layout only when none is recycled, then fill it from
 * DataCache, PodDisplayLogic and BelugaConfig.
 */
package com.sylaza.beluga.podlist;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.app.BelugaConfig;
import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.common.UpdateRenderingUtil;
import com.sylaza.beluga.contacts.Contact;
import com.sylaza.beluga.images.ImageIconChoosingUtil;
import com.sylaza.beluga.images.UrlImage;
import com.sylaza.beluga.images.UserTileUtils;
import com.sylaza.beluga.pods.IconTileSize;
import com.sylaza.beluga.pods.PodDateUtil;
import com.sylaza.beluga.pods.PodDisplayLogic;
import com.sylaza.beluga.pods.PodSummary;
import com.sylaza.beluga.pods.PodUpdate;
import com.sylaza.beluga.pods.User;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

public class PodListAdapter extends BaseAdapter {
   
   /**
    * View type ids must stay in the range 0 to getViewTypeCount() - 1, because the ListView uses
    * them as indexes into its per-type recycler.
    */
   private static final int VIEW_TYPE_NEW_POD_BUTTON = 0;
   private static final int VIEW_TYPE_TELL_FRIENDS_ITEM = 1;
   private static final int VIEW_TYPE_HEADER = 2;
   private static final int VIEW_TYPE_POD = 3;
   private static final int VIEW_TYPE_FRIEND = 4;
   private static final int VIEW_TYPE_NEW_POD_LIST_ITEM = 5;
   private static final int VIEW_TYPE_NEW_POD_INSTRUCTIONS = 6;

   /**
    * Markers are matched by reference (==), so each must remain its own distinct instance. They
    * are public, so code outside the adapter can compare a row from getItem against them.
    */
   public static final Object NEW_POD_BUTTON_SENTINEL = new Object();
   public static final Object TELL_FRIENDS_ITEM_SENTINEL = new Object();
   public static final Object PODS_HEADER_SENTINEL = new Object();
   public static final Object FRIENDS_USING_BELUGA_HEADER_SENTINEL = new Object();
    public static final Object ANDROID_FAVORITES_HEADER_SENTINEL = new Object();
   public static final Object NEW_POD_LIST_ITEM_SENTINEL = new Object();
   public static final Object NEW_POD_INSTRUCTIONS_SENTINEL = new Object();

   private final Context context;
   private final DataCache dataCache;
   private final PodDisplayLogic podDisplayLogic;
   private final BelugaConfig belugaConfig;
   private final UpdateRenderingUtil updateRenderingUtil;
   private final UserTileUtils userTileUtils;
   private final LayoutInflater layoutInflater;

   public enum Mode {
      NORMAL,
      CHOOSE_DIALOG
   }
   /**
    * Read when the list is rebuilt and again in getViewForPod for the unread dot.
    */
   private Mode mode = Mode.NORMAL;

   /**
    * Fetched once in the constructor and shared by every tile image this adapter binds.
    */
   private final UrlImage.ImageLoadedListener roundedCornerImageListener;

   private ImmutableList<PodSummary> podSummaries = ImmutableList.of();
   private ImmutableList<Contact> friendsUsingBeluga = ImmutableList.of();
    private ImmutableList<Contact> androidFavorites = ImmutableList.of();
   /**
    * Flattened rows; an index into this list is the adapter position.
    */
   private ImmutableList<Object> items = ImmutableList.of();

   /**
    * When null, the new-pod row keeps the text from its layout.
    */
   private String newPodListItemString;

   @Inject
   public PodListAdapter(
         Context context,
         DataCache dataCache,
         PodDisplayLogic podDisplayLogic,
         BelugaConfig belugaConfig,
         UpdateRenderingUtil updateRenderingUtil,
         UserTileUtils userTileUtils,
         LayoutInflater layoutInflater) {
      this.context = context;
      this.dataCache = dataCache;
      this.podDisplayLogic = podDisplayLogic;
      this.belugaConfig = belugaConfig;
      this.updateRenderingUtil = updateRenderingUtil;
      this.userTileUtils = userTileUtils;
      this.layoutInflater = layoutInflater;

      this.roundedCornerImageListener = userTileUtils.getListenerForRoundedImages();
   }

   /**
    * Does not rebuild items. The new mode shapes the list only from the next update call onward.
    */
   public void setMode(Mode mode) {
      this.mode = mode;
   }

   public void setNewPodListItemText(String newPodListItemString) {
      this.newPodListItemString = newPodListItemString;
   }

   /**
    * All three lists are read through size() or addAll, so none may be null. In CHOOSE_DIALOG mode
    * only podSummaries is used.
    */
   public void update(ImmutableList<PodSummary> podSummaries,
         ImmutableList<Contact> friendsUsingBeluga,
         ImmutableList<Contact> androidFavorites) {
      this.podSummaries = podSummaries;
      this.friendsUsingBeluga = friendsUsingBeluga;
      this.androidFavorites = androidFavorites;
      recomputeList();
   }

   private void recomputeList() {
      if (mode == Mode.NORMAL) {
         recomputeListNormal();
      } else {
         recomputeListChooseDialog();
      }
   }

   /**
    * Row order example: 2 pods, no friends and 1 favorite give [new pod button, pod, pod, tell
    * friends, favorites header, favorite], which is 6 rows. When friends exist, their header comes
    * before the tell-friends row and the friends follow it.
    */
   private void recomputeListNormal() {
      ImmutableList.Builder<Object> b = ImmutableList.builder();
      b.add(NEW_POD_BUTTON_SENTINEL);
      if (podSummaries.size() > 0) {
         b.addAll(podSummaries);
      }
      if (friendsUsingBeluga.size() > 0) {
         b.add(FRIENDS_USING_BELUGA_HEADER_SENTINEL);
         b.add(TELL_FRIENDS_ITEM_SENTINEL);
         b.addAll(friendsUsingBeluga);
      } else {
         b.add(TELL_FRIENDS_ITEM_SENTINEL);
      }
       if (androidFavorites.size() > 0) {
           b.add(ANDROID_FAVORITES_HEADER_SENTINEL);
           b.addAll(androidFavorites);
       }
      items = b.build();
      notifyDataSetChanged();
   }

   /**
    * Choose-dialog rows are the new-pod item followed by every pod, with no headers, friends or
    * favorites.
    */
   private void recomputeListChooseDialog() {
      ImmutableList.Builder<Object> b = ImmutableList.builder();
      b.add(NEW_POD_LIST_ITEM_SENTINEL);
      b.addAll(podSummaries);
      items = b.build();
      notifyDataSetChanged();
   }

   @Override
   public int getViewTypeCount() {
      // Seven view types, matching the constants 0 through 6.
      return 7;
   }

   @Override
   public int getItemViewType(int position) {
      // Markers are tested before the instanceof checks. Any other object throws AssertionError
      // rather than falling back to a default type.
      Object o = getItem(position);

      int viewType;
      if (o == NEW_POD_BUTTON_SENTINEL) {
         viewType = VIEW_TYPE_NEW_POD_BUTTON;
      } else if (o == NEW_POD_LIST_ITEM_SENTINEL) {
         viewType = VIEW_TYPE_NEW_POD_LIST_ITEM;
      } else if (o == TELL_FRIENDS_ITEM_SENTINEL) {
         viewType = VIEW_TYPE_TELL_FRIENDS_ITEM;
      } else if ((o == PODS_HEADER_SENTINEL) ||
                 (o == FRIENDS_USING_BELUGA_HEADER_SENTINEL) ||
                 (o == ANDROID_FAVORITES_HEADER_SENTINEL)) {
         viewType = VIEW_TYPE_HEADER;
      } else if (o == NEW_POD_INSTRUCTIONS_SENTINEL) {
         viewType = VIEW_TYPE_NEW_POD_INSTRUCTIONS;
      } else if (o instanceof PodSummary) {
         viewType = VIEW_TYPE_POD;
      } else if (o instanceof Contact) {
         viewType = VIEW_TYPE_FRIEND;
      } else {
         throw new AssertionError("Unknown object type " + o.getClass());
      }

      return viewType;
   }

   @Override
   public int getCount() {
      return items.size();
   }

   @Override
   public Object getItem(int position) {
      return items.get(position);
   }

   @Override
   public long getItemId(int position) {
      // The id is the position, so ids are not tied to a pod or contact across updates.
      return position;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      Object o = getItem(position);

      View view;
      // This must mirror getItemViewType branch for branch, so the convertView handed in is of the
      // layout each helper expects.
      if (o == NEW_POD_BUTTON_SENTINEL) {
         view = getViewForNewPodButton(convertView);
      } else if (o == NEW_POD_LIST_ITEM_SENTINEL) {
         view = getViewForNewPodListItem(convertView);
      } else if (o == TELL_FRIENDS_ITEM_SENTINEL) {
         view = getViewForTellFriendsItem(convertView);
      } else if ((o == PODS_HEADER_SENTINEL) ||
                 (o == FRIENDS_USING_BELUGA_HEADER_SENTINEL) ||
                 (o == ANDROID_FAVORITES_HEADER_SENTINEL)) {
         view = getViewForHeader(convertView, o);
      } else if (o == NEW_POD_INSTRUCTIONS_SENTINEL) {
         view = getViewForNewPodInstructions(convertView);
      } else if (o instanceof PodSummary) {
         view = getViewForPod((PodSummary) o, convertView);
      } else if (o instanceof Contact) {
         view = getViewForFriend((Contact) o, convertView);
      } else {
         throw new AssertionError("Unknown object type " + o.getClass());
      }

      return view;
   }

   private View getViewForNewPodButton(View convertView) {
      View view = convertView;
      // The label is chosen only at inflation. A recycled view keeps whatever text it got when it
      // was first created.
      if (view == null) {
         view = layoutInflater.inflate(R.layout.pod_list_start_pod_button_item, null);
         TextView textview = (TextView) view.findViewById(R.id.pod_list_start_pod_text);
         textview.setText(looksLikeNewUser() ? R.string.pod_start_pod_button_new_user
                                             : R.string.pod_start_pod_button);
      }
      return view;
    }

   private View getViewForNewPodListItem(View convertView) {
      View view = convertView;
      if (view == null) {
         view = layoutInflater.inflate(R.layout.pod_list_new_pod_item, null);
         TextView ttTitle = (TextView) view.findViewById(R.id.pod_title);
         // Also set only at inflation, so a later setNewPodListItemText reaches only newly
         // inflated rows.
         if (newPodListItemString != null) {
            ttTitle.setText(newPodListItemString);
         }
      }
      return view;
   }

   private View getViewForTellFriendsItem(View convertView) {
      View view = convertView;
      if (view == null) {
         view = layoutInflater.inflate(R.layout.pod_list_tell_friends_button_item, null);
      }
      return view;
   }

   private boolean looksLikeNewUser() {
      // return false if they have >=10 pods or they created one of their pods
      if (podSummaries.size() < 10) {
         User meUser = dataCache.getMeUser();
         for (PodSummary podSummary : podSummaries) {
            if (Objects.equal(podSummary.getCreatorId(), meUser.getId())) {
               return false;
            }
         }
         return true;
      }
      return false;
   }

   private View getViewForHeader(View convertView, Object type) {
      // Assumes the header layout's root view is itself a TextView.
      TextView view = (TextView) convertView;
      if (view == null) {
         view = (TextView) layoutInflater.inflate(R.layout.pod_list_header_item, null);
      }

      // Text is set on every bind, because one recycled header view can serve different headers.
      if (type == PODS_HEADER_SENTINEL) {
         view.setText(context.getString(R.string.pod_list_pods_header));
      } else if (type == FRIENDS_USING_BELUGA_HEADER_SENTINEL) {
         view.setText(context.getString(R.string.pod_list_friends_header));
      } else if (type == ANDROID_FAVORITES_HEADER_SENTINEL) {
         view.setText(context.getString(R.string.pod_list_android_favorites_header));
      }
      return view;
   }

   private View getViewForNewPodInstructions(View convertView) {
      View view = convertView;
      if (view == null) {
         view = layoutInflater.inflate(R.layout.pod_list_new_pod_instructions, null);
      }
      return view;
   }

   /**
    * A null summary returns the inflated or recycled view unchanged.
    */
   public View getViewForPod(PodSummary podSummary, View convertView) {
      View view = convertView;
      if (view == null) {
         view = layoutInflater.inflate(R.layout.pod_list_item, null);
      }
      if (podSummary != null) {
         TextView ttTitle = (TextView) view.findViewById(R.id.pod_title);
         MembersTextView membersTT = (MembersTextView) view.findViewById(R.id.pod_members);
         // A titled pod shows its title. An untitled one shows the other members' names instead.
         if (podSummary.hasTitle()) {
            ttTitle.setText(podSummary.getTitle());
            ttTitle.setVisibility(View.VISIBLE);
            membersTT.setVisibility(View.GONE);
         } else {
           membersTT.setMemberNames(podDisplayLogic.getOtherMemberNames(podSummary));
            ttTitle.setVisibility(View.GONE);
            membersTT.setVisibility(View.VISIBLE);
         }
         // This display name replaces the title text set above, whichever branch ran.
         PodDisplayLogic.PodListDisplayNameResult podsListDisplayNameForPod =
            podDisplayLogic.getPodsListDisplayNameForPod(podSummary);
         ttTitle.setText(podsListDisplayNameForPod.getDisplayName());

         UrlImage imagePodIcon = (UrlImage) view.findViewById(R.id.pod_tile_img);
         imagePodIcon.setImageLoadedListener(roundedCornerImageListener);
         imagePodIcon.setUrl(podDisplayLogic.getPodTileUri(podSummary,
               IconTileSize.MEDIUM, true));
         imagePodIcon.setPlaceHolderResourceId(podDisplayLogic.getDefaultPodTileResource(
               podSummary, IconTileSize.MEDIUM, true));

         TextView ttLastMsg = (TextView) view.findViewById(R.id.pod_last_msg);
         PodUpdate podUpdate = podSummary.getLastUpdate();
         if (podUpdate != null) {
            String text;
            // Preview prefix rules. The user's own update becomes the me-prefix, a space, then the
            // text. In a two-person pod the text has no name. Otherwise the short name in the pod,
            // or else the update's first name, is followed by ": ".
            if (Objects.equal(podUpdate.getUserId(), dataCache.getMeUser().getId())) {
               text = context.getResources().getString(R.string.pod_name_me_prefix) + " " +
                  podUpdate.getText();
            } else if (podDisplayLogic.getNumPeopleInPod(podSummary) == 2) {
               // don't show names for 1:1 pods
               text = podUpdate.getText();
            } else {
               String nameToUse = dataCache.getShortNameForUserInPod(podSummary.getId(),
                     podUpdate.getUserId());
               if (nameToUse != null) {
                  text = nameToUse + ": " + podUpdate.getText();
               } else {
                  text = podUpdate.getFirstName() + ": " + podUpdate.getText();
               }
            }
            ttLastMsg.setText(updateRenderingUtil.getSpannedForTextContent(text));
            ttLastMsg.setVisibility(View.VISIBLE);
         } else {
            ttLastMsg.setVisibility(View.GONE);
         }

         TextView ttTimeAgo = (TextView) view.findViewById(R.id.pod_time_ago);
         ttTimeAgo.setText(PodDateUtil.getTimeAgoString(podSummary.getLastPodUpdateTime()));
         ImageView unreadIndicator = (ImageView) view.findViewById(R.id.pod_unread_image);
         if (mode == Mode.NORMAL) {
            // Example: with updateCount 5, last read index 3 is below 4, so the pod is unread.
            // Last read index 4 means it is read. INVISIBLE keeps the dot's space in the layout.
            boolean unread =
                  dataCache.getLastReadIndex(podSummary.getId()) < (podSummary.getUpdateCount() - 1);
            unreadIndicator.setVisibility(unread ? View.VISIBLE : View.INVISIBLE);
         } else {
            unreadIndicator.setVisibility(View.INVISIBLE);
         }


      }
      return view;
   }

   private View getViewForFriend(Contact contact, View convertView) {
      View view = convertView;
      if (view == null) {
         view = layoutInflater.inflate(R.layout.pod_list_friend_item, null);
      }

      UrlImage imagePodIcon = (UrlImage) view.findViewById(R.id.user_tile_img);
      imagePodIcon.setImageLoadedListener(roundedCornerImageListener);
      // With no image hash the URL is cleared. The placeholder, chosen from the Beluga id, then
      // shows in its place.
      if (contact.getBelugaImageHash() != null) {
         Uri imageUri = belugaConfig.getUserImageUri(
               100, contact.getBelugaId(), contact.getBelugaImageHash()).build();
         imagePodIcon.setUrl(imageUri);
      } else {
         imagePodIcon.setUrl(null);
      }
      imagePodIcon.setPlaceHolderResourceId(
            ImageIconChoosingUtil.getDefaultMediumImageResourceForUser(contact.getBelugaId()));

      TextView ttName = (TextView) view.findViewById(R.id.user_name);
      // Assumes every contact shown has a non-null name.
      ttName.setText(contact.getName().getFullName());

      TextView ttMsgText = (TextView) view.findViewById(R.id.user_send_message_text);
      Resources res = context.getResources();
      ttMsgText.setText(res.getString(
            R.string.pod_list_send_user_message_text, contact.getName().getFirstName()));

      TextView ttnew = (TextView) view.findViewById(R.id.user_new);
      // The new-user badge is GONE when not applicable, so it takes no space.
      ttnew.setVisibility(contact.isNewBelugaUser() ? View.VISIBLE : View.GONE);

      return view;
   }
}
