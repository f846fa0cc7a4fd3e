/*
 * Check box whose button colors come either from a styled attribute or from a four-state list
 * built from theme colors. The constructor reads attributes through the context the superclass was
 * built with, hands any L2 color list to d_2.c and stores the M2 flag. When the view is attached,
 * the flag triggers the theme list if d_2.b(this) still returns null. The theme list is built on
 * first use and then reused for the view's lifetime.
 */
package app.ui.checkbox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.s_2;
import androidx.core.widget.d_2;

import d3.c_2;

import app.resources.b_2;
import app.resources.k_2;
import app.resources.l_2;

/**
 * A check box that can tint its button with colors taken from the theme.
 */
public class MaterialCheckBox extends s_2 {

    /** Default style resource. */
    private static final int DEF_STYLE_RES = k_2.s;

    /** Enabled and checked/unchecked states */
    private static final int[][] CHECKED_STATES = new int[][]{{android.R.attr.state_enabled, android.R.attr.state_checked}, {android.R.attr.state_enabled,
        -android.R.attr.state_checked}, {-android.R.attr.state_enabled, android.R.attr.state_checked}, {-android.R.attr.state_enabled, -android.R.attr.state_checked}};

    /**
     * Built lazily by getMaterialThemeColorsTintList and never rebuilt, so the theme colors are
     * read only once per view.
     */
    private ColorStateList materialThemeTintList;
    // Flag to initialize default tint
    private boolean useMaterialThemeColors;

    public MaterialCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, b_2.v);
    }

    public MaterialCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(i3.a_2.c(context, attrs, defStyleAttr, DEF_STYLE_RES), attrs, defStyleAttr);

        // Re-read because the superclass received the context returned by i3.a_2.c, and the
        // attributes are resolved against that context.
        context = getContext();

        TypedArray attributes = com.google.android.material.internal.k_2.h(context, attrs, l_2.K2, defStyleAttr, DEF_STYLE_RES);

        if (attributes.hasValue(l_2.L2)) {

            d_2.c(this, c_2.a(context, attributes, l_2.L2));
        }

        useMaterialThemeColors = attributes.getBoolean(l_2.M2, false);

        attributes.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList() {

        if (materialThemeTintList == null) {

            // Checked state color
            int colorControlActivated = x2.a_2.c(this, b_2.i);

            // Normal unchecked state color
            int colorOnSurface = x2.a_2.c(this, b_2.k);

            // Base color the other colors are layered over
            int disabledColor = x2.a_2.c(this, b_2.n);

            // Entries line up with CHECKED_STATES by index, and ColorStateList uses the first
            // matching state set. Enabled-checked gets factor 1f, enabled-unchecked 0.54 and both
            // disabled states 0.38.
            int[] checkBoxColors = new int[CHECKED_STATES.length];
            checkBoxColors[0] = x2.a_2.f(disabledColor, colorControlActivated, 1f);

            checkBoxColors[1] = x2.a_2.f(disabledColor, colorOnSurface, 0.54f);
            checkBoxColors[2] = x2.a_2.f(disabledColor, colorOnSurface, 0.38f);
            checkBoxColors[3] = x2.a_2.f(disabledColor, colorOnSurface, 0.38f);

            materialThemeTintList = new ColorStateList(CHECKED_STATES, checkBoxColors);
        }

        return materialThemeTintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (useMaterialThemeColors && d_2.b(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        d_2.c(this, useMaterialThemeColors ? getMaterialThemeColorsTintList() : null);
    }
}
