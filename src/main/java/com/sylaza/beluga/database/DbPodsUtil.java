/*
 * Decides whether a pod stored locally differs from the server's copy enough that the stored row
 * must be rewritten.
 */
package com.sylaza.beluga.database;

import com.sylaza.beluga.pods.PodMember;
import com.sylaza.beluga.pods.PodSummary;
import com.google.common.collect.ImmutableMap;

class DbPodsUtil {    
    
    /**
     * Returns true when either update time differs, the member counts differ, a server member id
     * is absent locally, or any member's last read index differs. For example, equal times and
     * members but lastReadIndex 4 locally and 5 on the server gives true.
     */
    static boolean doesDbPodNeedsToBeUpdated(PodSummary dbPodSummary, PodSummary serverPodSummary) {
        // Only returning false means it's not necessary to update.
        if (!(dbPodSummary.getUpdateTimeMicroSeconds() == serverPodSummary.getUpdateTimeMicroSeconds() &&
                dbPodSummary.getLastPodUpdateTimeMicroSeconds() == serverPodSummary.getLastPodUpdateTimeMicroSeconds())) {
            return true;
        }
        
        ImmutableMap<String, PodMember> dbPodSummaryMembersByIdMap = dbPodSummary.getMembersByIdMap();
        ImmutableMap<String, PodMember> serverPodSummaryMembersByIdMap = serverPodSummary.getMembersByIdMap();
        // Equal sizes, together with every server id being found locally, mean both maps hold the
        // same ids, so checking only the server keys is enough.
        if (dbPodSummaryMembersByIdMap.size() != serverPodSummaryMembersByIdMap.size()) {
            return true;
        }
        for (String userId : serverPodSummaryMembersByIdMap.keySet()) {
            PodMember dbPodSummaryMember = dbPodSummaryMembersByIdMap.get(userId);
            PodMember serverPodSummaryMember = serverPodSummaryMembersByIdMap.get(userId);
            if ((dbPodSummaryMember == null) || (serverPodSummaryMember == null)) {
                return true;
            }
            if (dbPodSummaryMember.getLastReadIndex() != 
                serverPodSummaryMember.getLastReadIndex() ) {
                return true;
            }
        }
        return false;
    }
   
   }
