/*
 * Shows a single update the user has sent that the server has not yet confirmed, as one row in the
 * pod's feed. Binding a PendingSendUpdate moves the row's single send listener from the old object
 * to the new one, and each send result triggers update() to redraw from the current state. After a
 * temporary failure the row reposts a tick every 250 ms while it is attached to the window, so the
 * retry countdown refreshes. The second status line comes from an HTML string whose links are
 * swapped for LinkSpan, and tapping one retries or cancels the bound send.
 */
package com.sylaza.beluga.podview;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.cache.PendingSendUpdate;
import com.sylaza.beluga.common.CustomView;
import com.sylaza.beluga.common.UpdateRenderingUtil;
import com.sylaza.beluga.images.ImageIconChoosingUtil;
import com.sylaza.beluga.images.UrlImage;
import com.sylaza.beluga.images.UserTileUtils;
import com.sylaza.beluga.pods.IconTileSize;
import com.sylaza.beluga.pods.User;
import com.sylaza.beluga.server.OutgoingUpdate;
import com.google.inject.Inject;

public class PodUpdatePendingSendItemView extends CustomView {
  @Inject private DataCache dataCache;
  @Inject private Handler handler;
  @Inject private UpdateRenderingUtil updateRenderingUtil;
  @Inject private UserTileUtils userTileUtils;
  
  private final UrlImage.ImageLoadedListener userTileImageLoadedListener;
  
  /**
   * Set by the attach and detach overrides; tick stops rescheduling once this becomes false.
   */
  private boolean attachedToWindow;
  private PendingSendUpdate pendingSendUpdate;
  private PendingSendUpdate.OnSendUpdateListener onSendUpdateListener;
  
  public PodUpdatePendingSendItemView(Context context, AttributeSet attrs,
      int defStyle) {
    super(context, attrs, defStyle);
    userTileImageLoadedListener = userTileUtils.getListenerForRoundedImages();
    init();
  }

  public PodUpdatePendingSendItemView(Context context, AttributeSet attrs) {
    super(context, attrs);
    userTileImageLoadedListener = userTileUtils.getListenerForRoundedImages();
    init();
  }

  public PodUpdatePendingSendItemView(Context context) {
    super(context);
    userTileImageLoadedListener = userTileUtils.getListenerForRoundedImages();
    init();
  }

  public PendingSendUpdate getPendingSendUpdate() {
    return pendingSendUpdate;
  }

  public void setPendingSendUpdate(PendingSendUpdate pendingSendUpdate) {
    if (this.pendingSendUpdate != null) {
      // Unhooked before rebinding, so a recycled row is not redrawn by the send events of the
      // update it showed before.
      this.pendingSendUpdate.removeListener(onSendUpdateListener);
    }
    this.pendingSendUpdate = pendingSendUpdate;
    if (this.pendingSendUpdate != null) {
      this.pendingSendUpdate.addListener(onSendUpdateListener);
      // Passing true lets a missing second status line collapse with GONE on a fresh bind.
      update(true);
    }
  }

  private void init() {
    setContentView(R.layout.pod_update_pending_send_item);
    
    // Created once and reused on every bind, so removeListener in setPendingSendUpdate receives
    // the same instance that addListener got.
    onSendUpdateListener = new PendingSendUpdate.OnSendUpdateListener() {
      @Override
      public void onSendSucceeded(PendingSendUpdate pendingSendUpdate) {
        onSendSuccess();
      }

      @Override
      public void onTemporarySendFailure(PendingSendUpdate pendingSendUpdate) {
        onSendTemporaryFailure();
      }

      @Override
      public void onSendFailed(PendingSendUpdate pendingSendUpdate) {
        onSendFailure();
      }

      @Override
      public void onSendCancelled(PendingSendUpdate pendingSendUpdate) {
        // Ignore. Nothing to do.
      }
    };
  }
  
  private void update(boolean reset) {
    User meUser = dataCache.getMeUser();
    PendingSendUpdate.State state = pendingSendUpdate.getState(); 
    
    TextView ttSendStatus1 = (TextView) findViewById(R.id.update_send_status1);
    // LinkMovementMethod is needed for taps on link spans to reach LinkSpan.onClick.
    ttSendStatus1.setMovementMethod(LinkMovementMethod.getInstance());
    ttSendStatus1.setText(getStatusText1());
    
    TextView ttSendStatus2 = (TextView) findViewById(R.id.update_send_status2);
    ttSendStatus2.setMovementMethod(LinkMovementMethod.getInstance());
    CharSequence statusText2 = getStatusText2();
    if (statusText2 != null) {
      ttSendStatus2.setText(statusText2);
      ttSendStatus2.setVisibility(View.VISIBLE);
    } else if (reset) {
      ttSendStatus2.setVisibility(View.GONE);
    } else {
      // Later redraws hide the line with INVISIBLE rather than GONE, so the row keeps its height
      // while the state changes.
      if (ttSendStatus2.getVisibility() == View.VISIBLE) {
        ttSendStatus2.setVisibility(View.INVISIBLE);
      }
    }

    TextView ttText = (TextView) findViewById(R.id.update_text);
    OutgoingUpdate outgoingUpdate = pendingSendUpdate.getOutgoingUpdate();
    ttText.setText(updateRenderingUtil.getSpannedForTextContent(outgoingUpdate.getText()));

    TextView ttTimeAgo = (TextView) findViewById(R.id.update_time_ago);
    ttTimeAgo.setText("pending");
    
    ProgressBar progressBar = (ProgressBar) findViewById(R.id.update_send_status_progress);
    // The spinner shows only in SENDING; every other state hides it.
    progressBar.setVisibility(state == PendingSendUpdate.State.SENDING ? View.VISIBLE : View.GONE);

    ImageView imgHasImage =
        (ImageView) findViewById(R.id.update_has_image_img);
    imgHasImage.setVisibility(outgoingUpdate.hasImagePath() ? View.VISIBLE : View.GONE);

    ImageView imgHasLocation =
        (ImageView) findViewById(R.id.update_pin_img);
    imgHasLocation.setVisibility(outgoingUpdate.hasLocation() ? View.VISIBLE : View.GONE);
    
    UrlImage imgUserImage =
        (UrlImage) findViewById(R.id.update_user_img);
    imgUserImage.setImageLoadedListener(userTileImageLoadedListener);
    imgUserImage.setUrl(dataCache.getUserImageUri(meUser.getId(), IconTileSize.MEDIUM));
    imgUserImage.setPlaceHolderResourceId(
        ImageIconChoosingUtil.getDefaultMediumImageResourceForUser(
            meUser.getId()));
  }
  
  private CharSequence getStatusText1() {
    PendingSendUpdate.State state = pendingSendUpdate.getState();
    Resources resources = getResources();
    
    // States other than the three checked leave the result null, which leaves the first status
    // line empty.
    CharSequence result = null;
    if (state == PendingSendUpdate.State.SENDING) {
      result = resources.getString(R.string.pod_view_pending_send_sending_text);
    } else if (state == PendingSendUpdate.State.DELAYED_RETRY ||
        state == PendingSendUpdate.State.FAILED) {
      result = resources.getString(R.string.pod_view_pending_send_send_failed_text);
    } else if (state == PendingSendUpdate.State.SENT) {
      result = resources.getString(R.string.pod_view_pending_send_sent);
    }
    
    return result;
  }

  private CharSequence getStatusText2() {
    PendingSendUpdate.State state = pendingSendUpdate.getState();
    Resources resources = getResources();
    
    CharSequence result = null;
    if (state == PendingSendUpdate.State.DELAYED_RETRY) {
      // Example: a retry 12,700 ms ahead shows 12, since the integer division truncates; a retry
      // time already past gives a negative value that max clamps to 0.
      long retryIn = Math.max(0, (pendingSendUpdate.getNextRetryTimeMs() - System.currentTimeMillis()) / 1000);
      Spanned htmlSpanned = Html.fromHtml(resources.getString(
          R.string.pod_view_pending_send_send_retrying_text, retryIn));
      result = replaceSpans(htmlSpanned);
    } else if (state == PendingSendUpdate.State.FAILED) {
      Spanned htmlSpanned = Html.fromHtml(resources.getString(
          R.string.pod_view_pending_send_send_retry_text));
      result = replaceSpans(htmlSpanned);
    }
    
    return result;
  }
  
  private Editable replaceSpans(Spanned htmlSpanned) {
    Editable result = new SpannableStringBuilder(htmlSpanned);
    // Each URLSpan is replaced over the same range by a LinkSpan with the same URL; start and end
    // are read before removeSpan, which drops them.
    URLSpan[] spans = result.getSpans(0, htmlSpanned.length(), URLSpan.class);
    
    for (URLSpan span : spans) {
      int start = result.getSpanStart(span);
      int end = result.getSpanEnd(span);
      result.setSpan(new LinkSpan(span.getURL()), start, end, 0);
      result.removeSpan(span);
    }
    
    return result;
  }
  
  void onSendSuccess() {
    update(false);
  }
  
  void onSendTemporaryFailure() {
    update(false);
    
    // Only a temporary failure starts the timer; tick then keeps it going.
    setTimeout();
  }
  
  void onSendFailure() {
    update(false);
  }
  
  private void setTimeout() {
    // Posted through the injected Handler with a 250 ms delay, so tick runs on that handler's
    // thread.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        tick();
      }
    }, 250);
  }

  private void tick() {
    update(false);
    // The chain stops once the state leaves DELAYED_RETRY or the view is detached; a later
    // temporary failure starts it again.
    if (pendingSendUpdate != null) {
      if (pendingSendUpdate.getState() == PendingSendUpdate.State.DELAYED_RETRY &&
          attachedToWindow) {
        setTimeout();
      }
    }
  }
  
  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    
    attachedToWindow = true;
  }
  
  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    
    attachedToWindow = false;
  }
  
  /**
   * An inner class, so a click acts on whatever update the row has bound at that moment, not the
   * one bound when the span was made.
   */
  private class LinkSpan extends URLSpan {
    public LinkSpan(String url) {
      super(url);
    }

    @Override
    public void onClick(View widget) {
      if ("beluga://retry".equals(getURL())) {
        pendingSendUpdate.retryNow();
        // No listener call tells of a new attempt, so the row shows it itself.
        update(false);
      } else if ("beluga://cancel".equals(getURL())) {
        // No redraw here, because the onSendCancelled callback does nothing.
        pendingSendUpdate.cancel();
      }
    }
  }
}
