package ru.obrelix.myguide;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Helpers the tests share: a phone with an SD card, the engine's transcript, waiting on threads. */
abstract class Screens {
	static final File RENDER_LOG = new File(System.getenv("RENDER_LOG"));

	static File sdcard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return Environment.getExternalStorageDirectory();
	}

	/** Where the transcript of the engine's calls stands now. */
	static long mark() {
		return RENDER_LOG.length();
	}

	/** The engine calls since the mark, one "render: ..." line each. */
	static List<String> said(long mark) {
		try {
			byte[] all = RENDER_LOG.exists() ? Files.readAllBytes(RENDER_LOG.toPath()) : new byte[0];
			return List.of(new String(all, (int) mark, all.length - (int) mark).split("\n"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Runs the main looper until the condition holds, as the app's threads post back to it. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", condition.getAsBoolean());
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	static String dialogText(int id) {
		return ((TextView) dialog().findViewById(id)).getText().toString();
	}

	static void clickDialog(int id) {
		View button = dialog().findViewById(id);
		assertTrue(button.getVisibility() == View.VISIBLE);
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The main screen of a phone whose assets are already copied, engine started. */
	static mainActivity mainScreen() {
		MyGuideApplication app = (MyGuideApplication) org.robolectric.RuntimeEnvironment.getApplication();
		sdcard();
		app.getSharedPreferences("ru.obrelix.myguide.prefs", 0).edit()
				.putString("resourceversion", "20141209_01").commit();
		return Robolectric.buildActivity(mainActivity.class).setup().get();
	}
}
