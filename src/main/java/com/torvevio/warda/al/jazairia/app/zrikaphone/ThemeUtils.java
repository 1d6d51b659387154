package com.torvevio.warda.al.jazairia.app.zrikaphone;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour that the context's theme gives the attribute, or 0 when it gives none.
     */
    static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        return (value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data);
    }

    /**
     * The resource (such as a style) that the theme's attribute refers to, or 0.
     */
    static int getThemeAttrResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, false) || value.type != TypedValue.TYPE_REFERENCE)
            return 0;
        return value.data;
    }

    /**
     * The primary text colour of the given theme style: for the toolbar theme, the colour of the
     * toolbar's title.
     */
    static int getThemeValue(Context context, int themeRes) {
        TypedArray array = context.obtainStyledAttributes(themeRes, new int[]{android.R.attr.textColorPrimary});
        int color = array.getColor(0, Color.BLACK);
        array.recycle();
        return color;
    }

    /**
     * The value as an opaque colour.
     */
    static int toColor(int value) {
        return value | 0xFF000000;
    }

    /**
     * The colour at the alpha of half the value's: a dimmer tone of the same colour.
     */
    static int adjustColor(int value, int color) {
        return (color & 0x00FFFFFF) | ((Color.alpha(value) / 2) << 24);
    }
}
