package net.mivorio.dev540217.app699010;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio220368Test {
	@Test
	public void opensFromHomeAndPlaysTheTappedTrack() throws Exception {
		Audio220369Test.opensFromHomeAndPlaysItsFirstTrack(Audio220368.class, "Audio 220368", "Bundled bell");
	}
}
