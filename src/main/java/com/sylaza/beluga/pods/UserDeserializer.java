/*
 * Converts user JSON from the server into User objects, and User objects back into JSON strings.
 * The id comes from "_id" or, if that is missing, "uid". Every other key is optional and leaves
 * the UserBuilder default when absent. serialize writes "_id" and leaves out fields that equal
 * those defaults, so its output reads back into an equal set of field values. The array helpers
 * apply deserialize to each element, either into a list or into a caller's map keyed by id.
 */
package com.sylaza.beluga.pods;

import com.sylaza.beluga.common.JSONUtil;
import com.sylaza.beluga.server.UserWithJson;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import javax.annotation.concurrent.ThreadSafe;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ThreadSafe 
public class UserDeserializer {
	public User deserialize(JSONObject userJson) throws JSONException {
		UserBuilder userBuilder = new UserBuilder();
		
		if (userJson.has("_id")) {
			userBuilder.setId(JSONUtil.getStringNoLeak(userJson.getString("_id")));
		} else if (userJson.has("uid")) {
			userBuilder.setId(JSONUtil.getStringNoLeak(userJson.getString("uid")));
		} else {
			// With neither id key present, this throws IllegalArgumentException rather than
			// JSONException.
			Preconditions.checkArgument(false, "Missing _id and uid field on user");
		}
		
		String firstName = null;
		String lastName = null;
		if (userJson.has("email")) {
			userBuilder.setEmailAddress(JSONUtil.getStringNoLeak(userJson.getString("email")));
		}
		if (userJson.has("first")) {
			firstName = JSONUtil.getStringNoLeak(userJson.getString("first"));
		}
		if (userJson.has("last")) {
			lastName = JSONUtil.getStringNoLeak(userJson.getString("last"));
		}
		if (userJson.has("ihash")) {
			userBuilder.setImageHash(JSONUtil.getStringNoLeak(userJson.getString("ihash")));
		}
		if (userJson.has("score")) {
			userBuilder.setScore(userJson.getInt("score"));
		}
		if (userJson.has("invite")) {
			userBuilder.setIsInvite(userJson.getBoolean("invite"));
		}
		if (userJson.has("became")) {
			userBuilder.setBecameUserId(JSONUtil.getStringNoLeak(userJson.getString("became")));
		}
		if (userJson.has("ct")) {
			userBuilder.setCreatedTimeMicroSeconds(userJson.getLong("ct"));
		}
		if (userJson.has("_phones")) {
			JSONArray phonesJson = userJson.getJSONArray("_phones");
			List<String> phoneNumbers = Lists.newArrayList();
			for (int i = 0; i < phonesJson.length(); ++i) {
				phoneNumbers.add(JSONUtil.getStringNoLeak(phonesJson.getString(i)));
			}
			userBuilder.setTelephoneNumbers(phoneNumbers);
		}
		// A Name is always set, even when both parts are null.
		userBuilder.setName(new Name(firstName, lastName));
		
		return userBuilder.build();
	}

	public ImmutableList<User> deserializeArray(JSONArray usersArray)
			throws JSONException {
		ImmutableList.Builder<User> users = ImmutableList.builder();
		for (int i = 0; i < usersArray.length(); ++i) {
			JSONObject userJson = usersArray.getJSONObject(i);
			users.add(deserialize(userJson));
		}
		return users.build();
	}
	
	/**
	 * Unlike deserialize, this reads "_id" directly, so an element that only has "uid" throws
	 * JSONException. A user whose id is already in the map is skipped, so existing entries are
	 * never replaced and the first of any duplicates wins.
	 */
	public void deserializeArrayIntoMap(JSONArray jsonUsers, Map<String, User> users) throws JSONException {
		for (int i = 0; i < jsonUsers.length(); ++i) {
			JSONObject jsonUser = jsonUsers.getJSONObject(i);
			String userid = JSONUtil.getStringNoLeak(jsonUser.getString("_id"));
			if (users.containsKey(userid)) {
				continue;
			}

			User user = deserialize(jsonUser);
			users.put(userid, user);
		}
	}

	/**
	 * Pairs each user with its own JSON string, keeping the input order.
	 */
	public ImmutableList<UserWithJson> serializeUsers(List<User> users) throws JSONException {
		ImmutableList.Builder<UserWithJson> usersWithJsonBuilder = ImmutableList.builder();
		
		for (User user : users) {
			usersWithJsonBuilder.add(new UserWithJson(user, serialize(user)));
		}
		
		return usersWithJsonBuilder.build();
	}
		
	public String serialize(User user) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("_id", user.getId());
		if (user.hasEmailAddress()) {
			jsonObject.put("email", user.getEmailAddress());
		}
		if (user.getName().hasFirstName()) {
			jsonObject.put("first", user.getName().getFirstName());
		}
		if (user.getName().hasLastName()) {
			jsonObject.put("last", user.getName().getLastName());
		}
		if (user.getImageHash() != null) {
			jsonObject.put("ihash", user.getImageHash());
		}
		// Fields equal to their defaults are left out: score -1, invite false, creation time 0,
		// and no phones. deserialize restores those same defaults when the keys are absent.
		if (user.getScore() != -1) {
			jsonObject.put("score", user.getScore());
		}
		if (user.getIsInvite()) {
			jsonObject.put("invite", user.getIsInvite());
		}
		if (user.getBecameUserId() != null) {
			jsonObject.put("became", user.getBecameUserId());
		}
		if (user.getCreatedTimeMicroSeconds() != 0) {
			jsonObject.put("ct", user.getCreatedTimeMicroSeconds());
		}
		if (!user.getTelephoneNumbers().isEmpty()) {
			JSONArray phonesJson = new JSONArray();
			for (String telephoneNumber : user.getTelephoneNumbers()) {
				phonesJson.put(telephoneNumber);
			}
			jsonObject.put("_phones", phonesJson);
		}
		
		return jsonObject.toString();
	}
}
