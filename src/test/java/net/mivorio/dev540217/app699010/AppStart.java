package net.mivorio.dev540217.app699010;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The app's start under Robolectric: launches the launcher activity as Android does (or the
 * screen named as the first argument or by -Dscreen=, e.g. Audio220367), prints the texts it shows and saves a
 * screenshot as target/screenshots/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	public static void main(final String[] args) {
		// The test runs in Robolectric's own class loader, so the screen travels as a property.
		if (args.length > 0) {
			System.setProperty("screen", args[0]);
		}
		final Result result = new JUnitCore().run(AppStart.class);
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		final AndroidHost host = new AndroidHost();
		final String screen = System.getProperty("screen");
		final Activity activity = screen == null ? host.launch()
				: host.open(new Intent().setClassName(RuntimeEnvironment.getApplication(), getClass().getPackage().getName() + "." + screen));
		host.run(Duration.ofSeconds(3));
		System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
		for (final String text : AndroidHost.visibleTexts(activity)) {
			System.out.println(text);
		}
		final View root = activity.getWindow().getDecorView();
		final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		final File file = new File("target/screenshots/" + activity.getClass().getSimpleName() + ".png");
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: " + file.getPath());
	}
}
