/*
 * Shows the review-mode layout and has no other behaviour.
 */
package ru.obrelix.myguide;

import android.app.Activity;
import android.os.Bundle;

public class ReviewMenuActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.review_mode);
	}

}
