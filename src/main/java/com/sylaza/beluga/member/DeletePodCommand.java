/*
 * Member-screen menu entry that opens DeletePodActivity for one pod. init must run before start,
 * because start reads the pod's id into the "podid" extra that DeletePodActivity looks up. Title,
 * description and icon are fixed resources.
 */
package com.sylaza.beluga.member;

import android.content.Context;
import android.content.Intent;

import com.sylaza.beluga.R;
import com.sylaza.beluga.pods.PodSummary;
import com.google.inject.Inject;

public class DeletePodCommand implements MemberCommand {
  private final Context context;
  private PodSummary podSummary;

  @Inject
  public DeletePodCommand(Context context) {
    this.context = context;
  }

  public void init(PodSummary podSummary) {
    this.podSummary = podSummary;
  }

  @Override
  public String getTitle() {
    return context.getString(R.string.pod_member_delete_menu_title);
  }

  @Override
  public String getDescription() {
    return context.getString(R.string.pod_member_delete_menu_description);
  }

  @Override
  public int getDrawableResourceIcon() {
    return R.drawable.action_remove;
  }

  @Override
  public void start() {
    Intent deletePodIntent = new Intent(context, DeletePodActivity.class);
    // If init was never called, podSummary is null and this line throws.
    deletePodIntent.putExtra("podid", podSummary.getId());

    context.startActivity(deletePodIntent);
  }

}
