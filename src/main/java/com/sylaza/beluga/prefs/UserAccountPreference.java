package com.sylaza.beluga.prefs;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.app.GuiceUtil;
import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.pods.User;
import com.google.inject.Inject;

/**
 * A preference used to display information about the users Beluga Account.
 */
public class UserAccountPreference extends Preference {
	
	@Inject
	private DataCache dataCache;
	
	private TextView ttName;
	private TextView ttEmail;

    public UserAccountPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public UserAccountPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UserAccountPreference(Context context) {
        super(context);
        init();
    }
    
    /**
     * Every constructor runs this, so the layout and dataCache are set before onBindView.
     */
    private void init() {
    	setLayoutResource(R.layout.user_account_preference);
		GuiceUtil.injectMembers(getContext(), this);
    }
    
	@Override
    protected void onBindView(View view) {
    	super.onBindView(view);

    	// On the first bind ttName and ttEmail are still null, so this returns at once. The views
    	// found below are then filled directly.
    	updateUserInfo();

    	// Assumes a logged-in user: getMeUser() and getName() must not return null here.
    	User me = dataCache.getMeUser();

    	ttName = (TextView) view.findViewById(R.id.name);
    	ttName.setText(me.getName().getFullName());
    	
    	ttEmail = (TextView) view.findViewById(R.id.email);
    	ttEmail.setText(me.getEmailAddress());
    }
    
    private void updateUserInfo() {
    	// The views exist only after onBindView, so an onResume before binding does nothing.
    	if (ttName == null || ttEmail == null) {
    		return;
    	}
    	
    	User me = dataCache.getMeUser();
    	
    	ttName.setText(me.getName().getFullName());
    	ttEmail.setText(me.getEmailAddress());
    }
    
    /**
     * Called when the preference is tapped to go to the account settings screen.
     */
    @Override
    protected void onClick() {
    	super.onClick();
    	
    	Context context = getContext();
		Intent intent = new Intent(context, BelugaAccountSettingsPreferenceActivity.class);
		context.startActivity(intent);
    }

	/**
	 * Called when our containing activity is resumed. Allows us to update
	 * ourselves in case the user just changed their info.
	 */
	void onResume() {
		updateUserInfo();
	}
	
	
}
