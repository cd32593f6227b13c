/*
 * Sizes an image view so that its drawable keeps its intrinsic proportions. The constructor reads
 * a mode bit set, an optional ancestor id and two ratios from styled attributes. onMeasure first
 * works out the content space from the measure specs minus padding, and may shrink it to a
 * fraction of a matching ancestor's size. It then fixes one or both dimensions from the drawable's
 * intrinsic size. With no drawable, mode 0 or an unknown intrinsic size, measuring falls back to
 * ImageView unchanged.
 */
package com.dalrinor.topnokiaringtone;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    private final int relativeToViewId;
    private final double widthRatio;
    private final double heightRatio;
   
    public AspectRatioImageView(Context context, AttributeSet attrs) {
       this(context, attrs, 0);
    }
   
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
       super(context, attrs, defStyle);
       TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
       // The attribute is read as a bit set: 1 lets the width drive the height, 2 lets the height
       // drive the width, and 3 fits the drawable inside both; the default 0 leaves all measuring
       // to ImageView.
       useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 1) == 1;
       useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 2) == 2;
       // NO_ID means no ancestor is consulted.
       relativeToViewId = a.getResourceId(R.styleable.AspectRatioImageView_relativeToView, View.NO_ID);
       // Both ratios default to 1.0, and the ancestor lookup below only runs when at least one of
       // them differs from 1.0.
       widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
       heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
       a.recycle();
    }

    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	int specModeWidth = MeasureSpec.getMode(widthMeasureSpec);
    	int specModeHeight = MeasureSpec.getMode(heightMeasureSpec); 
    	int specSizeWidth = MeasureSpec.getSize(widthMeasureSpec);
    	int specSizeHeight = MeasureSpec.getSize(heightMeasureSpec);
    	int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		// This is the content space the drawable may fill; it can be negative when padding exceeds
		// the spec size.
		double relativeWidth = specSizeWidth - horizontalPadding;
		double relativeHeight = specSizeHeight - verticalPadding;
		
		if (this.relativeToViewId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
			// Find the relative view (within the view hierarchy)
			View relativeView = null;
			// Only ancestors are searched, nearest first, so a sibling with the id is never found.
			// The walk ends at the window's root, whose parent is no View.
			for (ViewParent relativeViewParent = this.getParent(); 
					relativeView == null && relativeViewParent instanceof View;
					relativeViewParent = relativeViewParent.getParent()) {
				if (((View)relativeViewParent).getId() == this.relativeToViewId) 
					relativeView = (View)relativeViewParent;
			}
			if (relativeView != null) {
				ViewGroup.LayoutParams p = relativeView.getLayoutParams();
				double width = -1;
				double height = -1;
				if (p != null) {
					// MATCH_PARENT and WRAP_CONTENT are negative constants, so only an explicit
					// pixel size is taken from the layout params; otherwise the ancestor's
					// measured size is used.
					if (p.width > 0) 
						width = (double)p.width;
					else
						width = (double)relativeView.getMeasuredWidth();
					if (p.height > 0) 
						height = (double)p.height;
					else
						height = (double)relativeView.getMeasuredHeight();
					// Example: ancestor width 1000, widthRatio 0.5, horizontal padding 20 gives a
					// limit of 480 for the content width.
					height = height * this.heightRatio - verticalPadding;
					width = width * this.widthRatio - horizontalPadding;
					// The ancestor limit can only shrink the space, never enlarge it, and a
					// non-positive limit is ignored.
					if (width > 0 && relativeWidth > width) relativeWidth = width;
					if (height > 0 && relativeHeight > height) relativeHeight = height;
				}
			}
		}

    	Drawable d = getDrawable();

        if (d != null) {
	    	if (this.useWidthRatio && this.useHeightRatio) {
 	        	double iw = (double)d.getIntrinsicWidth();
 	        	double ih = (double)d.getIntrinsicHeight();
	        	// Drawables without an intrinsic size report -1, so the view then measures as a
	        	// plain ImageView.
	        	if (iw > 0 && ih > 0) {
		        	// The smaller scale fits both sides; for space 400x300 and drawable 200x100
		        	// the factors are 2 and 3, so 2 is used, giving 400x200 plus padding.
		        	double ratio = Math.min(
		        			Math.abs(relativeWidth / iw), 
		        			Math.abs(relativeHeight / ih));
		        			// Adding 0.5 before the int cast rounds to the nearest pixel.
		        			int newWidth = (int)((iw * ratio) + 0.5) + horizontalPadding;
		        			int newHeight = (int)((ih * ratio) + 0.5) + verticalPadding;
		        			super.onMeasure(
				            MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
				            MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
		        } else
		        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    	} else if (this.useWidthRatio) {
	    		double iw = (double)d.getIntrinsicWidth();
	        	double ih = (double)d.getIntrinsicHeight();
	        	if (iw > 0) {
	        		// Example: content width 300 and drawable 200x100 give height 150 plus
	        		// vertical padding; the width spec is passed on unchanged.
	        		int newHeight = ((int)(((relativeWidth * ih) / iw) + 0.5)) + verticalPadding;
	        		super.onMeasure(widthMeasureSpec, 
	        				MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
	        	} else
	        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);      		
	    	} else if (this.useHeightRatio) {
 	        	double iw = (double)d.getIntrinsicWidth();
 	        	double ih = (double)d.getIntrinsicHeight();
	        	if (ih > 0) {
	        		// Mirror of the width mode: content height 150 and drawable 200x100 give width
	        		// 300 plus horizontal padding.
	        		int newWidth = (((int)((relativeHeight * iw / ih) + 0.5))) + horizontalPadding;
	        		super.onMeasure(
		                MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
		                heightMeasureSpec);
	        	} else
	        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    	} else 
		        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
