/*
 * Shows one image from a URL in a square as wide as the device, using the zoom animation style. A
 * tap anywhere on the dialog's content view stops the shared loader and dismisses the dialog.
 */
package com.obnomex.shot.ui.dialog;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnomex.shot.R;
import com.obnomex.shot.ui.image.ImageLoaderFactory;
import com.obnomex.shot.utils.Utility;

public class ZoomImageDialog extends RiddlePicDialog {

    private ImageLoader imageLoader = ImageLoaderFactory.createImageLoader();

    public ZoomImageDialog(Context context, String imageUrl) {
        super(context, R.layout.dialog_zoom_image);

        WindowManager.LayoutParams wmlp = this.getWindow().getAttributes();
        wmlp.windowAnimations = R.style.zoomDialogAnimation;
        
        ImageView imageView = (ImageView) this.findViewById(R.id.image);

        // Width and height both take the device width, so a device 720 wide gets a 720 by 720
        // area, whatever the image's own aspect ratio.
        int width = Utility.getDeviceWidth(context);
        // The cast requires the image's parent in dialog_zoom_image to be a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        params.width = width;
        params.height = width;
        imageView.setLayoutParams(params);
        
        imageLoader.displayImage(imageUrl, imageView);

        this.contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageLoader.stop();
                dismiss();
                
            }
        });
    }

}
