/*
 * Prepares invitee lists for the server. When the config asks for it, filterWithWhitelist passes
 * each invitee to allow, which checks every picked and related identifier against the config.
 * allow then drops the invitee, keeps it whole, or rebuilds it with just the allowed identifiers.
 * getJsonArrayForInvitees turns the resulting list into a JSON array, one object per invitee,
 * built by makeInviteeJsonDictionary.
 */
package com.sylaza.beluga.protocol;

import com.sylaza.beluga.app.BelugaConfig;
import com.sylaza.beluga.contacts.ContactIdentifier;
import com.sylaza.beluga.contacts.ContactWithIdentifier;
import com.sylaza.beluga.contacts.PickedContactWithIdentifiers;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteeProtocolUtils {
  private final BelugaConfig config;
  
  @Inject
  InviteeProtocolUtils(BelugaConfig config) {
    this.config = config;
  }

  /**
   * Without filtering, the caller's list is returned as is. With filtering, a new immutable list
   * is built in the same order, and it may be shorter.
   */
  List<PickedContactWithIdentifiers> filterWithWhitelist(
      List<PickedContactWithIdentifiers> invitees) {
    if (!config.requiresWhitelisFiltering()) {
      // No whitelist filtering required, so every invitee is allowed
      return invitees;
    }
    
    ImmutableList.Builder<PickedContactWithIdentifiers> newListBuilder = ImmutableList.builder();
    for (PickedContactWithIdentifiers invitee : invitees) {
      // Keep only invitees that pass the allowance checks, reduced to
      // their allowed parts.
      PickedContactWithIdentifiers newInvitee = allow(invitee);
      if (newInvitee != null) {
        newListBuilder.add(newInvitee);
      }
    }
    
    return newListBuilder.build();
  }
  
  /**
   * Returns null to drop the invitee. anyGood records whether at least one identifier passed, and
   * allGood whether none failed. An invitee with no identifiers at all leaves anyGood false and is
   * dropped.
   */
  private PickedContactWithIdentifiers allow(PickedContactWithIdentifiers invitee) {
    boolean anyGood = false;
    boolean allGood = true;
    
    for (ContactWithIdentifier contactWithIdentifier : invitee.getPickedIdentifiers()) {
      if (config.allowEmailOrPhoneNumber(contactWithIdentifier.getIdentifier().getCanonicalizedString())) {
        anyGood = true;
      } else {
        allGood = false;
      }
    }
    for (ContactIdentifier relatedId : invitee.getRelatedIdentifiers()) {
      if (config.allowEmailOrPhoneNumber(relatedId.getCanonicalizedString())) {
        anyGood = true;
      } else {
        allGood = false;
      }
    }
    
    final PickedContactWithIdentifiers result;
    if (!anyGood) {
      // No phone number or email address allowed so the entire invitee is thrown out
      result = null;
    } else if (allGood) {
      // All parts of the invitee allowed
      result = invitee;
    } else {
      // Mixed case, keep only the allowed parts
      final ImmutableList.Builder<ContactWithIdentifier> newPickedBuilder = ImmutableList.builder();
      final ImmutableList.Builder<ContactIdentifier> newRelatedIdentifiersBuilder = ImmutableList.builder();
      // The mixed case checks each identifier a second time, so allowEmailOrPhoneNumber must give
      // the same answer for the same string. For picked [a, b] with only a allowed and no related
      // ids, the rebuilt invitee has picked [a] and the same names.
      for (ContactWithIdentifier contactWithIdentifier : invitee.getPickedIdentifiers()) {
        if (config.allowEmailOrPhoneNumber(contactWithIdentifier.getIdentifier().getCanonicalizedString())) {
          newPickedBuilder.add(contactWithIdentifier);
        }
      }
      for (ContactIdentifier relatedId : invitee.getRelatedIdentifiers()) {
        if (config.allowEmailOrPhoneNumber(relatedId.getCanonicalizedString())) {
          newRelatedIdentifiersBuilder.add(relatedId);
        }
      }
      // First name, last name and display name are copied from the original; only the identifier
      // lists shrink.
      result = new PickedContactWithIdentifiers(invitee.getFirstName(), invitee.getLastName(),
          invitee.getDisplayName(), newPickedBuilder.build(), newRelatedIdentifiersBuilder.build());
    }
    return result;
  }

  /**
   * An empty list gives an empty array, and the order of invitees is kept.
   */
  JSONArray getJsonArrayForInvitees(List<PickedContactWithIdentifiers> invitees) throws JSONException {
    // Serialize the list of invitees, if any
    final JSONArray jsonArrayInvitees = new JSONArray();
    for (PickedContactWithIdentifiers invitee : invitees) {
      JSONObject jsonObjectInvitee = makeInviteeJsonDictionary(invitee);
      jsonArrayInvitees.put(jsonObjectInvitee);
    }
    return jsonArrayInvitees;
  }

  /**
   * The picked and idents arrays are always written, empty when there are no identifiers, while
   * first and last appear only when the invitee has them. Each identifier is sent in canonicalized
   * form.
   */
  private JSONObject makeInviteeJsonDictionary(PickedContactWithIdentifiers invitee) throws JSONException {
    final JSONObject jsonInvitee = new JSONObject();
    
    // Picked identifiers
    final JSONArray jsonIds = new JSONArray();
    for (ContactWithIdentifier contactWithIdentifier : invitee.getPickedIdentifiers()) {
      jsonIds.put(contactWithIdentifier.getIdentifier().getCanonicalizedString());
    }
    jsonInvitee.put("picked", jsonIds);
    
    // Related identifiers
    final JSONArray jsonRelatedIds = new JSONArray();
    for (ContactIdentifier relatedId : invitee.getRelatedIdentifiers()) { 
      jsonRelatedIds.put(relatedId.getCanonicalizedString());
    }
    jsonInvitee.put("idents", jsonRelatedIds);
    
    if (invitee.hasFirstName()) {
      jsonInvitee.put("first", invitee.getFirstName());
    }
    if (invitee.hasLastName()) {
      jsonInvitee.put("last", invitee.getLastName());
    }
    
    return jsonInvitee;
  }
}
