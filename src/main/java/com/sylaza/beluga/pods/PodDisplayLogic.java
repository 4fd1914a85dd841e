/*
 * Decides how a pod is shown: which tile image URI or fallback drawable it gets, and which name it
 * carries. Each decision tries explicit pod data first, the image hash or the title, then falls
 * back to rules keyed on the member count. Those rules skip the signed-in user from DataCache, so
 * a two-person pod shows the other person. Member names and images come from DataCache, so results
 * depend on which users it holds at call time; BelugaConfig builds URIs for pods that carry their
 * own image.
 */
package com.sylaza.beluga.pods;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import com.sylaza.beluga.R;
import com.sylaza.beluga.app.BelugaConfig;
import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.images.ImageIconChoosingUtil;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Create a single shared point for the logic specifying rules
 * for which name to show along the title bar, in the pod list,
 * for confirmation screens, notification settings screens,
 * etc.
 */
public class PodDisplayLogic {

    private final Context context;
    private final DataCache dataCache;
    private final BelugaConfig belugaConfig;

    @Inject
    public PodDisplayLogic(
            Context context,
            DataCache dataCache,
            BelugaConfig belugaConfig) {
        this.context = context;
        this.dataCache = dataCache;
        this.belugaConfig = belugaConfig;
    }

    /**
     * A pod image hash wins, and the URI is built from the pod id and that hash. Otherwise, with
     * twoPersonLogic, a one-member pod shows that member's user image and a two-member pod shows
     * the other member's. Every other case returns null.
     */
    public Uri getPodTileUri(
            PodSummary podSummary,
            IconTileSize iconTileSize,
            boolean twoPersonLogic) {
        Uri uri;

        String ihash = podSummary.getImageHash();
        if (ihash != null) {
            final String imageId = podSummary.getId();
            uri = belugaConfig.getPodImageUri(iconTileSize.getSizeToFetch(), imageId, ihash).build();
        } else if (twoPersonLogic) {
            int numInPod = getNumPeopleInPod(podSummary);
            if (numInPod == 1) {
                PodMember podMember = podSummary.getMembers().get(0);
                uri = dataCache.getUserImageUri(podMember.getUserId(), iconTileSize);
            } else if (numInPod == 2) {
                PodMember otherMember = getOtherMemberInTwoPersonPod(podSummary);
                uri = dataCache.getUserImageUri(otherMember.getUserId(), iconTileSize);
            } else {
                uri = null;
            }
        } else {
            uri = null;
        }

        return uri;
    }

    /**
     * Mirrors the member rules of getPodTileUri for the fallback drawable but ignores the image
     * hash; any case those rules do not settle gets the pod's default resource, chosen from the
     * pod id.
     */
    public int getDefaultPodTileResource(
            PodSummary podSummary,
            IconTileSize iconTileSize,
            boolean twoPersonLogic) {
        if (twoPersonLogic) {
            final int numInPod = getNumPeopleInPod(podSummary);
            if (numInPod == 1) {
                PodMember podMember = podSummary.getMembers().get(0);
                return ImageIconChoosingUtil.getDefaultImageResourceForUser(
                        podMember.getUserId(), iconTileSize);
            } else if (numInPod == 2) {
                PodMember otherMember = getOtherMemberInTwoPersonPod(podSummary);
                return ImageIconChoosingUtil.getDefaultImageResourceForUser(
                        otherMember.getUserId(), iconTileSize);
            }
        }

        return ImageIconChoosingUtil.getDefaultImageResourceForPod(
                podSummary.getId(), iconTileSize);
    }

    public int getNumPeopleInPod(PodSummary pod) {
        return pod.getMembers().size();
    }

    /**
     * Get the name to display for this Pod in the pod screen's title bar.
     *
     * @param podSummary The podSummary for which we're getting the display name.
     */
    public String getPodNameForPodTitlebar(PodSummary podSummary) {
        PodListDisplayNameResult result = getPodsListDisplayNameForPod(podSummary);
        return result.getDisplayName();
    }

    /**
     * Gives the same result as getPodNameForPodTitlebar, so these screens share one naming rule.
     */
    public String getPodNameForPodConfirmationDialogs(PodSummary podSummary) {
        PodListDisplayNameResult result = getPodsListDisplayNameForPod(podSummary);
        return result.getDisplayName();
    }

    public String getPodNameForPodNotificationsSettingPage(PodSummary podSummary) {
        PodListDisplayNameResult result = getPodsListDisplayNameForPod(podSummary);
        return result.getDisplayName();
    }

    /**
     * Rules in order: an explicit title; for one member, the only-you string; for two, the other
     * user's full name when DataCache has that user, else the untitled string; for any other
     * count, zero included, the other members' names joined with ", ", as in "Ann, Bo". Results
     * built from another user's name or from the only-you string are flagged true.
     */
    public PodListDisplayNameResult getPodsListDisplayNameForPod(PodSummary podSummary) {
        PodListDisplayNameResult result;
        if (podSummary.hasTitle()) {
            result = new PodListDisplayNameResult(podSummary.getTitle());
        } else {
            final int numInPod = podSummary.getMembers().size();
            Resources res = context.getResources();
            if (numInPod == 1) {
                result = new PodListDisplayNameResult(
                        res.getString(R.string.pod_name_with_only_you), true);
            } else if (numInPod == 2) {
                PodMember otherMember = getOtherMemberInTwoPersonPod(podSummary);
                User otherUser = dataCache.getUserById(otherMember.getUserId());
                if (otherUser != null) {
                    result = new PodListDisplayNameResult(otherUser.getName().getFullName(), true);
                } else {
                    result = new PodListDisplayNameResult(
                            res.getString(R.string.pod_name_untitled));
                }
            } else {
                List<String> otherMemberNames = getOtherMemberNames(podSummary);
                String combinedName = Joiner.on(", ").join(otherMemberNames);
                result = new PodListDisplayNameResult(combinedName);
            }
        }
        return result;
    }

    /**
     * Pairs the chosen name with whether it came from another user's name; the one-argument
     * constructor sets that flag to false.
     */
    public static class PodListDisplayNameResult {
        private final String displayName;
        private final boolean displayNameIsNameOfOtherUser;

        public PodListDisplayNameResult(String displayName) {
            this(displayName, false);
        }

        public PodListDisplayNameResult(
                String displayName, boolean displayNameIsNameOfOtherUser) {
            this.displayName = displayName;
            this.displayNameIsNameOfOtherUser = displayNameIsNameOfOtherUser;
        }

        public String getDisplayName() {
            return displayName;
        }

        public boolean getDisplayNameIsNameOfOtherUser() {
            return displayNameIsNameOfOtherUser;
        }
    }

    /**
     * Returns the first member whose id differs from the signed-in user's id. If every member is
     * that user, as in a one-member pod of your own, it falls back to the first member, so the
     * member list must not be empty.
     */
    private PodMember getOtherMemberInTwoPersonPod(PodSummary podSummary) {
        for (PodMember podMember : podSummary.getMembers()) {
            if (!Objects.equal(podMember.getUserId(), dataCache.getMeUser().getId())) {
                return podMember;
            }
        }

        return podSummary.getMembers().get(0);
    }

    /**
     * Get the list of pod member names for this pod, excluding this user.
     * The creator comes first, followed by the other members sorted by update count.
     */
    public List<String> getOtherMemberNames(PodSummary podSummary) {
        List<PodMember> members = podSummary.getMembersWithoutInvites();
        List<PodMember> invites = podSummary.getInvitesWithoutBecames();
        List<String> result = Lists.newArrayListWithExpectedSize(members.size() + invites.size());

        User meUser = dataCache.getMeUser();
        String creatorId = podSummary.getCreatorId();
        final PodMember creator = podSummary.getMemberById(creatorId);

        // The creator leads the list only when found in the pod and not the signed-in user; a null
        // short name drops the creator without notice.
        if (creator != null && !creator.getUserId().equals(meUser.getId())) {
            String creatorName = dataCache.getShortName(creator.getUserId());
            if (creatorName != null) {
                result.add(creatorName);
            }
        }

        // Members come before invites in this list, which matters because Collections.sort is
        // stable: pairs the comparator reports as equal keep this order.
        List<PodMember> totalMail = Lists.newArrayList(Iterables.concat(members, invites));
        Collections.sort(totalMail, new Comparator<PodMember>() {
            @Override
            public int compare(PodMember u1, PodMember u2) {
                int n1 = u1.getNumUpdates();
                int n2 = u2.getNumUpdates();

                if (n1 != n2) {
                    // Sorts by update count, highest first: counts 5 and 2 give 2 - 5 = -3, so the
                    // member with 5 sorts first.
                    return n2 - n1;
                } else {
                    User user1 = dataCache.getUserById(u1.getUserId());
                    User user2 = dataCache.getUserById(u2.getUserId());

                    // Equal counts fall back to full-name order, but only when DataCache has both
                    // users; otherwise the pair counts as equal.
                    if (user1 == null || user2 == null) {
                        return 0;
                    } else {
                        return user1.getName().getFullName().compareTo(user2.getName().getFullName());
                    }
                }
            }
        });

        for (PodMember member : totalMail) {
            // The creator is skipped here because it was already added at the front; members whose
            // short name is null are left out as well.
            if (member.getUserId().equals(meUser.getId()) ||
                    member.getUserId().equals(creatorId)) {
                // Excluded either as me, the creator, or through having become a user
            } else {
                String name = dataCache.getShortName(member.getUserId());
                if (name != null) {
                    result.add(name);
                }
            }
        }

        return result;
    }
}
