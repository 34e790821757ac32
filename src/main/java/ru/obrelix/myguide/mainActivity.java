/*
 * Main menu screen that starts the native engine before any other screen opens. onCreate styles
 * four button labels, then checks the SD card. Without a card, a non-cancelable dialog offers only
 * Exit. When assets are stale, a non-cancelable progress dialog stays up while AssetsUpdater
 * refreshes them off the UI thread, and the engine starts when it finishes; otherwise the engine
 * starts at once. Starting the engine passes device settings to renderJNI, loads excursions with
 * the key from getBuyedRegion and offers any new excursions. Returning from BuyContent reloads
 * excursions with the current key.
 */
package ru.obrelix.myguide;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.List;

public class mainActivity extends Activity {
	/**
	 * Request code that lets onActivityResult react only to the return from BuyContent; every
	 * other screen is started with 0, so its result is ignored.
	 */
	private static final int ACTIVITY_BUYCONTENT = 1;

	/**
	 * Set in onCreate from getApplicationContext; every later method reads it, so none of them may
	 * run before onCreate.
	 */
	private MyGuideApplication m_myGuide = null;

	/**
	 * Progress dialog that is shown while assets update and is null otherwise; onPostExecute
	 * dismisses and clears it.
	 */
	private Dialog m_dialog = null;

	public class AssetsUpdater extends AsyncTask<String, Integer, Long> {
		protected Long doInBackground(String... ignoreFile) {
			m_myGuide.updateAssets();
			return 0L;
		}

		/**
		 * Runs on the UI thread after doInBackground returns, so the engine starts only once the
		 * assets are updated, and the dialog is touched on the thread that owns it.
		 */
		protected void onPostExecute(Long result) {
			if (m_dialog != null)
				m_dialog.dismiss();
			m_dialog = null;

			initMyGuideEngine();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, otherwise Android throws an AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		TextView btn_demo = (TextView) findViewById(R.id.button_demo_text);
		TextView btn_walk = (TextView) findViewById(R.id.button_walk_text);
		TextView btn_content = (TextView) findViewById(R.id.button_buy_text);
		TextView btn_info = (TextView) findViewById(R.id.button_info_text);
		Typeface tf = Typeface.createFromAsset(getAssets(),
				"fonts/Intro Cond Black Free.otf");

		btn_demo.setTypeface(tf);
		btn_walk.setTypeface(tf);
		btn_content.setTypeface(tf);
		btn_info.setTypeface(tf);

		// The cast holds only if the manifest names MyGuideApplication as the application class.
		m_myGuide = ((MyGuideApplication) getApplicationContext());

		if (!m_myGuide.isSDCardAvailable()) {
			CustomDialog.Builder bld = new CustomDialog.Builder(this);
			// Not cancelable, so Back cannot close it; Exit finishes the screen and the engine is
			// never started.
			bld.setCancelable(false);
			bld.setMessage(R.string.sdcard_unavailable);
			bld.setNeutralButton(R.string.exit,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			bld.create().show();
		} else if (m_myGuide.isNeedUpdateAssets()) {
			m_dialog = new Dialog(this, R.style.MyDialog);
			m_dialog.setContentView(R.layout.progress_dialog);
			m_dialog.setTitle(getApplicationContext().getString(R.string.res_wait));
			
			TextView mess = (TextView) m_dialog.findViewById(R.id.textMessage);
			mess.setText(R.string.res_updating);
			m_dialog.setCancelable(false);
			m_dialog.show();

			new AssetsUpdater().execute("");
		} else
			initMyGuideEngine();
	}
	
	public void onResume() {
		super.onResume();
	}

	private void initMyGuideEngine() {
		renderJNI.initEngine();
		renderJNI.setGPSArrowSize(getGPSArrowSize());
		renderJNI.setCameraSupported(getCameraAvailability());
		
		loadExcursions();
		updateContent();
	}

	/**
	 * Converts 30 dp to pixels using the screen density: density 1.5 gives 45 px and 2.0 gives 60
	 * px. The cast drops any fraction, so 39.9 becomes 39.
	 */
	private int getGPSArrowSize() {
		final float BASE_SIZE_DPI = 30.0f; // Base arrow size (in dp)

		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				BASE_SIZE_DPI, getResources().getDisplayMetrics());
		return (int) px;
	}

	private boolean getCameraAvailability() {
		return getApplicationContext().getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA);
	}

	private void updateContent() {
		// Any value above zero counts as purchased; zero or below does not.
		int key_spb = m_myGuide.getBuyedRegion();

		ExcursionsManager excManager = m_myGuide.getExcursionManager();
		excManager.setContext(getApplicationContext());
		excManager.setBuyed_spb(key_spb > 0);
		excManager.processExcursions();

		List<ExcursionsManager.ExcursionListItem> items = excManager
				.getNewExcursions();
		// With no new excursions nothing is shown; otherwise Yes opens the download selection, and
		// dismissing the dialog does nothing.
		if (!items.isEmpty()) {
			CustomDialog.Builder alertDialog = new CustomDialog.Builder(this);
			alertDialog.setMessage(R.string.update_your_excursions);
			alertDialog.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(
									getApplicationContext(),
									ExcursionsDownloadSelActivity.class);
							startActivity(intent);
						}
					});
			alertDialog.setCancelable(true);
			alertDialog.create().show();
		}
	}

	/**
	 * Shown when the engine reports no excursions; Yes opens the download selection, and No has a
	 * null listener, so it only closes the dialog.
	 */
	private void needToUpdateExcursions() {
		CustomDialog.Builder alertDialog = new CustomDialog.Builder(this);
		alertDialog.setMessage(R.string.need_to_download_excursions);
		alertDialog.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(getApplicationContext(),
								ExcursionsDownloadSelActivity.class);
						startActivity(intent);
					}
				});

		alertDialog.setNeutralButton(R.string.no, null

		);

		alertDialog.setCancelable(true);
		alertDialog.create().show();
	}

	private void loadExcursions() {
		// The key is set before loading, and onActivityResult repeats this set-then-load order
		// with reloadExcursions.
		int key_spb = m_myGuide.getBuyedRegion();
		renderJNI.setExcEncKey(key_spb);
		renderJNI.loadExcursions();
	}

	public void onExcursionDemo(View view) {
		int[] excIdList = renderJNI.getExcursionsIdList();
		// A null id list and an empty one both count as having no excursions, which leads to the
		// download prompt instead of the selection screen.
		final boolean haveExcursions = (excIdList != null && excIdList.length > 0);

		if (haveExcursions) {
			Intent myIntent = new Intent(view.getContext(),
					ExcursionSelectActivity.class);

			startActivityForResult(myIntent, 0);
		} 
		else
			needToUpdateExcursions();
	}

	public void onReviewMode(View view) {
		Intent myIntent = new Intent(view.getContext(), MapViewActivity.class);
		myIntent.putExtra(MapViewActivity.EXT_MODE, MapViewActivity.MODE_REVIEW);
		startActivityForResult(myIntent, 0);
	}

	public void onExcursionMode(View view) {
		Intent myIntent = new Intent(view.getContext(),
				ExcursionSelectActivity.class);
		startActivityForResult(myIntent, 0);
	}

	public void onDemo(View view) {
		Intent myIntent = new Intent(view.getContext(), MapViewActivity.class);
		myIntent.putExtra(MapViewActivity.EXT_MODE, MapViewActivity.MODE_DEMO);
		startActivityForResult(myIntent, 0);
	}

	public void onBuyContent(View view) {
		Intent myIntent = new Intent(view.getContext(), BuyContent.class);
		startActivityForResult(myIntent, ACTIVITY_BUYCONTENT);
	}

	public void onSettings(View view) {
		Intent myIntent = new Intent(view.getContext(), SettingsActivity.class);
		startActivityForResult(myIntent, 0);
	}

	public void onInformation(View view) {
		Intent myIntent = new Intent(view.getContext(),
				InformationActivity.class);
		startActivityForResult(myIntent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Only ACTIVITY_BUYCONTENT is handled. RESULT_OK also reruns updateContent, which may
		// offer new excursions; both outcomes read the key again and reload excursions; other
		// result codes change nothing.
		switch (requestCode) {
		case ACTIVITY_BUYCONTENT:
			if (resultCode == RESULT_OK) {
				updateContent();
				int key_spb = m_myGuide.getBuyedRegion();
				renderJNI.setExcEncKey(key_spb);
				renderJNI.reloadExcursions();
			} 
			else if (resultCode == RESULT_CANCELED) {
				int key_spb = m_myGuide.getBuyedRegion();
				renderJNI.setExcEncKey(key_spb);
				renderJNI.reloadExcursions();
			}
			break;

		}
	}

	public void onExit(View view) {
		finish();
	}

}
