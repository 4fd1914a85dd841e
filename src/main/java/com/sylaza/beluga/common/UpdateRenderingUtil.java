package com.sylaza.beluga.common;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;

import com.sylaza.beluga.emoji.EmojiUtil;
import com.sylaza.beluga.pods.PodUpdate;
import com.sylaza.beluga.polls.PollUtil;
import com.google.inject.Inject;

/**
 * Helper class that converts Strings for updates into {@link Spanned} objects and HTML strings.
 */
public class UpdateRenderingUtil {
  private final EmojiUtil emojiUtil;
  private final PollUtil pollUtil;

  @Inject
  UpdateRenderingUtil(EmojiUtil emojiUtil, PollUtil pollUtil) {
    this.emojiUtil = emojiUtil;
    this.pollUtil = pollUtil;
  }

  /**
   * @return A {@link Spanned} whose text is the plain text version of the update's HTML, with
   *    emoji spans and poll text added. If the update's HTML is null, the update's text
   *    will be used.
   */
  public Spanned getSpannedForUpdateContent(PodUpdate update) {
    Editable editable;
    if (update.getHtml() != null) {
      // The Spanned from Html.fromHtml is copied into a SpannableStringBuilder so that emoji spans
      // and poll text can be added to an editable copy.
      editable = new SpannableStringBuilder(Html.fromHtml(update.getHtml()));
    } else {
      // The plain text is also wrapped in an Editable, so both branches hand the same kind of
      // object to the utilities below.
      editable = new SpannableStringBuilder(
          Spannable.Factory.getInstance().newSpannable(update.getText()));
    }

    emojiUtil.addEmojiSpans(editable, DynamicDrawableSpan.ALIGN_BOTTOM);
    pollUtil.addPollText(editable, update, update.getPoll());
    return editable;
  }

  /**
   * @return A {@link Spanned} whose text is the parameter, with emoji spans added.
   *    If text is null, then this method returns null.
   */
  public Spanned getSpannedForTextContent(String text) {
    Spannable spannable;
    // Null in gives null out; no empty Spanned is made.
    if (text == null) {
      spannable = null;
    } else {
      spannable = Spannable.Factory.getInstance().newSpannable(text);
      emojiUtil.addEmojiSpans(spannable, DynamicDrawableSpan.ALIGN_BOTTOM);
    }

    return spannable;
  }

  /**
   * @return An HTML String to render an update in a WebView. If the update's HTML is null,
   *    the update's escaped text will be used.
   */
  public String getHtmlForUpdateContent(PodUpdate update) {
    String htmlContent;

    if (update.getHtml() != null) {
      htmlContent = update.getHtml();
    } else {
      // Plain text goes through HtmlUtil escaping before it is embedded; the HTML branch is used
      // exactly as given.
      htmlContent = HtmlUtil.htmlEscapeWhitespace(HtmlUtil.htmlEscapeText(update.getText()));
    }

    htmlContent = emojiUtil.convertEmojiSpansToImageTags(htmlContent);
    return createHtmlForContentHtml(htmlContent);
  }

  private String createHtmlForContentHtml(String html) {
    StringBuilder stringBuilder = new StringBuilder();
    // Zero padding and margin make the content sit flush against the WebView edges.
    stringBuilder.append("<html><body style=\"padding:0;margin:0\">");
    stringBuilder.append(html);
    stringBuilder.append("</body></html>");
    return stringBuilder.toString();
  }
}
