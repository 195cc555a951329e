/*
 * Drives the picture preview screen under Robolectric with a real image file and synthetic
 * touches. Each test opens the screen through open, which waits until the image view has a
 * drawable. It then taps at chosen points and checks four things: double-tap zoom, the toasted tap
 * position, closing with its transitions, and that a missing file leaves the screen open.
 */
package com.solvito.tiku.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvito.jijin.R;

import uk.co.senab.photoview.PhotoViewAttacher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PreviewPictureActivityTest {
	private ActivityController<PreviewPictureActivity> controller;
	private ImageView photo;

	/**
	 * Builds, creates and resumes the activity with the URL as the previewURL extra. The picture
	 * loads off the main thread, so this polls up to 300 times 10 ms apart, about 3 s, idling the
	 * main looper each time so the posted drawable gets set. It returns even if no drawable ever
	 * arrives.
	 */
	private PreviewPictureActivity open(String url) throws Exception {
		controller = Robolectric.buildActivity(PreviewPictureActivity.class,
				new Intent().putExtra("previewURL", url)).setup();
		photo = controller.get().findViewById(R.id.iv_photo);
		for (int i = 0; i < 300 && photo.getDrawable() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return controller.get();
	}

	/** A 20 x 10 picture: fitted to the view's width, it leaves bands above and below. */
	private PreviewPictureActivity openPicture() throws Exception {
		File file = File.createTempFile("picture", ".png");
		// Only the size matters here, not the content. TYPE_INT_RGB pixels start out black.
		ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", file);
		return open("file://" + file.getPath());
	}

	/**
	 * One short tap: down at time at, then up 50 ms later at the same point. Both events go
	 * straight to the image view, so its own touch handling sees them.
	 */
	private void tap(float x, float y, long at) {
		photo.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0));
		photo.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private float middleX() {
		return photo.getWidth() / 2f;
	}

	private float middleY() {
		return photo.getHeight() / 2f;
	}

	@Test
	public void shownPictureZoomsOnDoubleTap() throws Exception {
		PreviewPictureActivity activity = openPicture();
		assertNotNull(photo.getDrawable());
		long now = SystemClock.uptimeMillis();
		// Two taps 150 ms apart count as a double tap, which starts a zoom animation. Idling for a
		// second lets the animation run to its end.
		tap(middleX(), middleY(), now);
		tap(middleX(), middleY(), now + 150);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		String rect = ((TextView) activity.findViewById(R.id.tv_current_matrix)).getText().toString();
		assertTrue(rect, rect.startsWith("RectF"));
		// Reads the private mAttacher field by reflection. A scale above 1.5 shows the double tap
		// zoomed well past the starting scale.
		float scale = ((PhotoViewAttacher) ReflectionHelpers.getField(activity, "mAttacher")).getScale();
		assertTrue(scale > 1.5f);
	}

	@Test
	public void tapOnPhotoToastsThePointInPercent() throws Exception {
		openPicture();
		tap(middleX(), middleY(), SystemClock.uptimeMillis());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// A tap at the view's centre lands on the centred picture's centre, so both coordinates
		// read 50.00 percent.
		assertEquals("Photo Tap! X: 50.00 % Y:50.00 %", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tapBesideThePhotoClosesThePreview() throws Exception {
		PreviewPictureActivity activity = openPicture();
		// Example: in a 480 by 800 view the picture is scaled to 480 by 240 and centred, leaving
		// 280 px bands above and below. So y = 2 misses the photo itself.
		tap(middleX(), 2, SystemClock.uptimeMillis());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(activity.isFinishing());
		// Closing is expected to request the animation enter transition and the
		// animation_right_out exit transition.
		assertEquals(R.anim.animation, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
		assertEquals(R.anim.animation_right_out, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
	}

	@Test
	public void pictureThatFailsToLoadLeavesThePreviewOpen() throws Exception {
		PreviewPictureActivity activity = open("file:///no/such/picture.png");
		// No drawable ever arrives, so open has already polled its full 3 s. The extra wait and
		// idle let a late failure callback run before the checks.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		// When loading fails, no attacher is set up and the screen stays open.
		assertNull(ReflectionHelpers.getField(activity, "mAttacher"));
		assertFalse(activity.isFinishing());
		controller.destroy();
	}
}
