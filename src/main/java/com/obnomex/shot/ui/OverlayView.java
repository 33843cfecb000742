/*
 * Dims the whole display with translucent black except for a rounded area around one target view.
 * init works out that area once, from the view's on-screen position and size at construction time.
 * onDraw clips the area out before it paints the dimming rectangle.
 */
package com.obnomex.shot.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

public class OverlayView extends View {
    private static final int OVERLAY_MARGIN = 20;

    private Rect fullscreenRect;

    private Paint fullscreenPaint = new Paint();

    private Context context;

    private View viewToShow;

    private Path path;

    private RectF viewRect;

    private OverlayView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    private OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private OverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    public OverlayView(Context context, View view) {
        super(context);
        this.context = context;
        viewToShow = view;
        init();
    }

    private void init() {
        fullscreenPaint.setColor(Color.BLACK);
        // Alpha 180 out of 255 covers about 70% of what lies beneath.
        fullscreenPaint.setAlpha(180);

        int width = context.getResources().getDisplayMetrics().widthPixels;
        int heigh = context.getResources().getDisplayMetrics().heightPixels;
        fullscreenRect = new Rect(0, 0, width, heigh);

        int[] position = new int[2];
        viewToShow.getLocationOnScreen(position);
        int x = position[0];
        int y = position[1];
        // The margin widens each side by 20 pixels: a 50x40 view at (100, 200) gives the rectangle
        // (80, 180)-(170, 260).
        viewRect = new RectF(new Rect(x - OVERLAY_MARGIN,
                y - OVERLAY_MARGIN,
                x + viewToShow.getWidth() + OVERLAY_MARGIN,
                y + viewToShow.getHeight() + OVERLAY_MARGIN));

        path = new Path();
        path.addRoundRect(viewRect, OVERLAY_MARGIN, OVERLAY_MARGIN, Path.Direction.CW);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        path.addOval(viewRect, Path.Direction.CW);
        // XOR with the path removes the highlighted area from the clip, so the rectangle below
        // paints everywhere except around the view.
        canvas.clipPath(path, Region.Op.XOR);
        canvas.drawRect(fullscreenRect, fullscreenPaint);
    }
}
