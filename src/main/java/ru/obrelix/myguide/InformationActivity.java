package ru.obrelix.myguide;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

/**
 * The information page: its caption above, and FragmentTab1 with the text in the pager below.
 */
public class InformationActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.information);

		String[] captions = getResources().getStringArray(R.array.info_captions);
		TextView header = (TextView) findViewById(R.id.pager_header);
		header.setText(captions[0]);

		// On re-creation the fragment manager restores the page itself.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.pager, new FragmentTab1()).commit();
		}
	}
}
