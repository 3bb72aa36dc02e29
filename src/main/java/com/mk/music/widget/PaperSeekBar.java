package com.mk.music.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A {@link SeekBar} whose progress and thumb take one colour (the album art's).
 */
public class PaperSeekBar extends SeekBar {

    public PaperSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        // One colour for every state. These tint setters exist from API 21.
        ColorStateList tint = ColorStateList.valueOf(color);
        setProgressTintList(tint);
        setThumbTintList(tint);
    }
}
