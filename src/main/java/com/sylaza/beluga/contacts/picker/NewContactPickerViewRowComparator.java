/*
 * Orders contact-picker rows. Rows sharing the same cluster instance sort by identifier weight
 * (highest first), then by the contact's collation key, then with contacts that have a Beluga id
 * first. Rows from different clusters sort by cluster weighting plus score (highest first). Ties
 * between different clusters are broken by identity hash code.
 */
package com.sylaza.beluga.contacts.picker;

import com.sylaza.beluga.contacts.Contact;
import com.sylaza.beluga.contacts.ContactCluster;
import com.sylaza.beluga.contacts.ContactEmailAddress;
import com.sylaza.beluga.contacts.ContactIdentifier;
import com.sylaza.beluga.contacts.ContactIdentifierUtils;
import com.sylaza.beluga.contacts.ContactPhoneNumber;
import com.sylaza.beluga.contacts.ContactWithIdentifier;

import java.text.Collator;
import java.util.Comparator;

class NewContactPickerViewRowComparator implements Comparator<NewContactPickerRow> {

	private final Collator collator;

	public NewContactPickerViewRowComparator(Collator collator) {
		this.collator = collator;
	}

	@Override
	public int compare(NewContactPickerRow row1, NewContactPickerRow row2) {

		ContactCluster cluster1 = row1.getContactCluster();
		ContactCluster cluster2 = row2.getContactCluster();

		// Clusters are compared by reference, not with equals.
		if (cluster1 == cluster2)
			return compareRowsInSameCluster(row1, row2);
		else
			return compareRowsInDifferentClusters(row1, row2);
	}

	private int compareRowsInSameCluster(NewContactPickerRow row1, NewContactPickerRow row2) {

		int weight1 = getWeightForRow(row1.getContactWithIdentifier());
		int weight2 = getWeightForRow(row2.getContactWithIdentifier());
		// Subtracting in this order sorts heavier rows first: weights 3 and 5 give cmp = 2, so
		// row1 follows row2.
		int cmp = weight2 - weight1;

		if (cmp == 0) {
			Contact contact1 = row1.getContact();
			Contact contact2 = row2.getContact();
			cmp = row1.getCollationKeyForContact(this.collator).compareTo(row2.getCollationKeyForContact(this.collator));

			// When both or neither contact has a Beluga id, cmp stays 0.
			if (cmp == 0) {
				if (contact1.hasBelugaId() && !contact2.hasBelugaId())
					cmp = -1;
				else if (!contact1.hasBelugaId() && contact2.hasBelugaId())
					cmp = 1;
			}
		}

		return cmp;
	}

	private int compareRowsInDifferentClusters(NewContactPickerRow row1, NewContactPickerRow row2) {

		ContactCluster cluster1 = row1.getContactCluster();
		ContactCluster cluster2 = row2.getContactCluster();

		// For example, weighting 10 plus score 4 gives 14, which sorts ahead of a cluster
		// totalling 12.
		int value1 = cluster1.getClusterWeighting() + cluster1.getClusterScore();
		int value2 = cluster2.getClusterWeighting() + cluster2.getClusterScore();

		// Higher weighting plus score sorts first. Distinct clusters with equal totals are kept
		// apart by their identity hash codes.
		int cmp = value2 - value1;
		if (cmp == 0)
			cmp = Integer.compare(System.identityHashCode(cluster1), System.identityHashCode(cluster2));
		return cmp;
	}

	/**
	 * Returns -1 for identifiers that are neither email nor phone, placing them after weighted
	 * ones within a cluster.
	 */
	static int getWeightForRow(ContactWithIdentifier contactWithIdentifier) {
		contactWithIdentifier.getContact();
		ContactIdentifier identifier = contactWithIdentifier.getIdentifier();
		if (identifier.getIdentifierType() == ContactIdentifier.IdentifierType.EMAIL)
			return ContactIdentifierUtils.getWeightForIdentifier((ContactEmailAddress)identifier);
		else if (identifier.getIdentifierType() == ContactIdentifier.IdentifierType.PHONE)
			return ContactIdentifierUtils.getWeightForIdentifier((ContactPhoneNumber)identifier);
		else
			return -1;
	}
}
