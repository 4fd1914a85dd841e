// Stand-in for the Tapjoy ads SDK (com.tapjoy, not served): the connect call reports nothing
// anywhere. Only the members the app calls are here.
package com.tapjoy;

import android.content.Context;

public final class TapjoyConnect {
    private static TapjoyConnect instance;

    private TapjoyConnect() {
    }

    public static synchronized TapjoyConnect getTapjoyConnectInstance(Context context) {
        if (instance == null) {
            instance = new TapjoyConnect();
        }
        return instance;
    }
}
