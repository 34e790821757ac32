/*
 * Starts the launcher activity named in the manifest under Robolectric's native graphics and waits
 * until the engine has been asked to load excursions. It then prints the visible texts of the
 * screen and of any open dialog, and writes a PNG of the screen's drawing to target/screen.png.
 */
package ru.obrelix.myguide;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command of the README, not a test: starts the manifest's launcher activity on a phone
 * with an SD card, prints what the screen shows and writes it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch extends Screens {
	@Test
	public void launch() throws Exception {
		sdcard();
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("ru.obrelix.myguide");
		// The class is taken from the launch intent rather than a fixed name, so this follows
		// whichever activity the manifest marks as launcher.
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		long mark = mark();
		Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
		waitFor(() -> said(mark).contains("render: loadExcursions"));

		View screen = activity.getWindow().getDecorView();
		System.out.println("Screen " + launcher.getSimpleName() + ":");
		print(screen);
		Dialog dialog = dialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog:");
			print(dialog.getWindow().getDecorView());
		}
		// Relies on the decor view having been laid out; a zero width or height makes createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote target/screen.png");
	}

	/**
	 * Walks the tree depth first, skipping invisible views along with their children, and prints
	 * only TextViews that have text.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  [" + ((TextView) view).getText() + "]");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
