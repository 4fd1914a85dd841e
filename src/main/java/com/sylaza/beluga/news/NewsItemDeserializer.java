/*
 * Builds a NewsItem from one server JSON object. The "_id" key is required, while "ct", "text",
 * "type", "user", "url" and "cta" are set on the builder only when present, so an absent key
 * leaves the builder's own default. A nested "user" object is handed to the injected
 * UserDeserializer.
 */
package com.sylaza.beluga.news;

import com.sylaza.beluga.common.JSONUtil;
import com.sylaza.beluga.pods.UserDeserializer;
import com.google.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsItemDeserializer {
    private final UserDeserializer userDeserializer;

    @Inject
    public NewsItemDeserializer(UserDeserializer userDeserializer) {
        this.userDeserializer = userDeserializer;
    }

    public NewsItem deserialize(JSONObject newsJson) throws JSONException {
        NewsItemBuilder builder = NewsItem.newBuilder();
        // getString throws JSONException when "_id" is missing, so the whole item fails instead of
        // being built without an id.
        builder.setId(JSONUtil.getStringNoLeak(newsJson.getString("_id")));
        if (newsJson.has("ct")) {
            builder.setCreationTimeMicroSeconds(newsJson.getLong("ct"));
        }
        if (newsJson.has("text")) {
            builder.setText(JSONUtil.getStringNoLeak(newsJson.getString("text")));
        }
        if (newsJson.has("type")) {
            builder.setType(JSONUtil.getStringNoLeak(newsJson.getString("type")));
        }
        if (newsJson.has("user")) {
            builder.setUser(userDeserializer.deserialize(newsJson.getJSONObject("user")));
        }
        if (newsJson.has("url")) {
            builder.setUrl(JSONUtil.getStringNoLeak(newsJson.getString("url")));
        }
        if (newsJson.has("cta")) {
            builder.setCallToAction(JSONUtil.getStringNoLeak(newsJson.getString("cta")));
        }
        return builder.build();
    }
}
