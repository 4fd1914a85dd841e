/*
 * Preference row that shows the user tile as a large clickable image and opens
 * UserIconPickerActivity when the image is tapped. Each constructor calls init, which sets the
 * layouts and injects the members; the image view exists only after onBindView, which also
 * subscribes it to tile updates, and a restored state refreshes the image only if a view is
 * already bound.
 */
package com.sylaza.beluga.prefs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.app.BelugaConfig;
import com.sylaza.beluga.app.GuiceUtil;
import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.images.UrlImage;
import com.sylaza.beluga.images.UserIconPickerActivity;
import com.sylaza.beluga.images.UserTileUtils;
import com.sylaza.beluga.pods.IconTileSize;
import com.google.inject.Inject;

/**
 * Shows the user a preference for their user tile.
 */
public class UserIconPreference extends Preference {

	@Inject
	private BelugaConfig belugaConfig;
	
	@Inject
	private DataCache dataCache;
	
	@Inject
	private UserTileUtils userTileUtils;
	
	private UrlImage userIconButton;
	
	/**
	 * Holds the listener returned by keepUserTileUpdaded; it is replaced on every bind, along with
	 * the image view it updates.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener sharedPrefsListener;

	public UserIconPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public UserIconPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public UserIconPreference(Context context) {
		super(context);
		init();
	}

	private void init() {
		setLayoutResource(R.layout.user_icon_preference);
		setWidgetLayoutResource(R.layout.user_icon_preference_widget);
		// Injection runs on every constructor path, so userTileUtils is set before onBindView or
		// onRestoreInstanceState uses it.
		GuiceUtil.injectMembers(getContext(), this);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
        
		userIconButton = (UrlImage) view.findViewById(R.id.user_icon_button);
		
		userIconButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), UserIconPickerActivity.class);
				getContext().startActivity(intent);
			}
		});
		
		userIconButton.setFocusable(true);
		userIconButton.setClickable(true);
		userIconButton.setScaleType(ImageView.ScaleType.CENTER);
		
		sharedPrefsListener = userTileUtils.keepUserTileUpdaded(userIconButton, IconTileSize.LARGE);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(state);
        
        // userIconButton stays null until the first onBindView, so a restore that comes before
        // binding skips the refresh.
        if (userIconButton != null) {
        	userTileUtils.updateImage(userIconButton, IconTileSize.LARGE);
        }
	}
	
}
