/*
 * Member-screen menu entry that opens LeavePodActivity for one pod. init must be called first,
 * because start copies the pod's id into the "podid" extra that LeavePodActivity reads. Title,
 * description and icon come from fixed resources.
 */
package com.sylaza.beluga.member;

import android.content.Context;
import android.content.Intent;

import com.sylaza.beluga.R;
import com.sylaza.beluga.pods.PodSummary;
import com.google.inject.Inject;

public class LeavePodCommand implements MemberCommand {
  private final Context context;
  private PodSummary podSummary;

  @Inject
  public LeavePodCommand(Context context) {
    this.context = context;
  }

  public void init(PodSummary podSummary) {
    this.podSummary = podSummary;
  }

  @Override
  public String getTitle() {
    return context.getString(R.string.pod_member_leave_menu_title);
  }

  @Override
  public String getDescription() {
    return context.getString(R.string.pod_member_leave_menu_description);
  }

  @Override
  public int getDrawableResourceIcon() {
    return R.drawable.action_remove;
  }

  @Override
  public void start() {
    Intent viewLeavePodIntent = new Intent(context, LeavePodActivity.class);
    // With no prior init call, podSummary is null and this throws.
    viewLeavePodIntent.putExtra("podid", podSummary.getId());

    context.startActivity(viewLeavePodIntent);
  }

}
