/*
 * An ImageView that sizes itself to keep its drawable's proportions. The constructor reads a flag
 * set, an ancestor id and two scale ratios from XML attributes. onMeasure first may shrink the
 * available space to a scaled size of the matching ancestor. It then fixes the width, the height
 * or both from the drawable's intrinsic size and hands EXACTLY specs to ImageView. With no
 * drawable, no flags or no usable intrinsic size, ImageView measures as usual.
 */
package com.mivorio.dev603083.app835516;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{

	// views drawable aspect ratio should be preserved
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	// calc actual image aspect ratio on parents size
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// aspectFlags is a bit set: 1 keeps the width ratio, 2 keeps the height ratio, 3 keeps
		// both.
		useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 1) == 1;
		useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 2) == 2;
		// A value of -1 (the default when the attribute is absent) turns off the ancestor lookup
		// in onMeasure.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_aspectParentId, -1);
		// Both ratios default to 1, and when both stay at 1 the ancestor is ignored even if an id
		// is set.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int curWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		int curHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		int curWidth = MeasureSpec.getSize(widthMeasureSpec);
		int curHeight = MeasureSpec.getSize(heightMeasureSpec);
		int horizPadding = getPaddingLeft() + getPaddingRight();
		int vertPadding = getPaddingTop() + getPaddingBottom();

		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizPadding;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - vertPadding;

		if (parentId != -1)
		{
			if (widthRatio != 1.0 || heightRatio != 1.0)
			{
				View parent = (View) getParent();
				double parentWidth;
				double parentHeight;

				boolean found = false;
				while (parent != null)
				{
					if (parent.getId() == parentId)
					{
						found = true;
						break;
					}
					// The walk ends with null once a parent is not a View, such as the view root,
					// so an id that no ancestor has leaves found false.
					parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
				}

				if (found && parent != null)
				{
					ViewGroup.LayoutParams lp = parent.getLayoutParams();
					parentWidth = -1;
					parentHeight = -1;
					if (lp != null)
					{
						// A fixed layout width wins; MATCH_PARENT and WRAP_CONTENT are negative
						// and fall through to the measured width, which is 0 if the ancestor has
						// not been measured yet. Example: lp.width 400, widthRatio 0.5, padding 20
						// gives 180.
						if (lp.width > 0)
						{
							parentWidth = ((double) lp.width) * widthRatio - horizPadding;
						}
						else
						{
							parentWidth = ((double) parent.getMeasuredWidth()) * widthRatio - horizPadding;
						}

						if (lp.height > 0)
						{
							parentHeight = ((double) lp.height) * heightRatio - vertPadding;
						}
						else
						{
							parentHeight = ((double) parent.getMeasuredHeight()) * heightRatio - vertPadding;
						}
					}

					// The ancestor size only ever shrinks the space, and a non-positive result
					// (such as -1 when lp is null) leaves the spec size in place.
					if (parentWidth > 0 && availableWidth > parentWidth)
					{
						availableWidth = parentWidth;
					}

					if (parentHeight > 0 && availableHeight > parentHeight)
					{
						availableHeight = parentHeight;
					}
				}
			}
		}
		Drawable d = getDrawable();

		// Let the Image View figure stuff out
		if (d == null)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		if (useWidthRatio && useHeightRatio)
		{
			double intrinsicWidth = d.getIntrinsicWidth();
			double intrinsicHeight = d.getIntrinsicHeight();
			if (intrinsicWidth > 0 && intrinsicHeight > 0)
			{
				// Scaling by the smaller ratio fits the drawable inside both limits. Example:
				// 300x600 available and a 100x100 drawable give ratios 3 and 6, so the content
				// becomes 300x300.
				double widthRatio = Math.abs(availableWidth / intrinsicWidth);
				double heightRatio = Math.abs(availableHeight / intrinsicHeight);
				double minRatio = Math.min(widthRatio, heightRatio);

				intrinsicWidth *= minRatio;
				intrinsicHeight *= minRatio;

				// Adding 0.5 before the int cast rounds to the nearest pixel, and padding is added
				// back because available sizes had it removed.
				int measuredWidth = horizPadding + (int) (intrinsicWidth + 0.5);
				int measuredHeight = vertPadding + (int) (intrinsicHeight + 0.5);
				super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
			}
			else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else if (useWidthRatio)
		{
			double intrinsicWidth = d.getIntrinsicWidth();
			// Drawables without an intrinsic size report -1, which would give a meaningless
			// height, so ImageView measures instead.
			if (intrinsicWidth > 0)
			{
				double intrinsicHeight = d.getIntrinsicHeight();

				// Height follows width. Example: 200 available and a 100x50 drawable give height
				// 100, and the width spec passes through unchanged.
				intrinsicHeight = availableWidth * intrinsicHeight / intrinsicWidth;
				int measuredHeight = vertPadding + (int) (intrinsicHeight + 0.5);
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
			}
			else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else if (useHeightRatio)
		{
			double intrinsicHeight = d.getIntrinsicHeight();
			if (intrinsicHeight > 0)
			{
				double intrinsicWidth = d.getIntrinsicWidth();

				// Width follows height in the same way. Example: 200 available and a 50x100
				// drawable give width 100.
				intrinsicWidth = availableHeight * intrinsicWidth / intrinsicHeight;
				int measuredWidth = horizPadding + (int) (intrinsicWidth + 0.5);
				super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
			}
			else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
