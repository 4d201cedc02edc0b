package net.mivorio.dev540217.app699010;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio296385Test {
	@Test
	public void opensFromHomeAndPlaysTheTappedTrack() throws Exception {
		Audio220369Test.opensFromHomeAndPlaysItsFirstTrack(Audio296385.class, "Audio 296385", "Bundled tone");
	}
}
