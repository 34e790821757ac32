package ru.obrelix.myguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Helpers the tests share: a phone with an SD card, the engine's transcript, waiting on threads. */
abstract class Screens {
	static final File RENDER_LOG = new File(System.getenv("RENDER_LOG"));
	static final File CONTENT = new File("stubs/content-server/content/v002");
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	static File sdcard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return Environment.getExternalStorageDirectory();
	}

	/** Leaves every screen a test left resumed, so that no map keeps its threads running. */
	@After
	public void leaveScreens() {
		for (ActivityController<?> c : opened)
			if (c.get().isResumed())
				c.pause().stop().destroy();
	}

	/** Opens the screen the activity started last, which must be of that class. */
	<T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return open(cls, intent);
	}

	<T extends Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		opened.add(controller);
		return controller.get();
	}

	/** Pauses a screen the test opened, as leaving it would. */
	void pause(Activity activity) {
		for (ActivityController<?> c : opened)
			if (c.get() == activity)
				c.pause();
	}

	/** Builds a screen the test opened again from its saved state, as after the phone dropped it. */
	@SuppressWarnings("unchecked")
	<T extends Activity> T recreate(T activity) {
		for (ActivityController<?> c : opened)
			if (c.get() == activity)
				return (T) c.recreate().get();
		throw new AssertionError();
	}

	static File excursions() {
		File dir = new File(sdcard(), "myguide/excursions");
		dir.mkdirs();
		return dir;
	}

	/** Puts one of the content server's excursion files on the SD card. */
	static void install(String name) throws IOException {
		Files.copy(new File(CONTENT, name).toPath(), new File(excursions(), name).toPath());
	}

	/** Makes an excursion file (a tar archive) on the SD card whose excursion.txt holds the lines. */
	static void makeExcursion(String name, String... lines) throws Exception {
		File dir = Files.createTempDirectory("exc").toFile();
		Files.write(new File(dir, "excursion.txt").toPath(), List.of(lines));
		String archive = new File(excursions(), name).getAbsolutePath();
		assertEquals(0, new ProcessBuilder("tar", "-cf", archive, "excursion.txt").directory(dir).start().waitFor());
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

	/** Runs the main looper and its clock until the condition holds, as the app's threads post back to it. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", condition.getAsBoolean());
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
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
	mainActivity mainScreen() {
		MyGuideApplication app = (MyGuideApplication) RuntimeEnvironment.getApplication();
		excursions();
		app.getSharedPreferences("ru.obrelix.myguide.prefs", 0).edit()
				.putString("resourceversion", "20141209_01").commit();
		return open(mainActivity.class, new Intent());
	}
}
