package com.sylaza.beluga.podview;

import com.sylaza.beluga.pods.PodSummary;
import com.sylaza.beluga.pods.PodUpdate;
import com.google.common.collect.ImmutableList;

/**
 * Tabs in the pod view must implement this to receive updates from the parent
 * activity.
 */
public interface PodViewMapActivityTab {

  /**
   * This receives the latest summary together with its updates as an immutable list.
   */
  void updateMap(PodSummary podSummary, ImmutableList<PodUpdate> updateUpdates);

}
