/*
 * Builds a BLocation from a JSON object that holds "lat" and "lon", copying "rad" and "spd" when
 * present and narrowing them to float; an object missing either coordinate yields null instead of
 * a partial location.
 */
package com.sylaza.beluga.pods;

import javax.annotation.concurrent.ThreadSafe;

import org.json.JSONException;
import org.json.JSONObject;

@ThreadSafe
public class BLocationDeserializer {

    BLocation deserialize(JSONObject bLocationJson) throws JSONException {
        if (!bLocationJson.has("lat") || !bLocationJson.has("lon")) {
            return null;
        }

        BLocationBuilder bld = BLocation.newBuilder();
        bld.setLatitude(bLocationJson.getDouble("lat"));
        bld.setLongitude(bLocationJson.getDouble("lon"));

        if (bLocationJson.has("rad")) {
            bld.setRadius((float) bLocationJson.getDouble("rad"));
        }
        if (bLocationJson.has("spd")) {
            bld.setSpeed((float) bLocationJson.getDouble("spd"));
        }

        return bld.build();
    }
}
