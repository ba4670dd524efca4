/*
 * An ImageView that recolors its drawable with a color filter. The color comes from a color state
 * list, read from the tint attribute or set in code. The filter color follows the view's drawable
 * state and is reapplied on state changes only when the list is stateful.
 */
package com.mivorio.dev614087.app988445;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    /**
     * Null means no tint is applied. It is filled from the tint attribute at construction or from
     * setTint.
     */
    private ColorStateList tintList;
    /**
     * Blend mode paired with the tint color. It is SRC_IN unless setTint supplies another mode.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    
    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        loadAttributes(context, attrs, defStyle);
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
        if (context != null) {
            // defStyle is passed as the default style attribute, with 0 as the default style
            // resource.
            TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
            try {
                // A resource reference is resolved through AppCompatResources. Otherwise the
                // attribute is read directly as a color value.
                int tintResId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
                if (tintResId != 0)
                    tintList = AppCompatResources.getColorStateList(context, tintResId);
                else
                    tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
                
                applyTint();
            } catch (Resources.NotFoundException e) {}
            a.recycle();
        }
    }

    private void applyTint() {
        // Picks the color for the current drawable state. If the list has no entry for that state,
        // it falls back to 0, which is transparent.
        if (tintList != null)
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
    }
    
    /**
     * Both values are stored so later state changes reuse them. A null tint clears the filter
     * instead of applying one, while the mode is still kept.
     */
    public final void setTint(ColorStateList tint, PorterDuff.Mode mode) {
        tintList = tint;
        tintMode = mode;
        if (tint != null) {
            super.setColorFilter(tint.getColorForState(getDrawableState(), 0), mode);
            invalidate();
        } else
            super.clearColorFilter();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful list yields the same color in every state, so the filter is not
        // recomputed.
        if (tintList != null && tintList.isStateful())
            applyTint();
    }
}
