package com.sylaza.beluga.member;

import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.pods.PodSummary;
import com.sylaza.beluga.pods.User;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

/**
 * Builds the action list for one member as seen by the current user. getCommands returns an empty
 * list until init has run.
 */
public class MemberCommands {

  private final DataCache dataCache;
  private final EmailMemberCommand emailMemberCommand;
  private final RemoveMemberCommand removeMemberCommand;
  private final LeavePodCommand leavePodCommand;
  private final DeletePodCommand deletePodCommand;
  private ImmutableList<MemberCommand> commands = ImmutableList.of();

  @Inject
  public MemberCommands(DataCache dataCache,
                        EmailMemberCommand emailMemberCommand,
                        RemoveMemberCommand removeMemberCommand,
                        LeavePodCommand leavePodCommand,
                        DeletePodCommand deletePodCommand) {
    this.dataCache = dataCache;
    this.emailMemberCommand = emailMemberCommand;
    this.removeMemberCommand = removeMemberCommand;
    this.leavePodCommand = leavePodCommand;
    this.deletePodCommand = deletePodCommand;
  }

  /**
   * Each call replaces the whole list. The command objects are shared across calls, so each one is
   * re-initialised before it is added.
   */
  public void init(PodSummary podSummary, User user) {
    ImmutableList.Builder<MemberCommand> builder = ImmutableList.builder();

    // add email command
    if (user.hasEmailAddress()) {
      emailMemberCommand.init(user.getEmailAddress());
      builder.add(emailMemberCommand);
    }

    // are we deleting the pod? leaving the pod? removing a member from the pod?
    final String userId = user.getId();
    final String creatorId = podSummary.getCreatorId();
    final User meUser = dataCache.getMeUser();

    // At most one of delete, leave or remove is added. With creator c and current user m: showing
    // c gives no pod action unless m is c, in which case it gives delete. Showing m gives leave.
    // Showing anyone else gives remove.
    if (Objects.equal(creatorId, userId)) {
      // this is the case where there is a member who created this pod; if that is me,
      // then I can delete the pod, otherwise I can't delete the pod
      if (Objects.equal(meUser.getId(), userId)) {
        deletePodCommand.init(podSummary);
        builder.add(deletePodCommand);
      }
    } else if (Objects.equal(meUser.getId(), user.getId())) {
      // this is the case where the shown member is me; leave the pod
      leavePodCommand.init(podSummary);
      builder.add(leavePodCommand);
    } else {
      removeMemberCommand.init(podSummary, user);
      builder.add(removeMemberCommand);
    }

    this.commands = builder.build();
  }

  public ImmutableList<MemberCommand> getCommands() {
    return this.commands;
  }

}
