/*
 * Checks the excursion screens against one installed excursion file and one built by makeExcursion
 * from key=value lines. The list test expects both entries in order, a 48 by 30 preview for the
 * first and the launcher icon for the second, which has no image. Further tests cover the empty
 * list's download prompt, the details screen with its Demo and Start buttons, and the object info
 * screen's paging and Go button.
 */
package ru.obrelix.myguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The excursion list, an excursion's details and the object info, on the engine's files. */
@RunWith(RobolectricTestRunner.class)
public class ExcursionsTest extends Screens {
	/**
	 * Assumes the view holds a BitmapDrawable; any other drawable throws ClassCastException.
	 */
	private static Bitmap bitmap(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	/**
	 * Both excursions exist before the main screen opens, so the list sees both.
	 */
	private ExcursionSelectActivity excursionList() throws Exception {
		install("rev_zone1.mge");
		makeExcursion("walk.mge", "version=1", "name=Old town", "announce=Lanes and yards");
		mainActivity main = mainScreen();
		main.findViewById(R.id.layoutButton2).performClick();
		return next(main, ExcursionSelectActivity.class);
	}

	@Test
	public void listShowsLoadedExcursionsWithTheirPreviews() throws Exception {
		ListView list = excursionList().getListView();
		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		View second = list.getAdapter().getView(1, null, list);
		assertEquals("Revolution zone", text(first, R.id.excursionname));
		assertEquals("Old town", text(second, R.id.excursionname));
		Bitmap preview = bitmap((ImageView) first.findViewById(R.id.excursionimage));
		assertEquals(48, preview.getWidth());
		assertEquals(30, preview.getHeight());
		ImageView none = (ImageView) second.findViewById(R.id.excursionimage);
		// getCreatedFromResId shows that the fallback image comes from the launcher icon resource.
		assertEquals(R.drawable.ic_launcher, shadowOf(none.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void withNoExcursionsTheListAsksToDownload() throws Exception {
		mainActivity main = mainScreen();
		main.findViewById(R.id.layoutButton2).performClick();
		assertEquals("No excursions are loaded. Download them now?", dialogText(R.id.textViewMessage));
		// No activity starts until the prompt is answered.
		assertNull(shadowOf(main).getNextStartedActivity());
		clickDialog(R.id.buttonYes);
		assertEquals(ExcursionsDownloadSelActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void detailsShowTheExcursionAndStartItsMapModes() throws Exception {
		ExcursionSelectActivity list = excursionList();
		ListView view = list.getListView();
		view.performItemClick(view.getAdapter().getView(0, null, view), 0, 0);
		ExcursionDetailsActivity details = next(list, ExcursionDetailsActivity.class);

		assertEquals("A walk round the Field of Mars and the Summer Garden.", text(details, R.id.excursionInfoAnnounce));
		assertEquals(160, bitmap((ImageView) details.findViewById(R.id.excursionInfoImage)).getWidth());
		// The buttons are reached through the Demo button's parent, where children 0 and 1 are
		// Demo and Start.
		ViewGroup buttons = (ViewGroup) details.findViewById(R.id.buttonDemoExc).getParent();
		for (int i = 0; i < 2; i++) {
			buttons.getChildAt(i).performClick(); // Demo, then Start
			Intent map = shadowOf(details).getNextStartedActivity();
			assertEquals(MapViewActivity.class.getName(), map.getComponent().getClassName());
			// Demo opens the map in mode 4, Start in mode 2, both for excursion 1.
			assertEquals(i == 0 ? 4 : 2, map.getIntExtra("mode", 0));
			assertEquals(1, map.getIntExtra("exc_id", 0));
		}
	}

	@Test
	public void objectInfoShowsEachObjectAndGoRoutesToIt() throws Exception {
		install("rev_zone1.mge");
		mainActivity main = mainScreen();
		((ViewGroup) main.findViewById(R.id.buttonSettings).getParent()).getChildAt(1).performClick(); // Review
		MapViewActivity review = next(main, MapViewActivity.class);
		review.showObjectsInfo();
		ObjectInfoActivity info = next(review, ObjectInfoActivity.class);

		assertEquals("Cruiser\n\nOn the river\n\nThe cruiser stands at the embankment; its gun gave the signal in 1917.",
				text(info, R.id.desc));
		assertEquals(120, bitmap((ImageView) info.findViewById(R.id.imageView1)).getWidth());
		// With two objects, the first Next shows the second object and the second Next wraps back
		// to the first.
		info.findViewById(R.id.buttonNext).performClick();
		assertTrue(text(info, R.id.desc).startsWith("Field of Mars\n\nThe old parade ground"));
		assertEquals(100, bitmap((ImageView) info.findViewById(R.id.imageView1)).getWidth());
		info.findViewById(R.id.buttonNext).performClick();
		assertTrue(text(info, R.id.desc).startsWith("Cruiser"));

		long mark = mark();
		// Go asks the engine to route to object 12 and closes the screen.
		info.findViewById(R.id.buttonGo).performClick();
		assertTrue(said(mark).contains("render: routeToObject 12"));
		assertTrue(info.isFinishing());

		MapViewActivity walk = open(MapViewActivity.class, new Intent().putExtra("mode", 2).putExtra("exc_id", 1));
		walk.showObjectsInfo();
		// Opened from mode 2, the object info hides its Go button.
		assertEquals(View.GONE, next(walk, ObjectInfoActivity.class).findViewById(R.id.buttonGo).getVisibility());
	}
}
