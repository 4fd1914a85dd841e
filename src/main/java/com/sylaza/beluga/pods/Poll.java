/*
 * Immutable question with an ordered list of choices, made from a PollBuilder or a Parcel; both
 * paths freeze the choices into an ImmutableList.
 */
package com.sylaza.beluga.pods;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.concurrent.Immutable;

/**
 * A poll attached to an update: a question and its choices.
 */
@Immutable
public class Poll implements Parcelable {
	private final String question;
	private final ImmutableList<String> choices;

	public static PollBuilder newBuilder() {
		return new PollBuilder();
	}

	Poll(PollBuilder builder) {
		this.question = builder.getQuestion();
		// ImmutableList.copyOf snapshots the builder's list, so later changes to it do not reach
		// the poll; it throws NullPointerException on a null list or a null choice.
		this.choices = ImmutableList.copyOf(builder.getChoices());
	}

	/**
	 * Same order as writeToParcel: question, then choices.
	 */
	private Poll(Parcel in) {
		question = in.readString();
		// readStringList fills a list the caller supplies, so an empty one is made first and then
		// frozen.
		List<String> choicesList = new ArrayList<String>();
		in.readStringList(choicesList);
		choices = ImmutableList.copyOf(choicesList);
	}

	public String getQuestion() {
		return question;
	}

	/**
	 * Returns the ImmutableList itself; calling add or remove on it throws
	 * UnsupportedOperationException.
	 */
	public List<String> getChoices() {
		return choices;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(question);
		dest.writeStringList(choices);
	}

	public static final Parcelable.Creator<Poll> CREATOR = new Parcelable.Creator<Poll>() {
		@Override
		public Poll createFromParcel(Parcel in) {
			return new Poll(in);
		}

		@Override
		public Poll[] newArray(int size) {
			return new Poll[size];
		}
	};
}
