/*
 * Indexes selected ContactWithIdentifier entries by their contact's Android id and by its Beluga
 * id, in two hash multimaps, to answer whether a given entry is selected. A match needs a shared
 * id of either kind and equal equivalency keys compared with Objects.equal, so two null keys count
 * as equal. Contacts with neither id are never indexed and never match.
 */
package com.sylaza.beluga.contacts;

import com.google.common.base.Objects;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Iterator;

public class SelectedContactIdentifierIndex {
	Multimap<String, ContactWithIdentifier> androidIdsSelected;
	Multimap<String, ContactWithIdentifier> belugaIdsSelected;
	
	/**
	 * An entry whose contact has both ids is indexed under both maps. HashMultimap keeps only one
	 * copy of an equal key and value pair.
	 */
	public SelectedContactIdentifierIndex(Collection<ContactWithIdentifier> contactWithIdentifiers) {
		androidIdsSelected = HashMultimap.create();
		belugaIdsSelected = HashMultimap.create();
		
		for (ContactWithIdentifier contactWithIdentifier : contactWithIdentifiers) {
			Contact contact = contactWithIdentifier.getContact();
			if (contact.hasAndroidId()) {
				androidIdsSelected.put(contact.getAndroidId(), contactWithIdentifier);
			}
			if (contact.hasBelugaId()) {
				belugaIdsSelected.put(contact.getBelugaId(), contactWithIdentifier);				
			}
		}
	}
	
	/**
	 * Checks Android ids first, then Beluga ids. For example, if the index holds an entry with
	 * Beluga id "b1" and key K, a query with Beluga id "b1" and key K returns true even when the
	 * two Android ids differ.
	 */
	public boolean contains(ContactWithIdentifier contactWithIdentifier) {
		Contact contact = contactWithIdentifier.getContact();
		if (contact.hasAndroidId() && androidIdsSelected.containsKey(contact.getAndroidId())) {
			Collection<ContactWithIdentifier> possibleMatches = androidIdsSelected.get(contact.getAndroidId());
			for (ContactWithIdentifier possibleMatch : possibleMatches) {
				if (Objects.equal(possibleMatch.getEquivalencyKey(), contactWithIdentifier.getEquivalencyKey())) {
					return true;
				}
			}
		}
		if (contact.hasBelugaId() && belugaIdsSelected.containsKey(contact.getBelugaId())) {
			Collection<ContactWithIdentifier> possibleMatches = belugaIdsSelected.get(contact.getBelugaId());
			for (ContactWithIdentifier possibleMatch : possibleMatches) {
				if (Objects.equal(possibleMatch.getEquivalencyKey(), contactWithIdentifier.getEquivalencyKey())) {
					return true;
				}
			}
		}
		return false;
	}
}
