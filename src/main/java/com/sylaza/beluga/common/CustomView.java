package com.sylaza.beluga.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.sylaza.beluga.app.GuiceUtil;

/**
 * Base class for views built from a layout. The constructors inject the subclass's @Inject members
 * before the subclass constructor body runs, so subclasses can use them right after super().
 */
public class CustomView extends FrameLayout {

    public CustomView(Context context) {
        super(context);
        GuiceUtil.injectMembers(context, this);
    }

    public CustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        GuiceUtil.injectMembers(context, this);
    }

    public CustomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        GuiceUtil.injectMembers(context, this);
    }

    /**
     * Inflates the layout into this view.
     */
    protected void setContentView(int layoutResId) {
        LayoutInflater.from(getContext()).inflate(layoutResId, this);
    }
}
