package com.sylaza.beluga.podlist;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.List;

/**
 * Variation of TextView that displays pod members with an adaptation to the
 * width of the view.
 */
public class MembersTextView extends TextView {

  /**
   * Setting the text can change the view's size and trigger onSizeChanged again. This caps
   * recomputation at three per setMemberNames call.
   */
  private static int MAX_UPDATE_COUNT = 3;

  private List<String> memberNames;
  private int updateCount;

  public MembersTextView(Context context) {
    super(context);
  }

  public MembersTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public MembersTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public List<String> getMemberNames() {
    return memberNames;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Reads memberNames, so setMemberNames must run before the first size change.
    if (updateCount < MAX_UPDATE_COUNT) {
      ++updateCount;
      setText(getMembersText());
    }
  }


  public void setMemberNames(List<String> memberNames) {
    this.memberNames = memberNames;
    // At width 0 nothing would fit, so the text waits for onSizeChanged.
    if (getWidth() != 0) {
      setText(getMembersText());
    }

    // Gives the new names a fresh budget of resize updates.
    updateCount = 0;
  }

  /**
   * Returns a String summarizing the group of members.
   * For example, it could return "A, B, C, X more".
   */
  private String getMembersText() {
    TextPaint textPaint = getPaint();

    // "XXX more" is a worst-case estimate of the width of the summary suffix
    float moreSize = textPaint.measureText("XXX more");
    float widthRemaining = getWidth();

    if (memberNames.size() > 0) {
      StringBuilder sb = new StringBuilder();

      int remaining = memberNames.size();
      for (String name : memberNames) {
        String nameText;
        // remaining counts names after this one. A non-last name is added only if room for the
        // "XXX more" estimate is left. With five names where the third doesn't fit, the result is
        // "A, B, 3 more".
        if (--remaining > 0) {
          nameText = name + ", ";
        } else {
          nameText = name;
        }

        float nameSize = textPaint.measureText(nameText);

        if (remaining > 0) {
          if (widthRemaining - nameSize < moreSize) {
            sb.append(remaining + 1);
            sb.append(" more");
            break;
          }
          sb.append(nameText);
        } else {
          // remaining == 0: i.e. last name
          if (widthRemaining < nameSize) {
            sb.append("1 more");
          } else {
            sb.append(nameText);
          }
        }
        widthRemaining -= nameSize;
      }

      return sb.toString();
    }

    return "Just you";
  }
}
