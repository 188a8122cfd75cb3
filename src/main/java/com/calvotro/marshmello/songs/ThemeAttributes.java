package com.calvotro.marshmello.songs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and theme references from the current theme.
 */
final class ThemeAttributes {

    private ThemeAttributes() {
    }

    /** The colour an attribute of the context's theme holds. */
    static int getColor(Context context, int attrRes) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attrRes});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** The theme an attribute of the context's theme refers to; 0 if the attribute is absent. */
    static int getThemeResId(Context context, int attrRes) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attrRes, value, true) ? value.resourceId : 0;
    }

    static ThemeColors getColors(Context context, int themeResId) {
        TypedArray values = new ContextThemeWrapper(context, themeResId).obtainStyledAttributes(
                new int[]{android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
        ThemeColors colors = new ThemeColors(values.getColor(0, Color.BLACK), values.getColor(1, Color.GRAY));
        values.recycle();
        return colors;
    }

    static int getTextColor(ThemeColors colors) {
        return colors.textColor;
    }

    /** The active colour, dimmed to the alpha of the theme's secondary text colour. */
    static int getInactiveColor(ThemeColors colors, int activeColor) {
        return (activeColor & 0x00FFFFFF) | (Color.alpha(colors.secondaryTextColor) << 24);
    }
}
