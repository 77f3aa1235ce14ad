/*
 * An ImageView that sizes itself during measurement to keep its drawable's aspect ratio,
 * optionally capped by a scaled ancestor's size. The constructor reads the styled attributes once
 * into final fields. onMeasure first narrows the available content width and height using the
 * reference ancestor, then derives the missing dimension from the drawable's intrinsic size and
 * passes EXACTLY specs to ImageView.onMeasure. With no drawable, no mode bits set, or intrinsic
 * sizes that are not positive, measurement falls back to ImageView's own handling of the original
 * specs.
 */
package com.Tortera.rinto;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    /**
     * Holds -1 when no referenceView attribute is set, and that value skips the ancestor walk in
     * onMeasure.
     */
    private final int referenceViewId;
    private final boolean matchWidth;
    private final boolean matchHeight;
    /**
     * Scale factors applied to the reference ancestor's size. When both stay at the default 1.0,
     * the ancestor walk is skipped even if a reference view is set.
     */
    private final double widthRatio;
    private final double heightRatio;
    
    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        // defStyle is passed as the default style attribute, with no default style resource.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectMode is a bit set. Bit 1 keeps the width and derives the height, bit 2 does the
        // reverse, and both together fit the image inside both limits.
        this.matchWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
        this.matchHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
        // Uses -1 as the "no reference" marker, which onMeasure tests before searching.
        this.referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
        
        a.recycle();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
        int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();
        // Limits are content sizes, meaning the spec size minus padding, and can be negative when
        // padding is larger than the spec.
        double widthLimit = widthSize - horizontalPadding;
        double heightLimit = heightSize - verticalPadding;
        boolean referenceFound = false;
        // Limit the available size by a scaled ancestor view, if one is configured
        if (this.referenceViewId != -1 && (this.widthRatio != 1.0D || this.heightRatio != 1.0D))
        {
            View currentView = null;
            
            ViewParent currentParent;
            // Walks up the parent views until the first one whose id matches, stopping at the
            // window's root. If none matches, the limits stay as the measure spec gave them.
            for (currentParent = this.getParent(); !referenceFound && currentParent instanceof View; currentParent = currentView.getParent())
            {
                currentView = (View)currentParent;
                if (currentView.getId() == this.referenceViewId)
                {
                    referenceFound = true;
                    // A reference found without layout params still ends the search but leaves
                    // both limits unchanged.
                    ViewGroup.LayoutParams layoutParams = currentView.getLayoutParams();
                    if (layoutParams != null)
                    {                        
                        // Uses a fixed layout width when it is positive and otherwise the measured
                        // width. For example, a 1000px ancestor with ratio 0.5 and 20px padding
                        // gives a limit of 480. The ancestor is still measuring its children, so
                        // its measured size comes from its last completed pass and can be 0 at
                        // first.
                        double referenceWidth = (layoutParams.width > 0 ? layoutParams.width : currentView.getMeasuredWidth()) * this.widthRatio
                                - horizontalPadding;
                        double referenceHeight;
                        if (layoutParams.height > 0)
                        {
                            referenceHeight = layoutParams.height * this.heightRatio - verticalPadding;
                        }
                        else
                        {
                            referenceHeight = currentView.getMeasuredHeight() * this.heightRatio - verticalPadding;
                        }
                        
                        // The reference can only shrink a limit, never widen it. A non-positive
                        // result, such as from an ancestor not yet measured, is ignored.
                        if (referenceWidth > 0.0D && widthLimit > referenceWidth)
                        {
                            widthLimit = referenceWidth;
                        }
                        
                        if (referenceHeight > 0.0D && heightLimit > referenceHeight)
                        {
                            heightLimit = referenceHeight;
                        }
                    }
                }
            }
        }
        
        Drawable drawable = this.getDrawable();
        if (drawable != null)
        {
            int origW;
            int origH;
            if (this.matchWidth && this.matchHeight)
            {
                origW = drawable.getIntrinsicWidth();
                origH = drawable.getIntrinsicHeight();
                if (origW > 0 && origH > 0)
                {
                    // Uses the tighter of the two scales so the image fits both limits. For
                    // example, 200x100 into 300x300 gives a scale of 1.5, so 300x150 plus padding. Limits
                    // go negative when padding exceeds the spec size, and abs keeps the scale
                    // positive.
                    double scale = Math.min(Math.abs(widthLimit / origW), Math.abs(heightLimit / origH));
                    // Adding 0.5 before the int cast rounds to the nearest pixel, and padding is
                    // added back because the spec covers the whole view.
                    origW = (int)(origW * scale + 0.5) + horizontalPadding;
                    origH = (int)(origH * scale + 0.5) + verticalPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(origW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(origH, MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (this.matchWidth)
            {
                // Intrinsic sizes are -1 for drawables without one, such as colors, and those take
                // the fallback branch.
                origW = drawable.getIntrinsicWidth();
                if (origW > 0)
                {
                    origH = drawable.getIntrinsicHeight();
                    // Height follows the width limit. For example, a 300px limit with a 200x100
                    // drawable gives 150 plus vertical padding. The width spec is passed on
                    // unchanged.
                    origH = (int)(widthLimit * origH / origW + 0.5) + verticalPadding;
                    int newHeightSpec = MeasureSpec.makeMeasureSpec(origH, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, newHeightSpec);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (this.matchHeight)
            {
                origH = drawable.getIntrinsicHeight();
                if (origH > 0)
                {
                    origW = drawable.getIntrinsicWidth();
                    // Mirror of the width case: a 300px height limit with a 200x100 drawable gives
                    // 600 plus horizontal padding.
                    origW = (int)(heightLimit * origW / origH + 0.5) + horizontalPadding;
                    int newWidthSpec = MeasureSpec.makeMeasureSpec(origW, MeasureSpec.EXACTLY);
                    super.onMeasure(newWidthSpec, heightMeasureSpec);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
            {
                // Reached when aspectMode has neither bit set.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
