/*
 * Covers the three ways the main screen can start. On a first start, with no resource version
 * stored, it copies assets on a background task and only then starts the engine and loads
 * excursions. When mainScreen has stored the version, the copy is skipped. With no mounted SD
 * card, the engine never starts. Each test reads engine calls from the transcript after its own
 * mark.
 */
package ru.obrelix.myguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends Screens {
	/**
	 * This is the same preferences file where mainScreen stores the resource version.
	 */
	private SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("ru.obrelix.myguide.prefs", 0);
	}

	@Test
	public void firstStartCopiesAssetsThenStartsTheEngine() throws Exception {
		File data = new File(sdcard(), "myguide");
		long mark = mark();
		List<Runnable> background = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		// The activity is built directly, not through mainScreen, so no version is stored and the
		// copy must run.
		mainActivity main = Robolectric.buildActivity(mainActivity.class).setup().get();

		assertEquals("Updating the resources…", dialogText(R.id.textMessage));
		// While the copy task is held in the list, the engine must not have started yet.
		assertFalse(said(mark).contains("render: initEngine"));
		background.forEach(Runnable::run);
		// The copy's completion reaches the main thread via posts, so the looper is run until
		// loading appears.
		waitFor(() -> said(mark).contains("render: loadExcursions"));
		for (String dir : new String[] { "excursions", "graphics", "maps", "sounds", "tracks" })
			assertTrue(dir, new File(data, dir).isDirectory());
		assertTrue(new File(data, ".nomedia").exists());
		assertEquals("20141209_01", prefs().getString("resourceversion", null));

		List<String> engine = said(mark);
		assertTrue(engine.indexOf("render: initEngine") < engine.indexOf("render: loadExcursions"));
		assertTrue(engine.contains("render: setExcEncKey 0"));
		assertEquals("Demo", text(main, R.id.button_demo_text));
		assertEquals("Excursions", text(main, R.id.button_walk_text));
		assertEquals("Content", text(main, R.id.button_buy_text));
		assertEquals("Information", text(main, R.id.button_info_text));
		assertEquals("New excursions are available. Download them now?", dialogText(R.id.textViewMessage));
	}

	@Test
	public void secondStartSkipsTheCopy() throws Exception {
		long mark = mark();
		mainScreen();
		// .nomedia is among what the first-start copy creates, so its absence shows the copy did
		// not run.
		assertFalse(new File(sdcard(), "myguide/.nomedia").exists());
		assertTrue(said(mark).contains("render: loadExcursions"));
	}

	@Test
	public void withoutSdCardOnlyExitIsOffered() throws Exception {
		long mark = mark();
		// sdcard() is never called here, so external storage is not set as mounted.
		mainActivity main = Robolectric.buildActivity(mainActivity.class).setup().get();
		assertEquals("The SD card is not available.", dialogText(R.id.textViewMessage));
		// The Yes button is gone, which leaves Cancel as the only choice, and it finishes the
		// screen.
		assertEquals(View.GONE, dialog().findViewById(R.id.buttonYes).getVisibility());
		clickDialog(R.id.buttonCancel);
		assertTrue(main.isFinishing());
		assertFalse(said(mark).contains("render: initEngine"));
	}
}
