/*
 * Fragment that inflates the fragment_tab1 layout, returning no view when there is no container.
 */
package ru.obrelix.myguide;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentTab1 extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
	      // inflate the layout for this fragment
		  if (container == null) {
		        return null;
		  }
		return inflater.inflate(R.layout.fragment_tab1, container, false);
	}
	
}
