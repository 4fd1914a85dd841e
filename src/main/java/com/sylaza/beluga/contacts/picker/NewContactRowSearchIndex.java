/*
 * Prefix search over contact picker rows. addToIndex lowercases display, first and last names and
 * splits them into whitespace tokens, and splits email addresses into '@' tokens. Each token maps
 * to its row in a sorted multimap, covering only rows whose visible-group flag equals the
 * argument. getMatchingRowsInIndex splits the query on whitespace or '@' and collects the rows
 * having any token that starts with each part. It then intersects those sets across parts.
 */
package com.sylaza.beluga.contacts.picker;

import com.sylaza.beluga.contacts.Contact;
import com.sylaza.beluga.contacts.ContactEmailAddress;
import com.sylaza.beluga.contacts.ContactIdentifier;
import com.sylaza.beluga.debug.Tracer;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultimap;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.regex.Pattern;

class NewContactRowSearchIndex {

	private static final Pattern WHITE_SPACE_PATTERN = Pattern.compile("\\s");
	private static final Pattern AT_PATTERN = Pattern.compile("@");
	private static final Pattern TOKEN_PATTERN = Pattern.compile("\\s|@");

	/**
	 * Natural key order lets a lookup scan one contiguous range per prefix. The value ordering
	 * makes each key hold a set, so indexing the same row twice under one token keeps a single
	 * entry.
	 */
	private final TreeMultimap<String, NewContactPickerRow> index =
			TreeMultimap.create(Ordering.natural(), Ordering.arbitrary());

	void addToIndex(List<NewContactPickerRow> rows, boolean inVisibleList) {
		
		Tracer tracer = Tracer.startTracer("ContactSearchIndex.indexRows");
		try {
			for (NewContactPickerRow row : rows) {
				// Only rows whose getIsInVisibleGroup matches inVisibleList are indexed, so
				// separate calls with true and false cover both groups.
				if (row.getContact().getIsInVisibleGroup() == inVisibleList) {
					Contact contact = row.getContact();
					addToIndex(this.index, contact.getDisplayName(), row);
					if (contact.hasFirstName())
						addToIndex(this.index, contact.getFirstName(), row);
					if (contact.hasLastName())
						addToIndex(this.index, contact.getLastName(), row);
					ContactIdentifier identifier = row.getContactWithIdentifier().getIdentifier();
					if (identifier.getIdentifierType() == ContactIdentifier.IdentifierType.EMAIL)
						addEmailAddressToIndex(this.index, (ContactEmailAddress)identifier, row);
				}
			}
		} finally {
			tracer.stop();
		}
	}

	/**
	 * Parts are matched as given, against keys that were lowercased. A prefix of only separators
	 * such as " " splits into no parts, so the method returns null. An empty part from consecutive
	 * separators matches every key and leaves the intersection unchanged.
	 */
	Set<NewContactPickerRow> getMatchingRowsInIndex(String prefix) {

		Set<NewContactPickerRow> currentResults = null;

		String[] parts = TOKEN_PATTERN.split(prefix);

		SortedMap<String, Collection<NewContactPickerRow>> map = this.index.asMap();

		for (String part : parts) {

			Set<NewContactPickerRow> inIndex = Sets.newHashSet(); 

			// Keys are sorted, so all keys starting with the part follow it directly
			SortedMap<String, Collection<NewContactPickerRow>> tailMap = map.tailMap(part);
			Set<Map.Entry<String, Collection<NewContactPickerRow>>> entries = tailMap.entrySet();

			for (Map.Entry<String, Collection<NewContactPickerRow>> entry : entries) {
				// The first key without the prefix ends the range, since later keys sort after it.
				if (!entry.getKey().startsWith(part))
					break;
				inIndex.addAll(entry.getValue());
			}

			if (currentResults != null)
				currentResults = Sets.newHashSet(Sets.intersection(currentResults, inIndex));
			else
				currentResults = inIndex;
		}

		// For "jo sm" this is the rows with a token starting "jo" intersected with those having a
		// token starting "sm".
		return currentResults;
	}

	private void addToIndex(TreeMultimap<String, NewContactPickerRow> index, String token, NewContactPickerRow contactRow) {
		// Splitting on single whitespace characters turns "Ann  Lee" into "ann", "" and "lee", and
		// the empty token is indexed as well.
		String[] parts = WHITE_SPACE_PATTERN.split(token.toLowerCase());
		for (String part : parts)
			index.put(part, contactRow);
	}

	/**
	 * An address such as user@host is indexed under "user" and "host".
	 */
	private void addEmailAddressToIndex(TreeMultimap<String, NewContactPickerRow> index, ContactEmailAddress emailAddress, NewContactPickerRow contactRow) {
		// Email parts are lowercased like name parts.
		String[] parts = AT_PATTERN.split(emailAddress.getEmailAddress().toLowerCase());
		for (String part : parts)
			index.put(part, contactRow);
	}
}
