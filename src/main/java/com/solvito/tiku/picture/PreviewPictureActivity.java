/*
 * Shows one remote picture full screen with pinch-zoom. onCreate builds a title-less, translucent
 * window, then initData hands the "previewURL" extra to the shared image loader. The
 * PhotoViewAttacher and its three gesture listeners are attached only when the load completes, so
 * zoom, tap feedback and matrix text exist only after a successful load. A photo tap toasts the
 * tap position as percentages, a matrix change prints the displayed rectangle, and a tap on the
 * view closes the screen with a slide animation. onDestroy releases the attacher if one was made.
 */
package com.solvito.tiku.picture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvito.jijin.R;
import com.solvito.newer.tiku.ExamApplication;
import com.solvito.tiku.util.Utils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PreviewPictureActivity extends Activity {
	private ImageView mImageView;
	private TextView mCurrMatrixTv;
	private PhotoViewAttacher mAttacher;
	static final String PHOTO_TAP_TOAST_STRING = "Photo Tap! X: %.2f %% Y:%.2f %%";
	private Toast mCurrentToast;
	private TextView mBack;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so these two calls come first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFormat(PixelFormat.TRANSPARENT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview_picture);

		findViewById();
		initData();
	}

	/** 查找View */
	private void findViewById() {
		mImageView = findViewById(R.id.iv_photo);
		mCurrMatrixTv = findViewById(R.id.tv_current_matrix);
	}

	/** 初始化数据 */
	private void initData() {
		String url = getIntent().getExtras().getString("previewURL");
		ExamApplication.imageLoader.displayImage(url, mImageView,
				Utils.options, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {

					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						// Created inside the completion callback so the attacher wraps an image
						// view that already holds the loaded drawable; on failure or cancel it
						// stays null.
						mAttacher = new PhotoViewAttacher(mImageView);

						mAttacher
								.setOnViewTapListener(new ViewTapListener());
						mAttacher
								.setOnMatrixChangeListener(new MatrixChangeListener());
						mAttacher
								.setOnPhotoTapListener(new PhotoTapListener());
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Still null when the image never finished loading, so cleanup is guarded.
		if (mAttacher != null) {
			mAttacher.cleanup();
		}
	}

	private class PhotoTapListener implements PhotoViewAttacher.OnPhotoTapListener {

		@Override
		public void onPhotoTap(View view, float x, float y) {
			// The tap position arrives as a fraction of the photo's size, so x = 0.25 shows as
			// "25.00 %" through the format string, where %% prints a literal percent sign.
			float xPercentage = x * 100f;
			float yPercentage = y * 100f;
			// Cancelling the previous toast keeps rapid taps from queuing messages behind one
			// another.
			if (mCurrentToast != null)
				mCurrentToast.cancel();
			mCurrentToast = Toast.makeText(PreviewPictureActivity.this,
					String.format(PHOTO_TAP_TOAST_STRING, xPercentage, yPercentage), Toast.LENGTH_SHORT);
			mCurrentToast.show();
		}
	}

	private class MatrixChangeListener implements PhotoViewAttacher.OnMatrixChangedListener {

		@Override
		public void onMatrixChanged(RectF rect) {
			mCurrMatrixTv.setText(rect.toString());
		}
	}

	private class ViewTapListener implements PhotoViewAttacher.OnViewTapListener {

		@Override
		public void onViewTap(View view, float x, float y) {
			PreviewPictureActivity.this.finish();
			// Called straight after finish() so this exit animation replaces the default
			// transition.
			PreviewPictureActivity.this.overridePendingTransition(
					R.anim.animation, R.anim.animation_right_out);
		}
	}
}
