/*
 * Builds a title bar view from the titlebar layout. It shows a title, either a logo image or a
 * home button, a row of image buttons described by TitleBarButtonSpec objects, and a progress
 * indicator. Construction injects BelugaConfig, reads title and showLogo from XML attributes,
 * inflates the layout and applies optional color overrides before the first redoLayout. Setters
 * that change the logo or the button list call redoLayout, which grows the button container to fit
 * the specs and hides extra children instead of removing them, so buttons are matched to specs by
 * position. Button clicks flip the spec's selected state when it is a toggle and are passed to the
 * OnToolbarButtonListener, while the home button starts HomeActivity.
 */
package com.sylaza.beluga.common;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.app.BelugaConfig;
import com.sylaza.beluga.app.GuiceUtil;
import com.sylaza.beluga.home.HomeActivity;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import java.util.List;

/**
 * Custom view that implements a "standard" title bar.
 */
public class TitleBar extends FrameLayout {
  /**
   * Set by GuiceUtil.injectMembers at the start of init, which must run before the color overrides
   * below read it.
   */
  @Inject
  private BelugaConfig belugaConfig;

  private View view;
  private View titlebarContainer;
  private ProgressBar progressBar;
  private TextView ttTitle;
  private String title;
  private boolean showLogo;
  private ImageView imageLogo;
  private TitleBarButton buttonWhale;
  private LinearLayout buttonContainer;
  private OnToolbarButtonListener onToolbarButtonListener;
  /**
   * Starts empty so the redoLayout call in init creates no buttons. setButtonSpecs replaces it
   * with an immutable copy, so the list itself never changes, though each spec's selected flag
   * can.
   */
  private List<TitleBarButtonSpec> buttonSpecs = ImmutableList.of();
  private boolean progressEnabled;


  public TitleBar(Context context) {
    super(context);
    init(null);
  }

  public TitleBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(attrs);
  }

  public TitleBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(attrs);
  }

  private void init(AttributeSet attrs) {
    GuiceUtil.injectMembers(getContext(), this);

    TypedArray titlebarAttrs =
        getContext().obtainStyledAttributes(attrs, R.styleable.TitleBar);
    title = StringUtil.makeSafe(titlebarAttrs.getString(R.styleable.TitleBar_title));
    showLogo = titlebarAttrs.getBoolean(R.styleable.TitleBar_showLogo, false);
    // The TypedArray must not be used after recycle, so both attributes are read first.
    titlebarAttrs.recycle();

    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
        (Context.LAYOUT_INFLATER_SERVICE);
    // With a non-null root, inflate attaches the layout's views as children of this FrameLayout
    // and returns the root, so view is this TitleBar itself.
    view = inflater.inflate(R.layout.titlebar, this);

    titlebarContainer = view.findViewById(R.id.titlebar_container);
    progressBar = (ProgressBar) view.findViewById(R.id.titlebar_progress);
    ttTitle = (TextView) view.findViewById(R.id.titlebar_title);
    ttTitle.setText(title);

    imageLogo = (ImageView) view.findViewById(R.id.titlebar_logo);

    buttonWhale = (TitleBarButton) view.findViewById(R.id.titlebar_whale);
    buttonContainer = (LinearLayout) view.findViewById(R.id.titlebar_button_container);

    // Overrides apply only when the config returns a value; otherwise the layout's own backgrounds
    // stay.
    if (belugaConfig.getOverrideTitlebarColor() != null) {
      titlebarContainer.setBackgroundColor(belugaConfig.getOverrideTitlebarColor());
    }

    if (belugaConfig.getOverrideTitlebarWhaleColor() != null) {
      imageLogo.setBackgroundColor(belugaConfig.getOverrideTitlebarWhaleColor());
      buttonWhale.setBackgroundColor(belugaConfig.getOverrideTitlebarWhaleColor());
    }

    // First layout pass: sets logo and home button visibility, and with the empty spec list adds
    // no buttons.
    redoLayout();
  }

  /**
   * Returns the drawable for the resource at index, or null when the attribute is absent, since
   * getResourceId then falls back to -1.
   */
  @SuppressWarnings("deprecation")
  private Drawable getButtonImageDrawable(TypedArray titlebarAttrs, int index) {
    int image1ResourceId = titlebarAttrs.getResourceId(index, -1);
    Drawable result = null;
    if (image1ResourceId != -1) {
      result = getResources().getDrawable(image1ResourceId);
    }
    return result;
  }

  public String getTitle() {
    return title;
  }

  /**
   * Updates the label at once; no relayout is needed because the title does not affect the
   * buttons.
   */
  public void setTitle(String title) {
    this.title = title;
    ttTitle.setText(title);
  }

  public boolean getShowLogo() {
    return showLogo;
  }

  public void setShowLogo(boolean showLogo) {
    this.showLogo = showLogo;
    redoLayout();
  }

  public List<TitleBarButtonSpec> getButtonSpecs() {
    return buttonSpecs;
  }

  /**
   * Copying keeps later changes to the caller's list from reaching the bar; Guava's copyOf throws
   * on a null list or null elements.
   */
  public void setButtonSpecs(List<TitleBarButtonSpec> buttonSpecs) {
    this.buttonSpecs = ImmutableList.copyOf(buttonSpecs);
    redoLayout();
  }

  /**
   * Only the first spec with a matching id is checked. An unknown id does nothing, and redoLayout
   * runs only when the flag actually changes.
   */
  public void setButtonSelected(int id, boolean isSelected) {
    boolean changed = false;
    for (TitleBarButtonSpec buttonSpec : buttonSpecs) {
      if (buttonSpec.getId() == id) {
        if (buttonSpec.isSelected() != isSelected) {
          buttonSpec.setSelected(isSelected);
          changed = true;
        }
        break;
      }
    }
    if (changed) {
      redoLayout();
    }
  }

  /**
   * Shows progress on the first spec marked replaceWithProgressBar by swapping that button's image
   * for its spinner; only when no such spec exists does the bar-wide progressBar become visible.
   * Disabling always hides the bar-wide one. This relies on child i of the container matching spec
   * i, which redoLayout keeps.
   */
  public void enableProgress(boolean enable) {
    progressEnabled = enable;

    boolean foundProgressBarButton = false;
    for (int i = 0; i < buttonSpecs.size(); ++i) {
      if (buttonSpecs.get(i).getReplaceWithProgressBar()) {
        final TitleBarButton button = (TitleBarButton) buttonContainer.getChildAt(i);
        button.setShowProgress(enable);
        foundProgressBarButton = true;
        break;
      }
    }

    if (enable && !foundProgressBarButton) {
      progressBar.setVisibility(VISIBLE);
    } else {
      progressBar.setVisibility(INVISIBLE);
    }
  }

  /**
   * Example: with 3 existing children and 2 specs, the first loop adds none, the second fills
   * children 0 and 1, and the last hides child 2. With 2 children and 4 specs, children 2 and 3
   * are added first.
   */
  private void redoLayout() {
    imageLogo.setVisibility(showLogo ? VISIBLE : GONE);
    buttonWhale.setVisibility(showLogo ? GONE : VISIBLE);
    buttonWhale.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onWhaleButtonClicked();
      }
    });


    // Adds only the missing buttons, starting at the current child count. Each listener captures
    // its position, not a spec, so a reused button reports whichever spec now sits at that index.
    for (int i = buttonContainer.getChildCount(); i < buttonSpecs.size(); ++i) {
      final int index = i;
      final TitleBarButton button = new TitleBarButton(getContext());
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      button.setLayoutParams(layoutParams);
      buttonContainer.addView(button);
      button.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          onImageButtonClicked(button, index);
        }
      });
    }

    for (int i = 0; i < buttonSpecs.size(); ++i) {
      final TitleBarButton button = (TitleBarButton) buttonContainer.getChildAt(i);
      TitleBarButtonSpec spec = buttonSpecs.get(i);
      button.setImageDrawable(spec.getDrawable());
      button.setVisibility(VISIBLE);
      button.setSelected(spec.isSelected());
    }
    // Hidden rather than removed, so these buttons are reused if the list grows again.
    for (int i = buttonSpecs.size(); i < buttonContainer.getChildCount(); ++i) {
      final TitleBarButton button = (TitleBarButton) buttonContainer.getChildAt(i);
      button.setVisibility(GONE);
    }
  }

  private void onWhaleButtonClicked() {
    final Context context = getContext();
    Intent intent = new Intent(context, HomeActivity.class);
    // If HomeActivity is already in the task, the activities above it are finished instead of a
    // new copy being stacked on top.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    context.startActivity(intent);
  }

  private void onImageButtonClicked(TitleBarButton button, int index) {
    // Ignores clicks whose position lies past the current spec list, as for a leftover button
    // after the list shrank.
    if (index < buttonSpecs.size()) {
      TitleBarButtonSpec buttonSpec = buttonSpecs.get(index);
      // Toggle specs flip both the view and the spec before the listener runs, so the listener
      // sees the new state; non-toggle specs keep their flag.
      if (buttonSpec.isToggle()) {
        boolean newSelected = !buttonSpec.isSelected();
        button.setSelected(newSelected);
        buttonSpec.setSelected(newSelected);
      }
      if (onToolbarButtonListener != null) {
        onToolbarButtonListener.onButtonClicked(this, buttonSpec);
      }
    }
  }

  public OnToolbarButtonListener getOnToolbarButtonListener() {
    return onToolbarButtonListener;
  }

  public void setOnToolbarButtonListener(OnToolbarButtonListener onToolbarButtonListener) {
    this.onToolbarButtonListener = onToolbarButtonListener;
  }

  /**
   * Receives the bar and the clicked spec; with no listener set, clicks only flip toggle specs.
   */
  public abstract static class OnToolbarButtonListener {
    public abstract void onButtonClicked(TitleBar titleBar, TitleBarButtonSpec buttonSpec);
  }
}
