/*
 * Drives the simpler screens through Robolectric, each opened from the main screen that mainScreen
 * sets up, with next following the intent the click started. The settings test reads the engine
 * transcript from a mark taken before the screen opens. It also holds AsyncTask work in a list, so
 * the progress dialog can be checked before that work runs.
 */
package ru.obrelix.myguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The simpler screens: information, settings, review menu, and exit from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends Screens {
	@Test
	public void informationShowsItsCaptionAndText() {
		// mainScreen records the resource version first, so no asset copy or update dialog gets in
		// the way of the clicks.
		mainActivity main = mainScreen();
		main.findViewById(R.id.layoutButton4).performClick();
		InformationActivity info = next(main, InformationActivity.class);
		assertEquals("Information", text(info, R.id.pager_header));
		assertTrue(text(info, R.id.TextViewTab1).startsWith("Watch the traffic while you listen"));
	}

	@Test
	public void settingsSwitchTheEngineLanguageOnlyOnAChange() throws Exception {
		mainActivity main = mainScreen();
		long mark = mark();
		main.findViewById(R.id.buttonSettings).performClick();
		SettingsActivity settings = next(main, SettingsActivity.class);
		Spinner spinner = (Spinner) settings.findViewById(R.id.spinnerLanguage2);
		assertEquals("English", spinner.getSelectedItem());
		assertEquals(2, spinner.getCount());
		// Idling delivers the spinner's first selection on the main looper before the transcript
		// is checked.
		shadowOf(Looper.getMainLooper()).idle();
		// The first selection is the language already set: nothing happens.
		assertFalse(String.join("\n", said(mark)).contains("setExcursionsLanguage"));

		// Background work queues here instead of running, so the "Changing the language…" dialog
		// can be read while the change is pending; running the list and idling then lets the
		// task's result close it.
		List<Runnable> background = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		spinner.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Changing the language…", dialogText(R.id.textMessage));
		background.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog().isShowing());
		List<String> engine = said(mark);
		// indexOf gives -1 for a missing line, so this asserts the language call is present, not
		// first, and before both the reload and the config save.
		int set = engine.indexOf("render: setExcursionsLanguage 2");
		assertTrue(set > 0 && set < engine.indexOf("render: loadExcursions") && set < engine.indexOf("render: saveConfig"));
		// Picking position 1 is saved as language=2, the same value the engine was given above.
		assertEquals("language=2\n", new String(Files.readAllBytes(new File(sdcard(), "myguide/config.txt").toPath())));
	}

	@Test
	public void reviewMenuIsRegisteredAndShowsItsLayout() {
		ReviewMenuActivity menu = open(ReviewMenuActivity.class, new Intent());
		// The menu's layout root is the first child of the content frame and must be a TextView
		// reading Review.
		assertEquals("Review", ((TextView) ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0)).getText());
	}

	@Test
	public void exitClosesTheMainScreen() {
		// The exit control is found by position, as the third child of the row that holds the
		// settings button.
		mainActivity main = mainScreen();
		((ViewGroup) main.findViewById(R.id.buttonSettings).getParent()).getChildAt(2).performClick();
		assertTrue(main.isFinishing());
	}
}
