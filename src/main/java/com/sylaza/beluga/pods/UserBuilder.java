/*
 * Mutable builder that holds every User field until build creates a User from the current values.
 * setFrom loads all fields from an existing User, so a caller can change a few fields and build a
 * modified copy. Unset fields keep these defaults: score -1, an empty phone list, creation time 0,
 * and null for the strings and name.
 */
package com.sylaza.beluga.pods;

import java.util.Collections;
import java.util.List;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public class UserBuilder {
	private String id;
	private String emailAddress;
	/**
	 * Starts as an empty list so build never gets a null list for User to copy.
	 */
	private List<String> telephoneNumbers = Collections.emptyList();
	private Name name;
	private String imageHash;
	private int score = -1; //special value meaning unknown
	private boolean isInvite;
	private String becameUserId;
	private long createdTimeMicroSeconds;
	
	/**
	 * Copies every field. Afterwards the builder holds the same phone list instance that the User
	 * returns.
	 */
	public UserBuilder setFrom(User user) {
		this.id = user.getId();
		this.emailAddress = user.getEmailAddress();
		this.telephoneNumbers = user.getTelephoneNumbers();
		this.name = user.getName();
		this.imageHash = user.getImageHash();
		this.score = user.getScore();
		this.isInvite = user.getIsInvite();
		this.becameUserId = user.getBecameUserId();
		this.createdTimeMicroSeconds = user.getCreatedTimeMicroSeconds();
		
		return this;
	}
	
	public String getId() {
		return id;
	}

	public UserBuilder setId(String id) {
		this.id = id;
		return this;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public UserBuilder setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
		return this;
	}

	public List<String> getTelephoneNumbers() {
		return telephoneNumbers;
	}

	/**
	 * This setter returns void, unlike the others, so it must be called as its own statement and
	 * cannot be chained.
	 */
	public void setTelephoneNumbers(List<String> telephoneNumbers) {
		this.telephoneNumbers = telephoneNumbers;
	}

	public Name getName() {
		return name;
	}

	public UserBuilder setName(Name name) {
		this.name = name;
		return this;
	}

	public String getImageHash() {
		return imageHash;
	}

	public UserBuilder setImageHash(String imageHash) {
		this.imageHash = imageHash;
		return this;
	}


	public int getScore() {
		return score;
	}

	public UserBuilder setScore(int score) {
		this.score = score;
		return this;
	}

	public boolean getIsInvite() {
		return isInvite;
	}

	public UserBuilder setIsInvite(boolean isInvite) {
		this.isInvite = isInvite;
		return this;
	}

	public String getBecameUserId() {
		return becameUserId;
	}

	public UserBuilder setBecameUserId(String becameUserId) {
		this.becameUserId = becameUserId;
		return this;
	}	
	
	public long getCreatedTimeMicroSeconds() {
		return createdTimeMicroSeconds;
	}

	public UserBuilder setCreatedTimeMicroSeconds(long createdTimeMicroSeconds) {
		this.createdTimeMicroSeconds = createdTimeMicroSeconds;
		return this;
	}

	/**
	 * Each call creates a new User from the current fields, so one builder can produce several
	 * users.
	 */
	public User build() {
		return new User(this);
	} 
}
