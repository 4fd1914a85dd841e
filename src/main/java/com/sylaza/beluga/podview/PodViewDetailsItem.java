/*
 * Draws one labelled row of the pod details tab: a title and a value text that shows a hint while
 * the value is empty. The title and hint come from layout XML attributes when the view is built,
 * and each setter updates both the stored string and the matching TextView.
 */
package com.sylaza.beluga.podview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.common.CustomView;
import com.sylaza.beluga.common.StringUtil;

/**
 * A component item on the pod details tab on the pod view.
 */
public class PodViewDetailsItem extends CustomView {

  private String title;
  private String value;
  private String hintText;

  private TextView ttTitle;
  private TextView ttValue;

  public PodViewDetailsItem(Context context) {
    super(context);
    init(null);
  }

  public PodViewDetailsItem(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(attrs);
  }

  public PodViewDetailsItem(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(attrs);
  }

  private void init(AttributeSet attrs) {
    // The attributes are read and the TypedArray recycled before inflating; it must not be used
    // after recycle.
    TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PodViewDetailsItem);
    title = StringUtil.makeSafe(a.getString(R.styleable.PodViewDetailsItem_itemTitle));
    hintText = StringUtil.makeSafe(a.getString(R.styleable.PodViewDetailsItem_hintText));
    a.recycle();

    // Inflation goes through getLayoutResourceId, so any layout it returns must still contain both
    // text view ids or the lookups below find nothing.
    setContentView(getLayoutResourceId());

    ttTitle = (TextView)findViewById(R.id.pod_view_details_item_title);
    ttTitle.setText(title);
    ttValue = (TextView)findViewById(R.id.pod_view_details_item_value);
    ttValue.setHint(hintText);
  }

  /**
   * Subclasses can override this to supply another row layout; it is called from the constructor,
   * before a subclass's own fields are initialized.
   */
  protected int getLayoutResourceId() {
    return R.layout.pod_view_details_item;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
    ttTitle.setText(title);
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
    ttValue.setText(value);
  }

  public String getHintText() {
    return hintText;
  }

  public void setHintText(String hintText) {
    this.hintText = hintText;
    ttValue.setHint(hintText);
  }
}
