/*
 * Checks that the screen's list lets go of its adapter when the activity is torn down. The list is
 * found after setup and two seconds of host time, when it has an adapter. The test then pauses,
 * stops and destroys the activity and requires the adapter to be null.
 */
package net.mivorio.dev540217.app699010;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {
	@Test
	public void screenListDropsItsAdapterWhenTheScreenGoes() {
		final AndroidHost host = new AndroidHost();
		final ActivityController<Audio220367> controller = Robolectric.buildActivity(Audio220367.class).setup();
		host.run(Duration.ofSeconds(2));
		final RecyclerView list = controller.get().findViewById(R.id.recycler);
		assertNotNull(list.getAdapter());
		controller.pause().stop().destroy();
		assertNull(list.getAdapter());
	}
}
