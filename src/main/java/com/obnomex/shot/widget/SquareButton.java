/*
 * A button that measures itself as a square. The fixedAlong setting picks whether the side comes
 * from the measured width or the measured height; width is the default and is also used when the
 * XML attribute is absent. The side is kept across measure passes and never shrinks.
 */
package com.obnomex.shot.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.obnomex.shot.R;

public class SquareButton extends CustomButton {

    public enum FixedAlong {width, height};

    private FixedAlong fixedAlong = FixedAlong.width;
    /**
     * Starts at 1 and holds the largest side seen so far; package-private, unlike fixedAlong.
     */
    int squareDimen = 1;

    public SquareButton(Context context) {
        super(context);
    }

    public SquareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.SquareButton, 0, 0);
        String fixedAlongName = a.getString(0);
        // The attribute string must exactly match a constant name, width or height; any other
        // string makes valueOf throw IllegalArgumentException.
        this.fixedAlong = fixedAlongName != null ? FixedAlong.valueOf(fixedAlongName) : null;
        if (this.fixedAlong == null) {
            this.fixedAlong = FixedAlong.width;
        }
        a.recycle();
    }

    /**
     * Unlike the two-argument constructor, this one skips the attribute read, so it keeps the
     * width default.
     */
    public SquareButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setFixedAlong(FixedAlong fixedAlong) {
        this.fixedAlong = fixedAlong;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int squareDimen;
        // Any value other than width, including null passed to setFixedAlong, takes the height
        // branch.
        if (fixedAlong == FixedAlong.width) {
            squareDimen = getMeasuredWidth();
        } else {
            squareDimen = getMeasuredHeight();
        }
        // The square side only ever grows to the largest size measured so far
        if (squareDimen > this.squareDimen) {
            this.squareDimen = squareDimen;
        }
        setMeasuredDimension(this.squareDimen, this.squareDimen);
    }
}
