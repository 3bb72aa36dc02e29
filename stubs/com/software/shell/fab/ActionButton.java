// Stand-in for the FAB library's com.software.shell.fab.ActionButton (not served here): a round
// floating action button with an image, a stroke colour and a pressed colour.
package com.software.shell.fab;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ActionButton extends ImageButton {
    private static final int DEFAULT_BUTTON_COLOR = 0xFFFF4081;
    private static final int DEFAULT_BUTTON_COLOR_PRESSED = 0xFFC51162;

    private final GradientDrawable mShape = new GradientDrawable();
    private final GradientDrawable mPressedShape = new GradientDrawable();
    private final int mStrokeWidth;

    public ActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mStrokeWidth = Math.round(getResources().getDisplayMetrics().density);
        mShape.setShape(GradientDrawable.OVAL);
        mShape.setColor(DEFAULT_BUTTON_COLOR);
        mPressedShape.setShape(GradientDrawable.OVAL);
        mPressedShape.setColor(DEFAULT_BUTTON_COLOR_PRESSED);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, mPressedShape);
        background.addState(new int[0], mShape);
        setBackground(background);
        setScaleType(ScaleType.CENTER);
    }

    public Drawable getImage() {
        return getDrawable();
    }

    public void setStrokeColor(int strokeColor) {
        mShape.setStroke(mStrokeWidth, strokeColor);
        mPressedShape.setStroke(mStrokeWidth, strokeColor);
        invalidate();
    }

    public void setButtonColorPressed(int buttonColorPressed) {
        mPressedShape.setColor(buttonColorPressed);
        invalidate();
    }
}
