// Stand-in for the Google Maps add-on library (com.google.android.maps, not served): an Activity
// base class for screens that show a MapView. Only the members the app calls are here.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    /**
     * Whether the activity shows a route; the add-on asks this for its accounting.
     */
    protected abstract boolean isRouteDisplayed();
}
