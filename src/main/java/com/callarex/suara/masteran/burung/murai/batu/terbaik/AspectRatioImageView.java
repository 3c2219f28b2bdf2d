/*
 * An ImageView that measures itself from its drawable's aspect ratio inside the space its parent
 * offers, with an optional cap taken from a fraction of a chosen ancestor's size. The constructor
 * reads the XML attributes once into final fields. onMeasure first shrinks the available content
 * area if the reference ancestor is found, then builds measure specs according to which of width
 * and height adjustment is enabled.
 */
package com.callarex.suara.masteran.burung.murai.batu.terbaik;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    /**
     * Fraction of the reference ancestor's height used as a cap. It defaults to 1.0, and the cap
     * applies only when at least one ratio differs from 1.0.
     */
    private final double heightRatio;
    private final boolean adjustHeight;
    private final int referenceViewId;
    private final double widthRatio;
    private final boolean adjustWidth;
    
    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        // Chains to the three-argument constructor with defStyle 0, so no default style attribute
        // is applied.
        this(context, attrs, 0);
    }
    
    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // The TypedArray must be recycled once all attributes are read, which happens only after
        // every field is set.
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The adjust attribute is a bit set: bit 0x1 enables width adjustment and bit 0x2 enables
        // height adjustment; a value of 3 enables both.
        this.adjustWidth = ((attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x1) == 0x1);
        this.adjustHeight = ((attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x2) == 0x2);
        // NO_ID means no reference view, which disables the ancestor cap in onMeasure.
        this.referenceViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        attributes.recycle();
    }
    
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Padding is removed so the ratios work on the content area. It is added back when the
        // final specs are built.
        final int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
        final int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();
        // The spec mode is ignored, so the spec size is treated as the limit whatever the mode.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        // Walks up the parent chain and stops at the first ancestor whose id matches.
        if (this.referenceViewId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            // Limit the available space to a fraction of the referenced ancestor's size
            for (View view = (View)this.getParent(); view != null; view = (View)view.getParent()) {
                if (view.getId() == this.referenceViewId) {
                    final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        double maxWidth;
                        // A positive layout width is a fixed pixel size, while MATCH_PARENT and
                        // WRAP_CONTENT are negative and fall back to the measured width. For
                        // example, width 600, ratio 0.5 and padding 20 give a cap of 280.
                        if (layoutParams.width > 0) {
                            maxWidth = layoutParams.width * this.widthRatio - horizontalPadding;
                        }
                        else {
                            maxWidth = view.getMeasuredWidth() * this.widthRatio - horizontalPadding;
                        }
                        double maxHeight;
                        if (layoutParams.height > 0) {
                            maxHeight = layoutParams.height * this.heightRatio - verticalPadding;
                        }
                        else {
                            maxHeight = view.getMeasuredHeight() * this.heightRatio - verticalPadding;
                        }
                        // The cap only ever shrinks the available space. A cap of zero or less,
                        // such as one from an unmeasured ancestor, is ignored.
                        if (maxWidth > 0.0 && availableWidth > maxWidth) {
                            availableWidth = maxWidth;
                        }
                        if (maxHeight > 0.0 && availableHeight > maxHeight) {
                            availableHeight = maxHeight;
                        }
                    }
                    // The search ends at the first match even when that view has no layout params.
                    break;
                }
            }
        }
        final Drawable drawable = this.getDrawable();
        if (drawable != null) {
            if (this.adjustWidth && this.adjustHeight) {
                final double intrinsicWidth = drawable.getIntrinsicWidth();
                final double intrinsicHeight = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so those fall back to default
                // measuring.
                if (intrinsicWidth > 0.0 && intrinsicHeight > 0.0) {
                    // Takes the smaller scale so the image fits both ways. For example, a 200x100
                    // drawable in 300x300 gives min(1.5, 3) = 1.5, which yields 300x150 plus
                    // padding, both EXACTLY.
                    final double scale = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
                    // Adding 0.5 before the int cast rounds to the nearest pixel, and padding is
                    // added back afterwards.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(intrinsicWidth * scale + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(intrinsicHeight * scale + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (this.adjustWidth) {
                final double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0.0) {
                    // The width spec passes through unchanged, and the height is derived from
                    // availableWidth, which may have been capped. For example, 300 available with
                    // a 200x100 drawable gives a height of 150 plus vertical padding.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(0.5 + availableWidth * drawable.getIntrinsicHeight() / intrinsicWidth) + verticalPadding, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (this.adjustHeight) {
                final double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0.0) {
                    // Mirrors the width case: the height spec is kept and the width is derived
                    // from availableHeight.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5 + availableHeight * drawable.getIntrinsicWidth() / intrinsicHeight) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                // With neither flag set, ordinary ImageView measuring applies.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
