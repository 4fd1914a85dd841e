/*
 * Turns one pod JSON object into a PodSummary, handing members to PodMemberDeserializer and the
 * first entry of updates to PodUpdateDeserializer. Scalar fields are copied into a
 * PodSummaryBuilder only when their keys exist. Members are then split into live and deleted lists
 * before build().
 */
package com.sylaza.beluga.pods;

import com.sylaza.beluga.common.JSONUtil;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.util.Iterator;
import java.util.List;

import javax.annotation.concurrent.ThreadSafe;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ThreadSafe
public class PodSummaryDeserializer {

    private final PodMemberDeserializer memberDeserializer;
    private final PodUpdateDeserializer podUpdateDeserializer;

    @Inject
    public PodSummaryDeserializer(PodMemberDeserializer memberDeserializer, PodUpdateDeserializer podUpdateDeserializer) {
        this.memberDeserializer = memberDeserializer;
        this.podUpdateDeserializer = podUpdateDeserializer;
    }

    public PodSummary deserialize(JSONObject summaryJson) throws JSONException {
        PodSummaryBuilder podSummaryBuilder = new PodSummaryBuilder();
        // _id is required: getString throws JSONException when it is missing. The same id is
        // passed on to both the member and the update deserializing.
        String podId = JSONUtil.getStringNoLeak(summaryJson.getString("_id"));

        podSummaryBuilder.setId(podId);
        // Each optional key is read only after has() succeeds, so a missing key leaves the builder
        // default: null for strings, 0 for numbers, false for the welcome flag.
        if (summaryJson.has("creator")) {
            podSummaryBuilder.setCreatorId(JSONUtil.getStringNoLeak(summaryJson.getString("creator")));
        }

        if (summaryJson.has("what")) {
            podSummaryBuilder.setTitle(JSONUtil.getStringNoLeak(summaryJson.getString("what")));
        }

        if (summaryJson.has("when")) {
            podSummaryBuilder.setWhen(JSONUtil.getStringNoLeak(summaryJson.getString("when")));
        }

        if (summaryJson.has("where")) {
            podSummaryBuilder.setWhere(JSONUtil.getStringNoLeak(summaryJson.getString("where")));
        }

        if (summaryJson.has("uc")) {
            podSummaryBuilder.setUpdateCount(summaryJson.getInt("uc"));
        }

        if (summaryJson.has("lu")) {
            podSummaryBuilder.setLastPodUpdateTimeMicroSeconds(summaryJson.getLong("lu"));
        }

        if (summaryJson.has("ut")) {
            podSummaryBuilder.setUpdateTimeMicroSeconds(summaryJson.getLong("ut"));
        }

        if (summaryJson.has("start")) {
            // The start time is nested as an object whose "$date" entry holds the number.
            podSummaryBuilder.setStartTimeMicroseconds(summaryJson.getJSONObject("start").getLong("$date"));
        }

        if (summaryJson.has("ct")) {
            podSummaryBuilder.setCreationTimeMicroSeconds(summaryJson.getLong("ct"));
        }

        if (summaryJson.has("welcome")) {
            podSummaryBuilder.setIsWelcomePod(summaryJson.getBoolean("welcome"));
        }

        if (summaryJson.has("ihash")) {
            podSummaryBuilder.setImageHash(JSONUtil.getStringNoLeak(summaryJson.getString("ihash")));
        }

        // members is required, and getJSONArray throws if it is absent. The returned list is
        // edited in place through its iterator, so it must support remove().
        List<PodMember> members = memberDeserializer.deserializeMemberDictionary(podId, summaryJson.getJSONArray("members"));
        List<PodMember> deletedMembers = Lists.newArrayList();

        Iterator<PodMember> memberIter = members.iterator();
        while (memberIter.hasNext()) {
            PodMember member = memberIter.next();
            // Deleted is tested first, so a deleted invite lands in deletedMembers even if it has
            // a becameUserId. Entries that stay keep their order.
            if (member.getDeleted()) {
                deletedMembers.add(member);
                memberIter.remove();
            } else if (member.getIsInvite() && member.getBecameUserId() != null) {
                // The invitee joined and is listed under their own id too.
                memberIter.remove();
            }
        }

        podSummaryBuilder.setMembers(members);
        podSummaryBuilder.setDeletedMembers(deletedMembers);

        if (summaryJson.has("updates")) {
            JSONArray jsonUpdatesArray = summaryJson.getJSONArray("updates");
            if (jsonUpdatesArray.length() > 0) {
                // Only element 0 of updates becomes lastUpdate; an empty or missing array leaves
                // it null.
                PodUpdate lastPodUpdate = podUpdateDeserializer.deserialize(podId, jsonUpdatesArray.getJSONObject(0));

                podSummaryBuilder.setLastUpdate(lastPodUpdate);
            }
        }

        return podSummaryBuilder.build();
    }
}
