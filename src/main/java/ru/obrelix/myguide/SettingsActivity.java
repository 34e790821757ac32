/*
 * Lets the user pick the excursion language from a spinner. When the pick differs from the
 * language the native side reports, the change is applied in the background. A non-cancelable
 * progress dialog shows until the work ends.
 */
package ru.obrelix.myguide;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

public class SettingsActivity extends Activity {
	/**
	 * Position 0 maps to EN_ENGLISH and position 1 to EN_RUSSIAN. The initial selection is the
	 * native language minus one, so native codes 1 and 2 line up with these positions.
	 */
	final int	EN_NONE			= 0;
	final int	EN_ENGLISH		= 1;
	final int	EN_RUSSIAN		= 2;
	int			m_curLang		= EN_NONE;
	int			m_selLang		= EN_NONE;
	private	Dialog		m_dialog		= null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings);
	}

	@Override
	public void onResume() {
		super.onResume();
		setupSpinner();
	}

	public void onChangeLanguage(View v) {

	}

	public void onDownloadMap(View v) {
	}

	private void setupSpinner() {
		ArrayAdapter<?> adapter = ArrayAdapter.createFromResource(this,
				R.array.languages_list, R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		Spinner spinner = (Spinner) findViewById(R.id.spinnerLanguage2);
		spinner.setAdapter(adapter);
		spinner.setSelection(renderJNI.getExcursionsLanguage() - 1);

		// The callback can also fire for the initial selection. Comparing against the native
		// language keeps that case from starting a reload.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == 0)
					m_selLang = EN_ENGLISH;
				else if (position == 1)
					m_selLang = EN_RUSSIAN;
				else
					m_selLang = EN_NONE;

				m_curLang = renderJNI.getExcursionsLanguage();
				// For example, native language 2 and position 0 give m_selLang 1, which differs,
				// so a reload starts. Picking position 1 gives 2, which matches, so nothing
				// happens.
				if (m_selLang != EN_NONE && m_selLang != m_curLang) {
					m_curLang = m_selLang;
					showProgressDialog();
					new languageUpdater().execute("");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	private void showProgressDialog(){
		// Kept in a field so that onPostExecute can dismiss it.
		m_dialog = new Dialog(this, R.style.MyDialog);
		m_dialog.setContentView(R.layout.progress_dialog);
		m_dialog.setTitle(getApplicationContext().getString(R.string.res_wait));
		((TextView)m_dialog.findViewById(R.id.textMessage)).setText(R.string.lang_updating);
		m_dialog.setCancelable(false);
		m_dialog.show();
	}
	private void hideProgressDialog(){
		if (m_dialog != null){
			m_dialog.dismiss();
		}
		m_dialog = null;
	}
	public class languageUpdater extends AsyncTask<String, Integer, Long> {
		@Override
		protected Long doInBackground(String... params) {
			// Runs off the UI thread in this order: set the language, reload excursions in it,
			// save the config, then set the active review excursion.
			renderJNI.setExcursionsLanguage(m_selLang);
			renderJNI.loadExcursions();
			renderJNI.saveConfig();
			renderJNI.setActiveExcursionReview();
			return 0L;
		}

		@Override
		protected void onPostExecute(Long result) {
			// Runs on the UI thread, which is where the dialog may be dismissed.
			hideProgressDialog();
		}
	}
}
