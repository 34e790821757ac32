/*
 * Drives MapViewActivity and its MapView; map(mode) installs one excursion, opens the main screen
 * and starts the map for excursion 1. Each test checks engine calls through the "render:" lines
 * that said returns. The tests cover the setup calls and timers of the demo and review modes, GPS
 * and network fixes passed on as setPosition, touches and pinches turned into touch and zoom
 * calls, and the draw thread following the surface. They also cover the screens the engine's calls
 * open, the camera flow through a test media provider, and the demo track speed. leave checks that
 * pausing a map ends all of its timed work.
 */
package ru.obrelix.myguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

/** The map screen in its four modes, and the calls the engine makes on it. */
@RunWith(RobolectricTestRunner.class)
public class MapTest extends Screens {
	/**
	 * The calls every map must make when paused, checked in leave.
	 */
	private static final String[] ON_PAUSE = { "render: pauseExcursionLogic", "render: closeTrack", "render: saveConfig" };

	private MapViewActivity map(int mode) throws Exception {
		install("rev_zone1.mge");
		mainScreen();
		return open(MapViewActivity.class, new Intent().putExtra("mode", mode).putExtra("exc_id", 1));
	}

	private static MapView mapView(Activity map) {
		// The MapView is the first child of the content frame.
		return (MapView) ((ViewGroup) map.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static boolean saysAfter(long mark, String line) {
		return said(mark).contains(line);
	}

	/** Leaves the map and checks that its threads and timer stop with it. */
	private void leave(MapViewActivity map) throws Exception {
		long mark = mark();
		pause(map);
		// After the pause calls, a 300 ms wait must bring no further engine activity.
		assertTrue(said(mark).containsAll(List.of(ON_PAUSE)));
		long after = mark();
		Thread.sleep(300);
		assertEquals(List.of(""), said(after));
	}

	@Test
	public void demoModesTickTheTrackAndPumpMessagesWhileResumed() throws Exception {
		mainActivity main = mainScreen();
		long mark = mark();
		main.findViewById(R.id.layoutButton1).performClick();
		MapViewActivity demo = next(main, MapViewActivity.class);
		List<String> engine = said(mark);
		assertTrue(engine.containsAll(List.of("render: setMapViewActivity", "render: setActiveExcursionReview",
				"render: loadDemoTrack", "render: setDemoMode", "render: continueExcursionLogic", "render: createTrack")));
		// Both the message pump and the track timer must run while the demo is resumed.
		waitFor(() -> saysAfter(mark, "render: processMessages"));
		waitFor(() -> saysAfter(mark, "render: processNextTrackPosition"));
		leave(demo);

		long excursion = mark();
		// Mode 4 selects excursion 1 and generates a demo track from it, instead of loading the
		// demo track.
		leave(map(4));
		assertTrue(said(excursion).containsAll(List.of("render: setActiveExcursion 1",
				"render: generateExcursionDemoTrack", "render: setDemoMode")));
	}

	@Test
	public void reviewAndExcursionModesHandFixesToTheEngine() throws Exception {
		// Granting fine location lets the map register for location updates.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		mainActivity main = mainScreen();
		((ViewGroup) main.findViewById(R.id.buttonSettings).getParent()).getChildAt(1).performClick(); // Review
		long mark = mark();
		MapViewActivity review = next(main, MapViewActivity.class);
		assertTrue(said(mark).containsAll(List.of("render: setActiveExcursionReview", "render: setReviewMode")));

		LocationManager locations = (LocationManager) review.getSystemService(Context.LOCATION_SERVICE);
		Location gps = new Location(LocationManager.GPS_PROVIDER);
		gps.setLatitude(59.9);
		gps.setLongitude(30.3);
		gps.setSpeed(10);
		Calendar afternoon = Calendar.getInstance();
		afternoon.set(2026, Calendar.DECEMBER, 17, 15, 30, 5);
		gps.setTime(afternoon.getTimeInMillis());
		shadowOf(locations).simulateLocation(gps);
		shadowOf(Looper.getMainLooper()).idle();
		String engine = String.join("\n", said(mark));
		// A GPS fix reaches setPosition as latitude, longitude, provider code 3 and speed 10 m/s
		// converted to 36 km/h, followed by the fix's time fields; processExcursionLogic must come
		// after it.
		int position = engine.indexOf("render: setPosition 59.900000 30.300000 3 36.000000 2026 17 12 15 30 5");
		assertTrue(engine, position > 0 && engine.indexOf("render: processExcursionLogic") > position);

		Location network = new Location(LocationManager.NETWORK_PROVIDER);
		network.setLatitude(59.8);
		network.setLongitude(30.2);
		long fresh = mark();
		shadowOf(locations).simulateLocation(network); // GPS spoke less than 10 s ago: ignored
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(String.join("\n", said(fresh)).contains("setPosition"));
		// After 11 s of shadow time the GPS fix counts as stale, so a network fix with a current
		// elapsed time goes through, with code 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		network.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locations).simulateLocation(network);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(String.join("\n", said(fresh)).contains("render: setPosition 59.800000 30.200000 1 "));
		leave(review);
		// Leaving the map unregisters every location listener.
		assertTrue(shadowOf(locations).getRequestLocationUpdateListeners().isEmpty());

		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		long excursion = mark();
		MapViewActivity walk = map(2);
		assertTrue(said(excursion).contains("render: setActiveExcursion 1"));
		// With GPS off, both providers are still registered, and a dialog offers the location
		// settings.
		assertEquals(2, shadowOf(locations).getRequestLocationUpdateListeners().size());
		assertEquals("GPS is off. Open the location settings?", dialogText(R.id.textViewMessage));
		clickDialog(R.id.buttonYes);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(walk).getNextStartedActivity().getAction());
	}

	/**
	 * xy holds x, y pairs, one per pointer, with ids from 0; every event has time 0 and no meta
	 * state.
	 */
	private static MotionEvent touch(int action, int... xy) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < properties.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesAndPinchReachTheEngine() throws Exception {
		MapView view = mapView(map(3));
		long mark = mark();
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 15, 25));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 15, 25));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		// (1 << 8) puts pointer index 1 into the action's index bits.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 100, 100, 200, 200));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 200, 200));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 260, 240));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << 8), 100, 100, 260, 240));
		// Touch codes 1, 2 and 3 stand for down, move and up; a pinch gives onZoomStart, then
		// onZoom with the second pointer's shift 260 - 200 = 60 and 240 - 200 = 40, and each up
		// also reports onZoomFinish.
		assertEquals(List.of("render: touchEvent 1 10 20", "render: touchEvent 2 15 25", "render: touchEvent 3 15 25",
				"render: onZoomFinish", "render: touchEvent 1 100 100", "render: onZoomStart", "render: onZoom 60 40",
				"render: touchEvent 3 100 100", "render: onZoomFinish"),
				said(mark).stream().filter(line -> line.contains("touchEvent") || line.contains("Zoom")).toList());
	}

	@Test
	public void drawThreadRunsWhileTheSurfaceLives() throws Exception {
		MapView view = mapView(map(3));
		long mark = mark();
		// surfaceChanged passes the new size to resizeScreen and starts the draw thread.
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), PixelFormat.RGB_565, 320, 480);
		assertTrue(said(mark).contains("render: resizeScreen (null) 320 480 96 96"));
		waitFor(() -> saysAfter(mark, "render: draw"));
		view.surfaceChanged(view.getHolder(), PixelFormat.RGB_565, 480, 320); // turned, thread still running
		assertTrue(said(mark).contains("render: resizeScreen (null) 480 320 96 96"));
		// After surfaceDestroyed, deinitScreen has been called and no draw line appears within 200
		// ms.
		view.surfaceDestroyed(view.getHolder());
		long after = mark();
		Thread.sleep(200);
		assertFalse(said(after).contains("render: draw"));
		assertTrue(said(mark).contains("render: deinitScreen"));
	}

	@Test
	public void engineCallsOpenTheirScreens() throws Exception {
		MapViewActivity review = map(1);
		// Opened from review mode 1, object info hides Go.
		review.showActiveObjectInfo();
		ObjectInfoActivity info = next(review, ObjectInfoActivity.class);
		assertTrue(text(info, R.id.desc).startsWith("Cruiser"));
		assertEquals(android.view.View.GONE, info.findViewById(R.id.buttonGo).getVisibility());

		review.showSettings();
		next(review, SettingsActivity.class);
		// showMainMenu closes the map.
		review.showMainMenu();
		assertTrue(review.isFinishing());

		makeExcursion("empty.mge", "version=1", "name=No objects");
		mainScreen();
		MapViewActivity empty = open(MapViewActivity.class, new Intent().putExtra("mode", 2).putExtra("exc_id", 1));
		// An excursion without objects makes showObjectsInfo start nothing.
		empty.showObjectsInfo();
		assertNull(shadowOf(empty).getNextStartedActivity());
	}

	/** The phone's media provider, which the host lacks: scanning a file gives it a content URI. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider instance; it holds the path passed to
		 * the last call.
		 */
		static String scanned;

		/**
		 * Answers every call with the same content URI under EXTRA_STREAM; the test expects that
		 * URI as the camera's EXTRA_OUTPUT.
		 */
		@Override
		public Bundle call(String authority, String method, String arg, Bundle extras) {
			scanned = arg;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		/**
		 * The remaining members only satisfy ContentProvider and return nothing useful.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
	}

	@Test
	public void takePictureSavesToTheGallery() throws Exception {
		// Registers the provider under MediaStore.AUTHORITY for this test only.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		MapViewActivity review = map(1);
		review.takePicture();
		Intent camera = shadowOf(review).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		assertEquals(Uri.parse("content://media/external/images/media/1"), camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		File photo = new File(MediaProvider.scanned);
		assertEquals("MyGuide", photo.getParentFile().getName());
		// The photo goes into a MyGuide folder, named IMG_ plus eight digits, an underscore and
		// six digits.
		assertTrue(photo.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));

		review = recreate(review); // the phone dropped the map while the camera was open
		// The recreated map must still know the photo path, broadcast a media scan for it and show
		// where it was saved in a toast.
		shadowOf(review).receiveResult(camera, Activity.RESULT_OK, null);
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(photo), scan.getData());
		assertEquals("Image saved to:\n" + photo, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackSpeedReplacesTheDemoTimer() throws Exception {
		MapViewActivity demo = map(3);
		// Speed 0 stops the demo track, so no position arrives for 2.5 s.
		demo.setTrackSpeed(0);
		long mark = mark();
		Thread.sleep(2500);
		assertFalse(said(mark).contains("render: processNextTrackPosition"));
		demo.setTrackSpeed(20); // every 50 ms after 1 s
		waitFor(() -> said(mark).stream().filter("render: processNextTrackPosition"::equals).count() >= 5);
	}
}
