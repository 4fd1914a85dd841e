/*
 * Renders one tab's indicator from an inflated layout with a container, text, image and badge, and
 * restyles it whenever its drawable state, mode or badge count changes. Every change routes
 * through updateSelection, which reads the current selected, focused and pressed flags and
 * recomputes text visibility, background color, container margins and badge. Colors are loaded
 * once in init, and the child views must be found before updateSelection first runs.
 */
package com.sylaza.beluga.tabs;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.common.SizeUtil;

/**
 * View for the tab indicator. This is used for both portrait and landscape mode. The rendering
 * of the view varies based on whether it is selected, focused or being pressed.
 */
public class TabIndicatorView extends LinearLayout {

    private TextView textPart;
    private View containerPart;
    private ImageView imagePart;
    private TextView badgePart;

    private int unselectedBackgroundColor;
    private int selectedBackgroundColor;
    private int focusedBackgroundColor;
    private int pressedBackgroundColor;
    private boolean landscapeMode;
    /**
     * Shown in the badge only while positive and the tab is unselected.
     */
    private int badgetCount;

    public TabIndicatorView(final Context context) {
        super(context);
        init();
    }

    public TabIndicatorView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Runs from each constructor after super; it ends with updateSelection so the first look
     * matches the current state, in portrait mode because landscapeMode starts false.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.tab_view_indicator, this);

        containerPart = findViewById(R.id.tab_indicator_container);
        textPart = (TextView) findViewById(R.id.tab_indicator_text);
        imagePart = (ImageView) findViewById(R.id.tab_indicator_image);
        badgePart = (TextView) findViewById(R.id.tab_indicator_badge);

        Resources resources = getContext().getResources();
        unselectedBackgroundColor = resources.getColor(R.color.pod_view_tab_unselected_background);
        selectedBackgroundColor = resources.getColor(R.color.pod_view_tab_selected_background);
        focusedBackgroundColor = resources.getColor(R.color.default_focused_color);
        pressedBackgroundColor = resources.getColor(R.color.default_pressed_color);

        updateSelection();
    }


    private void updateSelection() {
        boolean selected = isSelected();
        boolean focused = isFocused();
        boolean pressed = isPressed();

        // Define text properties
        textPart.setVisibility(selected && !landscapeMode ? VISIBLE : GONE);

        // Define background color
        int backgroundColor;
        // Pressed outranks focused, which outranks selected, so a selected tab being pressed shows
        // the pressed color.
        if (pressed) {
            backgroundColor = pressedBackgroundColor;
        } else if (focused) {
            backgroundColor = focusedBackgroundColor;
        } else if (selected) {
            backgroundColor = selectedBackgroundColor;
        } else {
            backgroundColor = unselectedBackgroundColor;
        }
        containerPart.setBackgroundColor(backgroundColor);

        // Define layout parameters
        int leftPadding = SizeUtil.convertDipsToPixels(getContext(), 10);
        LayoutParams containerParams;
        if (landscapeMode) {
            // Full width, with the margin below the container
            containerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0);
            containerParams.setMargins(0, 0, 0, leftPadding);

        } else {
            // Full height, with the margin left of the container
            containerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0);
            containerParams.setMargins(leftPadding, 0, 0, 0);
        }

        // The badge hides on the selected tab and for counts of zero or less; a count of 3 on an
        // unselected tab shows "3".
        if (!selected && badgetCount > 0) {
            badgePart.setVisibility(VISIBLE);
            badgePart.setText(Integer.toString(badgetCount));
        } else {
            badgePart.setVisibility(GONE);
        }
        containerPart.setLayoutParams(containerParams);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        updateSelection();
    }


    public void setText(String text) {
        textPart.setText(text);
    }

    public void setImage(int imageResourceId) {
        // -1 means no image: the call is skipped and the image view keeps what the layout gives
        // it.
        if (imageResourceId != -1) {
            imagePart.setImageDrawable(getResources().getDrawable(imageResourceId));
        }
    }

    public void setLandscapeMode(boolean landscapeMode) {
        this.landscapeMode = landscapeMode;
        updateSelection();
    }

    public void setBadgeCount(int badgetCount) {
        this.badgetCount = badgetCount;
        updateSelection();
    }
}
