/*
 * Linear layout that draws a scrim drawable across the inset bands at its edges, after its
 * children have drawn. Insets given to fitSystemWindows are kept and switch drawing on, and draw
 * paints the top, bottom, left and right bands from them. The drawable comes from styled
 * attributes and acts as the view's drawable callback only while the view is attached to a window.
 */
package cloud.torviria.HajarBoussak;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(Rect)}, i.e. the area above UI chrome (status
 * and navigation bars, overlay action bars).
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

    private Drawable scrim;
    private Rect insets;
    /**
     * One scratch rectangle serves all four bands, so no object is created per frame.
     */
    private Rect tempRect = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout (Context context, AttributeSet attrs) {
        super (context, attrs);
        init (context, attrs, 0);
    }

    public ScrimInsetsLinearLayout (Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);
        init (context, attrs, defStyle);
    }

    private void init (Context context, AttributeSet attrs, int defStyle) {
        // Reads the ScrimInsetsFrameLayout styleable, so both layouts take the same attribute,
        // with index 0 supplying the drawable; drawing is disabled until insets come in.
        final TypedArray a = context.obtainStyledAttributes (
                attrs, ResourceTable.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }
        scrim = a.getDrawable (0);
        a.recycle();

        setWillNotDraw (true);
    }

    @Override
    public void draw (final Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null) {
            if (scrim != null) {
                final int saveCount = canvas.save();
                // Shifting by the scroll offset pins the bands to the edges the user sees rather
                // than to the scrolled content.
                canvas.translate (getScrollX(), getScrollY());
                // Top
                tempRect.set (0, 0, width, insets.top);
                scrim.setBounds (tempRect);
                scrim.draw (canvas);
                // Bottom
                tempRect.set (0, height - insets.bottom, width, height);
                scrim.setBounds (tempRect);
                scrim.draw (canvas);
                // Left
                tempRect.set (0, insets.top, insets.left, height - insets.bottom);
                scrim.setBounds (tempRect);
                scrim.draw (canvas);
                // Right
                tempRect.set (width - insets.right, insets.top, width, height - insets.bottom);
                scrim.setBounds (tempRect);
                scrim.draw (canvas);
                canvas.restoreToCount (saveCount);
            }
        }
    }

    @Override
    protected boolean fitSystemWindows (Rect insets) {
        // The copy keeps the bands stable if the caller's Rect is later reused; returning true
        // consumes the insets so children do not receive them.
        this.insets = new Rect (insets);
        setWillNotDraw (scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation (this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Lets an animated scrim request redraws of this view; unset again on detach so the
            // drawable stops pointing at the view.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    /**
     * Just keeps the callback; the interface has no methods.
     */
    public void setOnInsetsCallback (InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback {
    }

}
