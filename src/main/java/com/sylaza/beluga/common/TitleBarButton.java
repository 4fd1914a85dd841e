/*
 * Wraps an ImageButton from the titlebar_button layout, together with a progress spinner and left
 * and right dividers, in a FrameLayout. The image comes from the src XML attribute or from
 * setImageDrawable. setShowProgress swaps the image for the spinner, and setDividerOnRight picks
 * which divider shows. Clicks on the inner image are passed on through performClick, so listeners
 * set on this outer view fire.
 */
package com.sylaza.beluga.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.sylaza.beluga.R;

public class TitleBarButton extends FrameLayout {
  private LayoutInflater layoutInflater;
  private ImageButton imageButton;
  private Drawable imageDrawable;
  private boolean dividerOnRight;
  private boolean showProgress;
  private View leftDivider;
  private View rightDivider;
  private ProgressBar progressBar;

  public TitleBarButton(Context context) {
    super(context);
    init(null);
  }

  public TitleBarButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(attrs);
  }

  public TitleBarButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(attrs);
  }

  private void init(AttributeSet attrs) {
    final TypedArray titlebarAttrs =
        getContext().obtainStyledAttributes(attrs, R.styleable.TitleBarButton);

    // -1 is the fallback when src is absent, which leaves imageDrawable null and the button
    // without an image.
    int srcResourceId = titlebarAttrs.getResourceId(R.styleable.TitleBarButton_src, -1);
    if (srcResourceId != -1) {
      imageDrawable = titlebarAttrs.getResources().getDrawable(srcResourceId);
    }

    dividerOnRight = titlebarAttrs.getBoolean(R.styleable.TitleBarButton_dividerOnRight, false);
    titlebarAttrs.recycle();

    layoutInflater = (LayoutInflater) getContext().getSystemService
        (Context.LAYOUT_INFLATER_SERVICE);
    // Inflating into this makes the ids found below children of this view.
    layoutInflater.inflate(R.layout.titlebar_button, this);

    imageButton = (ImageButton) findViewById(R.id.titlebar_button);
    imageButton.setImageDrawable(imageDrawable);
    imageButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Forwards the inner button's click to this view's own listener, which is the one TitleBar
        // sets.
        performClick();
      }
    });

    progressBar = (ProgressBar) findViewById(R.id.titlebar_button_progress);

    leftDivider = findViewById(R.id.titlebar_button_left_divider);
    rightDivider = findViewById(R.id.titlebar_button_right_divider);
    // Here only the right-divider case changes visibility, so otherwise the layout's defaults
    // stand; setDividerOnRight sets both dividers explicitly.
    if (dividerOnRight) {
      leftDivider.setVisibility(GONE);
      rightDivider.setVisibility(VISIBLE);
    }
    // Lets the outer frame accept clicks as well as the inner button.
    setClickable(true);
  }

  public Drawable getImageDrawable() {
    return imageDrawable;
  }

  public void setImageDrawable(Drawable imageDrawable) {
    this.imageDrawable = imageDrawable;
    imageButton.setImageDrawable(imageDrawable);
  }

  public boolean isDividerOnRight() {
    return dividerOnRight;
  }

  public void setDividerOnRight(boolean dividerOnRight) {
    this.dividerOnRight = dividerOnRight;
    leftDivider.setVisibility(dividerOnRight ? GONE : VISIBLE);
    rightDivider.setVisibility(dividerOnRight ? VISIBLE : GONE);
  }

  public boolean getShowProgress() {
    return showProgress;
  }

  /**
   * Exactly one of spinner and image is visible, and the hidden one is GONE so it takes no space.
   */
  public void setShowProgress(boolean showProgress) {
    this.showProgress = showProgress;
    progressBar.setVisibility(showProgress ? VISIBLE : GONE);
    imageButton.setVisibility(showProgress ? GONE : VISIBLE);
  }
}
