/*
 * Exercises the purchase screen that the main screen's third button opens. buyScreen checks that
 * the wait form shows first and that the main form appears only after the looper delivers the
 * store's answer. One test buys without success and expects a cancelled result and no stored
 * region. The other records a purchase with IabHelper beforehand, then follows the OK result back
 * to the main screen, which sets the engine key, reloads the excursions and offers the download
 * list.
 */
package ru.obrelix.myguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.obrelix.myguide.util.IabHelper;

/** The content purchase through the billing stand-in, which answers unpaid unless a test records a purchase. */
@RunWith(RobolectricTestRunner.class)
public class BuyContentTest extends Screens {
	/**
	 * Kept with request so that the second test can hand the screen's result back to the main
	 * screen for the same intent.
	 */
	private mainActivity main;
	private Intent request;

	/** Opens the purchase screen from the main screen: the wait screen, then the store's answer. */
	private BuyContent buyScreen() {
		main = mainScreen();
		main.findViewById(R.id.layoutButton3).performClick();
		request = shadowOf(main).getNextStartedActivity();
		ActivityController<BuyContent> controller = Robolectric.buildActivity(BuyContent.class, request).create();
		BuyContent buy = controller.get();
		// Right after create, before the store has answered, only the wait form is visible.
		assertEquals(View.VISIBLE, buy.findViewById(R.id.form_wait).getVisibility());
		assertEquals(View.GONE, buy.findViewById(R.id.form_main).getVisibility());
		controller.start().resume().visible();
		// Running the main looper delivers the store's answer, which swaps in the main form.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, buy.findViewById(R.id.form_main).getVisibility());
		return buy;
	}

	/**
	 * Reads the region id the application stored; it stays 0 after the failed purchase below.
	 */
	private int storedPurchase() {
		return ((MyGuideApplication) main.getApplication()).getBuyedRegion();
	}

	@Test
	public void unpaidShowsTheCostAndAFailedPurchaseClosesTheScreen() {
		BuyContent buy = buyScreen();
		assertEquals("Cost:", text(buy, R.id.textViewCost));
		assertEquals(View.VISIBLE, buy.findViewById(R.id.buttonBuy).getVisibility());

		buy.findViewById(R.id.buttonDetails).performClick();
		ContentDetailsActivity details = next(buy, ContentDetailsActivity.class);
		assertTrue(text(details, R.id.tv_contentDetails).startsWith("The full Saint Petersburg content"));

		buy.findViewById(R.id.buttonBuy).performClick();
		assertEquals(View.VISIBLE, buy.findViewById(R.id.form_wait).getVisibility());
		// The purchase answer arrives only when the looper runs, so the wait form shows until
		// then.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialogText(R.id.textViewMessage).startsWith("Error: Error purchasing"));
		clickDialog(R.id.buttonCancel);
		assertTrue(buy.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(buy).getResultCode());
		assertEquals(0, storedPurchase());
	}

	@Test
	public void ownedContentIsStoredAndOfferedForDownload() throws Exception {
		install("rev_zone1.mge");
		IabHelper.recordPurchase(RuntimeEnvironment.getApplication(), BuyContent.SKU_CONTENT_SPB_FULL);
		BuyContent buy = buyScreen();
		assertEquals("You already own this content.", text(buy, R.id.textViewCost));
		assertEquals(View.GONE, buy.findViewById(R.id.buttonBuy).getVisibility());
		// Owned content is stored as 100078, and the screen sets RESULT_OK without any button
		// press.
		assertEquals(100078, storedPurchase());
		assertEquals(Activity.RESULT_OK, shadowOf(buy).getResultCode());

		long mark = mark();
		// Hands the result over explicitly, as the main activity would receive it on return; the
		// looper then runs the reload and the dialog.
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(said(mark).containsAll(java.util.List.of("render: setExcEncKey 100078", "render: reloadExcursions")));
		assertEquals("New excursions are available. Download them now?", dialogText(R.id.textViewMessage));
		clickDialog(R.id.buttonYes);
		ListView list = next(main, ExcursionsDownloadSelActivity.class).getListView();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Saint Petersburg", text(list.getAdapter().getView(0, null, list), R.id.excName));
	}
}
