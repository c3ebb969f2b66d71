/*
 * An ImageView that sizes itself to keep its drawable's aspect ratio, resizing its width, its
 * height or both as chosen by the bits of the adjust attribute. onMeasure first takes the space
 * inside the padding and may cap it by a fraction of an ancestor's size. It then passes EXACTLY
 * measure specs, derived from the drawable's intrinsic size, to ImageView's own measuring. With no
 * drawable, or no usable intrinsic size, it measures like a plain ImageView.
 */
package ma.omaisa.aghaniwidad;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Set from bit 2 of adjust.
     */
    private final boolean adjustHeight;
    /**
     * Set from bit 1 of adjust.
     */
    private final boolean adjustWidth;
    private final double heightRatio;
    /**
     * -1 means no ancestor cap.
     */
    private final int targetViewId;
    /**
     * Multiplier applied to the ancestor's width; it defaults to 1.0, as does heightRatio.
     */
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is read as bit flags: 1 resizes the width, 2 the height, 3 both. The default 0
        // turns all resizing off.
        int matchMode = a.getInt(R.styleable.AspectRatioImageView_adjust, 0);
        this.adjustWidth = (matchMode & 1) == 1;
        this.adjustHeight = (matchMode & 2) == 2;
        this.targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetView, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        MeasureSpec.getMode(widthMeasureSpec);
        MeasureSpec.getMode(heightMeasureSpec);
        MeasureSpec.getSize(widthMeasureSpec);
        MeasureSpec.getSize(heightMeasureSpec);
        int padW = getPaddingLeft() + getPaddingRight();
        int padH = getPaddingTop() + getPaddingBottom();
        // Space inside the padding. For example, a spec size of 300 with 10 + 10 padding gives
        // 280. The value can go negative when the padding exceeds the spec size.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - padW;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - padH;
        // The cap applies only when a target is set and at least one ratio differs from 1. With
        // both ratios at 1, the walk is skipped even if targetView is set.
        if (this.targetViewId != -1 && !(this.widthRatio == 1.0d && this.heightRatio == 1.0d)) {
            View view = (View) getParent();
            while (view != null) {
                if (view.getId() == this.targetViewId) {
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    if (lp != null) {
                        // Uses the ancestor's fixed layout width when it is positive, else its
                        // last measured width. For example, 400 × 0.5 − 20 padding gives 180. If
                        // the ancestor has not been measured, the result is ≤ 0 and is ignored
                        // below.
                        double maxWidth = (lp.width > 0 ? lp.width : view.getMeasuredWidth()) * this.widthRatio - padW;
                        double maxHeight = (lp.height > 0 ? lp.height : view.getMeasuredHeight()) * this.heightRatio - padH;
                        // The cap can only shrink the available space, never grow it.
                        if (maxWidth > 0.0d && availableWidth > maxWidth) {
                            availableWidth = maxWidth;
                        }
                        if (maxHeight > 0.0d && availableHeight > maxHeight) {
                            availableHeight = maxHeight;
                        }
                    }
                    // The walk stops at the nearest ancestor with that id.
                    break;
                } else {
                    // Walks up the parents until the target id is found or the root is passed; the
                    // root's parent may be no view (the window's ViewRootImpl), which ends the walk.
                    view = view.getParent() instanceof View ? (View) view.getParent() : null;
                }
            }
        }
        Drawable drawable = getDrawable();
        double multiplier;
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (this.adjustWidth && this.adjustHeight) {
            double drawableWidth = drawable.getIntrinsicWidth();
            double drawableHeight = drawable.getIntrinsicHeight();
            if (drawableWidth <= 0.0d || drawableHeight <= 0.0d) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                // The smaller of the two scale factors keeps the image inside both limits. For
                // example, a 200×100 drawable in a 280×280 space gives min(1.4, 2.8) = 1.4, so the
                // view is 280×140 plus padding. Math.abs keeps the factor positive when the
                // padding made the space negative.
                multiplier = Math.min(Math.abs(availableWidth / drawableWidth), Math.abs(availableHeight / drawableHeight));
                // Adding 0.5 before the int cast rounds to nearest.
                super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((drawableWidth * multiplier) + 0.5d) + padW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) ((drawableHeight * multiplier) + 0.5d) + padH, MeasureSpec.EXACTLY));
            }
        } else if (this.adjustWidth) {
            double drawableWidth = drawable.getIntrinsicWidth();
            if (drawableWidth > 0.0d) {
                // The width follows the parent's spec, and the height is derived from it. For
                // example, 280 × 100 / 200 = 140, to which padH is added.
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (0.5d + availableWidth * drawable.getIntrinsicHeight() / drawableWidth) + padH, MeasureSpec.EXACTLY));
                return;
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (this.adjustHeight) {
            double drawableHeight = drawable.getIntrinsicHeight();
            if (drawableHeight > 0.0d) {
                // Mirror of the width case: the height follows the parent's spec, and the width is
                // availableHeight × intrinsic width / intrinsic height plus padW.
                super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5d + availableHeight * drawable.getIntrinsicWidth() / drawableHeight) + padW, MeasureSpec.EXACTLY), heightMeasureSpec);
                return;
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // adjust is 0, so no resizing is done.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
