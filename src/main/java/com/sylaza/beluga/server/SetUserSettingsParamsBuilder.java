package com.sylaza.beluga.server;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Builder for SetUserSettingsParams. Collects per-pod alert settings; a later setting for the same
 * pod replaces the earlier one.
 */
public class SetUserSettingsParamsBuilder {
    private final Map<String, Boolean> disabledAlertsMap = Maps.newLinkedHashMap();

    public SetUserSettingsParamsBuilder() {
    }

    /**
     * Adds every setting from an existing params object, replacing settings for the same pods.
     */
    public SetUserSettingsParamsBuilder setFrom(SetUserSettingsParams params) {
        disabledAlertsMap.putAll(params.getDisabledAlertsMap());
        return this;
    }

    public SetUserSettingsParamsBuilder setAlertDisabled(String podId, boolean alertDisabled) {
        disabledAlertsMap.put(podId, alertDisabled);
        return this;
    }

    /**
     * The builder's own map; callers only read it.
     */
    public Map<String, Boolean> getDisabledAlertsMap() {
        return disabledAlertsMap;
    }

    /**
     * Each call yields a new instance, and the builder stays usable afterwards.
     */
    public SetUserSettingsParams build() {
        return new SetUserSettingsParams(this);
    }
}
