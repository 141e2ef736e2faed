/*
 * Sizes an ImageView to keep its drawable's aspect ratio, deriving one or both dimensions from the
 * drawable's intrinsic size within the space the parent offers. The constructor copies the styled
 * attributes into final fields once. onMeasure can first narrow that space to a fraction of a
 * referenced ancestor's size, then picks a scaling case. It falls back to ImageView's own
 * measuring when there is no drawable, the drawable has no positive intrinsic size, or neither
 * matching flag is set.
 */
package com.syvovia.jeonsomi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Both come from the integer at attribute index 0: bit value 1 sets matchWidth and bit value 2
     * sets matchHeight, so a value of 3 sets both.
     */
    private final boolean matchWidth, matchHeight;
    /**
     * Id of the ancestor used to cap the available size; -1, the default when the attribute is
     * absent, turns the cap off.
     */
    private final int referenceId;
    /**
     * Fractions of the referenced ancestor's width and height, both 1.0 by default; the cap is
     * only computed when at least one differs from 1.0.
     */
    private final double widthRatio, heightRatio;
    
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        TypedArray attributes = context.obtainStyledAttributes(attrs, ViewAttributes.Styleable.AspectRatioImageView,
                defStyle, 0);
        matchWidth = (attributes.getInt(0, 0) & 1) == 1;
        matchHeight = (attributes.getInt(0, 0) & 2) == 2;
        referenceId = attributes.getResourceId(2, -1);
        widthRatio = attributes.getFloat(3, 1.0f);
        heightRatio = attributes.getFloat(1, 1.0f);
        // Recycling hands the TypedArray back to the framework, so every value is copied into
        // fields before this call.
        attributes.recycle();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View v;
        Drawable d;
        ViewGroup.LayoutParams lp;
        
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        
        // Space left for the drawable itself once padding is removed; it goes negative when
        // padding exceeds the offered size.
        double maxWidthSize = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxHeightSize = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        
        // Limit the available size to a fraction of the referenced ancestor's size
        if (referenceId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Walks up from the parent to the first ancestor with the reference id. If none
            // matches up to the window's root, whose parent is no view, no limit applies.
            v = getParent() instanceof View ? (View) getParent() : null;
            while (v != null) {
                if (v.getId() == referenceId) {
                    lp = v.getLayoutParams();
                    
                    if (lp != null) {
                        double referenceMaxWidthSize, referenceMaxHeightSize;
                        
                        // Uses the ancestor's layout size when it is positive; MATCH_PARENT and
                        // WRAP_CONTENT are negative constants, so those fall back to its current
                        // measured size. Example: width 400, ratio 0.5 and padding 20 give 400 *
                        // 0.5 - 20 = 180.
                        referenceMaxWidthSize
                                = (lp.width > 0 ? lp.width : v.getMeasuredWidth()) * widthRatio - paddingWidth;
                        referenceMaxHeightSize
                                = (lp.height > 0 ? lp.height : v.getMeasuredHeight()) * heightRatio - paddingHeight;
                        
                        // A cap can only shrink the space, and a cap that comes out zero or
                        // negative is ignored.
                        if (referenceMaxWidthSize > 0 && maxWidthSize > referenceMaxWidthSize) {
                            maxWidthSize = referenceMaxWidthSize;
                        }
                        
                        if (referenceMaxHeightSize > 0 && maxHeightSize > referenceMaxHeightSize) {
                            maxHeightSize = referenceMaxHeightSize;
                        }
                    }
                    
                    break;
                } else {
                    v = v.getParent() instanceof View ? (View) v.getParent() : null;
                }
            }
        }
        
        d = getDrawable();
        if (d != null) {
            if (matchWidth && matchHeight) {
                double width = d.getIntrinsicWidth();
                double height = d.getIntrinsicHeight();
                
                // Drawables with no intrinsic size report a non-positive value and take the plain
                // ImageView measure.
                if (width > 0 && height > 0) {
                    // The smaller scale fits the drawable inside both limits. Example: a 200x100
                    // drawable in 300x300 gives scales 1.5 and 3.0, so 1.5 and content of 300x150.
                    // Math.abs keeps the scale non-negative.
                    double xScale = Math.abs(maxWidthSize / width);
                    double yScale = Math.abs(maxHeightSize / height);
                    double scale = Math.min(xScale, yScale);
                    
                    // Adding 0.5 before the int cast rounds to the nearest pixel. Padding is added
                    // back because an exact spec covers the whole view.
                    widthSize = (int) (width * scale + 0.5) + paddingWidth;
                    heightSize = (int) (height * scale + 0.5) + paddingHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchWidth) {
                double width = d.getIntrinsicWidth();
                if (width > 0) {
                    // Height follows width through the drawable's ratio: 300 wide with a 200x100
                    // drawable gives 0.5 + 150 = 150.5, cut to 150, plus padding. The width spec
                    // passes through unchanged.
                    heightSize = (int) (0.5 + maxWidthSize * d.getIntrinsicHeight() / width) + paddingHeight;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchHeight) {
                double height = d.getIntrinsicHeight();
                if (height > 0) {
                    widthSize = (int) (0.5 + maxHeightSize * d.getIntrinsicWidth() / height) + paddingWidth;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), heightMeasureSpec);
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
