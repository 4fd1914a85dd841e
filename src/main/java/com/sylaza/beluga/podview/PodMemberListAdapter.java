/*
 * Supplies rows for a list that shows current pod members first and invited users after them, both
 * from the same row layout. setMembers swaps in the two lists and the creator id; it does not
 * notify observers, so callers must call notifyDataSetChanged afterwards. Each position maps to a
 * member when it is below members.size(), otherwise to invites at the offset. The two view types
 * keep the list from recycling a member row as an invite row or the reverse.
 */
package com.sylaza.beluga.podview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.images.ImageIconChoosingUtil;
import com.sylaza.beluga.images.UrlImage;
import com.sylaza.beluga.images.UserTileUtils;
import com.sylaza.beluga.pods.IconTileSize;
import com.sylaza.beluga.pods.User;
import com.google.inject.Inject;

import java.util.Collections;
import java.util.List;

public class PodMemberListAdapter extends BaseAdapter {

    private final Context context;
    
    private final LayoutInflater layoutInflater;
    
    private static final int USER_ROW_TYPE = 0;
    private static final int INVITE_ROW_TYPE = 1;
    
    private final DataCache dataCache;
    
    private final UrlImage.ImageLoadedListener userTileImageLoadedListener;
    
    /**
     * Empty until setMembers runs, so getCount returns 0 and no rows are drawn.
     */
    private List<User> members = Collections.emptyList();
    private List<User> invites = Collections.emptyList();
    /**
     * When this is null, no member row gets the creator suffix, because equals(null) is false.
     */
    private String creatorId;
    
    @Inject
    public PodMemberListAdapter(Context context, DataCache dataCache, LayoutInflater layoutInflater, UserTileUtils userTileUtils) {
    	this.context = context;
    	this.dataCache = dataCache;
    	this.layoutInflater = layoutInflater;

    	userTileImageLoadedListener = userTileUtils.getListenerForRoundedImages();
    }
    
    public void setMembers(List<User> members, List<User> invites, String creatorId) {
    	// The lists are stored as passed in, so later changes to them by the caller show up in the
    	// rows.
    	this.members = members;
    	this.invites = invites;
    	this.creatorId = creatorId;
    }

	@Override
	public int getCount() {
		return members.size() + invites.size();
	}
	
	@Override
	public int getItemViewType(int position) {
		// With 3 members and 2 invites, positions 0 to 2 are user rows and 3 to 4 are invite rows.
		return position < members.size() ? USER_ROW_TYPE : INVITE_ROW_TYPE;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public Object getItem(int i) {
		// Position 4 in that example returns invites.get(4 - 3), that is, the second invite.
		return i < members.size() ? members.get(i) : invites.get(i - members.size());
	}
	
	@Override
	public long getItemId(int i) {
		// The id is only the position, so it changes when the lists are replaced.
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		return i < members.size() ? getMemberView(members.get(i), view) : getInviteView(invites.get(i - members.size()), view);
	}
	
	private View getMemberView(User member, View v) {
        if (v == null) {
        	// Inflated without a parent, so the item layout's root layout params are not applied.
        	v = layoutInflater.inflate(R.layout.pod_member_item, null);
        }

        TextView ttUser = (TextView) v.findViewById(R.id.member_user);
        String fullName = member.getName().getFullName();
        if (member.getId().equals(creatorId)) {
        	fullName = fullName + " (Creator)";
        }
        ttUser.setText(fullName);
        
        TextView ttEmail = (TextView) v.findViewById(R.id.member_email);
        ttEmail.setText(member.getEmailAddress());

        UrlImage imgUserImage = (UrlImage) v.findViewById(R.id.member_user_img);
        // The rounded-image listener is set before the URL so that it is in place when the load
        // starts.
        imgUserImage.setImageLoadedListener(userTileImageLoadedListener);
        
        imgUserImage.setUrl(dataCache.getUserImageUri(member.getId(), IconTileSize.MEDIUM));
        // The placeholder depends on the member id, so a given user keeps the same default tile.
        imgUserImage.setPlaceHolderResourceId(ImageIconChoosingUtil.getDefaultMediumImageResourceForUser(member.getId()));
        
        return v;
	}
	
	private View getInviteView(User invite, View v) {
        if (v == null) {
            LayoutInflater vi =
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Invite rows use the context's inflater rather than the injected one; both inflate
            // the same item layout.
            v = vi.inflate(R.layout.pod_member_item, null);
        }

        TextView ttUser = (TextView) v.findViewById(R.id.member_user);
        // Invite rows always get the suffix and never set the image, so the image view shows
        // whatever the layout defines.
        String fullName = invite.getName().getFullName() + " (invited)";
        ttUser.setText(fullName);
        
        TextView ttEmail = (TextView) v.findViewById(R.id.member_email);
        ttEmail.setText(invite.getEmailAddress());
        
        return v;
	}
}
