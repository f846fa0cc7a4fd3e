/*
 * Check box whose button colors come either from a styled attribute or from a four-state list
 * built from theme colors. The constructor reads attributes through the context the superclass was
 * built with, hands any buttonTint color list to setButtonTintList and stores the
 * useMaterialThemeColors flag. When the view is attached, the flag triggers the theme list if
 * getButtonTintList(this) still returns null. The theme list is built on
 * first use and then reused for the view's lifetime.
 */
package app.ui.checkbox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

/**
 * A check box that can tint its button with colors taken from the theme.
 */
public class MaterialCheckBox extends AppCompatCheckBox {

    /** Default style resource. */
    private static final int DEF_STYLE_RES = R.style.Widget_MaterialComponents_CompoundButton_CheckBox;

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
        this(context, attrs, R.attr.checkboxStyle);
    }

    public MaterialCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, DEF_STYLE_RES), attrs, defStyleAttr);

        // Re-read because the superclass received the context returned by
        // MaterialThemeOverlay.wrap, and the attributes are resolved against that context.
        context = getContext();

        TypedArray attributes = ThemeEnforcement.obtainStyledAttributes(context, attrs, R.styleable.MaterialCheckBox, defStyleAttr, DEF_STYLE_RES);

        if (attributes.hasValue(R.styleable.MaterialCheckBox_buttonTint)) {

            CompoundButtonCompat.setButtonTintList(this, MaterialResources.getColorStateList(context, attributes, R.styleable.MaterialCheckBox_buttonTint));
        }

        useMaterialThemeColors = attributes.getBoolean(R.styleable.MaterialCheckBox_useMaterialThemeColors, false);

        attributes.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList() {

        if (materialThemeTintList == null) {

            // Checked state color
            int colorControlActivated = MaterialColors.getColor(this, R.attr.colorControlActivated);

            // Normal unchecked state color
            int colorOnSurface = MaterialColors.getColor(this, R.attr.colorOnSurface);

            // Base color the other colors are layered over
            int colorSurface = MaterialColors.getColor(this, R.attr.colorSurface);

            // Entries line up with CHECKED_STATES by index, and ColorStateList uses the first
            // matching state set. Enabled-checked gets factor 1f, enabled-unchecked 0.54 and both
            // disabled states 0.38.
            int[] checkBoxColors = new int[CHECKED_STATES.length];
            checkBoxColors[0] = MaterialColors.layer(colorSurface, colorControlActivated, 1f);

            checkBoxColors[1] = MaterialColors.layer(colorSurface, colorOnSurface, 0.54f);
            checkBoxColors[2] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38f);
            checkBoxColors[3] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38f);

            materialThemeTintList = new ColorStateList(CHECKED_STATES, checkBoxColors);
        }

        return materialThemeTintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        CompoundButtonCompat.setButtonTintList(this, useMaterialThemeColors ? getMaterialThemeColorsTintList() : null);
    }
}
