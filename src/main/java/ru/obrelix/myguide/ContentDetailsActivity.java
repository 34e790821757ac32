/*
 * Shows the content details layout without a title bar; requestWindowFeature must precede
 * setContentView.
 */
package ru.obrelix.myguide;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class ContentDetailsActivity extends Activity {
	@Override
	public void onCreate( android.os.Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.content_details);
	}
}
