/*
 * Collects the values for ModifyPodParams. The pod id is held here, and every other field is
 * stored in a nested CreateOrModifyPodParamsBuilder that each setter and getter forwards to.
 * Setters return this so calls can be chained. build() hands the builder to the ModifyPodParams
 * constructor, which checks the pod id and asks getCreateOrModifyPodParams for the nested params.
 */
package com.sylaza.beluga.server;

import com.sylaza.beluga.contacts.PickedContactWithIdentifiers;

import java.util.List;
import java.util.Set;

public class ModifyPodParamsBuilder {
    private String podId;
    /**
     * Created along with this builder, so every forwarded setter writes into the same nested
     * builder for this builder's whole life.
     */
    private CreateOrModifyPodParamsBuilder podParamsBuilder = new CreateOrModifyPodParamsBuilder();

    public String getPodId() {
        return podId;
    }

    public ModifyPodParamsBuilder setPodId(String podId) {
        this.podId = podId;
        return this;
    }

    public String getTitle() {
        return podParamsBuilder.getTitle();
    }

    public ModifyPodParamsBuilder setTitle(String title) {
        podParamsBuilder.setTitle(title);
        return this;
    }

    public String getWhen() {
        return podParamsBuilder.getWhen();
    }

    public ModifyPodParamsBuilder setWhen(String when) {
        podParamsBuilder.setWhen(when);
        return this;
    }

    public String getWhere() {
        return podParamsBuilder.getWhere();
    }

    public ModifyPodParamsBuilder setWhere(String where) {
        podParamsBuilder.setWhere(where);
        return this;
    }

    public String getAddress() {
        return podParamsBuilder.getAddress();
    }

    public ModifyPodParamsBuilder setAddress(String address) {
        podParamsBuilder.setAddress(address);
        return this;
    }

    public String getTimeZone() {
        return podParamsBuilder.getTimeZone();
    }

    public ModifyPodParamsBuilder setTimeZone(String timeZone) {
        podParamsBuilder.setTimeZone(timeZone);
        return this;
    }

    public Double getLatitude() {
        return podParamsBuilder.getLatitude();
    }

    public ModifyPodParamsBuilder setLatitude(Double latitude) {
        podParamsBuilder.setLatitude(latitude);
        return this;
    }

    public Double getLongitude() {
        return podParamsBuilder.getLongitude();
    }

    public ModifyPodParamsBuilder setLongitude(Double longitude) {
        podParamsBuilder.setLongitude(longitude);
        return this;
    }

    /**
     * These accessors take and return plain List and Set types, while the built ModifyPodParams
     * returns the same fields as ImmutableList and ImmutableSet from the nested params.
     */
    public List<PickedContactWithIdentifiers> getInvitees() {
        return podParamsBuilder.getInvitees();
    }

    public ModifyPodParamsBuilder setInvitees(List<PickedContactWithIdentifiers> invitees) {
        podParamsBuilder.setInvitees(invitees);
        return this;
    }

    public Set<String> getUserIdsToRemove() {
        return podParamsBuilder.getUserIdsToRemove();
    }

    public ModifyPodParamsBuilder setUserIdsToRemove(Set<String> userIdsToRemove) {
        podParamsBuilder.setUserIdsToRemove(userIdsToRemove);
        return this;
    }


    /**
     * Calls the nested builder's build each time it is invoked, and the ModifyPodParams
     * constructor invokes it once.
     */
    CreateOrModifyPodParams getCreateOrModifyPodParams() {
        return podParamsBuilder.build();
    }

    /**
     * Set the pod id before calling this, or the ModifyPodParams constructor throws
     * NullPointerException.
     */
    public ModifyPodParams build() {
        return new ModifyPodParams(this);
    }
}
