/*
 * Shows a map tab in which each pod member with a known location appears as a marker with a shaded
 * radius circle, plus the device's own location. The map is built in code during onActivityCreate
 * and added to the layout's frame. updateMap then replaces the member items in both member
 * overlays from one shared list, centres and zooms the map on the members' bounding box, and
 * rebuilds the overlay stack. Tapping a marker changes the overlay's focus, which fills or hides a
 * user panel from the data cache.
 */
package com.sylaza.beluga.podview;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.activity.BelugaMapActivity;
import com.sylaza.beluga.annotations.UseProdKeys;
import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.common.StringUtil;
import com.sylaza.beluga.images.ImageIconChoosingUtil;
import com.sylaza.beluga.images.UrlImage;
import com.sylaza.beluga.images.UserTileUtils;
import com.sylaza.beluga.pods.BLocation;
import com.sylaza.beluga.pods.IconTileSize;
import com.sylaza.beluga.pods.PodDateUtil;
import com.sylaza.beluga.pods.PodMember;
import com.sylaza.beluga.pods.PodSummary;
import com.sylaza.beluga.pods.PodUpdate;
import com.sylaza.beluga.pods.User;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.util.List;

import roboguice.inject.InjectView;

public class PodViewMapActivityTabImpl extends
		BelugaMapActivity implements PodViewMapActivityTab {

	/**
	 * Smallest latitude span passed to zoomToSpan, in microdegrees (10000 is 0.01 degrees), so one
	 * member, or members in the same spot, still give a span above zero.
	 */
	private static final int MIN_LATITUDE_SPAN = 10000;

	@InjectView(R.id.pod_view_map_frame)
	private FrameLayout frameLayout;
	
	@InjectView(R.id.pod_view_user_overlay)
	private RelativeLayout overlayContainer;

	@InjectView(R.id.pod_view_map_user_img)
	private UrlImage userImage;
	@InjectView(R.id.pod_view_map_user_name)
	private TextView textViewName;
	@InjectView(R.id.pod_view_map_user_snippet)
	private TextView textViewSnippet;
	@InjectView(R.id.pod_view_map_user_ago)
	private TextView textViewAgo;

	@UseProdKeys
	@Inject
	private boolean useProdKeys;

	private PodViewActivity parentActivity;

	private MapView mapView;
	private MyLocationOverlay myLocationOverlay;
	private MemberItemizedOverlay memberItemizedOverlay;
	private MemberOverlayForRadius memberOverlayForRadius;

	@Inject
	private DataCache dataCache;
	@Inject
	private UserTileUtils userTileUtils;

	private static final String PROD_API_KEY = "YOUR_PROD_MAPS_API_KEY";
	private static final String DEBUG_API_KEY = "YOUR_DEBUG_MAPS_API_KEY";

	/**
	 * Sets this layout before onActivityCreate, where the injected frame, panel and text views
	 * from it are used.
	 */
	protected void onBeforeActivityCreate(Bundle savedInstanceState) {
		super.onBeforeActivityCreate(savedInstanceState);
		setContentView(R.layout.pod_view_map_tab);
	}

	protected void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);

		parentActivity = (PodViewActivity) getParent();

		Resources res = getResources();

		// The red marker is the default for every member item, and the focus listener sends marker
		// taps to onMapItemFocusChanged.
		memberItemizedOverlay = new MemberItemizedOverlay(res
				.getDrawable(R.drawable.red_marker));
		memberItemizedOverlay
				.setOnFocusChangeListener(new ItemizedOverlay.OnFocusChangeListener() {
					public void onFocusChanged(ItemizedOverlay overlay,
							OverlayItem newFocus) {
						onMapItemFocusChanged(newFocus);
					}
				});

		memberOverlayForRadius = new MemberOverlayForRadius();

		userImage.setImageLoadedListener(userTileUtils.getListenerForRoundedImages());
		
		// The MapView is built in code because it needs an API key, picked here by the injected
		// useProdKeys flag.
		mapView = new MapView(this, useProdKeys ? PROD_API_KEY
				: DEBUG_API_KEY);

		FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		mapView.setClickable(true);
		mapView.setLayoutParams(layout);

		// Created here but only added to the map's overlays in updateMap, so the device location
		// is not drawn before the first update.
		myLocationOverlay = new FixedMyLocationOverlay(this, mapView);

		// Index 0 puts the map first in the frame, so any other children of the frame draw on top
		// of it.
		frameLayout.addView(mapView, 0);	
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		parentActivity = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Location updates run only while the tab is resumed and stop again in onPause.
		myLocationOverlay.enableMyLocation();
	}

	@Override
	protected void onPause() {
		super.onPause();
		myLocationOverlay.disableMyLocation();
	}

	/**
	 * Members without a location are skipped, so they get no marker, no circle and no effect on
	 * centring or zoom.
	 */
	public void updateMap(final PodSummary summary,
			final ImmutableList<PodUpdate> lastUpdateForEachMember) {

		ImmutableList<PodMember> members = summary.getMembers();
		List<GeoPoint> memberLocations = Lists
				.newArrayListWithExpectedSize(members.size());

		List<MemberOverlayItem> memberOverlays = Lists.newArrayList();

		for (PodMember member : members) {

			if (member.hasLocation()) {

				BLocation loc = member.getLocation();

				// Degrees become integer microdegrees, truncated: 37.4220 gives 37422000.
				GeoPoint mapLoc = new GeoPoint(
						(int) (loc.getLatitude() * 1E06),
						(int) (loc.getLongitude() * 1E06));
				float radiusMeters = loc.getRadius();

				memberLocations.add(mapLoc);
                //prevent null name
                String userId = member.getUserId();
                // The short name becomes the marker title, and StringUtil.makeSafe keeps a missing
                // name from passing null into the item.
                String name = StringUtil.makeSafe(dataCache.getShortNameForUserInPod(summary.getId(), userId));
				PodUpdate lastUpdate = getLatestUpdateForUser(userId, lastUpdateForEachMember);
				MemberOverlayItem overlay = new MemberOverlayItem(mapLoc, radiusMeters, name, "", userId, lastUpdate);

				memberOverlays.add(overlay);
			}
		}

		// Both overlays get the same list, and each replaces its old items, so members from an
		// earlier call do not stay on the map.
		memberItemizedOverlay.addOverlays(memberOverlays);
		memberOverlayForRadius.addOverlays(memberOverlays);

		MapCenter mapCenter = calculateCenter(memberLocations);
		MapController controller = mapView.getController();
		controller.animateTo(mapCenter.center);
		
		// With members at latitudes 10000000 and 10004000 the span is 4000, which is raised to
		// 10000. Longitude has no such minimum.
		int latSpan = Math.abs(mapCenter.maxLat - mapCenter.minLat);
		latSpan = Math.max(latSpan, MIN_LATITUDE_SPAN);
		
		int lonSpan = Math.abs(mapCenter.maxLon - mapCenter.minLon);
		controller.zoomToSpan(latSpan, lonSpan);		

		// Overlays draw in list order, so radius circles sit above the location dot and markers
		// sit above the circles. The list is cleared first so repeated updates do not stack
		// copies.
		List<Overlay> mapOverlays = mapView.getOverlays();
		mapOverlays.clear();
		mapOverlays.add(myLocationOverlay);
		mapOverlays.add(memberOverlayForRadius);
		mapOverlays.add(memberItemizedOverlay);
		mapOverlays.add(new ZoomOverlay(this, mapView));

		mapView.invalidate();

		mapView.setBuiltInZoomControls(true);
	}

	/**
	 * Returns the first update whose user id matches, or null if there is none. Objects.equal also
	 * accepts null ids.
	 */
	private PodUpdate getLatestUpdateForUser(String userId,
			ImmutableList<PodUpdate> lastUpdateForEachMember) {

		for (PodUpdate update : lastUpdateForEachMember) {
			if (Objects.equal(update.getUserId(), userId)) {
				return update;
			}
		}

		return null;
	}

	/**
	 * Holds the centre point and the bounding box of the member locations, all in microdegrees.
	 */
	private static class MapCenter {
		final GeoPoint center;
		final int maxLat;
		final int minLat;
		final int maxLon;
		final int minLon;

		public MapCenter(GeoPoint center, int maxLat, int minLat, int maxLon,
				int minLon) {
			this.center = center;
			this.maxLat = maxLat;
			this.minLat = minLat;
			this.maxLon = maxLon;
			this.minLon = minLon;
		}
	}

	/**
	 * Finds the smallest and largest latitude and longitude in one pass and takes the integer
	 * midpoint of each. For latitudes 10000000 and 20000000 the centre latitude is 15000000.
	 */
	private MapCenter calculateCenter(List<GeoPoint> memberLocations) {

		int maxLat = Integer.MIN_VALUE;
		int minLat = Integer.MAX_VALUE;
		int maxLon = Integer.MIN_VALUE;
		int minLon = Integer.MAX_VALUE;

		for (GeoPoint location : memberLocations) {
			if (location.getLatitudeE6() < minLat)
				minLat = location.getLatitudeE6();
			if (location.getLatitudeE6() > maxLat)
				maxLat = location.getLatitudeE6();
			if (location.getLongitudeE6() < minLon)
				minLon = location.getLongitudeE6();
			if (location.getLongitudeE6() > maxLon)
				maxLon = location.getLongitudeE6();
		}

		int centerLat = (minLat + maxLat) / 2;
		int centerLon = (minLon + maxLon) / 2;

		return new MapCenter(
				new GeoPoint(centerLat, centerLon),
				maxLat, minLat, maxLon, minLon);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}


	/**
	 * A null focus, or a user not in the cache, hides the panel. Otherwise the panel shows that
	 * user's image, full name and, if the item has one, the latest update text with its age.
	 */
	private void onMapItemFocusChanged(OverlayItem newFocus) {
		if (newFocus == null) {
			overlayContainer.setVisibility(View.GONE);
		} else {
			MemberOverlayItem item = (MemberOverlayItem)newFocus;
			String userId = item.getUserId();
			User user = dataCache.getUserById(userId);
			if (user == null) {
				overlayContainer.setVisibility(View.GONE);
			} else {
				overlayContainer.setVisibility(View.VISIBLE);	
				userImage.setUrl(dataCache.getUserImageUri(userId, IconTileSize.MEDIUM));
				userImage.setPlaceHolderResourceId(ImageIconChoosingUtil.getDefaultMediumImageResourceForUser(userId));
				textViewName.setText(user.getName().getFullName());
				// Snippet and age are shown or hidden together, so text left from an earlier
				// marker is never shown for a member without an update.
				PodUpdate update = ((MemberOverlayItem) newFocus).getLatestUpdate();
				if (update != null) {
					textViewSnippet.setText(update.getText());
					textViewSnippet.setVisibility(View.VISIBLE);
					textViewAgo.setText(PodDateUtil.getTimeAgoString(update.getCreationTime()));
					textViewAgo.setVisibility(View.VISIBLE);
				} else {
					textViewSnippet.setVisibility(View.GONE);
					textViewAgo.setVisibility(View.GONE);
				}				
			}
		}
	}


	/**
	 * Serves its own item list to ItemizedOverlay through size and createItem.
	 */
	private class MemberItemizedOverlay extends ItemizedOverlay {

		private List<MemberOverlayItem> items = Lists.newArrayList();

		public MemberItemizedOverlay(Drawable defaultMarker) {
			// boundCenterBottom anchors the marker's bottom centre on the member's point.
			super(boundCenterBottom(defaultMarker));
		}

		@Override
		protected OverlayItem createItem(int i) {
			return items.get(i);
		}

		@Override
		public int size() {
			return items.size();
		}

		public void addOverlays(List<MemberOverlayItem> overlays) {
			items.clear();
			items.addAll(overlays);
			// populate must run after the list changes so that ItemizedOverlay reads the new size
			// and items again.
			populate();
		}
	}


	/**
	 * Draws each member's location radius as a filled circle around the point.
	 */
	private class MemberOverlayForRadius extends Overlay {

		private final List<MemberOverlayItem> items = Lists.newArrayList();
		private final Paint paint = new Paint();

		MemberOverlayForRadius() {
			// Alpha 30 of 255 gives a faint, see-through black fill.
			paint.setARGB(30, 0, 0, 0);
			paint.setStyle(Paint.Style.FILL);
		}

		public void addOverlays(List<MemberOverlayItem> overlays) {
			items.clear();
			items.addAll(overlays);
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			// The shadow pass is skipped, so each circle is drawn once per frame.
			if (!shadow) {
				Projection proj = mapView.getProjection();
				Point pt = new Point();
				for (MemberOverlayItem item : items) {
					proj.toPixels(item.getPoint(), pt);
					// The radius in metres is turned into pixels at the current zoom, using the
					// equator scale.
					float r = proj.metersToEquatorPixels(item.getRadiusMeters());
					canvas.drawCircle(pt.x, pt.y, r, paint);
				}
			}
		}
	}

	/**
	 * Adds the member's user id, radius and latest update (which may be null) to a map item. The
	 * snippet passed in is always empty.
	 */
	private class MemberOverlayItem extends OverlayItem {

		private final String userId;
		private final float radiusMeters;
		private final PodUpdate latestUpdate;

		public MemberOverlayItem(GeoPoint point, float radiusMeters,
				String title, String snippet, String userId,
				PodUpdate latestUpdate) {
			super(point, title, snippet);
			this.userId = userId;
			this.radiusMeters = radiusMeters;
			this.latestUpdate = latestUpdate;
		}

		public String getUserId() {
			return userId;
		}

		public PodUpdate getLatestUpdate() {
			return latestUpdate;
		}

		public float getRadiusMeters() {
			return radiusMeters;
		}

	}
}
