/*
 * Shows the upgrade message that matches VersionUpgradeManager's current state and lets the user
 * close it. Each constructor runs init, which inflates the layout, makes links in the HTML text
 * clickable and wires the close button. update picks the text and can be called again when the
 * state may have changed. Closing first records the dismissal in the manager, then notifies the
 * optional OnDismissListener.
 */
package com.sylaza.beluga.app;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.common.CustomView;
import com.google.inject.Inject;

public class VersionUpgradePromoView extends CustomView {
    @Inject
    private VersionUpgradeManager versionUpgradeManager;

    private OnDismissListener onDismissListener;

    private TextView textView;
    private ImageButton imageButton;

    public VersionUpgradePromoView(Context context) {
        super(context);
        init();
    }

    public VersionUpgradePromoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VersionUpgradePromoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        setContentView(R.layout.version_upgrade_promo);

        textView = (TextView)findViewById(R.id.version_text);
        // Without a link movement method, links inside the HTML text would not respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        imageButton = (ImageButton) findViewById(R.id.version_close_button);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDismissed();
            }
        });

        update();
    }

    /**
     * The manager is updated before the listener runs, so a listener that calls
     * shouldShowVersionPromo already sees the new dismissal time.
     */
    private void onDismissed() {
        versionUpgradeManager.onPromoDismissed();

        if (onDismissListener != null) {
            onDismissListener.onDismissed();
        }
    }

    public void update() {
        VersionUpgradeManager.State versionState = versionUpgradeManager.getVersionState();

        CharSequence html;
        // NO_VERSION_PROMO clears the text; the two severe states share one warning string, with
        // no separate forced-upgrade wording.
        if (versionState == VersionUpgradeManager.State.NO_VERSION_PROMO) {
            html = "";
        } else if (versionState == VersionUpgradeManager.State.SHOW_VERSION_PROMO) {
            html = Html.fromHtml(getResources().getString(R.string.version_upgrade_promo_html));
        } else { // FORCE_UPGRADE || SHOW_VERSION_WARNING
            html = Html.fromHtml(getResources().getString(R.string.version_upgrade_warning_html));
        }
        textView.setText(html);
    }

    public OnDismissListener getOnDismissListener() {
        return onDismissListener;
    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    public static abstract class OnDismissListener {
        public abstract void onDismissed();
    }
}
