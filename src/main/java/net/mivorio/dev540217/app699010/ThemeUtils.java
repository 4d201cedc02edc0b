/*
 * Static helpers that read values out of a Context's theme. An attribute's resource id comes
 * through Theme.resolveAttribute, and a colour through a one-entry styled-attribute array that
 * readColor always recycles. resolveTheme wraps a context in a ContextThemeWrapper, so the colour
 * getters given that wrapped context read the overlay's values rather than the base theme's.
 */
package net.mivorio.dev540217.app699010;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * The resource id an attribute of the context's theme points at, or 0 when it is not set.
	 */
	public static int resolveResourceId(final Context context, final int attr) {
		final TypedValue value = new TypedValue();
		// resolveAttribute returns false when the theme doesn't define attr; passing true resolves
		// references, so the id returned is the final resource and not another attribute.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * The context with a theme overlay (such as the toolbar's) applied.
	 */
	public static Context resolveTheme(final Context context, final int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	public static int getPrimaryTextColor(final Context themed) {
		return readColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
	}

	/**
	 * The theme's secondary text colour, or the primary colour at half opacity when the theme has
	 * none.
	 */
	public static int getSecondaryColor(final Context themed, final int primary) {
		// Keeps the primary's RGB bits and sets the alpha byte to 0x80, so 0xFF202020 becomes
		// 0x80202020.
		return readColor(themed, android.R.attr.textColorSecondary, (primary & 0x00FFFFFF) | 0x80000000);
	}

	public static int resolveColor(final Context context, final int attr) {
		return readColor(context, attr, Color.BLACK);
	}

	private static int readColor(final Context context, final int attr, final int fallback) {
		// The array holds only attr, so its colour sits at index 0; recycle in finally releases
		// the array even when getColor throws.
		final TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, fallback);
		} finally {
			a.recycle();
		}
	}
}
