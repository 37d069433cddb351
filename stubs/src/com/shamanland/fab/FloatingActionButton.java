/*
 * Stand-in for the shamanland floating action button (com.shamanland.fab): a small round tinted
 * image button.
 */
package com.shamanland.fab;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;

/**
 * An ImageButton on a solid oval in the theme's accent colour (a pink when the theme has none),
 * darker while pressed, raised by a small elevation. Its icon is the image set in the layout.
 */
public class FloatingActionButton extends ImageButton {
    private static final int DEFAULT_COLOUR = 0xFFFF4081;
    private static final float PRESSED_SHADE = 0.8F;
    private static final float ELEVATION_DP = 6.0F;

    public FloatingActionButton(Context context) {
        super(context);
        init();
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * This stub colours the button only from the theme accent and ignores the layout attributes,
     * unlike the shamanland library, which reads its own colour and size attributes from them.
     */
    private void init() {
        int colour = accentColour();
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] {android.R.attr.state_pressed}, oval(darker(colour)));
        background.addState(new int[] {}, oval(colour));
        setBackground(background);
        setScaleType(ScaleType.CENTER);
        setElevation(ELEVATION_DP * getResources().getDisplayMetrics().density);
    }

    private int accentColour() {
        TypedValue value = new TypedValue();
        if (getContext().getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return DEFAULT_COLOUR;
    }

    private static int darker(int colour) {
        return Color.argb(Color.alpha(colour),
                Math.round(Color.red(colour) * PRESSED_SHADE),
                Math.round(Color.green(colour) * PRESSED_SHADE),
                Math.round(Color.blue(colour) * PRESSED_SHADE));
    }

    private static ShapeDrawable oval(int colour) {
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.getPaint().setColor(colour);
        return drawable;
    }
}
