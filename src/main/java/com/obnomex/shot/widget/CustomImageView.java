/*
 * An ImageView that, when flagged as having news, paints a shared icon over its top-left corner
 * and switches to a news border background; otherwise it uses the no-news border. The icon bitmap
 * is static: the first instance decodes it and every later one reuses it.
 */
package com.obnomex.shot.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obnomex.shot.R;

public class CustomImageView extends ImageView {

	/**
	 * Shared by every instance and null until the first constructor runs initBitmap.
	 */
	private static Bitmap newIcon;
	private boolean hasNews = false;

	public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initBitmap();
	}

	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initBitmap();
	}

	public CustomImageView(Context context) {
		super(context);
		initBitmap();
	}

	protected void initBitmap() {
		if (newIcon == null) {
			newIcon = BitmapFactory.decodeResource(getResources(), R.drawable.news_icon);
		}
	}
	
	/**
	 * Only stores the flag and does not request a redraw, so the icon and border change on the
	 * next onDraw.
	 */
	public void setHasNews(boolean hasNews) {
		this.hasNews = hasNews;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(hasNews) {
			// Drawn after super.onDraw so the icon sits on top of the image, unscaled at the
			// view's origin.
			canvas.drawBitmap(newIcon, 0 , 0, null);
			setBackgroundResource(R.drawable.challenge_news_border);
		} else {
			setBackgroundResource(R.drawable.challenge_no_news_border);
		}
	}

}
