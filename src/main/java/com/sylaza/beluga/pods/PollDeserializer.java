/*
 * Turns a Poll into attachment JSON and back again. The output has "type" "poll_v1", the question
 * under "q", and choices under "c" as objects {"t":"s","c":text}.
 */
package com.sylaza.beluga.pods;

import com.google.common.collect.Lists;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PollDeserializer {
	public String serialize(Poll poll) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("type", "poll_v1");
		json.put("q", poll.getQuestion());
		
		JSONArray choicesJson = new JSONArray();
		for (String choice : poll.getChoices()) {
			JSONObject choiceJson = new JSONObject();
			choiceJson.put("t", "s");
			choiceJson.put("c", choice);
			choicesJson.put(choiceJson);
		}
		json.put("c", choicesJson);
		
		return json.toString();
	}
	
	/**
	 * Reads only "q" and each choice's "c". The "type" and "t" keys are not checked. A missing key
	 * throws JSONException.
	 */
	public Poll deserialize(JSONObject jsonObject) throws JSONException {
		List<String> choices = Lists.newArrayList();
		JSONArray choicesJson = jsonObject.getJSONArray("c");
		for (int i = 0; i < choicesJson.length(); ++i) {
			choices.add(choicesJson.getJSONObject(i).getString("c"));
		}
		
		return Poll.newBuilder()
				.setQuestion(jsonObject.getString("q"))
				.setChoices(choices)
				.build();
	}
}
