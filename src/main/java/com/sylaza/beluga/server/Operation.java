package com.sylaza.beluga.server;

import android.os.Bundle;

/**
 * One queued request: the id handed back to the caller, the operation type and its parameters.
 */
public class Operation {
    private final String id;
    private final String type;
    private final Bundle params;

    public Operation(String id, String type, Bundle params) {
        this.id = id;
        this.type = type;
        this.params = params;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public Bundle getParams() {
        return params;
    }
}
