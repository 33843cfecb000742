/*
 * Static helpers that decode, resize, crop and watermark Android bitmaps. Of the stream readers,
 * one fills only the image bounds into BitmapFactory.Options and the other decodes pixels with a
 * sample size. Both close the stream they are given, so each call needs a freshly opened stream.
 * The scale and crop methods each allocate a new bitmap and draw a rectangle of the source onto it
 * through a Canvas, recycling the source afterwards when asked; cropCenter works out centred
 * bounds and hands them to crop.
 */
package com.obnomex.util.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.obnomex.shot.R;
import com.obnomex.shot.utils.Logger;
import com.obnomex.util.AndroidUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapUtils {
	
	private static final String TAG = "BitmapUtils";

	public static BitmapFactory.Options getBitmapOptions( final InputStream imgFileStream ) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		try {
			// With inJustDecodeBounds set, decodeStream allocates no pixels and only fills
			// outWidth, outHeight and outMimeType.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream( imgFileStream, null, options );
		} catch (Exception e) {
			Logger.e( "error getting options for is", e );
			throw new RuntimeException( "Error getting options for is", e );
		} finally {
			// The stream is closed even on success, so it can't be passed on to readScaled
			// afterwards.
			AndroidUtils.closeSafely( imgFileStream );
		}
		return options;
	}
	
	public static Bitmap readScaled( final InputStream stream, final int scale  ) {
	    
		// scale and decode bitmap
	    BitmapFactory.Options readOpts = new BitmapFactory.Options();
	    // The decoder works in powers of two, so scale 4 turns a 4000x3000 image into 1000x750;
	    // values of 1 or less decode at full size.
	    readOpts.inSampleSize=scale;
	    Bitmap b = null;
	    try {
	         b = BitmapFactory.decodeStream( stream, null, readOpts );
	    }
	    catch( Exception e ) {
	    	Logger.e( "error scaling ", e );
			throw new RuntimeException( "Error scaling ", e );
	    }
	    finally {
	    	AndroidUtils.closeSafely( stream );
	    }
	    return b;
	}

	/**
	 * 
	 * @param absolutePath path of file
	 * @return the options holding the bounds of the image
	 */
	public static BitmapFactory.Options getBitmapOptions(
			final String absolutePath ) {
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile( absolutePath, options );
		return options;
	}

	public static Bitmap scale(final Bitmap source, final int toWidth,
			final int toHeight, Bitmap.Config bitmapConfig,
			final boolean recycle) {

		final Bitmap target = Bitmap.createBitmap( toWidth, toHeight,
				(bitmapConfig != null ? bitmapConfig : source.getConfig()) );

		final Canvas canvas = new Canvas( target );

		final int sourceWidth = source.getWidth();
		// When the source is at least as large as the target on an axis, the whole source extent
		// is stretched or squeezed into the target; e.g. 200x100 into 100x100 gives offsets 0,0.
		// A smaller source keeps its size on that axis, centred in the target.
		final int picOffsetX = (sourceWidth > toWidth) ? 0 : (toWidth - sourceWidth) / 2;

		final int sourceHeight = source.getHeight();
		final int picOffsetY = (sourceHeight > toHeight) ? 0 : (toHeight - sourceHeight) / 2;

		// The destination's right and bottom edges mirror the offsets, so a 50x50 source in a
		// 100x100 target lands in 25,25 to 75,75.
		final int picTargetX = toWidth - picOffsetX;
		final int picTargetY = toHeight - picOffsetY;

		canvas.drawBitmap(source, new Rect(0, 0,
						sourceWidth, sourceHeight), new Rect(picOffsetX, picOffsetY,
						picTargetX, picTargetY), null );

		// The source is recycled only after the draw has read its pixels; callers must not use it
		// afterwards.
		if (recycle) {
			source.recycle();
		}
		return target;
	}

	public static Bitmap crop(final Bitmap source, int left, int top,
			int right, int bottom, Bitmap.Config bitmapConfig,
			final boolean recycle) {

		bitmapConfig = (bitmapConfig != null ? bitmapConfig : source.getConfig());

		final int toWidth = right - left;
		final int toHeight = bottom - top;
		
		final int sourceWidth = source.getWidth();
		final int sourceHeight = source.getHeight();
		// Only the crop size is checked, so the caller must keep the rectangle itself inside the
		// source.
		if( toWidth > sourceWidth || toHeight > sourceHeight || toWidth < 1 || toHeight < 1 ) {
			throw new IllegalArgumentException( "target bitmap has to be bigger than 0x0 and smaller than source bitmap (" + 
					sourceWidth + "," + sourceHeight  );
		}
		final Bitmap target = Bitmap.createBitmap( toWidth, toHeight, bitmapConfig );
		final Canvas canvas = new Canvas(target);

		canvas.drawBitmap(source, new Rect(left, top, right, bottom), new Rect(
				0, 0, toWidth, toHeight), null);

		if (recycle) {
			source.recycle();
		}
		return target;
	}

	public static Bitmap cropCenter(final Bitmap source, final int width,
			final int height, Bitmap.Config bitmapConfig, final boolean recycle) {
		
		final int left = (source.getWidth() - width) / 2;
		final int top = (source.getHeight() - height) / 2;
		// Right and bottom mirror left and top, so a 101-wide source with width 50 gives left 25,
		// right 76, a 51-pixel crop.
		final int right = source.getWidth() - left;
		final int bottom = source.getHeight() - top;
		return crop(source, left, top, right, bottom, bitmapConfig, recycle);
	}
	
	public static Bitmap cropCenterAndScale( final Bitmap source, final int cropWidth,
			final int cropHeight, final int scaleWidth, final int scaleHeight, Bitmap.Config bitmapConfig, final boolean recycle) {
		bitmapConfig = (bitmapConfig != null ? bitmapConfig : source.getConfig());
		final int sourceWidth = source.getWidth();
		final int sourceHeight = source.getHeight();
		
		final int left = (sourceWidth - cropWidth) / 2;
		final int top = (sourceHeight - cropHeight) / 2;
		
		final int right = sourceWidth - left;
		final int bottom = sourceHeight - top;
		
		final int toWidth = right - left;
		final int toHeight = bottom - top;
		
		// The check covers the crop size only; scaleWidth and scaleHeight are left to
		// createBitmap, which rejects values below 1.
		if( toWidth > sourceWidth || toHeight > sourceHeight || toWidth < 1 || toHeight < 1 ) {
			throw new IllegalArgumentException( "target bitmap has to be bigger than 0x0 and smaller than source bitmap (" + 
					sourceWidth + "," + sourceHeight  );
		}
		// Drawing the centred crop into a target of the scale size rescales it; a 1000x800 source,
		// 600x600 crop and 300x300 scale copies 200,100 to 800,700 at half size.
		final Bitmap target = Bitmap.createBitmap( scaleWidth, scaleHeight, bitmapConfig );
		final Canvas canvas = new Canvas( target );
	
		canvas.drawBitmap(source, new Rect(left, top, right, bottom), new Rect( 0, 0, scaleWidth, scaleHeight), null);
	
		if (recycle) {
			source.recycle();
		}
		return target;
	}
	
	public static void applyWatermarkToFile( final Context context, final String photoFile ) throws FileNotFoundException {

		InputStream photoStream = context.openFileInput( photoFile );
		Bitmap originalBitmap = BitmapFactory.decodeStream( photoStream );
		AndroidUtils.closeSafely( photoStream );
		// A Canvas needs a mutable bitmap and decodeStream returns an immutable one by default, so
		// the photo is redrawn into this blank bitmap.
		Bitmap shareBitmap = Bitmap.createBitmap( originalBitmap.getWidth(), originalBitmap.getHeight(), originalBitmap.getConfig() );
		Logger.i( TAG, "read watermark" );
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inScaled off the drawable is not resized for screen density, so it keeps its pixel
		// size whatever the photo's resolution.
		options.inScaled = false;
		options.inDensity = shareBitmap.getDensity();
		Bitmap watermark = BitmapFactory.decodeResource( context.getResources(), R.drawable.icon_watermark, options );
		Logger.i( TAG, "finished" );
		Logger.i( TAG, "create canvas" );
		Canvas canvas = new Canvas( shareBitmap );
		Logger.i( TAG, "finished" );
		
		int offsetX = 26;
		int offsetY = 26;
		Logger.i( TAG, "draw watermark" );
		// The photo is drawn first so the watermark, drawn second at 26,26 pixels from the
		// top-left, sits on top of it.
		canvas.drawBitmap( originalBitmap, 0, 0, null );
		canvas.drawBitmap( watermark, offsetX, offsetY, null );
		Logger.i( TAG, "finished" );
		
		Logger.i( TAG, "compress target" );
		// MODE_PRIVATE truncates the existing file, so the original photo is replaced by the JPEG
		// written at quality 100.
		OutputStream targetStream = context.openFileOutput( photoFile, Context.MODE_PRIVATE );
		shareBitmap.compress( Bitmap.CompressFormat.JPEG, 100, targetStream );
		AndroidUtils.closeSafely( targetStream );
		Logger.i( TAG, "finished" );

	}
}
