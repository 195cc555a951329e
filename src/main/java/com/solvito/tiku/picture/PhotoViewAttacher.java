package com.solvito.tiku.picture;

import android.widget.ImageView;

/** Makes an ImageView zoomable and reports its matrix changes and taps. */
public class PhotoViewAttacher extends uk.co.senab.photoview.PhotoViewAttacher {
	public PhotoViewAttacher(ImageView imageView) {
		super(imageView);
	}
}
