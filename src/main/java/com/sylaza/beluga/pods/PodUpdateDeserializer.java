/*
 * Converts the server's JSON for one pod update, or an array of them, into PodUpdate objects by
 * filling a PodUpdateBuilder key by key. Keys "ct" and "i" are required; every other key is copied
 * only when present. Update text may hold a marked attachment block: the text before it becomes
 * the update text, and a "poll_v1" attachment is parsed by the injected PollDeserializer and
 * stored as the update's poll. deserializeArray runs deserialize on each element with the same pod
 * id.
 */
package com.sylaza.beluga.pods;

import com.sylaza.beluga.common.JSONUtil;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import javax.annotation.concurrent.ThreadSafe;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@ThreadSafe
public class PodUpdateDeserializer {
	/**
	 * Parses only the JSON found between the attachment markers.
	 */
	private final PollDeserializer pollDeserializer;

	@Inject
	public PodUpdateDeserializer(PollDeserializer pollDeserializer) {
		this.pollDeserializer = pollDeserializer;
	}

	public PodUpdate deserialize(String podId, JSONObject updateJson) throws JSONException {
		PodUpdateBuilder podUpdateBuilder = new PodUpdateBuilder();
		
		podUpdateBuilder.setPodId(podId);
		// getLong and getInt throw JSONException when the key is absent, so "ct" and "i" are
		// required. The optional keys below are read only after has() confirms them.
		podUpdateBuilder.setCreationTimeMicroSeconds(updateJson.getLong("ct"));
		
		if (updateJson.has("uid")) {
			podUpdateBuilder.setUserId(JSONUtil.getStringNoLeak(updateJson.getString("uid")));
		}
		podUpdateBuilder.setIndex(updateJson.getInt("i"));
		
		if (updateJson.has("text")) {
			parseAndUpdateText(podUpdateBuilder, JSONUtil.getStringNoLeak(updateJson.getString("text")));
		}
		
		if (updateJson.has("html")) {
			podUpdateBuilder.setHtml(JSONUtil.getStringNoLeak(updateJson.getString("html")));
		}
		
		if (updateJson.has("first"))  {
			podUpdateBuilder.setFirstName(JSONUtil.getStringNoLeak(updateJson.getString("first")));
		}
		
		if (updateJson.has("last"))  {
			podUpdateBuilder.setLastName(JSONUtil.getStringNoLeak(updateJson.getString("last")));
		}
		
		// Only a present and true "img" sets the flag. Absent or false leaves the builder's value
		// untouched.
		if (updateJson.has("img") && updateJson.getBoolean("img")) {
			podUpdateBuilder.setHasImage(true);
		}
		
		if (updateJson.has("lat")) podUpdateBuilder.setLatitude(updateJson.getDouble("lat"));
		if (updateJson.has("lon")) podUpdateBuilder.setLongitude(updateJson.getDouble("lon"));
		if (updateJson.has("via")) podUpdateBuilder.setVia(JSONUtil.getStringNoLeak(updateJson.getString("via")));
		if (updateJson.has("admin")) podUpdateBuilder.setAdminUpdate(updateJson.getBoolean("admin"));
		
		return podUpdateBuilder.build();
	}
	
	/**
	 * Markers that bracket an attachment's JSON inside the "text" field.
	 */
	private static final String ATTACH_START = "%%%ATTACH_START%%%";
	private static final String ATTACH_END = "%%%ATTACH_END%%%";


	private void parseAndUpdateText(PodUpdateBuilder podUpdateBuilder, String text) {
		int startIdx = text.indexOf(ATTACH_START);
		// The end marker is searched for only after the start marker. When there is no start
		// marker, startIdx is -1 and the branch below fails anyway.
		int endIdx = text.indexOf(ATTACH_END, startIdx + ATTACH_START.length());
		
		if (startIdx >= 0 && endIdx >= 0) {
			// Example: "Vote?%%%ATTACH_START%%%{...}%%%ATTACH_END%%%more" gives text "Vote?" and
			// parses the {...} part. Anything after the end marker is not kept.
			String textPart = text.substring(0, startIdx);
			podUpdateBuilder.setText(textPart);
			
			try {
				String attachString = text.substring(startIdx + ATTACH_START.length(), endIdx);
				
				JSONObject jsonAttach = new JSONObject(new JSONTokener(attachString));
				String type = jsonAttach.getString("type");
				
				// Attachments of any other type are parsed but otherwise ignored, so no poll is
				// set.
				if ("poll_v1".equals(type)) {
					Poll poll = pollDeserializer.deserialize(jsonAttach);
					podUpdateBuilder.setPoll(poll);
				}
			} catch (JSONException e) {
				// a malformed attachment is ignored; the text part is kept
			}
		} else {
			podUpdateBuilder.setText(text);
		}
	}
	
	/**
	 * Elements are converted in order, and the first one that fails throws before any list is
	 * returned.
	 */
	public ImmutableList<PodUpdate> deserializeArray(String podId, JSONArray arrayJson) throws JSONException {
		ImmutableList.Builder<PodUpdate> podUpdates = ImmutableList.builder();
		for (int i = 0; i < arrayJson.length(); ++i) {
			PodUpdate podUpdate = deserialize(podId, arrayJson.getJSONObject(i));
			podUpdates.add(podUpdate);
		}
		return podUpdates.build(); 
	}
}
