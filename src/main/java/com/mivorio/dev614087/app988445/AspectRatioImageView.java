package com.mivorio.dev614087.app988445;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An image view which measures itself based on aspect ratio of its image and, optionally, the size of a
 * referenced ancestor view.
 * 
 * Styled attributes:
 * An adjustment flag set: 1 computes the height from the available width, 2 computes the width from the
 * available height, both scale the two dimensions by the same factor.
 * A reference view id: the ancestor view whose size limits this view.
 * A width ratio and a height ratio: the fraction of the reference view's size available to this view.
 * The reference view is only used if at least one of the ratios differs from 1.
 */
public class AspectRatioImageView extends ImageView {
	
	// Flags for scaling function
	private final boolean adjustWidth; 
	private final boolean adjustHeight;
	
	// Constraint values
	private final int targetViewId;

	// Used for designing a target view size w.r.t. an arbitrarily large parent view
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Get attribute(s) from extension namespace
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 of the flag attribute computes the height from the width. A value of 3 sets both
		// bits and scales both dimensions.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// View.NO_ID means no reference view, and the ancestor search below is then skipped.
		targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetViewId, View.NO_ID);
		// A ratio of 1 means the whole reference size. With both ratios at 1 the reference view is
		// never looked up.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int paddingWidth = getPaddingLeft() + getPaddingRight(); 
		int paddingHeight = getPaddingTop() + getPaddingBottom();

		// The spec size is the limit, except that an UNSPECIFIED spec sets none.
		double widthLimit = widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : widthSize;
		double heightLimit = heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : heightSize;

		// The image can be at most as wide as it's layout
		double reqWidth = widthLimit - paddingWidth;
		// and as tall as it's layout 
		double reqHeight = heightLimit - paddingHeight;
		// Make the image smaller than this if constraints apply
		// Check if we should try to limit the image dimensions to those of the layout
		if (targetViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent referenceParentView = this.getParent();
			// Walks up the ancestors and stops at the first one whose id matches.
			while ( referenceParentView instanceof View) {
				if ( ((View)referenceParentView).getId() == targetViewId) {
					ViewGroup.LayoutParams lp = ((View)referenceParentView).getLayoutParams();
					if ( lp != null) {
						// A positive layout size is a fixed size. Other values fall back on the
						// measured size. Example: width 400, widthRatio 0.5 and padding 20 give
						// wLim = 180.
						double layoutWidth = lp.width > 0 ? lp.width : ((View)referenceParentView).getMeasuredWidth();
						double wLim = layoutWidth * widthRatio - paddingWidth;
						double layoutHeight = lp.height > 0 ? lp.height : ((View)referenceParentView).getMeasuredHeight();
						double hLim = layoutHeight * heightRatio - paddingHeight;
						// Non-positive limits could not be determined and are ignored
						if (wLim > 0 && reqWidth > wLim) {
							reqWidth = wLim;
						}
						if (hLim > 0 && reqHeight > hLim) {
							reqHeight = hLim;
						}
					}
					break;
				}
				referenceParentView = referenceParentView.getParent();
			}
		}


		Drawable d = getDrawable();

		if (d != null) {			
			if (adjustWidth && adjustHeight) {
				double w = d.getIntrinsicWidth();
				double h = d.getIntrinsicHeight();
				if (w > 0 && h > 0 && !Double.isInfinite(Math.min(reqWidth, reqHeight))) {
					// Apply the same scaling factor to BOTH dimensions
					double scaleRatio = Math.min(Math.abs((reqWidth ) / w), Math.abs((reqHeight ) / h));

					widthMeasureSpec = MeasureSpec.makeMeasureSpec(
							(int) (w * scaleRatio + .5) + paddingWidth, 
							// EXACTLY here is important since we want to enforce the imposed limits
							MeasureSpec.EXACTLY);

					heightMeasureSpec = MeasureSpec.makeMeasureSpec(
							(int) (h *  scaleRatio + .5) + paddingHeight, 
							// EXACTLY here is important since we want to enforce the imposed limits
							MeasureSpec.EXACTLY);
				}
			} else if (adjustWidth) {
				// Height computed from the available width
				double w = d.getIntrinsicWidth();
				double h = d.getIntrinsicHeight();
				if ( w > 0 && !Double.isInfinite(reqWidth)) {
					// Example: an intrinsic size of 200x100 with reqWidth 300 gives a height of
					// 150. The incoming height spec is replaced, so this can exceed heightLimit.
					double newHeight = h * reqWidth / w;

					// Enforce the constraint
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(
							(int)(newHeight + .5) + paddingHeight,  
							// EXACTLY here is important since we want to enforce the imposed limits
							MeasureSpec.EXACTLY);
				}
			} else if (adjustHeight) {
				// Width computed from the available height
				double w = d.getIntrinsicWidth();
				double h = d.getIntrinsicHeight();
				if ( h > 0 && !Double.isInfinite(reqHeight)) {
					// Example: an intrinsic size of 200x100 with reqHeight 50 gives a width of
					// 100. The incoming width spec is replaced.
					double newWidth = w * reqHeight / h;

					// Enforce the constraint
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(
							(int)(newWidth + .5) + paddingWidth,  
							// EXACTLY here is important since we want to enforce the imposed limits
							MeasureSpec.EXACTLY);
				}
			}
		}

		// Without a usable image, adjustment or limit the incoming specs are passed on unchanged
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);		
	}	
}
