/*
 * Resolves theme attributes into style ids and colours for toolbars. getToolbarThemeRes finds the
 * style an attribute names, getToolbarSwatch builds a new theme with that style forced over the
 * context's theme, and the colour getters read one attribute from such a theme or from the
 * context's own, each with a fallback.
 */
package com.syvovia.jeonsomi;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Reads colours from the activity's theme and from the toolbar theme it names. A swatch is the
 * activity's theme with the toolbar theme laid over it.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * The style resource that the theme attribute attr refers to, or 0 when the theme sets none.
	 */
	public static int getToolbarThemeRes(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		// getResourceId gives the default 0 when the attribute is absent or holds no reference.
		int resId = values.getResourceId(0, 0);
		values.recycle();
		return resId;
	}

	public static Resources.Theme getToolbarSwatch(Context context, int themeRes) {
		// A fresh theme keeps the context's own theme unchanged; setTo copies its attributes
		// before the toolbar style overrides them.
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		theme.applyStyle(themeRes, true);
		return theme;
	}

	/**
	 * The swatch's colorPrimary, 0 when unset.
	 */
	public static int getPrimaryColor(Resources.Theme swatch) {
		return getColor(swatch, R.attr.colorPrimary, 0);
	}

	/**
	 * The swatch's android:colorAccent; fallback when unset.
	 */
	public static int getAccentColor(Resources.Theme swatch, int fallback) {
		return getColor(swatch, android.R.attr.colorAccent, fallback);
	}

	/**
	 * The colour attribute attr of the context's theme, 0 when unset.
	 */
	public static int getAttrColor(Context context, int attr) {
		return getColor(context.getTheme(), attr, 0);
	}

	private static int getColor(Resources.Theme theme, int attr, int fallback) {
		TypedArray values = theme.obtainStyledAttributes(new int[] { attr });
		int color = values.getColor(0, fallback);
		values.recycle();
		return color;
	}
}
