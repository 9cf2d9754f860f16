/*
 * ImageView that sizes itself from its drawable's intrinsic aspect ratio. The constructor reads a
 * fit bit mask, an optional ancestor id and two ratios from XML attributes. onMeasure takes the
 * available content size from the specs and may shrink it to a fraction of that ancestor's size.
 * It then scales the drawable into that space and hands super.onMeasure EXACTLY specs with padding
 * added back.
 */
package com.cydevia.lagujudika;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

@SuppressWarnings("UnusedDeclaration")
public class AspectRatioImageView extends ImageView {

    private final boolean matchWidth;
    private final boolean matchHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, StyleResources.styleable.AspectRatioImageView, defStyle, 0);
        // fit is a bit mask: bit 1 sets matchWidth and bit 2 sets matchHeight, so 3 sets both and
        // the default 0 leaves onMeasure on the default path.
        this.matchWidth = ((a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1);
        this.matchHeight = ((a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2);
        // View.NO_ID means no ancestor is named, so the ancestor limit is skipped.
        this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        // Both ratios default to 1.0, and onMeasure skips the ancestor lookup when both are 1.0
        // even if parentId is set.
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int paddingW = getPaddingLeft() + getPaddingRight();
        final int paddingH = getPaddingTop() + getPaddingBottom();
        // Only the spec size is used, not its mode; padding is removed so the limits describe the
        // content area.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingW;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingH;
        if ((this.parentId != View.NO_ID) && ((this.widthRatio != 1.0) || (this.heightRatio != 1.0))) {
            ViewParent parent = getParent();
            // The walk stops at the first ancestor with the id (break) or at the top of the
            // hierarchy.
            while (parent != null) {
                final View view = (View) parent;
                if (view.getId() == this.parentId) {
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    if (lp != null) {
                        // A fixed positive layout size is used if set, otherwise the last measured
                        // size; e.g. width 400, widthRatio 0.5 and paddingW 20 give expectedW 180.
                        double parentW = (lp.width > 0 ? lp.width : view.getMeasuredWidth());
                        double expectedH;
                        double expectedW = parentW * this.widthRatio - paddingW;
                        if (lp.height > 0) {
                            expectedH = lp.height;
                            expectedH = expectedH * this.heightRatio - paddingH;
                        } else {
                            expectedH = view.getMeasuredHeight();
                            expectedH = expectedH * this.heightRatio - paddingH;
                        }
                        // An ancestor limit only shrinks a bound, and only when positive, so an
                        // unmeasured ancestor (size 0) imposes nothing.
                        if ((expectedW > 0) && (maxWidth > expectedW)) {
                            maxWidth = expectedW;
                        }
                        if ((expectedH > 0) && (maxHeight > expectedH)) {
                            maxHeight = expectedH;
                        }
                    }
                    break;
                }
                parent = view.getParent();
            }
        }

        final Drawable d = getDrawable();
        if (d != null) {
            // With both flags, one uniform factor, the smaller of the two scale ratios, keeps the
            // image inside both limits; e.g. a 200x100 drawable in 300x300 gets min(1.5, 3) = 1.5,
            // so 300x150.
            if (this.matchWidth && this.matchHeight) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                // Drawables that report no intrinsic size (-1) fall back to the default
                // measurement.
                if ((w > 0) && (h > 0)) {
                    double ratio = Math.abs(maxWidth / w);
                    ratio = Math.min(ratio, Math.abs(maxHeight / h));
                    w *= ratio;
                    h *= ratio;
                    // Adding 0.5 before the int cast rounds positive sizes to the nearest pixel.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (w + 0.5) + paddingW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (h + 0.5) + paddingH, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.matchWidth) {
                double w = d.getIntrinsicWidth();
                if (w > 0) {
                    // Width follows the incoming spec; height keeps the drawable's proportion,
                    // e.g. 100x50 with maxWidth 300 gives 150.
                    double h = d.getIntrinsicHeight() * maxWidth / w;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (h + 0.5) + paddingH, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.matchHeight) {
                double h = d.getIntrinsicHeight();
                if (h > 0) {
                    // Height follows the incoming spec; width is derived the same way, e.g. 50x100
                    // with maxHeight 300 gives 150.
                    double w = d.getIntrinsicWidth() * maxHeight / h;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (w + 0.5) + paddingW, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
