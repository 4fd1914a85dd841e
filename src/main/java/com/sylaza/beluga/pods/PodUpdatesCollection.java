/*
 * Holds the updates of one pod in an immutable list ordered newest first, with each index exactly
 * one below the one before it. Both constructors enforce that order and throw
 * IllegalArgumentException otherwise. Because of this, an update's index maps straight to its list
 * position, measured from the first element's index. The static merge methods join a newer run
 * with an older one, and only keep the older updates that continue the run without a gap. The
 * collection travels between Android components as a Parcelable.
 */
package com.sylaza.beluga.pods;

import android.os.Parcel;
import android.os.Parcelable;

import com.sylaza.beluga.server.PodUpdateWithJson;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.concurrent.Immutable;

@Immutable
public class PodUpdatesCollection implements Parcelable {
	private final String podId;
	private final ImmutableList<PodUpdate> updates;
	/**
	 * Index of the first (newest) update, or -1 when the list is empty. getUpdateByIndex depends
	 * on it.
	 */
	private final int mostRecentIndex;
	
	public PodUpdatesCollection(String podId, ImmutableList<PodUpdate> updates) {
		this.podId = podId;
		this.updates = updates;
		// Runs before mostRecentIndex is derived, so a collection in bad order is never created.
		checkUpdatesContiguous(updates);
		this.mostRecentIndex = updates.isEmpty() ? -1 : updates.get(0).getIndex();
	}
	
	private PodUpdatesCollection(Parcel in) {
		this.podId = in.readString();
		this.updates = ImmutableList.copyOf(in.createTypedArrayList(PodUpdate.CREATOR));
		// A Parcel holding updates out of order also throws here.
		checkUpdatesContiguous(updates);
		
		this.mostRecentIndex = updates.isEmpty() ? -1 : updates.get(0).getIndex();
	}
	
	/**
	 * Passes empty and one-element lists. For [10, 9, 8] it passes, while [10, 8] or a duplicate
	 * such as [10, 10] throws. lastIndex is null only before the first element.
	 */
	private static void checkUpdatesContiguous(ImmutableList<PodUpdate> updates) {
		Integer lastIndex = null;
		for (PodUpdate update : updates) {
			if (lastIndex != null && update.getIndex() != lastIndex - 1) {
				throw new IllegalArgumentException("Pod updates were not contiguous");
			}
			lastIndex = update.getIndex();	
		}
	}
	
	public String getPodId() {
		return podId;
	}
	
	public ImmutableList<PodUpdate> getUpdates() {
		return updates;
	}
	
	public PodUpdate getUpdateByIndex(int index) {
		// Example: with updates [10, 9, 8], index 9 gives position 1. Index 11 gives -1 and index
		// 7 gives 3, and both return null. An empty list always returns null.
		int indexInList = mostRecentIndex - index;
		return indexInList >= 0 && indexInList < updates.size() ?
				updates.get(indexInList) :
				null;
	}
	
	public int getMostRecentUpdateIndex() {
		return mostRecentIndex;
	}
	
	public PodUpdate getMostRecentUpdate() {
		return updates.isEmpty() ? null : updates.get(0);
	}
	
	public int getOldestUpdateIndex() {
		// Uses the last element because the list is ordered newest first.
		return updates.isEmpty() ? -1 : updates.get(updates.size() - 1).getIndex();
	}
	
	public PodUpdate getOldestUpdate() {
		return updates.isEmpty() ? null : updates.get(updates.size() - 1);
	}

	//Merges two lists of updates that carry their JSON representation
	public static ImmutableList<PodUpdateWithJson> mergeUpdateWithJsonLists(
			ImmutableList<PodUpdateWithJson> moreRecentUpdatesWithJson,
			ImmutableList<PodUpdateWithJson> earlierUpdatesWithJson) {
		
		ImmutableList<PodUpdateWithJson> newUpdatesWithJson;
		if (moreRecentUpdatesWithJson.isEmpty() && earlierUpdatesWithJson.isEmpty()) {
			newUpdatesWithJson = ImmutableList.of();
		} else if (moreRecentUpdatesWithJson.isEmpty()) {
			// The given immutable list is returned itself. mergeUpdateLists copies instead,
			// because it accepts any List.
			newUpdatesWithJson = earlierUpdatesWithJson;
		} else if (earlierUpdatesWithJson.isEmpty()) {
			newUpdatesWithJson = moreRecentUpdatesWithJson;
		} else {
			//check that the last of the more recent updates join up with the first of the earlier updates 
			ImmutableList.Builder<PodUpdateWithJson> updatesWithJsonBuilder = ImmutableList.builder();
			updatesWithJsonBuilder.addAll(moreRecentUpdatesWithJson);
			// Both lists are taken as newest first. Example: recent [10, 9, 8] and earlier [9, 8,
			// 7, 6, 4] skips 9 and 8, adds 7 and 6, then stops at 4 because 5 is missing, giving
			// [10, 9, 8, 7, 6].
			int expectedNextIndex = moreRecentUpdatesWithJson.get(moreRecentUpdatesWithJson.size() - 1).getPodUpdate().getIndex();
			for (PodUpdateWithJson updateWithJson : earlierUpdatesWithJson) {
				PodUpdate update = updateWithJson.getPodUpdate();
				if (update.getIndex() >= expectedNextIndex) continue; //already got those updates
				
				if (update.getIndex() != expectedNextIndex - 1) break; //missing updates - can't merge
				
				updatesWithJsonBuilder.add(updateWithJson);
				expectedNextIndex--;
			}
			
			newUpdatesWithJson = updatesWithJsonBuilder.build();
		}
		
		return newUpdatesWithJson;
	}
	
	/**
	 * Same merge as mergeUpdateWithJsonLists, but on plain updates. A gap right after the recent
	 * list returns just the recent updates.
	 */
	public static ImmutableList<PodUpdate> mergeUpdateLists(List<PodUpdate> moreRecentUpdates, List<PodUpdate> earlierUpdates) {
		ImmutableList<PodUpdate> newUpdates;
		if (moreRecentUpdates.isEmpty() && earlierUpdates.isEmpty()) {
			newUpdates = ImmutableList.of();
		} else if (moreRecentUpdates.isEmpty()) {
			newUpdates = ImmutableList.copyOf(earlierUpdates);
		} else if (earlierUpdates.isEmpty()) {
			newUpdates = ImmutableList.copyOf(moreRecentUpdates);
		} else {
			//check that the last of the more recent updates join up with the first of the earlier updates 
			ImmutableList.Builder<PodUpdate> updatesBuilder = ImmutableList.builder();
			updatesBuilder.addAll(moreRecentUpdates);
			int expectedNextIndex = moreRecentUpdates.get(moreRecentUpdates.size() - 1).getIndex();
			for (PodUpdate update : earlierUpdates) {
				if (update.getIndex() >= expectedNextIndex) continue; //already got those updates
				
				if (update.getIndex() != expectedNextIndex - 1) break; //missing updates - can't merge
				
				updatesBuilder.add(update);
				expectedNextIndex--;
			}
			
			newUpdates = updatesBuilder.build();
		}
		
		return newUpdates;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The write order must match the reads in the Parcel constructor: the pod id first, then
		// the typed list.
		parcel.writeString(podId);
		parcel.writeTypedList(updates);
	}
	
	public static final Parcelable.Creator<PodUpdatesCollection> CREATOR = new Parcelable.Creator<PodUpdatesCollection>() {
		public PodUpdatesCollection createFromParcel(Parcel in) {
			return new PodUpdatesCollection(in);
		}

		public PodUpdatesCollection[] newArray(int size) {
			return new PodUpdatesCollection[size];
		}
	};
}
