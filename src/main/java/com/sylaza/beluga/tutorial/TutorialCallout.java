/*
 * Draws a tutorial tip as a filled rectangle just below a target view found by id from the root
 * view, with a fixed message wrapped inside it. Each onDraw converts the target's window position
 * into this view's coordinates, fits the text to the target's width less padding, then draws the
 * fill and the text. The wrapped text layout is cached and rebuilt only when the available width
 * changes.
 */
package com.sylaza.beluga.tutorial;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.sylaza.beluga.R;

public class TutorialCallout extends View {

    private Paint rectangleBorderPaint;
    private Paint rectangleFillPaint;
    private TextPaint textPaint;
    /**
     * Screen density, used to scale the text size and paddings to pixels.
     */
    private float density;
    private Layout textLayout;
    private String text;
    private int lastWidth;

    public TutorialCallout(final Context context) {
        super(context);
        this.init();
    }

    public TutorialCallout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public TutorialCallout(final Context context, final AttributeSet attrs,
                           final int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    private void init() {
        Resources resources = getResources();
        density = resources.getDisplayMetrics().density;

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.density = density;
        textPaint.setTextAlign(Paint.Align.LEFT);
        // 18 scaled by density, e.g. 36 px at density 2.0.
        textPaint.setTextSize(18 * density);
        textPaint.setARGB(255, 0, 0, 0);

        rectangleBorderPaint = new Paint();
        rectangleBorderPaint.setARGB(255, 0, 0, 0);
        rectangleBorderPaint.setStyle(Paint.Style.STROKE);

        rectangleFillPaint = new Paint();
        rectangleFillPaint.setColor(resources
                .getColor(R.color.tutorial_tip_background_color));
        rectangleFillPaint.setStyle(Paint.Style.FILL);

        text = "First, let's start a new conversation with your friends. Click this button to start the process.";

    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // Look up the target view from the root of the view hierarchy and draw the callout below it
        int[] locationRelativeToWindow = new int[2];
        // Drawing stops when the target is not in the current hierarchy, so the callout stays
        // blank until that view exists.
        View targetView =  getRootView().findViewById(R.id.pod_list_start_pod_text);
        if(targetView == null) {
            return;
        }

        targetView.getLocationInWindow(locationRelativeToWindow);
        int[] bottomLeftCornerLocation = new int[2];
        getLocationInWindow(bottomLeftCornerLocation);

        textPaint.getFontMetricsInt();

        int leftPadding = (int) (10 * density);
        int topPadding = (int) (10 * density);
        int rightPadding = (int) (10 * density);
        int bottomPadding = (int) (10 * density);

        // Subtracting this view's own window position puts the target in this view's coordinates;
        // a target at window x 120 with this view at x 20 gives left 100, and a 300 px wide target
        // gives right 400.
        int left = locationRelativeToWindow[0] - bottomLeftCornerLocation[0];
        int right = left + targetView.getWidth();

        // At density 2.0 each padding is 20 px, so that 300 px target leaves 260 px for text.
        int widthAvailableForText = right - left - leftPadding - rightPadding;
        // Draws nothing while the target leaves no room for the text.
        if (widthAvailableForText <= 0) {
            return;
        }
        Layout localTextLayout = this.getTextLayout(widthAvailableForText);

        // The rectangle starts at the target's bottom edge and grows to fit the wrapped text plus
        // top and bottom padding.
        int top = locationRelativeToWindow[1] - bottomLeftCornerLocation[1] + targetView.getHeight();
        int bottom = top + localTextLayout.getHeight() + topPadding + bottomPadding;

        canvas.drawRect(left + 1, top + 1, right - 1,
                bottom - 1, rectangleFillPaint);

        // Translating to the padded corner lets the layout draw at its own origin; restore undoes
        // it for later drawing.
        canvas.save();
        int textLeft = left + leftPadding;
        int textTop = top + topPadding;
        canvas.translate(textLeft, textTop);
        localTextLayout.draw(canvas);
        canvas.restore();
    }

    private Layout getTextLayout(int availableWidth) {
        // The cached layout is reused only for the same width; a resize that changes the width
        // rewraps the text.
        if (this.textLayout != null && (availableWidth == this.lastWidth)) {
            return this.textLayout;
        }
        this.textLayout = new StaticLayout(this.text,
                this.textPaint, availableWidth, Layout.Alignment.ALIGN_NORMAL,
                1.0F, 0.0F, false);
        this.lastWidth = availableWidth;
        return this.textLayout;
    }


}
