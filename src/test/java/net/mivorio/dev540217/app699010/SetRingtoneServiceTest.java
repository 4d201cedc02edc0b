/*
 * Runs SetRingtoneService on a bundled asset, the way a screen starts it, and checks the outcome
 * for each sound type. The outcome covers the broadcast sent, the system default pointing at a
 * MediaStore row for a copy of the asset, and the toast shown. setAsset clears the recorded
 * broadcasts, builds the intent, and starts the service through Robolectric. It then idles the
 * main looper until the worker broadcasts, and destroys the service.
 */
package net.mivorio.dev540217.app699010;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private static final String PREFIX = "net.mivorio.dev540217.app699010.SetRingtoneService.";
	private static final String FOLDER = "Audio220367/playlist_699010_540217_220367";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<>();

	@Before
	public void listenAsTheScreensDo() {
		final IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter);
	}

	/**
	 * Starts the service with the intent Audio220367.setRingtoneOrSound builds and waits for its
	 * worker's broadcast.
	 */
	private void setAsset(final String uri, final int type) throws InterruptedException {
		broadcasts.clear();
		final Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(uri, "Bundled tone", "", AudioItem.TrackType.ASSET));
		intent.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER);
		intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
		// startCommand passes flags 0 and start id 1. The work finishes on a worker that reports
		// by broadcast, so the wait below is needed.
		final ServiceController<SetRingtoneService> service = Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
		// The loop runs up to 500 rounds of 10 ms, about five seconds, and stops at the first
		// broadcast. If none comes, the assertions see an empty list.
		for (int i = 0; i < 500 && broadcasts.isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		service.destroy();
	}

	@Test
	public void assetBecomesTheDefaultSoundOfEachType() throws Exception {
		// The asset is read straight from the source tree, relative to the working directory, so
		// the copy can be compared byte for byte.
		final byte[] tone = Files.readAllBytes(Paths.get("src/main/assets", FOLDER, "tone.mp3"));
		// Each row holds a RingtoneManager type, the public folder the copy must land in, the
		// MediaStore flag column that must be 1, and the word the toast uses.
		final Object[][] kinds = {
			{RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE, "ringtone"},
			{RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "notification sound"},
			{RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM, "alarm sound"}};
		for (final Object[] kind : kinds) {
			final int type = (Integer) kind[0];
			// The same asset is set for each type in turn. Each round queries only that type's own
			// default.
			setAsset("tone.mp3", type);
			assertEquals(Collections.singletonList(PREFIX + "RINGTONE_SET"), broadcasts);
			// The default points at the copy's MediaStore row, which says where the copy is and what it is for
			try (Cursor row = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type), new String[] {MediaStore.MediaColumns.DATA, (String) kind[2]}, null, null, null)) {
				assertTrue(row.moveToFirst());
				// The copy must sit directly in the type's folder, for example Ringtones under
				// external storage for TYPE_RINGTONE.
				assertEquals(new File(Environment.getExternalStorageDirectory(), (String) kind[1]), new File(row.getString(0)).getParentFile());
				assertArrayEquals(tone, Files.readAllBytes(Paths.get(row.getString(0))));
				// Column 1 is the flag named in kind[2], such as IS_ALARM for the alarm row.
				assertEquals(1, row.getInt(1));
			}
			// The toast joins the AudioItem's title with kind[3], for example "Bundled tone is now
			// the alarm sound".
			assertEquals("Bundled tone is now the " + kind[3], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void missingAssetBroadcastsErrorAndKeepsTheDefault() throws Exception {
		// A missing asset must give exactly one ERROR broadcast. It must also leave the
		// notification default unset, so reading the default gives null, and show the failure
		// toast.
		setAsset("missing.mp3", RingtoneManager.TYPE_NOTIFICATION);
		assertEquals(Collections.singletonList(PREFIX + "ERROR"), broadcasts);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		assertEquals("Unable to set the notification sound", ShadowToast.getTextOfLatestToast());
	}
}
