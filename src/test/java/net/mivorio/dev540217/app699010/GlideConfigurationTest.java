/*
 * Checks that the app's Glide setup decodes an opaque JPEG as ARGB_8888. It writes an 8×8 blue
 * JPEG into the cache, loads it through Glide into a SimpleTarget, idles the main looper until the
 * bitmap arrives, and compares the bitmap's config. Native graphics mode has Robolectric encode
 * and decode real pixels, so the decode path actually runs.
 */
package net.mivorio.dev540217.app699010;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlideConfigurationTest {
	@Test
	public void glideDecodesArgb8888() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		// An opaque JPEG, which Glide's own default decodes as RGB_565.
		final File jpeg = new File(app.getCacheDir(), "opaque.jpg");
		final Bitmap source = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		source.eraseColor(Color.BLUE);
		try (OutputStream out = new FileOutputStream(jpeg)) {
			source.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// A one-element array lets the anonymous target pass its bitmap out, since a captured
		// local must be effectively final.
		final Bitmap[] loaded = new Bitmap[1];
		Glide.with(app).load(jpeg).asBitmap().into(new SimpleTarget<Bitmap>(8, 8) {
			@Override
			public void onResourceReady(final Bitmap bitmap, final GlideAnimation<? super Bitmap> animation) {
				loaded[0] = bitmap;
			}
		});
		// Glide decodes on its own threads and hands the result to the main looper.
		for (int i = 0; i < 200 && loaded[0] == null; i++) {
			// The loop runs at most 200 rounds of 10 ms, about two seconds. If no bitmap arrives
			// by then, loaded[0] stays null and the assertion below fails with a
			// NullPointerException instead of a mismatch.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Bitmap.Config.ARGB_8888, loaded[0].getConfig());
	}
}
