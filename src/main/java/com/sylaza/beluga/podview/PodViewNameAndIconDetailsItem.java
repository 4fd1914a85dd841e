/*
 * Shows the pod's tile image as a details item. setPodId looks the pod up in the data cache and,
 * if it is found, sets the tile's placeholder, rounded-image listener and URL, and makes a tap
 * open the icon picker for that pod.
 */
package com.sylaza.beluga.podview;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.app.BelugaConfig;
import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.images.PodIconPickerActivity;
import com.sylaza.beluga.images.UrlImage;
import com.sylaza.beluga.images.UserTileUtils;
import com.sylaza.beluga.pods.IconTileSize;
import com.sylaza.beluga.pods.PodDisplayLogic;
import com.sylaza.beluga.pods.PodSummary;
import com.google.inject.Inject;

public class PodViewNameAndIconDetailsItem extends PodViewDetailsItem {

	private String podId;
	private UrlImage podTileImage;
	@Inject
	private DataCache dataCache;
	@Inject
	private BelugaConfig belugaConfig;
	@Inject
	private PodDisplayLogic podDisplayLogic;
	@Inject
	private UserTileUtils userTileUtils;

	public PodViewNameAndIconDetailsItem(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// init runs only after the superclass constructor has finished, so the tile view is found
		// within this item's layout.
		init();
	}

	public PodViewNameAndIconDetailsItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PodViewNameAndIconDetailsItem(Context context) {
		super(context);
		init();
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.pod_view_name_and_icon_details_items;
	}
	
	private void init() {
		podTileImage = (UrlImage)findViewById(R.id.pod_view_details_item_pod_tile);		
	}
	
	public String getPodId() {
		return podId;
	}

	public void setPodId(String podId) {
		this.podId = podId;
		PodSummary summary = dataCache.getPodSummaryById(podId);
		// If the pod is not in the cache, the image gets no URL and no click handler.
		if (summary != null) {
			updateUrlImage(summary);
		}
	}

	private void updateUrlImage(PodSummary podSummary) {
		
		// The placeholder, load listener and URL all use the LARGE tile size.
		podTileImage.setPlaceHolderResourceId(podDisplayLogic.getDefaultPodTileResource(podSummary, IconTileSize.LARGE, false));
		podTileImage.setImageLoadedListener(userTileUtils.getListenerForRoundedImages());				
		podTileImage.setUrl(podDisplayLogic.getPodTileUri(podSummary, IconTileSize.LARGE, false));		
		
		podTileImage.setScaleType(ImageView.ScaleType.CENTER);
		podTileImage.setFocusable(true);
		podTileImage.setClickable(true);
		podTileImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), PodIconPickerActivity.class);
				// The extra reads the podId field when tapped, so it uses the most recently set
				// id.
				intent.putExtra("podId", podId);
				getContext().startActivity(intent);
			}
		});
		podTileImage.setBackgroundResource(R.drawable.user_icon_background);		
	}
}
