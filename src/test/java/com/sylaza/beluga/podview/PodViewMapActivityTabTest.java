/*
 * Checks a pod's map tab under Robolectric. Location permissions are granted and GPS is enabled
 * before any screen opens. A member then sends an update carrying a location, so the refreshed pod
 * list reports a located member. The map tab is opened, and the test waits for exactly one marker.
 * Two helpers build GPS fixes and pick overlays by type from the MapView. The test then feeds a
 * new own location, taps the marker to show the member card, and presses Refresh to confirm the
 * overlays are rebuilt with the marker count unchanged.
 */
package com.sylaza.beluga.podview;

import static com.sylaza.beluga.home.PodsTestSupport.createPod;
import static com.sylaza.beluga.home.PodsTestSupport.openPod;
import static com.sylaza.beluga.home.PodsTestSupport.refreshPods;
import static com.sylaza.beluga.home.PodsTestSupport.tab;
import static com.sylaza.beluga.testing.BelugaTestSupport.app;
import static com.sylaza.beluga.testing.BelugaTestSupport.idleUntil;
import static com.sylaza.beluga.testing.BelugaTestSupport.signUp;
import static com.sylaza.beluga.testing.BelugaTestSupport.succeed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.server.OutgoingUpdateBuilder;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodViewMapActivityTabTest {
    /**
     * Builds a GPS fix at the given coordinates with 25 m accuracy, stamped with both the current
     * wall-clock time and elapsed-realtime time.
     */
    private static Location at(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(25);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Returns the first overlay in list order that is an instance of type, so a subclass also
     * matches; with no match it fails the test through an AssertionError.
     */
    private static <T> T overlay(MapView map, Class<T> type) {
        for (Overlay overlay : map.getOverlays()) {
            if (type.isInstance(overlay)) {
                return type.cast(overlay);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void mapShowsMembersLocationsOwnLocationAndACardOnTap() {
        // Both permissions and an enabled GPS provider are set up before sign-up and before any
        // screen starts.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        signUp("Max", "Mapper");
        String podId = createPod("Walk", "starting");
        Bundle send = new Bundle();
        // This update carries a location at 37.42, -122.08, which becomes the member's marker
        // position.
        send.putParcelable("outgoingUpdate", new OutgoingUpdateBuilder().setPodId(podId).setText("here now")
                .setLocation(at(37.42, -122.08)).build());
        succeed("send", send);
        // The members' locations come with the pods from the server.
        refreshPods();

        PodViewActivity podView = openPod(podId);
        final Activity mapTab = tab(podView, "map");
        // The MapView is taken as the first child of the tab's map frame.
        final MapView map = (MapView) ((ViewGroup) mapTab.findViewById(R.id.pod_view_map_frame)).getChildAt(0);
        // Waits up to 30000 ms until overlays exist and the marker overlay holds exactly one item.
        idleUntil(() -> map.getOverlays().size() > 0 && overlay(map, ItemizedOverlay.class).size() == 1, 30000);

        // Own location follows the location manager through FixedMyLocationOverlay.
        MyLocationOverlay me = overlay(map, MyLocationOverlay.class);
        // An exact class comparison, so a plain MyLocationOverlay or any other subclass fails.
        assertEquals(FixedMyLocationOverlay.class, me.getClass());
        assertTrue(me.isMyLocationEnabled());
        // (the tab listens through its own context's LocationManager)
        shadowOf((LocationManager) mapTab.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(at(37.5, -122.1));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // getLatitudeE6 is degrees times one million: 37.5 × 1,000,000 = 37500000, the simulated
        // fix.
        assertEquals(37500000, me.getMyLocation().getLatitudeE6());

        // Tapping the member's marker shows the card.
        Point point = map.getProjection().toPixels(overlay(map, ItemizedOverlay.class).getItem(0).getPoint(), null);
        long now = SystemClock.uptimeMillis();
        // Down and up at the same spot, 50 ms apart, form a tap placed two pixels above the
        // projected point.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y - 2, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y - 2, 0));
        assertEquals(View.VISIBLE, mapTab.findViewById(R.id.pod_view_user_overlay).getVisibility());
        assertEquals("Max Mapper", ((TextView) mapTab.findViewById(R.id.pod_view_map_user_name)).getText().toString());
        assertEquals("here now", ((TextView) mapTab.findViewById(R.id.pod_view_map_user_snippet)).getText().toString());

        // A Refresh loads the pod again: still one marker for the one located member.
        final ZoomOverlay loaded = overlay(map, ZoomOverlay.class);
        shadowOf((Activity) podView).clickMenuItem(R.id.refresh);
        // A different ZoomOverlay instance means the refresh has replaced the overlays.
        idleUntil(() -> overlay(map, ZoomOverlay.class) != loaded, 30000);
        assertEquals(1, overlay(map, ItemizedOverlay.class).size());
    }
}
