package com.calvotro.marshmello.songs;

/**
 * The text colours of a theme, as ThemeAttributes.getColors reads them.
 */
final class ThemeColors {
    final int textColor;
    final int secondaryTextColor;

    ThemeColors(int textColor, int secondaryTextColor) {
        this.textColor = textColor;
        this.secondaryTextColor = secondaryTextColor;
    }
}
