/*
 * Provides the menu entry for removing a member from a pod: title, icon, a description naming the
 * member, and an action that opens RemoveMemberActivity. init must be called before getDescription
 * or start, because both read the user (and start reads the pod summary) that init stores.
 */
package com.sylaza.beluga.member;

import android.content.Context;
import android.content.Intent;

import com.sylaza.beluga.R;
import com.sylaza.beluga.common.StringUtil;
import com.sylaza.beluga.pods.PodSummary;
import com.sylaza.beluga.pods.User;
import com.google.inject.Inject;

public class RemoveMemberCommand implements MemberCommand {

  private final Context context;
  private PodSummary podSummary;
  private User user;

  @Inject
  public RemoveMemberCommand(Context context) {
    this.context = context;
  }

  public void init(PodSummary podSummary, User user) {
    this.podSummary = podSummary;
    this.user = user;
  }

  @Override
  public String getTitle() {
    return context.getString(R.string.pod_member_remove_menu_title);
  }

  /**
   * The name falls back from full name to email address; if both are null or empty, the
   * description has no name in it.
   */
  @Override
  public String getDescription() {
    user.getName(); 
    String nameString = user.getName().getFullName();
    if (StringUtil.isEmptyOrNull(nameString)) {
      nameString = user.getEmailAddress();
    }
    if(StringUtil.isEmptyOrNull(nameString)){
      return context.getString(R.string.pod_member_remove_menu_description_no_name); 
    }else{
      return context.getString(R.string.pod_member_remove_menu_description, nameString);
    }
  }

  @Override
  public int getDrawableResourceIcon() {
    return R.drawable.action_remove;
  }

  @Override
  public void start() {
    Intent removeMemberIntent = new Intent(context, RemoveMemberActivity.class);
    // RemoveMemberActivity receives the pod and user ids under the keys "podid" and "userid".
    removeMemberIntent.putExtra("podid", podSummary.getId());
    removeMemberIntent.putExtra("userid", user.getId());
    context.startActivity(removeMemberIntent); 
  }
}
