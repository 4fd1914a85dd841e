package com.sylaza.beluga.server;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.concurrent.Immutable;

/**
 * User settings to send to the server: for each pod id, whether alerts for that pod are disabled.
 */
@Immutable
public class SetUserSettingsParams implements Parcelable {
    private final ImmutableMap<String, Boolean> disabledAlertsMap;

    /**
     * Copies the builder's map, so later builder changes do not affect this instance.
     */
    SetUserSettingsParams(SetUserSettingsParamsBuilder builder) {
        this.disabledAlertsMap = ImmutableMap.copyOf(builder.getDisabledAlertsMap());
    }

    /**
     * Same layout as writeToParcel: the entry count, then each pod id and its flag.
     */
    private SetUserSettingsParams(Parcel parcel) {
        int size = parcel.readInt();
        ImmutableMap.Builder<String, Boolean> builder = ImmutableMap.builder();
        for (int i = 0; i < size; ++i) {
            String podId = parcel.readString();
            builder.put(podId, parcel.readInt() != 0);
        }
        disabledAlertsMap = builder.build();
    }

    /**
     * Pod id to true when alerts are disabled for that pod, false when enabled.
     */
    public Map<String, Boolean> getDisabledAlertsMap() {
        return disabledAlertsMap;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(disabledAlertsMap.size());
        for (Map.Entry<String, Boolean> entry : disabledAlertsMap.entrySet()) {
            parcel.writeString(entry.getKey());
            parcel.writeInt(entry.getValue() ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<SetUserSettingsParams> CREATOR = new Parcelable.Creator<SetUserSettingsParams>() {
        @Override
        public SetUserSettingsParams createFromParcel(Parcel parcel) {
            return new SetUserSettingsParams(parcel);
        }

        @Override
        public SetUserSettingsParams[] newArray(int size) {
            return new SetUserSettingsParams[size];
        }
    };
}
