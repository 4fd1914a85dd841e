/*
 * Wraps one PodSummary as a list row whose type is always POD_ROW.
 */
package com.sylaza.beluga.podlist;

import com.sylaza.beluga.common.ListRow;
import com.sylaza.beluga.pods.PodSummary;

public class PodRow implements ListRow {

   private final PodSummary podSummary;

   public PodRow(PodSummary podSummary) {
      this.podSummary = podSummary;
   }

   public PodSummary getPodSummary() {
      return podSummary;
   }
   
   @Override
   public Type getType() {
      return Type.POD_ROW;
   }
}
