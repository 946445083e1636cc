/*
 * Each lookup builds a one-attribute TypedArray from the context's theme, reads index 0 with a
 * fallback and recycles the array at once. The color helpers share the private getColor for this.
 */
package com.mivorio.dev603083.app835516;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and resource ids from the current theme.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/**
	 * The resource id a theme attribute points to (for example a theme reference), or 0 when the
	 * attribute is not set.
	 */
	public static int getAttributeResourceId(Context context, int attr)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int resId = a.getResourceId(0, 0);
		a.recycle();
		return resId;
	}

	/**
	 * The context with the given theme applied on top of its own.
	 */
	public static Context getThemedContext(Context context, int themeRes)
	{
		return new ContextThemeWrapper(context, themeRes);
	}

	/**
	 * The theme's primary text color.
	 */
	public static int getTextColor(Context context)
	{
		return getColor(context, android.R.attr.textColorPrimary, Color.BLACK);
	}

	/**
	 * The active color dimmed by the theme's disabled alpha, for controls that are off.
	 */
	public static int getInactiveColor(Context context, int activeColor)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
		// A theme without disabledAlpha gets half opacity.
		float alpha = a.getFloat(0, 0.5f);
		a.recycle();
		int baseAlpha = Color.alpha(activeColor);
		// Only alpha changes: an opaque color with factor 0.5 gets round(255 × 0.5) = 128, and a
		// color already at alpha 100 gets 50.
		return Color.argb(Math.round(baseAlpha * alpha), Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
	}

	/**
	 * The color a theme attribute gives, or 0 when it is not set.
	 */
	public static int getColor(Context context, int attr)
	{
		return getColor(context, attr, 0);
	}

	/**
	 * The primary color of the given theme, as applied to this context.
	 */
	public static int getThemeColor(Context context, int themeRes)
	{
		return getColor(getThemedContext(context, themeRes), R.attr.colorPrimary, 0);
	}

	/**
	 * White on dark colors, black on light ones.
	 */
	public static int getContrastColor(int color)
	{
		// Weighted luminance from 0 to 1, with alpha ignored. Red (255,0,0) gives 0.299 and white;
		// yellow (255,255,0) gives 0.886 and black.
		double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
		return luminance < 0.5 ? Color.WHITE : Color.BLACK;
	}

	private static int getColor(Context context, int attr, int defaultColor)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, defaultColor);
		a.recycle();
		return color;
	}
}
