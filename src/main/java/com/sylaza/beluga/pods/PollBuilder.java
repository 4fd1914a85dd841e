/*
 * Mutable, chainable builder that collects a question and its choices and passes itself to the
 * Poll constructor.
 */
package com.sylaza.beluga.pods;

import java.util.Collections;
import java.util.List;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public class PollBuilder {
	private String question;
	/**
	 * Starts as an empty list, so a poll built without setChoices has no choices. The question
	 * starts as null.
	 */
	private List<String> choices = Collections.emptyList();
	
	public String getQuestion() {
		return question;
	}
	public PollBuilder setQuestion(String question) {
		this.question = question;
		return this;
	}
	public List<String> getChoices() {
		return choices;
	}
	public PollBuilder setChoices(List<String> choices) {
		this.choices = choices;
		return this;
	}
	
	public Poll build() {
		return new Poll(this);
	}
}
