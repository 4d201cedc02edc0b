package net.mivorio.dev540217.app699010;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {
	@Test
	public void screenListDropsItsAdapterWhenTheScreenGoes() {
		final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		controller.get().setContentView(R.layout.audio_main);
		final RecyclerView list = controller.get().findViewById(R.id.recycler);
		list.setLayoutManager(new LinearLayoutManager(controller.get()));
		list.setAdapter(new PlaylistAdapter(controller.get(), null, null, null, 0));
		assertNotNull(list.getAdapter());
		controller.pause().stop().destroy();
		assertNull(list.getAdapter());
	}
}
