/*
 * Turns a JSON array of member objects into PodMembers for one pod, filling a PodMemberBuilder
 * from each object's keys. Only "_id" is required; the other keys are read when present and
 * otherwise leave the builder defaults in place.
 */
package com.sylaza.beluga.pods;

import com.sylaza.beluga.common.JSONUtil;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.util.List;

import javax.annotation.concurrent.ThreadSafe;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ThreadSafe
public class PodMemberDeserializer {
    private final BLocationDeserializer bLocationDeserializer;

    @Inject
    public PodMemberDeserializer(BLocationDeserializer bLocationDeserializer) {
        this.bLocationDeserializer = bLocationDeserializer;
    }

    public List<PodMember> deserializeMemberDictionary(String podId, JSONArray jsonArray) throws JSONException {
        final List<PodMember> podMembers = Lists.newArrayList();

        for (int i = 0; i < jsonArray.length(); i++) {
            // Keeps array order; an element that is not an object, or that lacks "_id", ends the
            // whole call with JSONException.
            podMembers.add(deserializeMember(podId, jsonArray.getJSONObject(i)));
        }

        return podMembers;
    }

    public PodMember deserializeMember(String podId, JSONObject userJson) throws JSONException {
        final PodMemberBuilder builder = new PodMemberBuilder();
        builder.setUserId(JSONUtil.getStringNoLeak(userJson.getString("_id")));
        builder.setPodId(podId);

        if (userJson.has("uc")) {
            builder.setNumUpdates(userJson.getInt("uc"));
        }

        if (userJson.has("lri")) {
            builder.setLastReadIndex(userJson.getInt("lri"));
        }

        if (userJson.has("deleted")) {
            builder.setDeleted(userJson.getBoolean("deleted"));
        }

        if (userJson.has("settings")) {
            // A "settings" value that is not an object throws; inside it, only "noalert" is read.
            JSONObject settingsJson = userJson.getJSONObject("settings");
            if (settingsJson.has("noalert")) {
                builder.setAlertsDisabled(settingsJson.getBoolean("noalert"));
            }
        }

        if (userJson.has("invite")) {
            builder.setIsInvite(userJson.getBoolean("invite"));
        }

        if (userJson.has("became")) {
            builder.setBecameUserId(userJson.getString("became"));
        }

        // Reads coordinates from the member object itself rather than a nested key; without both
        // "lat" and "lon" the location stays null.
        builder.setLocation(bLocationDeserializer.deserialize(userJson));

        return builder.build();
    }
}
