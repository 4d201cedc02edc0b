/*
 * Launches the app through AndroidHost, as the launcher would. It checks that the activity opened
 * is HomeActivity and that the texts visible on it include every entry of the home_screen_titles
 * string array.
 */
package net.mivorio.dev540217.app699010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// Tall enough to show all eleven titles at once.
@Config(qualifiers = "w360dp-h900dp")
public class HomeActivityTest {
	@Test
	public void launcherOpensHomeListingTheAudioScreens() throws Exception {
		final Activity home = new AndroidHost().launch();
		assertEquals(HomeActivity.class, home.getClass());
		assertTrue(AndroidHost.visibleTexts(home).containsAll(java.util.Arrays.asList(home.getResources().getStringArray(R.array.home_screen_titles))));
	}
}
