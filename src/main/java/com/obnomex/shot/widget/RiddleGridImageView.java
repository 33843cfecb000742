/*
 * An ImageView for a riddle grid cell that can show a won or lost state. Once setWon gets a
 * non-null value it decodes the matching icon, and onDraw then covers the whole cell with
 * translucent black and draws that icon at a small inset. A null state draws no overlay. The view
 * registers itself as its own click listener in init, and the overridden setOnClickListener only
 * stores the caller's listener for onClick to forward.
 */
package com.obnomex.shot.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.obnomex.shot.R;

public class  RiddleGridImageView extends ImageView implements
									View.OnClickListener {
	private static final int MARGIN = 2;
	private Paint paint;
	private Bitmap icon;
	/**
	 * Three states: null for no result, true for won, false for lost. isWon treats null as false.
	 */
	private Boolean won = null;
	private View.OnClickListener wrappedListener;

	public RiddleGridImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public RiddleGridImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RiddleGridImageView(Context context) {
		super(context);
		init();
	}

	protected void init() {
		paint = new Paint();
		paint.setColor(Color.BLACK);
		// An alpha of 130 out of 255 leaves the black fill about half transparent, so the image
		// still shows beneath it.
		paint.setAlpha(130);
		alphaOptions = new BitmapFactory.Options();
		// ARGB_4444 is only a preferred config; it keeps an alpha channel at 2 bytes per pixel
		// instead of 4.
		alphaOptions.inPreferredConfig = Bitmap.Config.ARGB_4444;
		super.setOnClickListener(this);
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		wrappedListener = l;
	}

	public boolean isWon() {
		return won != null && won;
	}

	private BitmapFactory.Options alphaOptions;

	/**
	 * Decodes a new icon on every non-null call. Null clears the state but keeps the last icon,
	 * which onDraw then skips. No redraw is requested here.
	 */
	public void setWon(Boolean played) {
		won = played;
		if (won != null) {
			if (won) {
				icon = BitmapFactory.decodeResource(getResources(),
						R.drawable.common_riddlessolved_icon_yes, alphaOptions);
			} else {
				icon = BitmapFactory.decodeResource(getResources(),
						R.drawable.common_riddlessolved_icon_no, alphaOptions);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (won != null) {
			if (won) {
				canvas.drawPaint(paint);
				// MARGIN offsets the icon 2 pixels right and down from the cell's corner.
				canvas.drawBitmap(icon, MARGIN, MARGIN, null);
			} else {
				canvas.drawPaint(paint);
				canvas.drawBitmap(icon, MARGIN, MARGIN, null);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (wrappedListener != null) {
			wrappedListener.onClick(v);
		}
	}
}
