package com.sylaza.beluga.server;

import com.sylaza.beluga.contacts.PickedContactWithIdentifiers;

import java.util.List;

/**
 * Builder for CreatePodParams. The optional first update is kept here, and the pod fields are
 * forwarded to an inner CreateOrModifyPodParamsBuilder.
 */
public class CreatePodParamsBuilder {
    private OutgoingUpdate outgoingUpdate;
    /**
     * Created up front so the setters can forward to it without a null check.
     */
    private CreateOrModifyPodParamsBuilder podParamsBuilder = new CreateOrModifyPodParamsBuilder();

    public CreatePodParamsBuilder setTitle(String title) {
        podParamsBuilder.setTitle(title);
        return this;
    }

    /**
     * Takes a plain List, and CreatePodParams hands it back as an ImmutableList.
     */
    public CreatePodParamsBuilder setInvitees(List<PickedContactWithIdentifiers> invitees) {
        podParamsBuilder.setInvitees(invitees);
        return this;
    }

    public OutgoingUpdate getOutgoingUpdate() {
        return outgoingUpdate;
    }

    /**
     * The first update posted with the new pod; null for none.
     */
    public CreatePodParamsBuilder setOutgoingUpdate(OutgoingUpdate outgoingUpdate) {
        this.outgoingUpdate = outgoingUpdate;
        return this;
    }

    /**
     * Builds new nested params on every call. CreatePodParams calls it once per build().
     */
    CreateOrModifyPodParams getCreateOrModifyPodParams() {
        return podParamsBuilder.build();
    }

    public CreatePodParams build() {
        return new CreatePodParams(this);
    }
}
